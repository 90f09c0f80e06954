// Stand-in for the platform's report view (the host's form view is one).
package kd.bos.mvc.report;

import kd.bos.report.IReportView;

public interface ReportView extends IReportView {
}
