/*
 * Handles user actions on the voucher edit form: label and button clicks, toolbar items and
 * hyperlinks on entry rows. Each action is routed by its control or field key to a picker dialog,
 * a ledger query or an in-form update. Dialogs are opened with a CloseCallBack whose action id
 * ("voucherabstract", "businessnum", "addfromtemplate") lets the close handler tell which
 * selection came back. Copying entry rows duplicates them in the model and clears fields that must
 * not carry over. It then replays row-creation, balance and cash-flow bookkeeping for each copy,
 * so totals and counters include the new rows. The page cache key "dealattach" keeps the
 * attachment panel's toggle state between requests.
 */
package kd.fi.gl.formplugin.voucher;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Html;
import kd.bos.form.control.Label;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.FlexControlMetaPreRenderListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ITimeService;
import kd.bos.service.IUserService;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.common.AccountType;
import kd.fi.gl.constant.Voucher;
import kd.fi.gl.constant.voucher.RecordType;
import kd.fi.gl.enums.ApplyType;
import kd.fi.gl.formplugin.comassist.AbstractComAssistBillPlugin;
import kd.fi.gl.formplugin.voucher.service.VoucherEditShowBalanceService;
import kd.fi.gl.formplugin.voucher.valuechange.events.CreateRowEventArgs;
import kd.fi.gl.interfaces.service.reciprocal.IReciprocalService;
import kd.fi.gl.reciprocal.ReciprocalUtils;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.ImrVoucherUtil;
import kd.fi.gl.util.VoucherUtil;
import kd.fi.gl.util.voucher.UnSupportAntiPostUtil;

/**
 * The listener interfaces register this plugin for the form's control events; the handlers below
 * branch on the key of the control or field that raised the event.
 */
public class VoucherEdit extends AbstractComAssistBillPlugin implements ClickListener, RowClickEventListener,
		HyperLinkClickListener, TabSelectListener, UploadListener, CellClickListener, ProgresssListener, EntryGridBindDataListener,
		FlexControlMetaPreRenderListener {
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		// This is a suffix match, so any control whose key ends in "heart" goes to dealHeart
		// before the exact-key tests.
		if (key.endsWith("heart")) {
			dealHeart(key);
			return;
		}
		if ("dealattach".equals(key)) {

			Label dattach = (Label) getControl("dealattach");

			// The cached value is the state the next click should leave behind. "false" means the
			// panel is showing and is now hidden. Any other value, including no value on the first
			// click, shows the panel and stores "false".
			String isShow = (String) getPageCache().get("dealattach");
			if ("false".equals(isShow)) {
				dattach.setText(ResManager.loadKDString("管理附件", "VoucherEdit_48", "fi-gl-formplugin", new Object[0]));
				getView().setVisible(false, new String[] { "attachmentpanel" });
				getPageCache().put("dealattach", "true");
			} else {
				dattach.setText(ResManager.loadKDString("隐藏附件", "VoucherEdit_49", "fi-gl-formplugin", new Object[0]));
				getView().setVisible(true, new String[] { "attachmentpanel" });
				getPageCache().put("dealattach", "false");
			}
			return;
		}
		if ("edescription".equals(key)) {

			IDataModel m = getModel();
			// The abstract list is opened with org_id as a custom parameter, so the dialog is
			// refused until an org is chosen.
			if (m.getValue("org") == null) {
				getView().showTipNotification(
						ResManager.loadKDString("请选择核算主体。", "VoucherEdit_50", "fi-gl-formplugin", new Object[0]));
				return;
			}

			FormShowParameter parameEdit = new FormShowParameter();
			parameEdit.setCustomParam("orgid", getModel().getValue("org_id"));
			VoucherUtil.showForm("gl_voucherabstract_list", ShowType.Modal, parameEdit,
					new CloseCallBack(this, "voucherabstract"), this.getView());
		}
		if ("businessnum".equals(key)) {
			IDataModel m = getModel();
			// All filters below come from the current entry row, and the account is required
			// because its master id and account table drive the reciprocal filters.
			int curIndex = m.getEntryCurrentRowIndex("entries");
			DynamicObject acct = (DynamicObject) m.getValue("account", curIndex);
			if (null == acct) {
				getView().showTipNotification(
						ResManager.loadKDString("请先录入科目", "VoucherEdit_51", "fi-gl-formplugin", new Object[0]));
				return;
			}
			// 核算维度
			DynamicObject assgrp = (DynamicObject) m.getValue("assgrp", curIndex);
			// The picker's QFilters are cumulative, so a record must match org, book type, account
			// master id, the reciprocal period filters, and the optional currency and permission
			// filters together.
			ListShowParameter show = ShowFormHelper.createShowListForm("gl_voucher_biznumber", true,
					2, true);
			show.setShowFilter(true);
			show.setShowQuickFilter(true);
			DynamicObject org = (DynamicObject) m.getValue("org");
			Long orgId = org.getLong("id");
			show.getListFilterParameter().getQFilters().add(new QFilter("org", "=", orgId));
			DynamicObject booktype = (DynamicObject) m.getValue("booktype");
			show.getListFilterParameter().getQFilters().add(new QFilter("booktype", "=", booktype.getLong("id")));
			Long accountMId = acct.getLong("masterid");
			show.getListFilterParameter().getQFilters().add(new QFilter("account", "=", accountMId));
			Long accountTableId = acct.getLong("accounttable_id");
			// Org, book type and period are dereferenced without null checks, so this branch
			// expects the voucher header to be filled in.
			Long periodId = ((DynamicObject) m.getValue("period")).getLong("id");
			IReciprocalService reciprocalService = (IReciprocalService) GLServiceFactory
					.getService(IReciprocalService.class);
			show.getListFilterParameter().getQFilters()
					.addAll(reciprocalService.getReciPeriodFilter(orgId, periodId, accountMId, accountTableId));
			if (null != assgrp) {
				// Dimension values travel to the list as a JSON custom parameter instead of a
				// QFilter, and are sent only when the row has an assgrp.
				Map<String, Set<Object>> propValues = ReciprocalUtils.getPropValues(assgrp, acct);
				show.setCustomParam("assgrpPropValues", SerializationUtils.toJsonString(propValues));
			}
			Long entryId = (Long) m.getValue("entries.id", curIndex);
			// An entry id of 0 adds no exclusion. Any other id filters out records whose
			// voucherentry is this same row.
			if (!entryId.equals(0L)) {
				show.getListFilterParameter().getQFilters().add(new QFilter("voucherentry", "!=", entryId));
			}
			DynamicObject currencyDyn = (DynamicObject) m.getValue("currency", curIndex);
			if (currencyDyn != null) {
				show.getListFilterParameter().getQFilters()
						.add(new QFilter("currency", "=", currencyDyn.getLong("id")));
			}
			show.getListFilterParameter().getQFilters().add(new QFilter("status", "!=", "2"));
			// 按特殊权限规则过滤
			ITimeService timeService = (ITimeService) getView().getService(ITimeService.class);
			IUserService userService = (IUserService) getView().getService(IUserService.class);
			// A null or empty rule id leaves the list without the special-permission filter;
			// otherwise the filter built from that rule is added.
			String ruleId = ReciprocalUtils.checkSpecialPerm(true);
			if (StringUtils.isNotEmpty(ruleId)) {
				QFilter qFilter = ReciprocalUtils.getSpecialPermFilter(ruleId, timeService, userService);
				show.getListFilterParameter().getQFilters().add(qFilter);
			}
			show.setCloseCallBack(new CloseCallBack(this, "businessnum"));
			getView().showForm(show);
		}
		if ("curbal".equals(key)) {
			IDataModel model = getModel();
			int rowIndex = model.getEntryCurrentRowIndex("entries");
			// hyperSublidger rejects indexes below the entry collection's start row. When no row
			// is current this index is -1, which that check catches if the collection starts at 0.
			hyperSublidger(rowIndex);

		}
		if ("endbal".equals(key)) {
			IDataModel model = getModel();
			int rowIndex = model.getEntryCurrentRowIndex("entries");
			hyperSubsidiaryledger(rowIndex);

		}
		if ("hide".equals(key)) {
			closeTips("notifyflexpanel");
		}

		if ("ignore".equals(key)) {
			closeTips("notifyflexpanel");
			// Unlike "hide", this also stores a RecordType.SHOW_NOTICE record through
			// UnSupportAntiPostUtil after closing the panel.
			UnSupportAntiPostUtil.saveFinishRecode(RecordType.SHOW_NOTICE);
		}

	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		// Toolbar items are matched by item key; unknown keys fall to default and do nothing.
		switch (evt.getItemKey()) {
		case "addfromtemplate":
			// Only enabled templates of manual apply type are listed. The org and book type
			// filters and custom params are added only when those header fields are set. With an
			// empty header, templates of every org and book type appear.
			ListShowParameter param = ShowFormHelper.createShowListForm("gl_templatevoucher",
                    false, 0);
			ListFilterParameter listFilterParameter = param.getListFilterParameter();
			List<QFilter> qFilters = listFilterParameter.getQFilters();
			qFilters.add(new QFilter("enable", "=", "1"));
			qFilters.add(new QFilter("applytype", "=", ApplyType.MANUAL.getType()));
			DynamicObject org = (DynamicObject) getModel().getValue("org");
			if (null != org) {
				qFilters.add(new QFilter("group.org", "=", org.getPkValue()));
				param.setCustomParam("org", org.getPkValue().toString());
			}
			DynamicObject booktype = (DynamicObject) getModel().getValue("booktype");
			if (null != booktype) {
				qFilters.add(new QFilter("bookstype", "=", booktype.getPkValue()));
				param.setCustomParam("booktype", booktype.getPkValue().toString());
			}
			param.setCloseCallBack(new CloseCallBack(this, "addfromtemplate"));
			getView().showForm(param);
			break;
		case "entrydel":
			// After a row is deleted, the quantity columns stay visible only if some remaining
			// row's account has isqty set. When sourcetype is "2" they are hidden regardless.
			boolean isShow = false;
			DynamicObjectCollection collection = getModel().getEntryEntity("entries");
			for (DynamicObject dyo : collection) {
				if (dyo.getDynamicObject("account") != null && dyo.getDynamicObject("account").getBoolean("isqty")) {
					isShow = true;
					break;
				}
			}
			if (!getModel().getValue("sourcetype").equals("2")) {
				getView().setVisible(isShow, new String[] { "measureunit", "price", "quantity" });
			} else {
				getView().setVisible(false, new String[] { "measureunit", "price", "quantity" });
			}
			break;
		case "viewinvoice":
			ViewInvoiceExecutor.getINSTANCE().execute(getView());
			break;
		case "copyline":
			EntryGrid grid = (EntryGrid) getControl("entries");
			int rows[] = grid.getSelectRows();
			if (rows.length == 0) {
				getView().showTipNotification(
						ResManager.loadKDString("请选中一行再进行操作。", "VoucherEdit_52", "fi-gl-formplugin", new Object[0]));
				return;
			}
			int curIndex = rows[0];
			if (curIndex >= 0) {
				// The resource from setCopyingLine is closed when copyLine returns or throws, so
				// the copying state spans exactly the copy.
				try (VoucherEditView.SafeAutoCloseable ignore = getVoucherEditView().setCopyingLine()) {
					copyLine(rows, grid);
				}
			}
			// The sum is recomputed after the copied rows exist. The focus row is then replayed
			// through entryRowClick with a synthetic event, so row-dependent handling runs as if
			// the user had clicked it.
			caclSumDebitLocalAmt();
			int focusRowIndex = grid.getEntryState().getFocusRow();
			entryRowClick(new RowClickEvent(grid, focusRowIndex));
			break;
		case "showbal":
			getService(VoucherEditShowBalanceService.class).showBalance();
			break;
		case "querysubsidiaryledger":
			int rowIndex = getModel().getEntryCurrentRowIndex("entries");
			// With no current row the index is -1, and the subsidiary ledger query is skipped.
			if (rowIndex == -1) {
				return;
			}
			hyperSubsidiaryledger(rowIndex);
			break;
		case "printsetting":
			VoucherUtil.showPrintSetting(getView());
			break;
		case "vouchersetting":
			this.showVoucherOptions();
			break;
		case "assgrpdefval":
			VoucherUtil.showAssgrpDefVal(getModel(), getView());
			break;
		case "clearcash":
			clearCashflow(false);
			break;
		case "analyzecash": 
			new CashFlowAnalyzer().analyzeVoucherForm(getView());
			break;
		default:
			break;
		}
	}

	// 在右侧面板中展示关联的异构系统凭证
	private void showIsomerismVch() {
		// The id is turned into text and parsed, so the model value must print as a plain number.
		// An empty URL shows an error and leaves the split panel unchanged.
		String url = ImrVoucherUtil.getUrl(Long.parseLong(getModel().getValue("id") + ""));
		if (StringUtils.isEmpty(url)) {
			getView().showErrorNotification(
					ResManager.loadKDString("无法找到对应的异构系统凭证，请维护关联关系。", "VoucherEdit_73",
							"fi-gl-formplugin", new Object[0]));
			return;
		}
		SplitContainer splitContainer = (SplitContainer) getControl("splitcontainerap1");
		// The right-hand split panel is expanded before the Html control gets the iframe, so the
		// linked page is visible.
		splitContainer.setCollapse("splitpanelap1", false);
		String htmlContent = "";
		htmlContent = "<iframe src='" + url + "' ></iframe >";
		Html htmlap = (Html) getView().getControl("htmlap");
		htmlap.setConent(htmlContent);
	}

	private void copyLine(int[] copyLines, EntryGrid grid) {
		IDataModel m = getModel();
		m.copyEntryRow("entries", copyLines, false,true);
		// The last element of copyLines is taken as the highest selected row, and the copies are
		// treated as the rows directly after it. For copyLines {2, 5}, rows 6 and 7 are reset,
		// maxLine ends at 7, and row 7 is selected.
		int maxLine = copyLines[copyLines.length - 1];
		// The field resets run between beginInit and endInit, in the model's init mode. The
		// entries grid and the cash panel are then refreshed explicitly with updateView.
		m.beginInit();
		for (int i = 0; i < copyLines.length; i++) {
			maxLine++;
			m.setValue("accountingtype", null, maxLine);
			m.setValue("isdap", null, maxLine);
			m.setValue("biznumrecord", null, maxLine);
			m.setValue("eorg", null, maxLine);
			m.setValue("eperiod", null, maxLine);
			afterCopyLine(maxLine);
		}
		m.endInit();
		getView().updateView("entries");
		getView().updateView("cashpanelap");
		grid.selectRows(maxLine);
	}

	// 复制分录，除了基础数据改变项，其它业务逻辑要补齐的地方
	private void afterCopyLine(int newEntryRowIndex) {
		// The aspect plugins get the same create notification a new row would raise, carrying the
		// copied row's entity and index.
		getAspectPluginProxy().fireOnCreate(new CreateRowEventArgs(getVoucherEditView(),
				getModel().getEntryRowEntity("entries", newEntryRowIndex), newEntryRowIndex));
		//更新账簿余额
		updateAccountBalance(newEntryRowIndex, "debit", BigDecimal.ZERO,
				getValueGetter().getDebitLocal(newEntryRowIndex));
		updateAccountBalance(newEntryRowIndex, "credit", BigDecimal.ZERO,
				getValueGetter().getCreditLocal(newEntryRowIndex));
		//更新现金流量合计，总额，原币总额
		BigDecimal debitLocal = getValueGetter().getDebitLocal(newEntryRowIndex);
		BigDecimal creditLocal = getValueGetter().getCreditLocal(newEntryRowIndex);
		// The net local amount drives the totals. For example, debit 100 and credit 0 give +100,
		// and debit 0 and credit 30 give -30.
		BigDecimal diffAmount = debitLocal.subtract(creditLocal);
		BigDecimal debitOri = getValueGetter().getDebitOriAmt(newEntryRowIndex);
		BigDecimal creditOri = getValueGetter().getCreditOriAmt(newEntryRowIndex);
		BigDecimal diffAmountOri = debitOri.subtract(creditOri);
		DynamicObject account = getValueGetter().getAccount(newEntryRowIndex);
		// Budget-type accounts return here, after the balance update, so their copies change no
		// cash-flow totals or counters.
		if (account != null && AccountType.isBudgetType(account.getLong("accounttype_id"))) {
			return;
		}
		VoucherEditCashFlowCounter cashFlowCounter = getService(VoucherEditCashFlowCounter.class);
		//更新现金流量项目总额，已用，未用 + 原币
		VoucherCashFlowOriManager cashFlowOriManager = getService(VoucherCashFlowOriManager.class);
		if (GLUtil.isCashAcct(account)) {
			BigDecimal cashTotal = getValueGetter().getCashTotal();
			cashTotal = cashTotal.add(diffAmount);
			getModel().setValue("cashtotal", cashTotal);
			cashFlowOriManager.addAndSetTotalValue("oricashtotal",diffAmountOri,true);
			BigDecimal cashUnused = getValueGetter().getCashUnused();
			cashUnused = cashUnused.add(diffAmount);
			getModel().setValue("cashunused", cashUnused);
			cashFlowOriManager.addAndSetTotalValue("oricashunused",diffAmountOri,true);
			// A negative stored count is clamped to 0 before the increment, so -1 becomes 1 and 4
			// becomes 5. The PL and non-cash non-PL counters below follow the same rule.
			int cashCount = Math.max(cashFlowCounter.getCashCount(), 0);
			cashCount = ++cashCount;
			cashFlowCounter.setCashCount(cashCount);
		}
		if (GLUtil.isPLAcct(account)) {
			BigDecimal plTotal = getValueGetter().getPlTotal();
			plTotal = plTotal.add(diffAmount);
			getModel().setValue("pltotal", plTotal);
			cashFlowOriManager.addAndSetTotalValue("oripltotal",diffAmountOri,true);
			BigDecimal plUnused = getValueGetter().getPlUnused();
			plUnused = plUnused.add(diffAmount);
			getModel().setValue("plunused", plUnused);
			cashFlowOriManager.addAndSetTotalValue("oriplunused",diffAmountOri,true);
			int plCount = Math.max(cashFlowCounter.getPLCount(), 0);
			plCount = ++plCount;
			cashFlowCounter.setPLCount(plCount);
		}
		if (GLUtil.isNCashNPLAcct(account)) {
			int nonCashNonPLCount = Math.max(cashFlowCounter.getNonCashNonPLCount(), 0);
			nonCashNonPLCount = ++nonCashNonPLCount;
			cashFlowCounter.setNonCashNonPLCount(nonCashNonPLCount);
		}

		DynamicObject mainCfItem = getValueGetter().getMainCfItem(newEntryRowIndex);
		if (mainCfItem != null) {
			//更新现金流量项目未用 + 原币 
			if ("o".equals(mainCfItem.getString("direction"))) {
				getModel().setValue("cashunused",
						getValueGetter().getCashUnused().add(getValueGetter().getMainCfAmount(newEntryRowIndex)));
				cashFlowOriManager.addAndSetTotalValue("oricashunused",getValueGetter().getMainCfOriAmount(newEntryRowIndex),false);
			} else {
				getModel().setValue("cashunused",
						getValueGetter().getCashUnused().subtract(getValueGetter().getMainCfAmount(newEntryRowIndex)));
				cashFlowOriManager.addAndSetTotalValue("oricashunused",getValueGetter().getMainCfOriAmount(newEntryRowIndex).negate(),false);
			}
		}
		DynamicObject suppCfItem = getValueGetter().getSuppCfItem(newEntryRowIndex);
		// The supplementary item's amount is always subtracted from plunused, in both local and
		// original currency, whatever its direction.
		if (suppCfItem != null) {
			getModel().setValue("plunused",
					getValueGetter().getPlUnused().subtract(getValueGetter().getSuppCfAmount(newEntryRowIndex)));
			//更新现金流量项目未用 + 原币  
			cashFlowOriManager.addAndSetTotalValue("oriplunused",getValueGetter().getSuppCfOriAmount(newEntryRowIndex).negate(),false);
		}
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent evt) {

		String key = evt.getFieldName();
		if ("account".equals(key)) {

			String status = (String) getModel().getValue("billstatus");

			if ("C".equals(status)) {
				int rowIndex = evt.getRowIndex();
				// The account link queries by the row's account and currency through
				// hyperSublidger, while the assgrp link goes to hyperSubsidiaryledger.
				hyperSublidger(rowIndex);
			}

		} else if ("assgrp".equals(key)) {

			String status = (String) getModel().getValue("billstatus");

			if ("C".equals(status)) {
				int rowIndex = evt.getRowIndex();
				hyperSubsidiaryledger(rowIndex);
			}

		}
	}

	/**
	 * 按分录行的科目和币别联查明细账
	 * 
	 * @param rowIndex 分录行号
	 */
	private void hyperSublidger(int rowIndex) {
		IDataModel model = getModel();
		// The whole voucher entity is passed to VoucherUtil.hyperSublidger along with the row's
		// account, currency and account table ids.
		DynamicObject voucher = (DynamicObject) model.getDataEntity(true);
		int startRowIndex = (int) model.getEntryEntity("entries").getStartRowIndex();
		// Rows before the entry collection's start index are not in the loaded data. For example,
		// with a start index of 50, row 10 only shows a tip asking the user to reselect.
		if (rowIndex < startRowIndex) {
			getView().showTipNotification(
					ResManager.loadKDString("当前选中行数据不存在，请重新选择分录行后再继续联查。",
							"VoucherEdit_17",
							"fi-gl-formplugin", new Object[0])
			);
		} else {
			long acctId = (Long) model.getValue(Voucher.id_("account"), rowIndex);
			DynamicObject account = (DynamicObject) model.getValue("account", rowIndex);
			// Without an account object the account table id stays 0, while the account and
			// currency ids are still read from the row's id fields.
			long accountTableId = 0;
			if (account != null) {
				accountTableId = account.getLong("accounttable_id");
			}
			long curId = (Long) model.getValue(Voucher.id_("currency"), rowIndex);
			VoucherUtil.hyperSublidger(voucher, acctId, curId, getView(), accountTableId);
		}
	}

}
