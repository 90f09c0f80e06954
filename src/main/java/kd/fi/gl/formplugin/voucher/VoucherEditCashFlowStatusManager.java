/*
 * This answers cash flow questions for a voucher or voucher template edit view: whether cash flow
 * is set on the own side, whether adjustment mode is flagged in the page cache, and whether each
 * entry row may have its main and supplementary items preset. On the other-side path, the preset
 * decision also uses the cash account count kept by VoucherEditCashFlowCounter.
 */
package kd.fi.gl.formplugin.voucher;

import java.util.Date;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.fi.bd.util.CashflowLocalSetUtil;
import kd.fi.gl.common.AccountType;
import kd.fi.gl.enums.voucher.tmpl.TmplVchCashFlowDCEnum;
import kd.fi.gl.util.GLUtil;

/**
 * 现金流量的状态：是否本方指定（凭证模板看其指定方向 cfdc，凭证看组织是否启用本方指定），是否调整（页面缓存 adjustment）
 */
public class VoucherEditCashFlowStatusManager {

    private final VoucherEditView voucherEditView;

    public VoucherEditCashFlowStatusManager(VoucherEditView voucherEditView) {
        this.voucherEditView = voucherEditView;
    }

    public boolean isLocalSet() {
        IDataModel model = voucherEditView.getVoucherEditModel();
        // A template decides from its own cfdc field, and a voucher decides from its org's
        // setting.
        if (voucherEditView.isFromTemplateVoucher()) {
            return TmplVchCashFlowDCEnum.isLocalSet((String) model.getValue("cfdc"));
        }
        return CashflowLocalSetUtil.isLocalSetEnabled(voucherEditView.getValueGetter().getOrgId());
    }

    public void setAdjustment(boolean adjustment) {
        if (adjustment) {
            voucherEditView.getPageCache().put("adjustment", "true");
        } else {
            // The key is removed rather than set to false, so an absent key means no adjustment.
            voucherEditView.getPageCache().remove("adjustment");
        }
    }

    /**
     * 凭证在某记账日期是否本方指定（组织自某日起本方指定时按日期判断）
     */
    public boolean isLocalSet(Date bookedDate) {
        return Boolean.TRUE.equals(CashflowLocalSetUtil.isLocalSet(voucherEditView.getValueGetter().getOrgId(), bookedDate));
    }

    /**
     * 分录可预置的现金流量项目：本方指定时现金类科目预置主表项目，附表项目在主表项目为经营活动时、或无主表项目的损益科目预置；
     * 对方指定时凭证有现金类科目才给非现金科目预置主表项目，附表项目在（损益科目且主表项目非经营活动）或（非损益科目且主表项目为经营活动）时、
     * 或无主表项目的非现金非损益科目预置。没有科目或预算科目不预置。
     */
    public CashFlowPresetOption calcCashFlowPresetOption(int rowIndex) {
        DynamicObject account = voucherEditView.getValueGetter().getAccount(rowIndex);
        if (account == null || AccountType.isBudgetType(account.getLong("accounttype_id"))) {
            return CashFlowPresetOption.NONE;
        }
        boolean cash = GLUtil.isCashAcct(account);
        boolean pl = GLUtil.isPLAcct(account);
        if (isLocalSet()) {
            // On the own side, cash accounts get a main preset. A supplementary item is allowed
            // when the main item is an operating activity, or when there is no main item and the
            // account is profit and loss.
            return new CashFlowPresetOption(cash, main -> main != null ? main.getBoolean("isdealactivity") : pl);
        }
        // The count is -1 before it is initialized, which counts here as having no cash account.
        boolean hasCash = voucherEditView.getService(VoucherEditCashFlowCounter.class).getCashCount() > 0;
        // On the other side, a P&L account with a non-operating main item gives true != false, so
        // the supplementary item may be preset. With no main item, only a non-cash, non-P&L
        // account qualifies.
        return new CashFlowPresetOption(!cash && hasCash, main -> main != null
                ? pl != main.getBoolean("isdealactivity") : !cash && !pl);
    }

    /**
     * 分录可预置的现金流量项目：能否预置主表项目；按主表项目（可为空）能否预置附表项目
     */
    public static class CashFlowPresetOption {

        /** 不预置 */
        public static final CashFlowPresetOption NONE = new CashFlowPresetOption(false, main -> false);

        private final boolean canPresetMainCfItem;

        private final Predicate<DynamicObject> canPreSetSuppCfItem;

        CashFlowPresetOption(boolean canPresetMainCfItem, Predicate<DynamicObject> canPreSetSuppCfItem) {
            this.canPresetMainCfItem = canPresetMainCfItem;
            this.canPreSetSuppCfItem = canPreSetSuppCfItem;
        }

        public boolean getCanPresetMainCfItem() {
            return canPresetMainCfItem;
        }

        public Predicate<DynamicObject> getCanPreSetSuppCfItem() {
            return canPreSetSuppCfItem;
        }
    }
}
