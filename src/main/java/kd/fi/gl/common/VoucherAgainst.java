/*
 * Opens the vouchers produced by a reversal in a new main tab: a single id opens the gl_voucher
 * bill form directly, while several ids open the voucher list.
 */
package kd.fi.gl.common;

import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * 冲销（红字、蓝字）后的凭证打开：一张时打开凭证，多张时打开凭证列表
 */
public class VoucherAgainst {

    public static void openVoucher(IFormView view, List<Object> voucherIds) {
        // Null or empty input opens nothing.
        if (voucherIds == null || voucherIds.isEmpty()) {
            return;
        }
        if (voucherIds.size() == 1) {
            BillShowParameter parameter = new BillShowParameter();
            parameter.setFormId("gl_voucher");
            parameter.setPkId(voucherIds.get(0));
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            view.showForm(parameter);
        } else {
            ListShowParameter parameter = new ListShowParameter();
            parameter.setFormId("bos_list");
            parameter.setBillFormId("gl_voucher");
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // The list is restricted to exactly the given ids, so it shows only the vouchers the
            // caller passed.
            parameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", voucherIds));
            view.showForm(parameter);
        }
    }
}
