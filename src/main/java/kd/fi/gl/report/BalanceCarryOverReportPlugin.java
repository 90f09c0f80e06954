/*
 * Drives the balance carry-over report, from which vouchers are generated for selected balance
 * rows. The start-period picker is limited to the account book's current and later periods, plus
 * any opened periods. verifyQuery checks the filter and beforeQuery sets the showcomassist flag
 * from the org and book type's common assist table. On "genvoucher", each selected row becomes a
 * BalanceCarryOverContext built from row values and the report's query filter, and the list goes
 * to the modal gl_genvch_carryover form. When that form closes with a voucher id, closedCallBack
 * opens that voucher for editing in a new tab.
 */
package kd.fi.gl.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.List;
import java.util.Optional;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.JSONUtils;
import kd.fi.bd.business.service.LocalCurrencyConfigService;
import kd.fi.bd.business.vo.LocalCurrencyConfigVO;
import kd.fi.bd.vo.CommonAssist;
import kd.fi.gl.balancecarryover.AssistDifferentMsgContext;
import kd.fi.gl.balancecarryover.BalanceCarryOverContext;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.QFBuilder;
import kd.fi.gl.voucher.carryover.utils.BalanceCarryOverUtils;

/**
 * 余额结转凭证生成的报表
 */
public class BalanceCarryOverReportPlugin extends AbstractReportFormPlugin {

	private static final String SELECT_ALL = "selectall";
	private static final String CANCLE_SELECT = "cancleselect";
	/**
	 * Toolbar whose item clicks are registered in registerListener.
	 */
	private static final String TOOLBARAP = "toolbarap";

	@Override
	public void registerListener(EventObject e) {
		// 为工具栏添加点击监听
		addItemClickListeners(TOOLBARAP);

		BasedataEdit period = getControl("startperiod");
		// The period filter is computed each time the picker opens, so it follows the org and book
		// type chosen at that moment.
		period.addBeforeF7SelectListener(evt -> {
			ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
			List<QFilter> qFilters = param.getListFilterParameter().getQFilters();

			Long orgId = (Long) getModel().getValue("org_id");
			Long bookType = (Long) getModel().getValue("booktype_id");

			// A value of 0 is taken as "not chosen yet", and the picker then keeps only its
			// default filters.
			if (orgId == 0L || bookType == 0L) {
				return;
			}

			QFilter filter = getPeriodFilter(orgId, bookType);
			if (filter != null) {
				qFilters.add(filter);
			}
		});

	}

	/**
	 * Builds "id >= current period" OR "id in opened periods" for the matching account book. For
	 * example, current period id 202 and opened periods 198 and 199 give id >= 202 or id in (198,
	 * 199). It returns null when no book matches, and the caller then adds nothing.
	 */
	private QFilter getPeriodFilter(long orgId, long bookTypeId) {

		DynamicObject book = QueryServiceHelper.queryOne("gl_accountbook", "curperiod",
				new QFilter[] { new QFilter("org", "=", orgId), new QFilter("bookstype", "=", bookTypeId) });

		if (book == null) {
			return null;
		}

		// 获取当前期间
		long curPeriodid = book.getLong("curperiod");
		QFilter filter = new QFilter("id", ">=", curPeriodid);

		// 获取打开期间

		QFBuilder qfBuilder = new QFBuilder();
		qfBuilder.add("org", "=", orgId);
		qfBuilder.add("booktype", "=", bookTypeId);
		List<Long> openPeriods = new ArrayList<>(4);
		// try-with-resources closes the DataSet once every opened period id has been copied into
		// the list.
		try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_openedperiod", "period",
				qfBuilder.toArray(), null)) {
			for (Row row : ds) {
				openPeriods.add(row.getLong("period"));
			}
		}

		// 当前期间及之后的期间 + 打开期间
		if (openPeriods != null && openPeriods.size() > 0) {
			// With no opened periods the filter stays at the current period and later.
			filter.or(new QFilter("id", "in", openPeriods));
		}
		return filter;
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		String key = afterDoOperationEventArgs.getOperateKey();
		if ("genvoucher".equals(key)) {
			ReportList reportList = getControl("reportlistap");

			// The progress is read for this page's id, so only this view's running query blocks
			// voucher generation.
			int progress = reportList.getReportCache().getProgress(getView().getPageId());

			// 进度介于0和100之间表示仍在查询中，需要等查询完成后再生成凭证
			if (0 < progress && progress < 100) {
				getView().showTipNotification(ResManager.loadKDString("正在查询中，请稍候。",
						"BalanceCarryOverReportPlugin_5", "fi-gl-formplugin", new Object[0]));
				return;
			}

			ReportListModel reportModel = (ReportListModel) reportList.getReportModel();
			// The last argument asks for selected rows only, and an empty result stops before any
			// context is built.
			DynamicObjectCollection selectedRowDynCol = reportModel.getRowData(0, reportModel.getRowCount(), true);
			if (selectedRowDynCol.isEmpty()) {
				getView().showTipNotification(ResManager.loadKDString("请选中一行再生成凭证。",
						"BalanceCarryOverReportPlugin_1", "fi-gl-formplugin", new Object[0]));
				return;
			}
			List<BalanceCarryOverContext> balanceContexts = new ArrayList<>(selectedRowDynCol.size());
			// 是否包含 现金科目 / 是否包含 非现金科目(pltype不为0) / 是否包含 非现金科目(pltype为0)
			int[] accountType = new int[] { 0, 0, 0 };
			for (DynamicObject rowDyn : selectedRowDynCol) {
				DynamicObject account = rowDyn.getDynamicObject("accountnumber");
				// accountType accumulates across all rows. The first row whose category conflicts
				// with earlier rows shows the tip and returns, so no contexts reach the form.
				if (!isSameAccountType(accountType, account)) {
					getView().showTipNotification(ResManager.loadKDString("为保证现金流量表的准确性，现金和非现金科目、损益和非损益科目不可以生成一张余额结转凭证，请重新勾选后再试。",
							"BalanceCarryOverReportPlugin_4", "fi-gl-formplugin", new Object[0]));
					return;
				}
				balanceContexts.add(createBalanceContext(rowDyn));
			}

			FormShowParameter parameter = new FormShowParameter();
			parameter.setFormId("gl_genvch_carryover");
			parameter.getOpenStyle().setShowType(ShowType.Modal);
			parameter.setCustomParam("contexts", balanceContexts);
			parameter.setCloseCallBack(new CloseCallBack(this, "gl_genvch_carryover"));
			getView().showForm(parameter);
		}
	}

	/**
	 * Marks the account's category: cash, then pltype other than "0", then pltype "0". It returns
	 * false as soon as exactly two categories have been seen. For example, a cash row followed by
	 * a row with pltype "1" gives flags {1,1,0}, sum 2, false. Because the caller stops at the
	 * first false and flags grow one at a time, the sum never reaches 3.
	 */
	private boolean isSameAccountType(int[] accountType, DynamicObject account) {
		if (GLUtil.isCashAcct(account)) {
			accountType[0] = 1;
		} else if (!"0".equals(account.getString("pltype"))) {
			accountType[1] = 1;
		} else {
			accountType[2] = 1;
		}

		if (accountType[0] + accountType[1] + accountType[2] == 2) {
			return false;
		}

		return true;
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		Object voucherId = closedCallBackEvent.getReturnData();
		// A null return means the carry-over form closed without producing a voucher, so nothing
		// opens.
		if (voucherId != null) {
			BillShowParameter parameter = new BillShowParameter();
			parameter.setFormId("gl_voucher");
			parameter.setPkId(voucherId);
			parameter.setBillStatus(BillOperationStatus.EDIT);
			parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			getView().showForm(parameter);
		}
	}

	/**
	 * Copies ids and amounts from the report row. The account table and search period come from
	 * the report's query filter instead, so every context in one run shares them.
	 */
	private BalanceCarryOverContext createBalanceContext(DynamicObject row) {
		getModel().getValue("startperiod");
		ReportQueryParam queryParam = getView().getQueryParam();
		FilterInfo filter = queryParam.getFilter();
		// 获取科目表及查询期间
		long accountTableId = filter.getLong("accounttable");
		long startPeriodId = filter.getLong("startperiod");
		BalanceCarryOverContext balanceCarryOver = new BalanceCarryOverContext();
		balanceCarryOver.setBalanceId(row.getLong("id"));
		balanceCarryOver.setOrgId(row.getLong("orgid_id"));
		balanceCarryOver.setBookTypeId(row.getLong("booktypeid_id"));
		balanceCarryOver.setAccountTableId(accountTableId);
		balanceCarryOver.setAccountMasterId(row.getDynamicObject("accountnumber").getLong("masterid"));
		balanceCarryOver.setAssgrpId(row.getLong("flexfield_id"));
		balanceCarryOver.setCurrencyId(row.getLong("currencyid_id"));
		balanceCarryOver.setLocalCurrencyId(row.getLong("currencylocalid_id"));
		balanceCarryOver.setSearchPeriodId(startPeriodId);
		balanceCarryOver.setDebitFor(row.getBigDecimal("debitfor"));
		balanceCarryOver.setCreditFor(row.getBigDecimal("creditfor"));
		balanceCarryOver.setDebitLocal(row.getBigDecimal("debitlocal"));
		balanceCarryOver.setCreditLocal(row.getBigDecimal("creditlocal"));
		balanceCarryOver.setPeriodId(row.getLong("periodid"));

		// 核算项目
		int size = ComAssistTable.getMaxCommonAssistKeys().size();
		// Adds exactly one entry per common assist key, in order 1..size, with 0 where the row
		// lacks that column. With size 3 and only comassist1id present, the list becomes [that id,
		// 0, 0].
		for (int i = 1; i <= size; i++) {
			String property = "comassist" + i + "id";
			if (row.containsProperty(property)) {
				balanceCarryOver.addComassistId(row.getLong(property + "_id"));
			} else {
				balanceCarryOver.addComassistId(0L);
			}
		}

		// 不同辅助项信息
		String assistDif = row.getString("assistdifferentmsg");
		AssistDifferentMsgContext assDif = null;
		try {
			// Text that fails to parse is swallowed and leaves the assist-difference message null
			// instead of aborting voucher generation.
			assDif = JSONUtils.cast(assistDif, AssistDifferentMsgContext.class);
		} catch (Exception ignor) {
		}
		balanceCarryOver.setAssistDifferentMsg(assDif);

		// 设置多币别
		setMulCurrencyId(balanceCarryOver);
		// Both helpers query the enabled currencies for the context's org and book type, so they
		// must run after those ids are set.
		setMulCurrencyAmount(balanceCarryOver, row);

		return balanceCarryOver;
	}

	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {
		FilterInfo filterInfo = queryParam.getFilter();
		// 校验业务类型：设置为必录；选择“树形基础资料增加下级”时，必须指定一个核算维度（错误提示：业务类型选择树形基础资料增加下级时，
		// 必须指定一个核算维度，请选择核算维度。）
		// 校验业务类型必录
		FilterItemInfo bizTypeInfo = filterInfo.getFilterItem("biztype");
		Object bizType = bizTypeInfo.getValue();
		if (bizType == null) {
			getView().showTipNotification(ResManager.loadKDString("请选择业务类型。",
					"BalanceCarryOverReportPlugin_2", "fi-gl-formplugin", new Object[0]));
			return false;
		}
		// 业务类型为选择“树形基础资料增加下级”时，必须指定一个核算维度
		String[] typeArray = bizType.toString().split(",");
		List<String> bizTypes = Arrays.asList(typeArray);
		if (bizTypes.contains("3")) {
			List<FilterItemInfo> items = filterInfo.getFlexFilterItems();
			if (items == null || items.size() == 0) {
				getView().showTipNotification(ResManager.loadKDString("业务类型选择“树形基础资料增加下级”时，必须指定一个核算维度，请选择核算维度。",
						"BalanceCarryOverReportPlugin_3", "fi-gl-formplugin", new Object[0]));
				return false;
			}
		}
		return true;
	}

	/**
	 * 处理表头显示
	 */
	@Override
	public void beforeQuery(ReportQueryParam queryParam) {
		super.beforeQuery(queryParam);

		// 设置列表单据头复选框
		ReportList control = getControl("reportlistap");
		control.setSelectedAll(true);

		FilterInfo filterInfo = queryParam.getFilter();
		DynamicObject org = (DynamicObject) filterInfo.getFilterItem("org").getValue();
		DynamicObject bookType = (DynamicObject) filterInfo.getFilterItem("booktype").getValue();

		// showcomassist becomes true only when the org and book type have at least one common
		// assist. It is written back into the report filter before the query runs.
		Optional<ComAssistTable> assistTable = ComAssistTable.get(org.getLong("id"), bookType.getLong("id"));
		List<CommonAssist> comassist = assistTable.map(ComAssistTable::getCommonAssists).orElseGet(ArrayList::new);
		boolean showcomassist = !comassist.isEmpty();

		getQueryParam().getFilter().getFilterItem("showcomassist").setValue(showcomassist);
	}

	/*
	 * 多币别
	 */
	private void setMulCurrencyId(BalanceCarryOverContext balanceCarryOver) {
		// Records, for each enabled currency, its currency id keyed by the currency config number.
		Collection<LocalCurrencyConfigVO> mulCurConfigVOs = LocalCurrencyConfigService
				.queryEnableCurrencies(balanceCarryOver.getOrgId(), balanceCarryOver.getBookTypeId());
		for (LocalCurrencyConfigVO localCurrencyConfigVO : mulCurConfigVOs) {
			long currencyId = localCurrencyConfigVO.getCurrencyId(balanceCarryOver.getOrgId(),
					balanceCarryOver.getBookTypeId());
			balanceCarryOver.setMulCurrencyId(localCurrencyConfigVO.getNumber(), currencyId);
		}
	}

	/**
	 * dynamicObject（查询到的余额表数据） 源币借贷方配置，人工设置的余额结转金额
	 */
	private void setMulCurrencyAmount(BalanceCarryOverContext balanceCarryOver, DynamicObject dynamicObject) {
		Collection<LocalCurrencyConfigVO> mulCurConfigVOs = LocalCurrencyConfigService
				.queryEnableCurrencies(balanceCarryOver.getOrgId(), balanceCarryOver.getBookTypeId());
		for (LocalCurrencyConfigVO localCurrencyConfigVO : mulCurConfigVOs) {
			String mulCurKey = localCurrencyConfigVO.getNumber();
			// Column names are derived from the same config number used as the key, so each
			// currency's debit and credit pair lines up with its id from setMulCurrencyId.
			String debitField = BalanceCarryOverUtils.getMulCurDebitAmountColumnField(mulCurKey);
			String creditField = BalanceCarryOverUtils.getMulCurCreditAmountColumnField(mulCurKey);
			balanceCarryOver.setDebitMulCurAmount(mulCurKey, dynamicObject.getBigDecimal(debitField));
			balanceCarryOver.setCreditMulCurAmount(mulCurKey, dynamicObject.getBigDecimal(creditField));
		}
	}

}
