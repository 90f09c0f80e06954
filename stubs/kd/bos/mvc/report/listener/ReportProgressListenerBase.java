// Stand-in for the platform's base of report progress listeners: the report view, and whether its export is running (its progress bar runs).
package kd.bos.mvc.report.listener;

import kd.bos.mvc.report.ReportView;

public class ReportProgressListenerBase {
    protected ReportView view;

    protected boolean isExportProgressing() {
        Object bar = view.getControl("progressbarap");
        return bar instanceof kd.bos.form.control.ProgressBar && ((kd.bos.form.control.ProgressBar) bar).isRunning();
    }
}
