/*
 * Opens, in a new main tab, the ai_bizvoucher list filtered to records whose glvoucher is one of
 * the given GL voucher ids.
 */
package kd.fi.gl.util;

import java.util.ArrayList;
import java.util.Set;

import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * 联查业务凭证：事件库中生成这些总账凭证的业务凭证（ai_bizvoucher，字段 glvoucher）
 */
public class TraceBizVoucherUtil {

    public static void showBizVoucherPage(kd.bos.form.IFormView view, Set<Long> glVoucherIds) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId("ai_bizvoucher");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The id set is copied into a list for the "in" condition on the list's filter parameters.
        parameter.getListFilterParameter().getQFilters().add(new QFilter("glvoucher", "in", new ArrayList<>(glVoucherIds)));
        view.showForm(parameter);
    }
}
