/*
 * Drives the voucher edit page's reaction to finished operations and to user events on the entry
 * grid and tabs. afterDoOperation is the hub: it first hands every event to the navigation
 * service, then uses the operation key and result to refresh enablement, visibility, user-info
 * fields, check bars and notices, and opens follow-up pages such as images, reversed vouchers or
 * the budget confirmation. A set of private helpers copies carried fields from the row above into
 * an empty current row. Which fields are carried comes from a carry configuration, and each field
 * has its own account rules. Other helpers balance one row against all others, toggle the quantity
 * columns and open the options form. Flags shared across calls live in the page cache (autosave,
 * lockCash, lockac) and in the cache manager (whether the relation tab has been shown).
 */
package kd.fi.gl.formplugin.voucher;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.SaveAndNew;
import kd.bos.entity.operate.SubmitAndNew;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.FlexControlMetaPreRenderListener;
import kd.fi.bd.consts.MeasureUnit;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.gl.business.service.voucher.option.cfg.VoucherCarryConfig;
import kd.fi.gl.business.service.voucher.option.helper.VoucherCarryConfigServiceHelper;
import kd.fi.gl.business.service.voucher.option.key.ArgKey;
import kd.fi.gl.business.service.voucher.option.key.CarryKey;
import kd.fi.gl.common.VoucherAgainst;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.enums.AccountingType;
import kd.fi.gl.formplugin.comassist.AbstractComAssistBillPlugin;
import kd.fi.gl.formplugin.voucher.service.VoucherEditNavigationEntryService;
import kd.fi.gl.notice.NoticeUtils;
import kd.fi.gl.util.ContextUtil;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.voucher.VoucherNumberUtils;
import kd.fi.gl.voucher.operate.VoucherElecreceiptView;
import kd.fi.gl.voucher.operate.VoucherImageView;

/**
 * Of the listener methods, only tabSelected and cellClick have a body; cellDoubleClick
 * deliberately does nothing.
 */
public class VoucherEdit extends AbstractComAssistBillPlugin implements ClickListener, RowClickEventListener, HyperLinkClickListener, TabSelectListener, UploadListener, CellClickListener, ProgresssListener, EntryGridBindDataListener, FlexControlMetaPreRenderListener {

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		// The navigation service runs before the null-result check, so it sees every operation,
		// including those that carry no OperationResult.
		this.getService(VoucherEditNavigationEntryService.class).afterDoOperation(evt);
		OperationResult operationResult = evt.getOperationResult();
		if (operationResult == null) {
			return;
		}
        // A successful save-and-new or submit-and-new moves on to a fresh bill, so none of the
        // refreshing below is applied to it.
        if (evt.getOperationResult().isSuccess() && (evt.getSource() instanceof SaveAndNew || evt.getSource() instanceof SubmitAndNew)) {
            return;
        }
        IDataModel model = this.getModel();
		// The image review demarcation point comes from the bill parameters and defaults to
		// submit; the image view button is enabled only when imageReviewIsEnable accepts that
		// value for the current voucher.
		String enableParam = BillParamUtil.getStringValue("83bfebc8000017ac",
				"fi.gl.ImageReviewDemarcationPoint", "submit");
		this.getView().setEnable(imageReviewIsEnable(enableParam, getValueGetter()),
				new String[]{"bar_view1"});
		String operateKey = evt.getOperateKey();
		this.getVoucherEditView().setBudgetVisiable();
		if (operateKey.equals("submit") && operationResult.isSuccess()) {
			this.getPageCache().put("lockCash", "false");
			this.getPageCache().put("lockac", "false");
			setQtyVisible();
			updateCheckBars((String) model.getValue("ischeck"),
					"C".equals(model.getValue("billstatus")));
			isReciprocal();
			dapDeal();
			setBillnoEnable();
			// 多主业务组织字段显隐
			setMulTenantVisitableAndEnable();
		} else if (operateKey.equals("audit") && operationResult.isSuccess()) {
			// A successful audit hides the flex fields here and also runs the separate audit block
			// further down.
			hideFlex();
		} else if (operateKey.equals("save")) {
			if (operationResult != null && operationResult.isSuccess()) {
				this.getView().setVisible(true, new String[]{"viewinvoice"});
			}
			// autosave is written only once; an existing value in the page cache is kept.
			if (this.getPageCache().get("autosave") == null) {
				this.getPageCache().put("autosave", "true");
			}
			updateCheckBars((String) model.getValue("ischeck"),
					"C".equals(model.getValue("billstatus")));
			updateUserInfo("submitter", false);
			dapDeal();
			this.getService(VoucherEditCashFlowCalculator.class).ensureInitCashFlowTotal(true);
			afterLoadDataManage();
		}
		// Everything in this block needs success. The key checks are independent ifs, so the one
		// matching operateKey runs in addition to any branch above.
		if (operationResult != null && operationResult.isSuccess()) {
			Long orgId = (Long) model.getValue(GLField.id_("org"));
			// Notices are raised only when the org's notice trigger timing lists this operation
			// key.
			if (NoticeUtils.getTriggerTiming(orgId).getTriggerOperationKeys().contains(operateKey)) {
				// The row handed to the notice handler is the current entry row, capped at the
				// last row and never below the head row index. For example, with 5 rows, current
				// row 7 and head index 0 it is max(0, min(4, 7)) = 4; with current row -1 it is
				// max(0, -1) = 0.
				int rowIndex = Math.max(this.getVoucherEditView().getHeadRowIndex(),
						Math.min(model.getEntryRowCount("entries") - 1,
								model.getEntryCurrentRowIndex("entries")));
				VoucherEditNoticeUtils.handleNoticeOnVoucherEditView(
						new RowClickEvent(this.getControl("entries"), rowIndex), this.getView(),
						orgId, (String) model.getValue("billstatus"));
			}
			// A successful submit also ran the submit branch above. This part refreshes the user
			// fields, stops the progress bar and clears the dirty flag last, so the values just
			// refreshed do not leave the voucher marked as changed.
			if ("submit".equals(operateKey)) {
				updateUserInfo("creator", false);
				updateUserInfo("cashier", false);
				updateUserInfo("submitter", false);
				afterLoadDataManage();
				this.getView().updateView("entries");
				ProgressBar bar = (ProgressBar) this.getControl("progressbarap");
				bar.stop();
				model.setDataChanged(false);
			}
			if ("post".equals(operateKey)) {
				updateUserInfo("poster", false);
				this.getView().setVisible(false, new String[]{"bar_uncheck"});
				afterLoadDataManage();
			}
			if ("antipost".equals(operateKey)) {
				afterLoadDataManage();
				updateUserInfo("poster", true);
				// The uncheck button comes back after anti-posting only when ischeck is c.
				if ("c".equals(model.getValue("ischeck"))) {
					this.getView().setVisible(true, new String[]{"bar_uncheck"});
				}
			}
			if ("audit".equals(operateKey)) {
				updateCheckBars((String) model.getValue("ischeck"),
						"C".equals(model.getValue("billstatus")));
				dapDeal();
				updateUserInfo("auditor", false);
				afterLoadDataManage();
				autoMoveDown();
			}
			if ("unaudit".equals(operateKey)) {
				updateCheckBars((String) model.getValue("ischeck"),
						"C".equals(model.getValue("billstatus")));
				updateUserInfo("auditor", true);
				this.getView().setVisible(true, new String[]{"assgrp"});
				setBillnoEnable();
				isReciprocal();
				afterLoadDataManage();
				dapDeal();
				this.getView().updateView("entries");
			}
			if ("vouchercheck".equals(operateKey)) {
				updateUserInfo("cashier", false);
				updateCheckBars((String) model.getValue("ischeck"),
						"C".equals(model.getValue("billstatus")));
				dapDeal();
				afterLoadDataManage();
			}
			if ("voucheruncheck".equals(operateKey)) {
				updateUserInfo("cashier", true);
				updateCheckBars((String) model.getValue("ischeck"),
						"C".equals(model.getValue("billstatus")));
				dapDeal();
				afterLoadDataManage();
			}
			if ("generatebudget".equals(operateKey)) {
				if (getModel().getEntryEntity("entries").stream()
						.anyMatch(row -> AccountingType.BUDGET.getValue()
								.equals(row.getString("accountingtype")))) {
					this.getView().showConfirm(ResManager.loadKDString("凭证已有预算会计分录，是否继续生成？",
							"VoucherEdit_74", GLApp.instance.formpluginModule(), new Object[0]),
							MessageBoxOptions.YesNo,
							new ConfirmCallBackListener("generatebudget", this));
				} else {
					execGenerateBudget();
				}
			}
		}
		// 提交失败时将 ischeck 从 c 回退为 b
		if (operationResult != null && !operationResult.isSuccess() && "submit".equals(operateKey)
				&& model.getValue("billstatus").equals("A") && model.getValue("ischeck").equals(
						"c")) {
			model.setValue("ischeck", "b");
		}
		// The checks from here on are keyed on the operation alone and run whatever the result,
		// unless a branch tests success itself.
		if ("voucherimage".equals(operateKey)) {
			String[] urls = new VoucherImageView().showImage(this.getView(),
					this.getModel().getDataEntity().getPkValue());
			// A null or empty URL array gives a message; otherwise each image URL is opened in
			// turn.
			if (urls == null || urls.length == 0) {
				this.getView().showMessage(ResManager.loadKDString("该凭证没有对应的单据影像。",
						"VoucherEdit_54", "fi-gl-formplugin", new Object[0]));
			} else {
				for (String url : urls) {
					this.getView().openUrl(url);
				}
			}
		} else if ("voucheragainst".equals(operateKey) || "bluewriteoff".equals(operateKey)) {
			OperationResult result = evt.getOperationResult();
			if (null != result && result.isSuccess()) {
				// Opens the vouchers whose primary keys the operation reports as successful.
				List<Object> successPkIds = result.getSuccessPkIds();
				VoucherAgainst.openVoucher(this.getView(), successPkIds);
			}

		} else if ("comparevch".equals(operateKey)) {
			showIsomerismVch();
		}
		// Every operation except close re-fires tabSelected for the current tab.
		if (!operateKey.equals("close")) {
			selectCurrenTab();
		}
		if (operateKey.equals("showelecreceipt")) {
			new VoucherElecreceiptView(this.getView())
					.showElecReceipt((Long) this.getModel().getDataEntity().getPkValue());
		}
		if (operateKey.equals("outputtotemplate")) {
			// 检查是否有组织账簿
			if (this.getModel().getValue("book") == null) {
				this.getView()
						.showTipNotification(ResManager
								.loadKDString("请检查组织账簿信息，凭证不存在账簿信息。",
										"VoucherEdit_33", "fi-gl-formplugin", new Object[0]));
				return;
			}
			dealOutTemp();
		}
		this.getVoucherEditView().setEntryAddAndDeleteIconVisible();
	}

	/**
	 * 描述:设置单据编号是否允许编辑
	 */
	private void setBillnoEnable() {
		DynamicObject voucherDO = this.getModel().getDataEntity();
		long orgId = voucherDO.getLong("org_id");
		CodeRuleInfo coderule = VoucherNumberUtils.getCodeRuleInfo(orgId, "B");
		// The bill number stays editable unless a code rule of type B exists for the voucher's org
		// and forbids changes; with no rule it stays editable.
		if (null != coderule && !coderule.getIsModifiable()) {
			this.getView().setEnable(false, new String[]{"billno"});
		} else {
			this.getView().setEnable(true, new String[]{"billno"});
		}
	}

	/**
	 * 选中当前活动页签
	 */
	private void selectCurrenTab() {
		Tab tab = (Tab) this.getControl("itemtabap");
		String currentTab = tab.getCurrentTab();
		// Builds a TabSelectEvent for the tab already shown, so the relation view is built lazily
		// even when the relation tab was open before the operation.
		TabSelectEvent tabSel = new TabSelectEvent(tab, currentTab);
		tabSelected(tabSel);
	}

	private void fieldAutoFill(int rowIndex) {
		// Row 0 has no row above it to copy from, so nothing is carried into it.
		if (rowIndex == 0) {
			return;
		}
		VoucherCarryConfig config = VoucherCarryConfigServiceHelper.get(getValueGetter().getOrgId(),
				ContextUtil.getUserId());
		for (CarryKey field : CarryKey.values()) {
			if (config.isCarry(field)) {
				// For each carry key the config enables for this org and user, the key's voucher
				// field picks a helper by value type. Fields not listed here are ignored.
				switch (field.getVoucherField()) {
				case "edescription":
				case "businessnum":
					autoFillString(field, rowIndex);
					break;
				case "account":
				case "measureunit":
				case "currency":
				case "comassist1":
				case "comassist2":
					autoFillDynamicObject(field, rowIndex);
					break;
				case "quantity":
				case "price":
				case "oriamount":
				case "localrate":
					autoFillBigDecimal(field, rowIndex);
					break;
				case "expiredate":
				case "ebizdate":
					autoFillDate(field, rowIndex);
					break;
				default:
					break;
				}
			}
		}
	}

	private void autoFillString(CarryKey field, int curIndex) {
		String voucherField = field.getVoucherField();
		// The business number is carried only when the row has an account with accheck set.
		if ("businessnum".equals(voucherField)) {
			DynamicObject account = (DynamicObject) getModel().getValue("account", curIndex);
			if (account == null) {
				return;
			}
			if (!account.getBoolean("accheck")) {
				return;
			}
		}
		// Only a blank cell is filled, and only from a non-blank cell above. For example, an empty
		// description under "Rent" becomes "Rent", while an existing description is kept.
		String str = (String) getModel().getValue(voucherField, curIndex);
		if (StringUtils.isNotBlank(str)) {
			return;
		}
		String preStr = (String) getModel().getValue(voucherField, curIndex - 1);
		if (StringUtils.isBlank(preStr)) {
			return;
		}
		getModel().setValue(voucherField, preStr, curIndex);
	}

	private void autoFillDynamicObject(CarryKey field, int curIndex) {
		String voucherField = field.getVoucherField();
		DynamicObject accountDyn = (DynamicObject) getModel().getValue("account", curIndex);
		// Fields other than account need an account on the row. A measure unit is carried only for
		// an account with isqty set, and a currency is not carried for a nocurrency account.
		if (!"account".equals(voucherField)) {
			if (accountDyn == null) {
				return;
			}
			if ("measureunit".equals(voucherField) && !accountDyn.getBoolean("isqty")) {
				return;
			}
			if ("currency".equals(voucherField)) {
				String acctCurrency = accountDyn.getString("acctcurrency");
				if ("nocurrency".equals(acctCurrency)) {
					return;
				}
			}
		}
		// Only an empty reference cell is filled, and only from a non-empty cell in the row above.
		DynamicObject dyn = (DynamicObject) getModel().getValue(voucherField, curIndex);
		if (dyn != null) {
			return;
		}
		DynamicObject preDyn = (DynamicObject) getModel().getValue(voucherField, curIndex - 1);
		if (preDyn == null) {
			return;
		}
		// accountDyn is non-null here, because the currency path already returned on a null
		// account. For a descurrency account the currency above is copied only if it appears in
		// the account's currencyentry rows. For example, if the list holds two currencies and the
		// row above uses a third, nothing is copied.
		if ("currency".equals(voucherField)) {
			String acctCurrency = accountDyn.getString("acctcurrency");
			if ("descurrency".equals(acctCurrency)) {
				DynamicObjectCollection currencyEntry = accountDyn
						.getDynamicObjectCollection("currencyentry");
				boolean include = false;
				for (DynamicObject row : currencyEntry) {
					DynamicObject currency = row.getDynamicObject("currency");
					if (currency.getPkValue().equals(preDyn.getPkValue())) {
						include = true;
					}
				}
				if (!include) {
					return;
				}
			}
		}
		// A measure unit is copied only when MeasureUnit.matchGroup accepts it for the account's
		// measure unit group.
		if ("measureunit".equals(voucherField) && !MeasureUnit.matchGroup(preDyn.getLong("id"),
				accountDyn.getLong("measureunitgroup_id"))) {
			return;
		}
		getModel().setValue(voucherField, preDyn, curIndex);
		// After an account is carried, the view adds a new row if this row is the end of the
		// entry.
		if ("account".equalsIgnoreCase(voucherField)) {
			getVoucherEditView().addRowIfEndOfEntry(curIndex);
		}
	}

	private void autoFillBigDecimal(CarryKey field, int curIndex) {
		String voucherField = field.getVoucherField();
		DynamicObject account = (DynamicObject) getModel().getValue("account", curIndex);
		// Numbers are carried only once the row has an account.
		if (account == null) {
			return;
		}
		// Quantity and price also need a measure unit on the row.
		if ("quantity".equals(voucherField) || "price".equals(voucherField)) {
			DynamicObject measureUnit = (DynamicObject) getModel()
					.getValue("measureunit", curIndex);
			if (measureUnit == null) {
				return;
			}
		}
		// An exchange rate is not carried when the currency and the local currency share a primary
		// key.
		if ("localrate".equals(voucherField)) {
			DynamicObject currency = (DynamicObject) getModel().getValue("currency");
			DynamicObject localCur = (DynamicObject) getModel().getValue("localcur");
			if (currency.getPkValue().equals(localCur.getPkValue())) {
				return;
			}
		}
		BigDecimal value = (BigDecimal) getModel().getValue(voucherField, curIndex);
		// Zero counts as empty. A non-zero current value is kept, and a null or zero value above
		// is not copied. For example, 12.50 above a 0 cell gives 12.50.
		if (value.compareTo(BigDecimal.ZERO) != 0) {
			return;
		}
		BigDecimal preValue = (BigDecimal) getModel().getValue(voucherField, curIndex - 1);
		if (preValue == null || preValue.compareTo(BigDecimal.ZERO) == 0) {
			return;
		}
		getModel().setValue(voucherField, preValue, curIndex);
	}

	private void autoFillDate(CarryKey field, int curIndex) {
		String voucherField = field.getVoucherField();
		// As with the business number, an expiry date is carried only for an account with accheck
		// set. Other dates need only an empty cell and a non-null date above.
		if ("expiredate".equals(voucherField)) {
			DynamicObject account = (DynamicObject) getModel().getValue("account", curIndex);
			if (account == null) {
				return;
			}
			if (!account.getBoolean("accheck")) {
				return;
			}
		}
		Date date = (Date) getModel().getValue(voucherField, curIndex);
		if (date != null) {
			return;
		}
		Date preDate = (Date) getModel().getValue(voucherField, curIndex - 1);
		if (preDate == null) {
			return;
		}
		getModel().setValue(voucherField, preDate, curIndex);
	}

	/**
	 * Balances the voucher in local currency through one row. It sums debitlocal and creditlocal
	 * over all other rows and writes the difference on the opposite side of this row. For example,
	 * other rows with debit 300 and credit 100 give creditlocal 200; debit 100 and credit 250 give
	 * debitlocal 150; equal sums set creditlocal to 0. Nothing happens for a null account, while
	 * the view is updating the version, or when isautobalance is off.
	 */
	private void autoBalanceAfterAcctChanged(DynamicObject account, int rowIndex) {
		if (account == null) {
			return;
		}
		if (getVoucherEditView().isUpdatingVersion()) {
			return;
		}
		boolean isAutoBalance = (Boolean) getVoucherEditView().getArgValue(ArgKey.isautobalance);
		if (!isAutoBalance) {
			return;
		}
		DynamicObjectCollection entryEntity = getModel().getEntryEntity("entries");
		BigDecimal debitAmount = BigDecimal.ZERO;
		BigDecimal creditAmount = BigDecimal.ZERO;
		for (int i = 0; i < entryEntity.size(); i++) {
			// The target row is left out so its own amounts do not count toward the difference.
			if (i == rowIndex) {
				continue;
			}
			DynamicObject dyn = entryEntity.get(i);
			debitAmount = debitAmount.add(dyn.getBigDecimal("debitlocal"));
			creditAmount = creditAmount.add(dyn.getBigDecimal("creditlocal"));
		}
		// Only one side of the row is written; the other side keeps whatever it held.
		if (debitAmount.compareTo(creditAmount) >= 0) {
			getModel().setValue("creditlocal", debitAmount.subtract(creditAmount), rowIndex);
		} else {
			getModel().setValue("debitlocal", creditAmount.subtract(debitAmount), rowIndex);
		}
	}

	private void showVoucherOptions() {
		Object orgObj = this.getModel().getValue("org");
		// With no org there is no book to configure, so a tip is shown instead of the options
		// form.
		if (orgObj == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("不存在已建立账簿的核算组织，请先建立账簿信息。",
							"VoucherEdit_1", "fi-gl-formplugin", new Object[0]));
			return;
		}
		FormShowParameter param = new FormShowParameter();
		param.setFormId("gl_voucheroptions");
		DynamicObject org = (DynamicObject) orgObj;
		DynamicObject creator = (DynamicObject) this.getModel()
				.getValue("creator");
		// The options form opens modally with the org and the voucher creator as orgId and userId.
		param.setCustomParam("orgId", org.getPkValue());
		param.setCustomParam("userId", creator.getPkValue());
		param.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(param);
	}

	@Override
	public void tabSelected(TabSelectEvent e) {
		String key = e.getTabKey();
		String relationTab = "relationtab";
		if (relationTab.equals(key)) {
			String relationTabCacheKey = "first_relationtab";
			// The cache flag is set before the relation view is shown. Later selections, including
			// the ones re-fired by selectCurrenTab after operations, therefore never rebuild the
			// view.
			if (!Boolean.TRUE.toString()
					.equals(getCacheManager().get(relationTabCacheKey))) {// 首次切换到关联信息页签
				getCacheManager().set(relationTabCacheKey, Boolean.TRUE.toString());
				getVoucherEditRightTabManager().showRelationView();
			}

		}
	}

	private void setQtyVisible() {
		setQtyVisible(this.getModel().getEntryEntity("entries"));
	}

	private void setQtyVisible(List<DynamicObject> entries) {
		IDataModel model = this.getModel();
		// Source type 2 always hides the quantity columns.
		if (!model.getValue("sourcetype").equals("2")) {
			boolean isShowQty = false;
			boolean flag = true;
			String status = model.getValue("billstatus") != null ? (String) model.getValue("billstatus") : "";
			// The columns are shown if any row's account has isqty set. For status C, flag stays
			// true only while no row has a measure unit, a non-zero price or a non-zero quantity.
			// The loop stops once both answers are settled.
			for (DynamicObject dyo : entries) {
				if (dyo.get("account") != null && !isShowQty) {
					isShowQty = dyo.getBoolean("account.isqty");
				}
				if (flag && status.equals("C")) {
					if (dyo.get("measureunit") != null
							|| dyo.getBigDecimal("price").compareTo(BigDecimal.ZERO) != 0
							|| dyo.getBigDecimal("quantity").compareTo(BigDecimal.ZERO) != 0) {
						flag = false;
					}
				}
				if (isShowQty && !flag) {
					break;
				}
			}
			this.getView().setVisible(isShowQty, new String[]{"measureunit", "price", "quantity"});
			// With status C and no quantity data in any row, the columns are hidden even when a
			// quantity account is present. For example, a C voucher with a quantity account but
			// all-zero prices and quantities hides them.
			if (status.equals("C") && flag) {
				this.getView().setVisible(false, new String[]{"measureunit", "price", "quantity"});
			}

		} else {
			this.getView().setVisible(false, new String[]{"measureunit", "price", "quantity"});
		}

	}

	@Override
	public void cellClick(CellClickEvent evt) {
		String key = evt.getFieldKey();
		// The fill-entry button is enabled only while the clicked cell is in the description or
		// business date column; a click on any other cell disables it.
		this.getView().setEnable("edescription".equals(key) || "ebizdate".equals(key),
				new String[]{"fillentry"});
	}

	@Override
	public void cellDoubleClick(CellClickEvent evt) {
	}

	/**
	 * <p>
	 * Description: 清除编辑业务号记录：记录标识不为0时清空业务号，并将记录标识置为0
	 */
	private void clearBizNumRecord(int index) {
		Long value = (Long) getModel().getValue("biznumrecord", index);
		if (0L != value) {
			getModel().setValue("businessnum", "", index);
		}
		// The record flag is reset to 0 every time, so a second call leaves the business number
		// untouched.
		getModel().setValue("biznumrecord", 0, index);
	}
}
