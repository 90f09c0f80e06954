// Stand-in for the platform's report view (the host's form view is one): with its report list (control reportlistap).
package kd.bos.mvc.report;

import kd.bos.report.IReportView;

public interface ReportView extends IReportView {
    default kd.bos.report.ReportList getReportList() {
        return getControl("reportlistap");
    }
}
