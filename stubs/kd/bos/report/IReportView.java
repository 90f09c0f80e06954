// Stand-in for the platform's report view: the view of a report's filter form.
package kd.bos.report;

import kd.bos.form.IFormView;

public interface IReportView extends IFormView {
    /** Runs the report's query again. */
    void refresh();
}
