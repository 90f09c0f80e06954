/*
 * Drives the government-difference summary report form: it decides which amount cells act as
 * hyperlinks, and on a click it opens the gl_govdiffrecord list with org, book type, difference
 * item, period ids and booked-date range built from the row and the query filter. The page cache
 * is shared state: "_childOrgSet" holds a serialized set of child org ids that decides single-
 * versus multi-org behaviour, and the "exportexcel" flag is set before export and removed after
 * it. While that flag is absent, processRowData indents "numname" and then blanks it on rows with
 * a non-zero org id; during export the indented names are kept.
 */
package kd.fi.gl.report.govdiff;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.report.GLRptTemplatePlugin;
import kd.fi.gl.util.GLUtil;

public class GovDiffSummaryRptPlugin extends GLRptTemplatePlugin implements HyperLinkClickListener {

	/**
	 * Serves both as the toolbar item key and as the page-cache flag key for an export in
	 * progress.
	 */
	public static final String EXPORTEXCEL = "exportexcel";
	@Override
	public void registerListener(EventObject eventObject) {
		super.registerListener(eventObject);
		this.addItemClickListeners(new String[]{"toolbarap"});
		ReportList reportListAp = getControl("reportlistap");
		reportListAp.addHyperClickListener(this);
	}

	@Override
	protected BasedataEdit getOrgEdit() {
		return getControl("orgs");
	}

	@Override
	public void packageData(PackageDataEvent evt) {
		super.packageData(evt);

		// Only the two amount columns are touched; zero amounts are left unformatted, and the
		// others get the no-link prefix when isHyperLinkHidden says so.
		ReportColumn column = (ReportColumn) evt.getSource();
		if (!isHyperLinkField(column.getFieldKey())) {
			return;
		}
		DynamicObject rowData = evt.getRowData();
		if (isZeroAmount(rowData, column.getFieldKey())) {
			return;
		}
		if (isHyperLinkHidden(rowData)) {
			applyNoLinkFormat(evt);
		}
	}

	private boolean isHyperLinkField(String fieldKey) {
		return "amount".equals(fieldKey) || "yearamount".equals(fieldKey);
	}

	private boolean isZeroAmount(DynamicObject rowData, String fieldKey) {
		// compareTo treats 0.00 and 0 as equal, unlike equals.
		return rowData.getBigDecimal(fieldKey).compareTo(BigDecimal.ZERO) == 0;
	}

	private Set<Long> getDeserializedChildOrgSet() {
		// Returns null when nothing is cached; callers then treat the query as not multi-org.
		String str = getPageCache().get("_childOrgSet");
		if (str == null) {
			return null;
		}
		Set<Long> childOrgSet = (Set<Long>) GLUtil.fromSerializedString(str);
		return childOrgSet;
	}

	/**
	 * Rules apply in order: a non-leaf difference item hides the link; a single-org query never
	 * hides it; a multi-org query without "showorg" hides it; otherwise only rows with org id 0
	 * hide it. Example: leaf item, three child orgs, "showorg" ticked, org id 0 gives hidden.
	 */
	private boolean isHyperLinkHidden(DynamicObject rowData) {
		//非末级, 超链接字段隐藏
		if (!rowData.getBoolean(GLField.join("diffitemid", "isleaf"))) {
			return true;
		}

		boolean isMultiQuery = isMultiOrgQuery();
		// 单组织查询, 对超链接字段不控制
		if (!isMultiQuery) {
			return false;
		}

		Boolean showOrgFlag = (Boolean) getModel().getValue("showorg");
		//按组织未勾选, 超链接字段隐藏
		if (!showOrgFlag) {
			return true;
		}

		return rowData.getLong(GLField.id_("orgid")) == 0;
	}

	private boolean isMultiOrgQuery() {
		Set<Long> childOrgSet = getDeserializedChildOrgSet();
		// 不合法查询
		if (childOrgSet == null) {
			return false;
		}

		// Exactly one child org, or no cached set, counts as a single-org query.
		return childOrgSet.size() > 1;
	}

	private void applyNoLinkFormat(PackageDataEvent evt) {
		Object formatValue = evt.getFormatValue();
		// The format value may be an array, in which case only its first element is kept behind
		// the prefix.
		if (formatValue instanceof Object[]) {
			Object[] arr = (Object[]) formatValue;
			evt.setFormatValue("<nolink>" + arr[0]);
		} else {
			evt.setFormatValue("<nolink>" + formatValue);
		}
	}

	@Override
	protected void setDefaultOrg(Long orgId) {
		// Null or 0 clears the org filter instead of setting a one-element array.
		if (orgId == null || orgId == 0) {
			getModel().setValue("orgs", null);
		} else {
			getModel().setValue("orgs", new Long[]{orgId});
		}
	}

	@Override
	protected List<Long> getFilterOrg(FilterInfo filterInfo) {
		// An absent "orgs" filter item yields an empty list rather than null.
		List<DynamicObject> orgItem = Optional.ofNullable(filterInfo.getFilterItem("orgs"))
				.map(itemInfo -> (List<DynamicObject>) itemInfo.getValue())
				.orElseGet(Collections::emptyList);
		return orgItem.stream()
				.map(dyn -> dyn.getLong("id"))
				.collect(Collectors.toList());
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propertyName = e.getProperty().getName();
		// Only the first change-set entry is read, and a null new value returns before either
		// branch, so clearing a field changes nothing else.
		Object value = e.getChangeSet()[0].getNewValue();
		if (value == null) {
			return;
		}
		IDataModel model = this.getModel();
		//结束期间与开始期间保持一致
		if ("startperiod".equals(propertyName)) {
			// Keeps the end period equal to the start period so the report covers one period.
			model.setValue("endperiod", value);
		}

		if ("orgs".equals(propertyName)) {
			String str = getPageCache().get("_childOrgSet");
			if (str != null) {
				Set<Long> childOrgSet = (Set<Long>) GLUtil.fromSerializedString(str);
				// The "showorg" option and its label are shown only when more than one child org
				// is cached.
				this.getView().setVisible(childOrgSet.size() > 1, new String[]{"labelap", "showorg"});
			}
		}
	}

	@Override
	protected List<Long> getOrgValue() {
		DynamicObjectCollection orgs = (DynamicObjectCollection) this.getModel().getValue("orgs");
		// Org ids are read from the "fbasedataid_id" property of each entry in the multi-select
		// org collection.
		return orgs.stream().map(x ->x.getLong("fbasedataid_id")).collect(Collectors.toList());
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent evt) {
		String fieldName = evt.getFieldName();

		if (isHyperLinkField(fieldName)) {
			ReportList reportListAp = getControl("reportlistap");
			IReportListModel listModel = reportListAp.getReportModel();
			// The clicked row is taken as the report list's current entry row.
			int rowIndex = getModel().getEntryCurrentRowIndex("reportlistap");
			DynamicObject rowData = listModel.getRowData(rowIndex);
			showForm(fieldName, rowData);
		}
	}

	/**
	 * 显示结果单据
	 * @param hyperLinkField
	 * @param rowData
	 */
 	private void showForm(String hyperLinkField, DynamicObject rowData) {
		ListShowParameter parameter = new ListShowParameter();
		parameter.setBillFormId("gl_govdiffrecord");
		parameter.setFormId("bos_list");
		parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		parameter.getCustomParams().putAll(getHyperLinkParams(hyperLinkField, rowData));
		getView().showForm(parameter);
	}

	private Map<String, Object> getHyperLinkParams(String hyperLinkField, DynamicObject rowData) {
		// Multi-org queries use the row's org id; a single cached child org is used otherwise; if
		// neither applies the org stays 0.
		long orgId = 0; // 多组织时组织id为字段"orgid"
		if (isMultiOrgQuery()) {
			orgId = rowData.getLong(GLField.id_("orgid"));
		} else {
			Set<Long> childOrgSet = getDeserializedChildOrgSet();
			if (childOrgSet != null && childOrgSet.size() == 1) {
				orgId = childOrgSet.iterator().next();
			}
		}

		Map<String, Object> customParams = new HashMap<>(7);

		customParams.put("org", orgId);
		// The book type id is passed as a string.
		customParams.put("booktype", String.valueOf(getModel().getValue(GLField.id_("booktype"))));
		customParams.put("diffitemid", rowData.getLong(GLField.id_("diffitemid")));
		constructDateRangeAndPeriodParams(customParams, hyperLinkField);
		customParams.put("sourceform", this.getView().getFormShowParameter().getFormId());
		return customParams;
	}

	/**
	 * For "amount" the date range starts at the start period's begin date; for "yearamount" it
	 * starts at the earliest begin date of the year's periods up to the start period, or the
	 * current time if none are found. Example: with the third period of a year selected, "amount"
	 * starts at that period and "yearamount" at the first. The end is the start period's end date,
	 * or the current time if it is null.
	 */
	private void constructDateRangeAndPeriodParams(Map<String, Object> customParams, String hyperType) {
		ReportQueryParam param = getQueryParam();
		FilterInfo info = param.getFilter();
		DynamicObject startPeriod = info.getDynamicObject("startperiod");
		PeriodInfo periodInfo = queryPeriods(info, startPeriod);
		Optional<Date> optionalBegindate = periodInfo.optionalBeginDate;
		if ("amount".equals(hyperType)) {
			// 本期累计时期起始日期取自起始期间单据
			optionalBegindate = Optional.of(startPeriod.getDate("begindate"));
		}
		Date begindate = optionalBegindate.orElseGet(Date::new);
		// 查询期末日期取起始期间的结束日期
		Date endDate = Optional.ofNullable((Date) startPeriod.getDate("enddate")).orElseGet(Date::new);

		customParams.put("periods", periodInfo.periodIds);
		customParams.put("bookeddate", formatDates(begindate, endDate));
	}

	private PeriodInfo queryPeriods(FilterInfo info, DynamicObject startPeriod) {
		List<QFilter> filters = buildPeriodFilters(info, startPeriod);

		Set<Long> periodIds = Sets.newHashSet();
		Optional<Date> firstBeginDate = Optional.empty();
		// Rows are sorted by begindate, so the first row holds the earliest begin date; every id
		// is collected.
		try (DataSet dataSet = QueryServiceHelper
				.queryDataSet(this.getClass().getName(),
						"bd_period",
						"id,begindate",
						filters.toArray(new QFilter[0]),
						"begindate")) {
			Iterator<Row> iterator = dataSet.iterator();
			if (iterator.hasNext()) {
				Row firstRow = iterator.next();
				// 第一条记录取日期
				firstBeginDate = Optional.of(firstRow.getDate("begindate"));
				periodIds.add(firstRow.getLong("id"));
				while (iterator.hasNext()) {
					periodIds.add(iterator.next().getLong("id"));
				}
			}
		}
		return new PeriodInfo(periodIds, firstBeginDate);
	}

	private static class PeriodInfo {
		private final Set<Long> periodIds;
		private final Optional<Date> optionalBeginDate;

		PeriodInfo(Set<Long> periodIds, Optional<Date> optionalBeginDate) {
			this.periodIds = periodIds;
			this.optionalBeginDate = optionalBeginDate;
		}
	}

	private static List<QFilter> buildPeriodFilters(FilterInfo info, DynamicObject startPeriod) {
		return Arrays.asList(
				new QFilter("periodtype", "=", info.getDynamicObject("periodtype").getLong("id")),
				new QFilter("periodyear", "=", startPeriod.get("periodyear")),
				new QFilter("id", "<=", startPeriod.getPkValue())
		);
	}

	private List<String> formatDates(Date... dates) {
		// Each date is formatted as yyyy-MM-dd in the system default zone, so the result is a
		// two-element list [begin, end].
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
		return Arrays.stream(dates)
				.map(date -> formatter.format(date.toInstant().atZone(ZoneId.systemDefault())))
				.collect(Collectors.toList());
	}

	/**
	 * 缓存导出
	 * @param evt
	 */
	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		String itemKey = evt.getItemKey();
		if (EXPORTEXCEL.equals(itemKey)) {
			// Marks an export in progress so processRowData keeps row names during it.
			getPageCache().put(EXPORTEXCEL, "true");
		}
	}
	/**
	 * 缓存删除
	 * @param args
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		if (operateKey.equals(EXPORTEXCEL)) {
			// Clears the flag once the export operation finishes, so later display queries blank
			// org rows again.
			getPageCache().remove(EXPORTEXCEL);
		}
	}

	/**
	 * 处理明细部分数据
	 * @param gridPK
	 * @param rowData
	 * @param queryParam
	 */
	@Override
	public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
		super.processRowData(gridPK, rowData, queryParam);
		if (rowData.size() == 0) {
			return;
		}

		for (DynamicObject row : rowData) {
			setStyle(row);

			if (getPageCache() != null && getPageCache().get("exportexcel") != null) {
				// During export the indented name is kept on every row.
				continue;
			}

			long orgid = row.getLong(GLField.id_("orgid"));
			// 组织id为0, 不修改行数据
			if (orgid != 0L) {
				// Outside export, rows with a non-zero org id lose their name, so it shows only on
				// rows with org id 0.
				row.set("numname", null);
			}

		}
	}

	/**
	 * 处理结果key加上缩进
	 * @param obj
	 */
	private void setStyle(DynamicObject obj){
		// Prepends eight spaces per level; level 2 gives sixteen spaces, and level 0 or below adds
		// none.
		int level = obj.getInt("level");
		StringBuilder sb = new StringBuilder();
		for(int i = 1; i < level +1 ; i++){
			sb.append("        ");
		}
		sb.append(obj.getString("numname"));
		obj.set("numname",sb.toString());
	}
}
