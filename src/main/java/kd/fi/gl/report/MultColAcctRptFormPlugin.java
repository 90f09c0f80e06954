/*
 * Backs a multi-column account report form: the user picks a multi-column scheme, which fills the
 * account filter, and each page of result rows is post-processed before display. processRowData
 * runs per page. It totals the debit and credit amount columns into debittotal and credittotal,
 * signs the opening balance, and stamps period end dates on summary rows. A balance is carried
 * between pages through the page cache; beforeQuery empties it at the start of each query.
 * Listeners restrict scheme selection to the current organization and book type, open vouchers
 * from bill numbers, and keep the scheme, the account filter and the rptformatpal panel in step.
 */
package kd.fi.gl.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bd.util.AccountUtils;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.VoucherUtil;

public class MultColAcctRptFormPlugin extends AbstractReportFormPlugin {
	private static final String SCHEME = "scheme";
	private static final String SCHEME_CALL_BACK = "schemeCallBack";
	
	private static final String RPT_FORMAT_PAL = "rptformatpal";
		
	/**
	 * Property-name prefixes that mark debit and credit amount columns. Columns ending in
	 * SUBTOTALENDSWITH are left out, so subtotals are not added into the totals a second time.
	 */
	private static final String COLKEY_DEBITFIELD = "fd_";
	private static final String COLKEY_CREDITFIELD = "fc_";
	private static final String SUBTOTALENDSWITH = "_subtotal";
	/**
	 * Filled lazily by initMultColumns from the first processed row's entity type. Kept for the
	 * life of this plugin instance and reused for every later row and page.
	 */
	private List<String> debitColumns;
	private List<String> creditColumns;
	
	/**
	 * Page-cache key for the balance carried from one page of rows to the next. It is stored as a
	 * plain decimal string.
	 */
	public static final String PREAMOUNTBAL = "preAmountBal";
	
	/**
	 * Returns id and enddate of the periods of the given type whose id lies between startPeriod
	 * and endPeriod inclusive, so the range follows id order.
	 */
	protected DataSet queryPeriodDataSet(Long periodType, Long startPeriod, Long endPeriod) {
        QFilter periodTypeF = new QFilter("periodtype", "=", periodType);
        QFilter startFilter = new QFilter("id", ">=", startPeriod);
        QFilter endFilter = new QFilter("id", "<=", endPeriod);
        return QueryServiceHelper.queryDataSet("GLUtil.getPeriodIds", "bd_period", "id,enddate", new QFilter[]{periodTypeF, startFilter, endFilter},null);
    
	}
	
	@Override
	public void beforeQuery(ReportQueryParam queryParam) {
		// Emptying the cached balance here means the first page of a new query starts from zero,
		// not from the last query's balance.
		getPageCache().put(PREAMOUNTBAL, "");
	}
	
	@Override
	public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
		FilterInfo filter = queryParam.getFilter();
		Long startPeriod = filter.getLong("startperiod");
		Long endPeriod = filter.getLong("endperiod");
		Long periodType = filter.getLong("periodtype");
		
		// Maps period id to period end date, used below to give summary rows a booked date.
		Map<Long, Date> periodAndDateMap = new HashMap<>();
        try (DataSet rs = queryPeriodDataSet(periodType, startPeriod, endPeriod)) {
            for (Row row : rs) {
                periodAndDateMap.put(row.getLong("id"), row.getDate("enddate"));
            }
        }
		// An empty cache entry, as left by beforeQuery, means no earlier page, so the balance
		// starts at zero.
		BigDecimal amountBal = BigDecimal.ZERO;
		if (StringUtils.isNotEmpty(getPageCache().get(PREAMOUNTBAL))){
			amountBal = new BigDecimal(getPageCache().get(PREAMOUNTBAL));
		}
		String dc = "0";
		for (DynamicObject row : rowData) {
			String dataType = row.getString("datatype");
			// From the code's own comments, datatype "0" is the opening balance, "1" the monthly
			// total, "2" the period summary and "3" the year-to-date total. Other values are
			// passed through untouched.
			switch (dataType) {
				case "0":
					//处理月初余额的数据
					updateDebitAndCreditAmount(row, dataType);
					// The opening balance is signed by the row's dc, for example amountBal 100
					// with dc "-1" gives -100. The row's period is then cleared so the opening row
					// shows none.
					dc = row.getString("dc");
					amountBal = row.getBigDecimal("amountBal").multiply(new BigDecimal(dc));
					row.set("period", null);
					break;
				case "1"://月合计
					updateDebitAndCreditAmount(row, dataType);
					break;
				case "2"://本月汇总
				case "3"://本年累计
					updateDebitAndCreditAmount(row, dataType);
					// Summary and year-to-date rows take their period's end date as booked date. A
					// period outside the queried range has no map entry, so the row keeps its own
					// date.
					Long periodId = row.getLong("period.id");
					Date date = periodAndDateMap.get(periodId);
					if (date != null) {
						row.set("bookeddate", date);
					}
					break;
				default:
					break;
			}
		}

		// Stored with toPlainString so the next page can parse it back with new BigDecimal.
		getPageCache().put(PREAMOUNTBAL, amountBal.toPlainString());
	}
	
	/**
	 * Adds every debit column into debittotal and every credit column into credittotal, for
	 * example fd_a 10 and fd_b 5 give debittotal 15. Each total is written only if the row's type
	 * has that property.
	 */
	private void updateDebitAndCreditAmount(DynamicObject row, String rowType) {
		BigDecimal debitTotal = BigDecimal.ZERO;
		BigDecimal creditTotal = BigDecimal.ZERO;
		
		initMultColumns(row);
		
		DataEntityPropertyCollection propertys = row.getDataEntityType().getProperties();
		for (String colName : debitColumns) {
			debitTotal = debitTotal.add(row.getBigDecimal(colName));
		}
		
		for (String colName : creditColumns) {
			creditTotal = creditTotal.add(row.getBigDecimal(colName));
		}
		
		if (propertys.containsKey("debittotal")) {
			row.set("debittotal", debitTotal);
		}
		if (propertys.containsKey("credittotal")) {
			row.set("credittotal", creditTotal);
		}
		
		//月初数不做处理
		if ("1".equals(rowType) || "2".equals(rowType)) {//月合计或本期汇总
		} else if ("3".equals(rowType)) {//本年累计
		}
	}
	
	/**
	 * Returns at once when both lists already exist. Otherwise it classifies the row type's
	 * properties by prefix, skipping names such as fd_x_subtotal.
	 */
	private void initMultColumns(DynamicObject row) {
		if (debitColumns!=null&&creditColumns!=null) {
			return;
		}
		
		debitColumns = new ArrayList<>();
		creditColumns = new ArrayList<>();
		DataEntityPropertyCollection propertys = row.getDataEntityType().getProperties();
		for (IDataEntityProperty property : propertys) {
			String colName = property.getName();
			if (colName.endsWith(SUBTOTALENDSWITH)) {//子合计
				continue;
			}
			if (colName.startsWith(COLKEY_DEBITFIELD)) {
				debitColumns.add(colName);
			}
			if (colName.startsWith(COLKEY_CREDITFIELD)) {
				creditColumns.add(colName);
			}
		}
	}

	/**
	 * Rewrites each row's dc and amountBal to follow the direction of the scheme's account.
	 * Without a scheme it shows a tip and leaves the rows unchanged. An account dc of 1 gives "1"
	 * and any other value gives "-1". If the account is not found, the direction stays "1".
	 */
	private void showBalByAccountDC(FilterInfo filter, DynamicObjectCollection rowData) {
		DynamicObject scheme = filter.getDynamicObject(SCHEME);
		String accountDC = "1";
		if (scheme == null) {
			this.getView().showTipNotification(ResManager.loadKDString("获取方案失败", "MultColAcctRptFormPlugin_0", "fi-gl-formplugin"));
			return;
		}
		Long accountId = scheme.getLong("account.id");
		DynamicObject account = QueryServiceHelper.queryOne("bd_accountview", "dc", new QFilter[]{new QFilter("id", "=", accountId)});
		if (account != null) {
			if (account.getInt("dc") == 1) {
				accountDC = "1";
			} else {
				accountDC = "-1";
			}
		}
		for (DynamicObject row : rowData) {
			String balDC = row.getString("dc");
			BigDecimal amtBal = row.getBigDecimal("amountBal");
			row.set("dc", getDCBySysParam(accountDC, amtBal));
			row.set("amountBal", getAmountBalBySysParam(balDC, accountDC, amtBal));
		}
	}
	
	/**
	 * A zero balance gets direction "0"; any other balance takes the account direction.
	 */
	private String getDCBySysParam(String accountDC, BigDecimal amountBal){
		if (amountBal.compareTo(BigDecimal.ZERO)==0){
			return "0";
		}
		return accountDC;
	}

	/**
	 * Multiplies by both signs, for example amountBal 50 with balDC "1" and accountDC "-1" gives
	 * -50. balDC must be a numeric string, since it is parsed as a BigDecimal.
	 */
	private BigDecimal getAmountBalBySysParam(String balDC, String accountDC, BigDecimal amountBal){
		return amountBal.multiply(new BigDecimal(accountDC)).multiply(new BigDecimal(balDC));
	}
	/**
	 * 读取系统参数“showbyaccountdc”，未设置时视为否。
	 */
	private boolean isShowByAccDc(Long org) {
		Boolean bIsShowByAccountDC = (Boolean)GLUtil.getSystemParam("showbyaccountdc", org);
		if (bIsShowByAccountDC == null) {
			bIsShowByAccountDC = Boolean.FALSE;
		}
		return bIsShowByAccountDC;
	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		// The scheme F7 is cancelled with a tip while org_id is 0. Otherwise it passes org,
		// booktype and accounttable as custom parameters and limits the list to the current org
		// and book type. Its selection returns through closedCallBack under SCHEME_CALL_BACK.
		BasedataEdit schemEdit = this.getControl(SCHEME);
		schemEdit.addBeforeF7SelectListener(evt -> {
			ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();

			Long orgId = (Long) getModel().getValue("org_id");
			if (orgId.equals(0L)) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择组织。", "MultColAcctRptFormPlugin_1", "fi-gl-formplugin"));
				evt.setCancel(true);
				return;
			}

			Long bookTypeId = (Long) getModel().getValue("booktype_id");
			param.setCustomParam("org", orgId);
			param.setCustomParam("booktype", bookTypeId);
			Long acctTblId = (Long) getModel().getValue("accounttable_id");
			param.setCustomParam("accounttable", acctTblId);

			List<QFilter> filters = new ArrayList<>();
			filters.add(new QFilter("org", "=", orgId));
			filters.add(new QFilter("booktype", "=", bookTypeId));
			param.setCloseCallBack(new CloseCallBack(this, SCHEME_CALL_BACK));
			param.getListFilterParameter().setQFilters(filters);
		});

		ReportList list = this.getControl("reportlistap");
		// A click on billno opens the row's voucher. Rows whose voucherid is 0 are ignored.
		list.addHyperClickListener(evt -> {
			int rowIndex = getModel().getEntryCurrentRowIndex("reportlistap");
			DynamicObject rowData = list.getReportModel().getRowData(rowIndex);
			switch (evt.getFieldName()) {
				case "billno":
					long voucherId = rowData.getLong("voucherid");
					if (voucherId != 0) {
						viewVoucher(voucherId);
					}
					break;
				default:
					break;
			}
		});
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		Object result = closedCallBackEvent.getReturnData();
		if (result == null) {
			return;
		}

		// Nothing happens when no data comes back or the selection is empty. Only the first
		// selected row is used.
		switch (closedCallBackEvent.getActionId()) {
			case SCHEME_CALL_BACK:// 选择方案回调更新方案字段
				ListSelectedRowCollection rows = (ListSelectedRowCollection) result;
				if (rows.isEmpty()) {
					return;
				}
				Object pkId = rows.get(0).getPrimaryKeyValue();
				// Clearing first makes the next set a change from null, so propertyChanged handles
				// the scheme even when the same one is picked again. The clearing change itself
				// returns early there because its value is null.
				getModel().setValue(SCHEME, null);
				getModel().setValue(SCHEME, pkId);
				break;
			default:
				break;
		}
	}
	
	private void viewVoucher(Long id) {
		long orgId = ((DynamicObject) this.getModel().getValue("org")).getLong("id");
		VoucherUtil.hyperVoucher(orgId, id, this.getView());
	}

	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {
		// The query is blocked when no scheme is chosen, or when the scheme's record no longer
		// exists in gl_multcol_scheme; in that case the tip names the scheme.
		DynamicObject scheme = (DynamicObject) getModel().getValue(SCHEME);
		if (scheme == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择多栏账方案。", "MultColAcctRptFormPlugin_2", "fi-gl-formplugin"));
			return false;
		}

		Long schemeId = scheme.getLong("id");
		Boolean isExist = QueryServiceHelper.exists("gl_multcol_scheme", schemeId);
		if (!isExist) {
			this.getView().showTipNotification(String.format(
					ResManager.loadKDString("多栏账方案[%s]已被删除，请重新设置相关报表方案中的多栏账方案。", "MultColAcctRptFormPlugin_3", "fi-gl-formplugin"),
					scheme.get("name")));
			return false;
		}

		return super.verifyQuery(queryParam);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String propertyName = e.getProperty().getName();
		Object value = e.getChangeSet()[0].getNewValue();
		// Null new values are ignored, so clearing the scheme neither hides the panel nor resets
		// the accounts.
		if (value == null) {
			return;
		}
		switch (propertyName) {
			// The scheme list is filtered by org and book type, so changing either one clears the
			// chosen scheme.
			case "org":// 组织切换清空报表方案
			case "booktype":
				getModel().setValue(SCHEME, null);
				break;
			case SCHEME:// 按照方案中的科目过滤科目资料
				DynamicObject scheme = (DynamicObject) value;
				if (scheme != null) {
					setVisibleAssist(scheme);
					setAccountByScheme(scheme);
				}
				break;
			default:
				break;
		}
	}
	
	/**
	 * A type "0" scheme contributes the account of every entry; other types contribute the single
	 * scheme account. When the end period, org and account table are all set, accounts with those
	 * numbers are looked up in the org's account table as of the end period's end date, and their
	 * ids fill account. If none are found, or that context is incomplete, the scheme's own account
	 * ids are used.
	 */
	public void setAccountByScheme(DynamicObject scheme) {
		if(scheme!=null) {
			Set<Long> accountSet = new HashSet<>(4);
			Set<String> accountNumbers=new HashSet<>(4);
		
			if("0".equals(scheme.getString("type"))){
				DynamicObjectCollection entrysCollection = scheme.getDynamicObjectCollection("entryentity");
				for(DynamicObject entry : entrysCollection) {
					accountNumbers.add(entry.getString("accountnum.number"));
					accountSet.add(entry.getLong("accountnum.id"));
				}
			}else{
				accountNumbers.add(scheme.getString("account.number"));
				accountSet.add(scheme.getLong("account.id"));
			}
			IDataModel model = getModel();

			/**
			 * 按组织、科目表和结束期间查询方案中科目编码对应的科目
			 **/
			QFilter customFilter = new QFilter("number", "in", accountNumbers);
			if (model.getValue("endperiod")!= null && ((Long) model.getValue("org_id")).longValue() != 0 && ((Long) model.getValue("accounttable_id")).longValue() != 0) {
				List<DynamicObject> accountDyns = AccountUtils.getAccountDOs((Long)model.getValue("org_id"), (Long) model.getValue("accounttable_id"),
						((DynamicObject)model.getValue("endperiod")).getDate("enddate"), customFilter, new String[] { "id"});
				List<Long> accountIds = accountDyns.stream().map(accountDyn -> accountDyn.getLong("id")).collect(Collectors.toList());

				/** 查到科目时使用查询结果，否则直接使用方案中的科目**/
				if (accountIds.size() > 0) {
					model.setValue("account", accountIds.toArray(new Long[0]));
				} else {
					model.setValue("account", accountSet.toArray(new Long[0]));
				}
			} else {
				model.setValue("account", accountSet.toArray(new Long[0]));
			}
		}
    }

	/**
	 * The rptformatpal panel is shown only for type "0" schemes; a null scheme hides it.
	 */
	private void setVisibleAssist(DynamicObject schemeDyn) {
		if (schemeDyn != null && "0".equals(schemeDyn.getString("type"))) {
			getView().setVisible(true, RPT_FORMAT_PAL);
		} else {
			getView().setVisible(false, RPT_FORMAT_PAL);
		}
	}

	@Override
	public void afterSetModelValue(DynamicObject scheme) {
		super.afterSetModelValue(scheme);
		// Re-applies the scheme held by the loaded object to the model and updates the panel to
		// match.
		DynamicObject schemeDyn = scheme.getDynamicObject(SCHEME);
		getModel().setValue(SCHEME, schemeDyn);
		setVisibleAssist(schemeDyn);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Sets the panel's initial visibility from the scheme the new data starts with.
		setVisibleAssist((DynamicObject) getModel().getValue(SCHEME));
	}
}
