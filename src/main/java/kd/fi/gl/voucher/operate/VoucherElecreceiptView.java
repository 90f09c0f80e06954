/*
 * Opens the gl_elecreceipt form in a new main tab for one voucher, passing its id as custom
 * parameter voucherid. The view given at construction does the showing.
 */
package kd.fi.gl.voucher.operate;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/**
 * 查看凭证的电子回单
 */
public class VoucherElecreceiptView {

    private final IFormView view;

    public VoucherElecreceiptView(IFormView view) {
        this.view = view;
    }

    public void showElecReceipt(Long voucherId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("gl_elecreceipt");
        parameter.setCustomParam("voucherid", voucherId);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(parameter);
    }
}
