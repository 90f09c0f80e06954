// Stand-in for the platform's report view: a form view that runs report queries.
package kd.bos.report;

import kd.bos.form.IFormView;

public interface IReportView extends IFormView {
    /** Runs the report's query again. */
    void refresh();
}
