// Stand-in for the platform's report view: a form view with its report list (control reportlistap).
package kd.bos.mvc.report;

import kd.bos.form.IFormView;
import kd.bos.report.ReportList;

public interface ReportView extends IFormView, kd.bos.report.IReportView {
    default ReportList getReportList() {
        return getControl("reportlistap");
    }
}
