/*
 * Runs the account balance report form. It keeps the begin and end account-level combo boxes
 * consistent with the chosen account table and accounts, shapes each queried row before display,
 * and sends toolbar and hyperlink clicks to drill-down reports and exports. There are two query
 * paths. When the filter carries "enablev2" or the new-version configuration flag is on, row
 * processing goes to AccBalProcessRowDataHelper; otherwise names, prices and measure units are
 * filled here. The page cache holds state between calls: the export flag, the distinct-name map
 * read and rewritten by processRowData, and the measure-unit ids that drill-downs reuse.
 */
package kd.fi.gl.report;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.ext.fi.util.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.SingleOrgContextHelper;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.report.ReportView;
import kd.bos.mvc.report.listener.ReportProgressListenerBase;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.events.FormatShowFilterEvent;
import kd.bos.report.events.TreeReportListEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.business.service.common.BillParamService;
import kd.fi.gl.configuration.ReportConfiguration;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.report.accbal.AccBalNavService;
import kd.fi.gl.report.accbalance.v2.AccBalProcessRowDataHelper;
import kd.fi.gl.report.auxi.AuxReportExporter;
import kd.fi.gl.util.AccountUtils;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.GlFormUtil;
import kd.fi.gl.util.MeasureUnitPrecisionHelper;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class AccBalanceFormRpt extends GLRptTemplatePlugin implements ClickListener {

	/**
	 * Local-currency amount columns that process sets to null when a row has no local currency id.
	 * Each one is cleared only if the row type really has that property.
	 */
	private static final String[] localAmountFields =
			{"yearbdebitlocal", "yearbcreditlocal", "begindebitlocal", "begincreditlocal",
					"debitlocal", "creditlocal", "yeardebitlocal", "yearcreditlocal",
					"enddebitlocal", "endcreditlocal"};

	@Override
	public void beforeQuery(ReportQueryParam queryParam) {
		super.beforeQuery(queryParam);
		// On the new-version path the export flag is removed before each query, so a flag left by
		// an earlier export click does not carry into this query.
		if (getQueryParam().getFilter().containProp("enablev2")
				|| ReportConfiguration.ACCBAL_ENABLE_NEW_VERSION.getBoolean()) {
			this.getPageCache().remove(EXPORTEXCEL);
		}
		// Drops measure-unit state kept in the page cache by the previous query, so single-unit
		// resolution in resolveSingleMeasureUnitObj starts again for this one.
		MeasureUnitPrecisionHelper.clearMeasureUnitCache(this.getPageCache());
		// Tells the query which row field holds the flexible organization id.
		queryParam.getCustomParam().put("flexorgidfield", "flexorgid");
	}

	private static final Log LOG = LogFactory.getLog(AccBalanceFormRpt.class);
	public static final String NUMBER_ID = "number_id";
	public static final String NUMBER = "number";
	public static final String ACCOUNT_NUMBER = "accountnumber";
	public static final String ACCOUNT_NUMBER_ID = "accountnumber_id";
	/**
	 * Page-cache key, and also the toolbar item key, that marks an export in progress;
	 * beforeItemClick sets it and ExportProgressListener clears it.
	 */
	public static final String EXPORTEXCEL = "exportexcel";
	/**
	 * Page-cache key for the JSON name map that setTreeReportList seeds and processRowData passes
	 * through processData on each batch.
	 */
	public static final String DISTINCNAMEMAP = "distincNameMap";

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		Long accountTableId = (Long) this.getModel().getValue(GLField.id_("accounttable"));
		// A new form loads level items for its default account table, so the level combos are
		// filled before any change event.
		setAccountLevelEdit(accountTableId);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);

		// Value "1" is the tree-by-organization view. It forces the org column on and locks it;
		// any other value only unlocks the column and leaves its current value.
		if ("showtreeorg".equals(e.getProperty().getName())) {
			Object value = e.getChangeSet()[0].getNewValue();
			if ("1".equals(value)) {
				getView().setEnable(Boolean.FALSE, "showorg");
				getModel().setValue("showorg", true);
			} else {
				getView().setEnable(Boolean.TRUE, "showorg");
			}
		}

		String prop = e.getProperty().getName();

		if ("accounttable".equals(prop)) {

			DynamicObject accTable = (DynamicObject) e.getChangeSet()[0].getNewValue();
			// Clearing the account table leaves the level combos as they were.
			if (accTable != null) {
				Long accountTableId = accTable.getLong("id");
				setAccountLevelEdit(accountTableId);
			}
		}

		// Either level bound changing may push the other bound so that begin stays at or below
		// end.
		if ("accountlevel".equals(prop) || "accountbeginlevel".equals(prop)) {
			String level = (String) e.getChangeSet()[0].getNewValue();
			setAccountLevel(prop, level);
		}

		if (prop.equals("account")) {
			DynamicObjectCollection accounts = (DynamicObjectCollection) e.getChangeSet()[0]
					.getNewValue();
			// 如果选中科目，筛选项的末级科目级次，将随之变化
			resetAccountLevelEdit(accounts);
		}
	}

	/**
	 * With no accounts selected, the full level list for the table comes back. Otherwise an
	 * account's level is the number of '_'-separated segments in its long number, and the smallest
	 * level over the selection becomes the lowest choice. Example: "1122_01" and "1002_01_03" give
	 * levels 2 and 3, so level 1 is removed and the begin level is set to 2.
	 */
	protected void resetAccountLevelEdit(DynamicObjectCollection accounts) {
		IDataModel model = getModel();
		Long accountTableId = (Long) model.getValue("accounttable_id");
		if (accounts == null || accounts.size() == 0) {
			setAccountLevelEdit(accountTableId);
		} else {
			accounts.stream()
					.map(account -> account.getString("fbasedataid.longnumber"))
					.map(x -> x.split(String.valueOf('_')).length)
					.min(Integer::compareTo)
					.ifPresent(minLevel -> {
						List<ComboItem> itemList = getAccountLevelItems(accountTableId);
						itemList.removeIf(x ->
								Integer.parseInt(x.getValue()) < minLevel);
						// If trimming empties the list, both combos keep their old items and
						// values.
						if (!CollectionUtils.isEmpty(itemList)) {
							ComboEdit beginLevelEdit = getControl("accountbeginlevel");
							beginLevelEdit.setComboItems(itemList);
							ComboEdit endLevelEdit = getControl("accountlevel");
							// The end combo gets its own copy, so the two controls do not share
							// one list object.
							endLevelEdit.setComboItems(new ArrayList<>(itemList));
							model.setValue("accountbeginlevel", minLevel);
						}
					});
		}

	}

	/**
	 * A null level returns at once. The other bound is written with initValue and then refreshed
	 * on screen by itself. Example: with end level "2", choosing begin level 4 raises the end
	 * level to 4; with begin "5", choosing end 3 lowers the begin level to 3.
	 */
	protected void setAccountLevel(String prop, String level) {
		if (level == null) {
			return;
		}
		IDataModel model = getModel();
		IReportView view = getView();
		if ("accountbeginlevel".equals(prop)) {
			int beginLevel = Integer.parseInt(level);
			String endLevel = (String) model.getValue("accountlevel");
			if (StringUtils.isNotEmpty(endLevel)) {
				if (Integer.parseInt(endLevel) < beginLevel) {
					model.initValue("accountlevel", beginLevel);
					view.updateView("accountlevel");
				}
			}
		} else if ("accountlevel".equals(prop)) {
			int endLevel = Integer.parseInt(level);
			String beginLevel = (String) model.getValue("accountbeginlevel");
			if (StringUtils.isNotEmpty(beginLevel)) {
				if (Integer.parseInt(beginLevel) > endLevel) {
					model.initValue("accountbeginlevel", endLevel);
					view.updateView("accountbeginlevel");
				}
			}
		}
	}

	/**
	 * Only the "accountbeginlevel" combo is filled here; the local variable endLevel holds that
	 * key. A null or zero table id does nothing, and a table with no levels clears the value.
	 */
	protected void setAccountLevelEdit(Long accountTable) {
		IDataModel model = getModel();
		if (accountTable == null || accountTable.longValue() == 0) {
			return;
		}

		List<ComboItem> com = getAccountLevelItems(accountTable);

		String endLevel = "accountbeginlevel";
		if (com == null || com.isEmpty()) {
			model.setValue(endLevel, null);
		} else {
			ComboEdit levelEdit = getControl(endLevel);
			levelEdit.setComboItems(com);

			String accountLevel = (String) model.getValue(endLevel);
			// No current selection takes the first item. A selection still offered is kept; one no
			// longer offered falls back to the last item. Example: "5" with levels 1–4 becomes
			// "4".
			if (accountLevel == null) {

				model.setValue(endLevel, com.get(0).getValue());
			} else {
				String defValue = com.stream().filter(x ->
						x.getValue().equals(accountLevel))
						.map(c -> c.getValue())
						.findFirst()
						.orElseGet(() -> com.get(com.size() - 1).getValue());
				model.setValue(endLevel, defValue);
			}
		}
	}

	/**
	 * Protected, so a subclass can supply other level items. Both setAccountLevelEdit and
	 * resetAccountLevelEdit get their items through this method.
	 */
	protected List<ComboItem> getAccountLevelItems(Long accountTable) {
		List<ComboItem> com = ReportFormUtil.createAcctLevel(accountTable);
		return com;
	}

	@Override
	public void setTreeReportList(TreeReportListEvent event) {
		super.setTreeReportList(event);
		String showOrgtype = getQueryParam().getFilter().getString("showtreeorg");
		// Old path: the report is a tree only for showtreeorg "1", it always expands on orgname,
		// and an empty name map is seeded for processRowData to read. New path: the tree is off
		// when the filter carries "disabletree", and the expand column is set only in tree mode.
		if (!getQueryParam().getFilter().containProp("enablev2")
				&& !ReportConfiguration.ACCBAL_ENABLE_NEW_VERSION.getBoolean()) {
			event.setTreeReportList(Objects.equals(showOrgtype, "1"));
			event.setTreeExpandColId("orgname");
			this.getPageCache()
					.put(DISTINCNAMEMAP, SerializationUtils.toJsonString(Maps.newHashMap()));
		} else if (!getQueryParam().getFilter().containProp("disabletree")) {
			event.setTreeReportList(Objects.equals(showOrgtype, "1"));
			if (Objects.equals(showOrgtype, "1")) {
				event.setTreeExpandColId("orgname");
			}
		}

	}

	@Override
	protected BasedataEdit getOrgEdit() {
		return (BasedataEdit) getControl("orgs");
	}

	@Override
	protected List<Long> getOrgValue() {
		// Each entry of the multi-select organization field holds its organization id under
		// "fbasedataid_id".
		DynamicObjectCollection orgs = (DynamicObjectCollection) getModel().getValue("orgs");
		return (List<Long>) orgs.stream().map(x -> x.getLong("fbasedataid_id"))
				.collect(Collectors.toList());
	}

	@Override
	protected void setDefaultOrg(Long orgId) {
		// A null or zero id clears the organization selection; any other id selects that one
		// organization.
		if (orgId == null || orgId.longValue() == 0) {
			getModel().setValue("orgs", null);
		} else {
			getModel().setValue("orgs", new Long[] {orgId});
		}
	}

	@Override
	protected List<Long> getFilterOrg(FilterInfo filterInfo) {
		// Returns an empty list when the filter has no "orgs" item or its value is null.
		List<Long> result = new ArrayList<>();
		FilterItemInfo itemInfo = filterInfo.getFilterItem("orgs");
		if (itemInfo != null) {
			List<DynamicObject> value = (List<DynamicObject>) itemInfo.getValue();
			if (value != null) {
				for (DynamicObject dyn : value) {
					result.add(dyn.getLong("id"));
				}
			}
		}
		return result;
	}

	@Override
	public void processRowData(String gridPK, DynamicObjectCollection rowData,
			ReportQueryParam queryParam) {
		// The new version handles the whole batch in AccBalProcessRowDataHelper, so nothing below
		// runs for it.
		if (queryParam.getFilter().containProp("enablev2")
				|| ReportConfiguration.ACCBAL_ENABLE_NEW_VERSION.getBoolean()) {
			AccBalProcessRowDataHelper.processRowData(rowData, getView(), queryParam);
			return;
		}
		Long defaultOrg = getParentOrg();
		// The account name column, for example a full or a short name, is chosen by the parent
		// organization's system parameter and used for every row.
		String accountNameField = GLUtil.getAcctNameBySysParam(defaultOrg);
		boolean isShowPrice = super.isShowPrice(); // 是否显示单价
		Set<Long> accountIdSet = new HashSet<>(rowData.size());

		// 主单位由用户选择确定：勾选"显示数量" 或 "显示合计数量" 时显示
		boolean showQty = queryParam.getFilter().getBoolean("showqty")
				|| queryParam.getFilter().getBoolean("showsumqty");
		DynamicObject singleMuObj = resolveSingleMeasureUnitObj(rowData, showQty);

		// Gathers account ids for one bulk name lookup. It also copies the organization's id into
		// org_id, which itemClick and processHyperClick read when drilling down.
		for (DynamicObject obj : rowData) {
			DynamicObject acct = obj.getDynamicObject(ACCOUNT_NUMBER);
			if (acct != null) {
				accountIdSet.add(acct.getLong("id"));
			}
			DynamicObject orgDyn = obj.getDynamicObject("orgid");
			if (Objects.nonNull(orgDyn)) {
				obj.set("org_id", orgDyn.getLong("id"));
			}
		}
		Map<Long, String> idAndNames = getAccountNames(accountIdSet, accountNameField);

		boolean baseCurrency = isBaseCurrency(queryParam.getFilter());
		// Reads the map seeded by setTreeReportList, or left by the previous batch; the updated
		// map is stored back below.
		Map<String, String> accMap = SerializationUtils
				.fromJsonString(this.getPageCache().get(DISTINCNAMEMAP), Map.class);
		// During an export, an "excluedOrg" item set to false is added to the filter if the filter
		// has none.
		if (Objects.nonNull(this.getPageCache().get(EXPORTEXCEL))
				&& Objects.isNull(queryParam.getFilter().getFilterItem("excluedOrg"))) {
			queryParam.getFilter().addFilterItem("excluedOrg", false);
		}
		final DynamicObject finalSingleMuObj = singleMuObj;
		// 预注册 measureunitname 属性
		if (showQty && !rowData.isEmpty()
				&& !rowData.get(0).containsProperty("measureunitname")) {
			rowData.get(0).getDynamicObjectType()
					.registerSimpleProperty(new DynamicSimpleProperty("measureunitname", String.class, null));
		}
		final Map<String, String> muIdToName = showQty
				? buildMuIdToNameMap(singleMuObj, rowData)
				: Collections.emptyMap();
		// With the fill-account-org-currency parameter on, each row is processed directly;
		// otherwise processData from the template walks the rows, calls process for each, and
		// returns the updated name map.
		if (BillParamService.isBalReportFillAcctOrgCur()) {
			rowData.stream().forEach(obj -> process(baseCurrency, isShowPrice, obj, idAndNames,
					finalSingleMuObj, muIdToName));
		} else {
			accMap = processData(accMap, rowData, queryParam,
					obj -> process(baseCurrency, isShowPrice, obj, idAndNames, finalSingleMuObj, muIdToName));
		}

		String showOrgtype = queryParam.getFilter().getString("showtreeorg");
		this.getPageCache().put(DISTINCNAMEMAP, SerializationUtils.toJsonString(accMap));
		// For exports, the number column takes the account object and the localized account name.
		// In tree mode the organization name is copied from forgname.
		if (this.getPageCache().get(EXPORTEXCEL) != null) {
			for (DynamicObject row : rowData) {
				DynamicObject acct = row.getDynamicObject(ACCOUNT_NUMBER);
				if (Objects.nonNull(acct)) {
					row.set(NUMBER, acct);
					row.set("name", acct.getLocaleString(accountNameField));
				}
				if (Objects.equals(showOrgtype, "1")) {
					row.set("orgname", row.getString("forgname"));
				}
			}
		}
		// The tree view, or the fill parameter, also needs the account object and name copied into
		// the displayed number and name columns.
		if (Objects.equals(showOrgtype, "1") || BillParamService.isBalReportFillAcctOrgCur()) {
			for (DynamicObject row : rowData) {
				DynamicObject acct = row.getDynamicObject(ACCOUNT_NUMBER);
				if (Objects.nonNull(acct)) {
					row.set(NUMBER, acct);
					row.set("name", acct.getLocaleString(accountNameField));
				}
			}
		}
	}

	private Map<Long, String> getAccountNames(Set<Long> accountIdSet, String accountNameField) {
		Map<Long, String> idAndNameMap = new HashMap<>();
		// One query for all ids, with the parameter-chosen name column aliased as "name".
		DynamicObjectCollection coll = QueryServiceHelper.query("bd_accountview",
				"id," + accountNameField + " name", new QFilter("id", "in", accountIdSet).toArray());
		for (DynamicObject obj : coll) {
			idAndNameMap.put(obj.getLong("id"), obj.getString("name"));
		}
		return idAndNameMap;
	}

	/**
	 * 旧版专用：解析主单位（measureUnit），批量合一时加载其 DynamicObject。
	 * @param rowData 查询结果
	 * @param showQty 是否需要展示数量（showqty 或 showsumqty）
	 * @return 当 showQty=true 且批量合一 → DynamicObject；否则 null
	 */
	private DynamicObject resolveSingleMeasureUnitObj(
			DynamicObjectCollection rowData, boolean showQty) {
		if (!showQty || rowData == null || rowData.isEmpty()) {
			return null;
		}
		// Distinct unit ids in this batch as strings. The helper combines them with ids cached
		// under "muIdsCache" and stores a single id under "muSingleId" only when exactly one unit
		// is found.
		Set<String> batchMuIds = new HashSet<>();
		for (DynamicObject row : rowData) {
			Object muId = MeasureUnitPrecisionHelper.getMeasureUnitId(row);
			if (muId != null) {
				batchMuIds.add(muId.toString());
			}
		}
		MeasureUnitPrecisionHelper.SingleMeasureUnitResult result =
				MeasureUnitPrecisionHelper.resolveSingleMeasureUnitId(
						batchMuIds, this.getPageCache(), "muIdsCache", "muSingleId");
		if (result.getSingleMuId() != null) {
			try {
				DynamicObject muObj = BusinessDataServiceHelper.loadSingleFromCache(
						Long.valueOf(result.getSingleMuId()), "bd_measureunits", "id,precision,name");
				LOG.debug("AccBal#measureunit(old): singleMuId={}, loaded={}, precision={}",
						result.getSingleMuId(), muObj != null, muObj != null ? muObj.getInt("precision") : -1);
				return muObj;
			} catch (Exception e) {
				LOG.warn("AccBal#measureunit(old): load measureunit failed, id={}: {}", result.getSingleMuId(), e.getMessage());
			}
		}
		LOG.debug("AccBal#measureunit(old): measureUnits.size={}, not single, skip. batchSize={}",
				result.getMeasureUnitCount(), rowData.size());
		return null;
	}

	/**
	 * 构建 muId字符串 → 计量单位名称映射，用于填充 measureunitname 列。
	 */
	private Map<String, String> buildMuIdToNameMap(
			DynamicObject singleMuObj, DynamicObjectCollection rowData) {
		// Ids are kept as strings, which matches the toString lookup that process uses on
		// muIdToName.
		Set<String> batchMuIds = new HashSet<>();
		for (DynamicObject row : rowData) {
			Object muId = MeasureUnitPrecisionHelper.getMeasureUnitId(row);
			if (muId != null) {
				batchMuIds.add(muId.toString());
			}
		}
		return MeasureUnitPrecisionHelper.buildMuIdToNameMap(singleMuObj, batchMuIds);
	}

	private void process(boolean baseCurrency, boolean isShowPrice, DynamicObject obj,
			Map<Long, String> idAndNames, DynamicObject singleMuObj,
			Map<String, String> muIdToName) {
		// The account is read from the number column, and names from idAndNames replace the shown
		// name when found.
		DynamicObject acct = obj.getDynamicObject(NUMBER);
		if (acct != null) {
			Long id = acct.getLong("id");
			String name = idAndNames.get(id);
			if (name != null) {
				// 优先取科目名称
				obj.set("name", name);
			}
		} else {
			// 科目为空时，除合计行外清空名称
			String name = obj.getString("name");
			// Keeps the localized total label; any other row without an account has its name
			// cleared.
			if (!name.equals(ResManager.loadKDString("合计", "AccBalanceFormRpt_0",
					"fi-gl-formplugin", new Object[0]))) {
				obj.set("name", null);
			}
		}
		// Without a local currency, the local amount columns are set to null.
		if (obj.get("currencylocalid") == null) {
			DynamicObjectType objectType = obj.getDynamicObjectType();
			for (String field : localAmountFields) {
				if (Objects.nonNull(objectType.getProperty(field))) {
					obj.set(field, null);
				}
			}
		}
		boolean hasValidMeasureUnit =
				MeasureUnitPrecisionHelper.getMeasureUnitId(obj) != null;
		// Rows without a measure unit get zero unit prices. Other rows pass the ten column
		// patterns to setPrice, where '#' stands for a suffix; the zeroing branch shows this,
		// turning "debit#" into "debitprice".
		if (isShowPrice) {
			if (!hasValidMeasureUnit) {
				String field =
						"yearbdebit#,yearbcredit#,begindebit#,begincredit#,debit#,credit#,"
								+ "enddebit#,endcredit#,yeardebit#,yearcredit#";
				for (String str : field.split(",")) {
					String price = str.replace("#", "price");
					if (obj.containsProperty(price)) {
						obj.set(price, BigDecimal.ZERO);
					}
				}
			} else {
				String field =
						"yearbdebit#,yearbcredit#,begindebit#,begincredit#,debit#,credit#,"
								+ "enddebit#,endcredit#,yeardebit#,yearcredit#";
				setPrice(baseCurrency, obj, field);
			}
		}
		// 旧版：汇总行填充 measureunit 主单位 DynamicObject 列
		if (singleMuObj != null && !hasValidMeasureUnit) {
			if (obj.containsProperty("measureunit")) {
				obj.set("measureunit", singleMuObj);
				LOG.debug("AccBal#measureunit(old): set measureunit DynamicObject on summary row, id={}, precision={}",
						singleMuObj.getPkValue(), singleMuObj.getInt("precision"));
			}
		}
		// 旧版：有批量 muId 的明细行填充 measureunitname 字符串列
		if (hasValidMeasureUnit && obj.containsProperty("measureunitname")) {
			Object muIdObj = MeasureUnitPrecisionHelper.getMeasureUnitId(obj);
			if (muIdObj != null) {
				String muName = muIdToName.get(muIdObj.toString());
				if (muName != null) {
					obj.set("measureunitname", muName);
				}
			}
		}
	}

	/**
	 * 格式化过滤条件
	 */
	@Override
	public void formatDisplayFilterField(FormatShowFilterEvent evt) {
		String formatedFilterString = evt.getFormatedFilterString();
		FilterInfo filter = evt.getFilter();
		// Multi-currency queries first rewrite the filter text with the chosen currency setting.
		if (Objects.equals(getPageCache().get("enableMulCur"), "true")) {
			formatedFilterString = GlFormUtil.getMulCurFormatedFilterString(filter.getString("mulcur"),
					formatedFilterString);
			evt.setFormatedFilterString(formatedFilterString);
		}
		// Single-organization mode keeps the text as it is; otherwise the accounting
		// organization's name is put in front, and it is left empty when there is no parent
		// organization.
		boolean isSingleOrgManageMode = SingleOrgContextHelper.isSingleOrgManageMode();
		if (isSingleOrgManageMode) {
			return;
		}
		Long parentOrg = this.getParentOrg();
		String name = "";
		if (parentOrg != null && parentOrg.longValue() != 0L) {
			DynamicObject org = BusinessDataServiceHelper.loadSingle(parentOrg, "bos_org", "name");
			name = org.getString("name");
		}

		String result = String.format(ResManager.loadKDString("核算组织：%1$s; %2$s",
				"AccBalanceFormRpt_1", "fi-gl-formplugin", new Object[0]), name, formatedFilterString);
		evt.setFormatedFilterString(result);
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		switch (evt.getItemKey()) {
			case "navgenledger": {
				new AccBalNavService().navGenLedger(getView());
				break;
			}
			case "navassistbal": {
				ReportList control = getControl("reportlistap");
				// Only the first selected row is used, and it must be a detail row with an
				// account.
				int[] selectRows = control.getEntryState().getSelectedRows();
				if (selectRows.length == 0) {
					getView().showTipNotification(
							ResManager.loadKDString("请选中一行联查核算维度余额表。",
									"AccBalanceFormRpt_2", "fi-gl-formplugin", new Object[0]));
					return;
				}
				IReportListModel reportModel = control.getReportModel();
				DynamicObject rowData = reportModel.getRowData(selectRows[0]);
				DynamicObject account = rowData.getDynamicObject(ACCOUNT_NUMBER);
				if (account == null) {
					getView().showTipNotification(
							ResManager.loadKDString("请选中明细行。", "AccBalanceFormRpt_3",
									"fi-gl-formplugin", new Object[0]));
					return;
				}
				ReportQueryParam queryParam = getQueryParam();
				DynamicObjectCollection orgs =
						queryParam.getFilter().getDynamicObjectCollection("orgs");
				if (orgs.isEmpty()) {
					return;
				}
				String showOrgtype = queryParam.getFilter().getString("showtreeorg");
				// In tree mode the row's organization must have an account book of the chosen book
				// type that is a business unit; a missing book or a virtual organization stops the
				// drill-down.
				if (Objects.equals(showOrgtype, "1")) {
					DynamicObject org = rowData.getDynamicObject("orgid");
					DynamicObject bookType =
							(DynamicObject) this.getModel().getValue("booktype");
					AccountBookInfo accountBook =
							AccSysUtil.getBookFromAccSys((Long) org.getPkValue(),
									(Long) bookType.getPkValue());
					if (null == accountBook || !accountBook.isIsbizunit()) {
						getView().showTipNotification(ResManager.loadKDString(
								"虚体组织不支持联查核算维度余额表。", "AccBalanceFormRpt_6",
								"fi-gl-formplugin", new Object[0]));
						return;
					}
				}
				List<Long> orgIds = new ArrayList<>(16);
				// A nonzero org_id on the row narrows the drill-down to that organization;
				// otherwise all organizations in the filter are passed.
				Long orgId = rowData.getLong("org_id");
				if (Objects.nonNull(orgId) && !Objects.equals(orgId, Long.valueOf(0))) {
					orgIds.add(orgId);
				} else {
					orgs.stream().forEach(x -> orgIds.add((Long) x.getPkValue()));
				}
				Long curId = rowData.getLong("curfor_id");
				Long measureunit = resolveMeasureUnitForNav(queryParam.getFilter(), rowData);
				Long assgrpId = rowData.getLong("assgrp_id");
				navToAssRpt(queryParam, this.getView(), rowData, curId, measureunit, orgIds, account,
						assgrpId);
				break;
			}
			case "syncexportall": {
				// The flag is false for the full export and true for the export with dimension
				// details.
				AuxReportExporter.unlimitedSyncexportall(getView(), false);
				break;
			}
			case "exportassistdetail": {
				AuxReportExporter.unlimitedSyncexportall(getView(), true);
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Opens the auxiliary balance report with the row's currency, unit, organizations, account and
	 * dimension group.
	 */
	protected void navToAssRpt(ReportQueryParam param, IFormView view, DynamicObject rowData,
			Long curId, Long measureunit, List<Long> orgIds, DynamicObject account, Long assgrpId) {
		new NavToAssRpt.Builder(param, this.getView()).navKey("gl_rpt_assistbalance")
				.rowData(rowData).currencyId(curId).measureunitId(measureunit).orgIds(orgIds)
				.accountId(account.getLong("id")).assgrpId(assgrpId).build().apply();
	}

	/**
	 * 旧版专用：联查辅助余额表时解析主单位 ID。
	 * 主单位由用户选择确定：查单行（showqty）取明细行，查合计（showsumqty）取批量合一单位。
	 */
	protected Long resolveMeasureUnitForNav(FilterInfo filter, DynamicObject rowData) {
		// When both showqty and showsumqty are set, showqty wins; with neither set, no unit is
		// passed on.
		if (filter.getBoolean("showqty")) {
			// 查单行：明细行主单位
			return rowData.getLong("measureunit_id");
		}
		if (filter.getBoolean("showsumqty")) {
			// 查合计数量：批量合一主单位
			return MeasureUnitPrecisionHelper.getSingleMeasureUnitId(this.getPageCache());
		}
		return null;
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		String itemKey = evt.getItemKey();
		switch (itemKey) {
			case "exportexcel": {
				// Marks the export before it runs, so processRowData fills the export columns for
				// the rows it produces.
				this.getPageCache().put(EXPORTEXCEL, "true");
				break;
			}
			default: {

			}
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addItemClickListeners("toolbarap");
		ReportList reportList = getControl("reportlistap");
		// Every hyperlink click in the list goes to processHyperClick with this list control.
		reportList.addHyperClickListener(hyperLinkClickEvent -> {
			processHyperClick(reportList, hyperLinkClickEvent);
		});

		ProgressBar exportBar = this.getControl("progressbarap");
		// Clears the export flag when the export finishes.
		exportBar.addProgressListener(new ExportProgressListener((ReportView) this.getView()));
	}

	public void processHyperClick(ReportList reportList, HyperLinkClickEvent hyperLinkClickEvent) {
		String name = hyperLinkClickEvent.getFieldName();
		// Uses the list's current row, not the selected rows, to find the clicked record.
		int rowIndex = getModel().getEntryCurrentRowIndex("reportlistap");
		IReportListModel reportModel = reportList.getReportModel();
		DynamicObject rowData = reportModel.getRowData(rowIndex);

		ReportQueryParam queryParam = getQueryParam();
		// All dimension-group columns share one case, whatever their suffix.
		if (name.startsWith("assgrp")) {
			name = "assgrp";
		}
		FilterInfo filter = queryParam.getFilter();
		switch (name) {
			case NUMBER: {
				// 联查明细账
				Long accId = rowData.getLong("accountnumber_id");
				List<Long> orgs = filter.getDynamicObjectCollection("orgs").stream()
						.map(orgDyo -> orgDyo.getLong("id")).collect(Collectors.toList());
				Long orgViewId = filter.getLong("orgview");
				new NavToSubLedgerRpt.SLBuilder(queryParam, getView()).orgIds(orgs)
						.accountId(accId).orgView(orgViewId).rowData(rowData).build().apply();
				break;
			}
			case "assgrp": {
				// 按核算维度联查明细账
				Long assgrpId = rowData.getLong("assgrp_id");
				Long accId = rowData.getLong("accountnumber_id");
				Long orgId = rowData.getLong("org_id");
				// A row with org_id 0 falls back to the first organization in the filter; with no
				// organizations the click is ignored.
				if (orgId.longValue() == 0) {
					DynamicObjectCollection orgs = filter.getDynamicObjectCollection("orgs");
					if (orgs.size() == 0) {
						return;
					}
					orgId = orgs.get(0).getLong("id");
				}
				boolean showOrg = filter.getBoolean("showorg");
				// When organizations are shown, the account is swapped for its first leaf account
				// with dimension accounting that is valid on the end period's end date, if one is
				// found.
				if (showOrg) {
					Date endDate = filter.getDynamicObject("endperiod").getDate("enddate");
					// 科目过滤条件
					List<QFilter> accountFilterList = new ArrayList<>(8);
					accountFilterList.add(new QFilter("startdate", "<=", endDate));
					accountFilterList.add(new QFilter("enddate", ">=", endDate));
					accountFilterList.add(new QFilter("isassist", "=", "1"));
					// 取对应的末级辅助核算科目
					Map<Long, Set<Long>> leafAcctIdMap =
							AccountUtils.getLeafAcctIdById(orgId, filter.getLong("accounttable"),
									Collections.singleton(accId), accountFilterList);
					if (!CollectionUtils.isEmpty(leafAcctIdMap)) {
						accId = leafAcctIdMap.get(accId).iterator().next();
					}
				}
				Long curId = rowData.getLong("curfor_id");
				Long measureunit = resolveMeasureUnitForNav(filter, rowData);
				new NavToAssRpt.Builder(queryParam, getView())
						.rowData(rowData)
						.accountId(accId)
						.currencyId(curId)
						.orgId(orgId)
						.measureunitId(measureunit)
						.assgrpId(assgrpId)
						.navKey("gl_rpt_subsidiaryledger")
						.build()
						.apply();
				break;
			}
			case "orgname":
			case "orgid": {
				// 联查明细账
				Long orgId = rowData.getLong("org_id");
				Long accId = rowData.getLong("accountnumber_id");
				Long curId = rowData.getLong("curfor_id");
				Long orgViewId = filter.getLong("orgview");
				new NavToSubLedgerRpt.SLBuilder(queryParam, getView()).accountId(accId).orgId(orgId)
						.orgView(orgViewId).currencyId(curId).rowData(rowData).build().apply();
				break;
			}
			// Uses the first organization in the filter together with the row's account and
			// currency.
			case "currencyid": {
				// 联查明细账
				Long accId = rowData.getLong("accountnumber_id");
				DynamicObjectCollection orgs = filter.getDynamicObjectCollection("orgs");
				if (orgs.size() == 0) {
					return;
				}
				long orgId = orgs.get(0).getLong("id");
				Long curId = rowData.getLong("curfor_id");
				new NavToSubLedgerRpt.SLBuilder(queryParam, getView()).orgId(orgId).accountId(accId)
						.currencyId(curId).rowData(rowData).build().apply();
			}
			default: {
				break;
			}
		}
	}

	@Override
	public void afterSetModelValue(DynamicObject scheme) {
		// After a saved scheme is loaded, account-level trimming is applied again and the whole
		// view is refreshed, so the combos match the scheme's accounts.
		super.afterSetModelValue(scheme);
		setEndAccountLevel(scheme);
		this.getView().updateView();
	}

	protected void setEndAccountLevel(DynamicObject scheme) {
		// Only schemes that carry a begin level reset the level combos, and they use the scheme's
		// own accounts.
		if (scheme.containsProperty("accountbeginlevel")) {
			resetAccountLevelEdit(scheme.getDynamicObjectCollection("account"));
		}
	}

	/**
	 * Sets the base class's view field, so onProgress can reach the page cache.
	 */
	private static class ExportProgressListener extends ReportProgressListenerBase
			implements ProgresssListener {

		public ExportProgressListener(ReportView view) {
			this.view = view;
		}

		@Override
		public void onProgress(ProgressEvent progressEvent) {
			// Removes the export flag only while an export is running and once progress reaches
			// 100, so later queries leave out the export handling.
			if (isExportProgressing() && progressEvent.getProgress() >= 100) {
				this.view.getPageCache().remove(EXPORTEXCEL);
			}
		}
	}
}
