/*
 * Carries the edit view and the template voucher that row builders read while turning template
 * entries into voucher entries. Each field is filled through its setter after construction and
 * stays null until then.
 */
package kd.fi.gl.formplugin.voucher.template;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.fi.gl.formplugin.voucher.VoucherEditView;

/**
 * 由模式凭证生成分录的上下文：凭证编辑界面、模式凭证、分录值
 */
public class TemplateVoucherContext {

    private VoucherEditView voucherEditView;

    private DynamicObject templateVoucher;

    private TableValueSetter valueSetter;

    public VoucherEditView getVoucherEditView() {
        return voucherEditView;
    }

    public void setVoucherEditView(VoucherEditView voucherEditView) {
        this.voucherEditView = voucherEditView;
    }

    public DynamicObject getTemplateVoucher() {
        return templateVoucher;
    }

    public void setTemplateVoucher(DynamicObject templateVoucher) {
        this.templateVoucher = templateVoucher;
    }

    public void setValueSetter(TableValueSetter valueSetter) {
        this.valueSetter = valueSetter;
    }
}
