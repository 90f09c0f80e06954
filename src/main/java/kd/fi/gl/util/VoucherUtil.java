package kd.fi.gl.util;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/**
 * 凭证工具
 */
public class VoucherUtil {

    /**
     * 联查凭证：在新页签打开凭证
     */
    public static void hyperVoucher(Long voucherId, IFormView view) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("gl_voucher");
        parameter.setPkId(voucherId);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(parameter);
    }
}
