/*
 * Opens, in a new main tab of the given view, the form that a close-period check item points to.
 * The target can be the voucher break-point form with book, org and period; any form with
 * caller-supplied parameters; the voucher list filtered by the check's filter plus the period; or
 * a form that receives the filter text as formquery. All of them except the voucher list are built
 * by newTab.
 */
package kd.fi.gl.closeperiod;

import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * 结账详情的跳转：按检查项打开处理问题的表单
 */
public class ClosePeriodUtils {

    /**
     * 打开凭证断号表单，带上账簿、组织和期间
     */
    public static void createVoucherBreakPoingOnCloseDetail(Long bookId, Long orgId, Long periodId, IFormView view) {
        FormShowParameter parameter = newTab("gl_voucherbreakpoint");
        parameter.setCustomParam("book", bookId);
        parameter.setCustomParam("org", orgId);
        parameter.setCustomParam("period", periodId);
        view.showForm(parameter);
    }

    /**
     * 打开检查项指定的表单，带上给定的参数
     */
    public static void createFormOnCloseDetail(String formNumber, Map<String, Object> customParams, IFormView view) {
        FormShowParameter parameter = newTab(formNumber);
        // putAll adds to whatever parameters the new object already holds, and a null map throws a
        // NullPointerException.
        parameter.getCustomParams().putAll(customParams);
        view.showForm(parameter);
    }

    /**
     * 打开凭证列表：检查项的过滤条件加上期间
     */
    public static void createVoucherListOnCloseDetail(QFilter filter, Long periodId, IFormView view) {
        ListShowParameter parameter = new ListShowParameter();
        // The list opens as the generic bos_list form showing gl_voucher bills. Both filters are
        // added, so only vouchers that match the check filter and belong to the period appear.
        parameter.setFormId("bos_list");
        parameter.setBillFormId("gl_voucher");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.getListFilterParameter().getQFilters().add(filter);
        parameter.getListFilterParameter().getQFilters().add(new QFilter("period", "=", periodId));
        view.showForm(parameter);
    }

    /**
     * 打开其他检查项的表单，过滤条件原样作为参数 formquery 传过去
     */
    public static void createJumpInterfaceOnCloseDetail(String formNumber, String formQuery, IFormView view) {
        FormShowParameter parameter = newTab(formNumber);
        parameter.setCustomParam("formquery", formQuery);
        view.showForm(parameter);
    }

    /**
     * Common setup for the tab forms: set the form id and open it as a main new-tab page.
     */
    private static FormShowParameter newTab(String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return parameter;
    }
}
