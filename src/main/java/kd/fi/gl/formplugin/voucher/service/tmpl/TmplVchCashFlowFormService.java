/*
 * Keeps the template voucher's "cfdc" field and its cash flow data consistent with whether the
 * organization has local cash flow setting enabled, as reported by
 * CashflowLocalSetUtil.isLocalSetEnabled. On create it chooses LOCAL_SET or OPPOSITE_SET. On copy
 * it turns a LOCAL_SET value into OPPOSITE_SET when the setting is off, and on bind it shows or
 * hides the field. A user change of "cfdc" wipes all cash flow data on the entries and the panel
 * through doDCChanged. If the entries are only partly loaded, the change is reverted instead.
 * Every method works through the one VoucherEditView passed in.
 */
package kd.fi.gl.formplugin.voucher.service.tmpl;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.fi.bd.util.CashflowLocalSetUtil;
import kd.fi.gl.enums.voucher.tmpl.TmplVchCashFlowDCEnum;
import kd.fi.gl.formplugin.voucher.VoucherCashFlowOriManager;
import kd.fi.gl.formplugin.voucher.VoucherEditCashFlowPanelManager;
import kd.fi.gl.formplugin.voucher.VoucherEditView;

/**
 * 处理凭证面板相关的业务
 */
public class TmplVchCashFlowFormService {

	/**
	 * Shared view that supplies the model, the value getter, the form view and the cash flow
	 * managers used below.
	 */
	private final VoucherEditView view;

	public TmplVchCashFlowFormService(VoucherEditView view) {
		this.view = view;
	}

	/**
	 * 当新建数据时，初始现金流量指定为本方或对方
	 */
	public void initDCOnCreateNewData() {
		long orgId = this.view.getValueGetter().getOrgId();
		boolean localSetEnabled = CashflowLocalSetUtil.isLocalSetEnabled(orgId);
		if (localSetEnabled) {
			this.view.getVoucherEditModel().setValue("cfdc", TmplVchCashFlowDCEnum.LOCAL_SET.getCode());
		} else {
			this.view.getVoucherEditModel().setValue("cfdc", TmplVchCashFlowDCEnum.OPPOSITE_SET.getCode());
		}
	}

	/**
	 * 当复制数据时，禁用本方现金流量后，修正为对方
	 */
	public void initDCOnCopyData() {
		long orgId = this.view.getValueGetter().getOrgId();
		boolean localSetEnabled = CashflowLocalSetUtil.isLocalSetEnabled(orgId);
		if (!localSetEnabled) {
			// The clearing runs before the value is switched, so data assigned under the local
			// direction does not survive under the opposite direction.
			if (TmplVchCashFlowDCEnum.isLocalSet((String) this.view.getVoucherEditModel().getValue("cfdc"))) {
				// 切换到对方时清空现金流量
				doDCChanged();
				this.view.getVoucherEditModel().setValue("cfdc", TmplVchCashFlowDCEnum.OPPOSITE_SET.getCode());
			}
		}
	}

	/**
	 * 在绑定数据时设置现金流量指定方向是否可见
	 */
	public void initDCOnBindData() {
		long orgId = this.view.getValueGetter().getOrgId();
		boolean localSetEnabled = CashflowLocalSetUtil.isLocalSetEnabled(orgId);
		this.view.getVchFormView().setVisible(localSetEnabled, "cfdc");
	}

	/**
	 * 在变更现金流量指定方向时，清空分录及面板上的现金流量；分录未全部加载（分页）时不允许切换，恢复原值并给出提示
	 * 
	 * @param args 变更事件数据
	 */
	public void onDCChanged(PropertyChangedArgs args) {
		ChangeData changeData = args.getChangeSet()[0];
		DynamicObjectCollection entryEntity = this.view.getValueGetter().getVoucherEntries();
		// When fewer rows are loaded than the voucher holds (for example 50 of 120), clearing
		// would reach only the loaded rows, so the change is rejected.
		if (entryEntity.size() < this.view.getValueGetter().getEntryCount()) {
			IDataModel model = this.view.getVoucherEditModel();
			// The old value is restored inside init mode so the revert is not handled as another
			// change. updateView then pushes the restored value to the client.
			model.beginInit();
			model.setValue("cfdc", changeData.getOldValue());
			model.endInit();
			this.view.getVchFormView().updateView("cfdc");
			this.view.getVchFormView().showTipNotification(
					ResManager.loadKDString("启用分页后不支持切换现金流量指定方向。", "TmplVchCashFlowFormService_0", "fi-gl-formplugin"));
			return;
		}
		doDCChanged();
	}

	/**
	 * Clears, on every loaded entry, the main and supplementary items, amounts and original
	 * amounts, plus the assist group and currency. It also clears the panel fields and the panel's
	 * original-currency data, all inside one init block, then refreshes the panel and the current
	 * row's panel.
	 */
	private void doDCChanged() {
		DynamicObjectCollection entries = this.view.getValueGetter().getVoucherEntries();
		IDataModel model = this.view.getVoucherEditModel();
		model.beginInit();
		for (DynamicObject row : entries) {
			// 清空分录的现金流量数据
			row.set("maincfitem", null);
			row.set("maincfamount", BigDecimal.ZERO);
			row.set("maincfassgrp", null);
			row.set("suppcfitem", null);
			row.set("suppcfamount", BigDecimal.ZERO);
			row.set("maincfcurrency", null);
			row.set("maincforiamount", BigDecimal.ZERO);
			row.set("suppcforiamount", BigDecimal.ZERO);
		}
		model.setValue("maincf", null);
		model.setValue("mcfassgrp", null);
		model.setValue("maincfamt", BigDecimal.ZERO);
		model.setValue("suppcf", null);
		model.setValue("suppcfamt", BigDecimal.ZERO);
		// With nothing assigned, the whole total counts as unused, for example a cashtotal of 1000
		// makes cashunused 1000.
		model.setValue("cashunused", model.getValue("cashtotal"));
		model.setValue("plunused", model.getValue("pltotal"));
		VoucherCashFlowOriManager cashFlowOriManager = this.view.getService(VoucherCashFlowOriManager.class);
		cashFlowOriManager.clearCashflowPanelOri();
		model.endInit();
		// The refresh happens after endInit because the values above were written in init mode.
		this.view.getVchFormView().updateView("cashpanelap");
		this.view.getService(VoucherEditCashFlowPanelManager.class).updatePanelForCurrentRow();
	}

}
