package kd.fi.gl.formplugin.voucher;

import kd.bos.entity.datamodel.IDataModel;
import kd.fi.bd.util.CashflowLocalSetUtil;
import kd.fi.gl.enums.voucher.tmpl.TmplVchCashFlowDCEnum;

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
        if (voucherEditView.isFromTemplateVoucher()) {
            return TmplVchCashFlowDCEnum.isLocalSet((String) model.getValue("cfdc"));
        }
        return CashflowLocalSetUtil.isLocalSetEnabled(voucherEditView.getValueGetter().getOrgId());
    }

    public void setAdjustment(boolean adjustment) {
        if (adjustment) {
            voucherEditView.getPageCache().put("adjustment", "true");
        } else {
            voucherEditView.getPageCache().remove("adjustment");
        }
    }
}
