// Stand-in for the platform's report view: the view of a report's filter form, with the query parameter of its last query.
package kd.bos.report;

import kd.bos.form.IFormView;

public interface IReportView extends IFormView {
    kd.bos.entity.report.ReportQueryParam getQueryParam();

    /** Runs the report's query again. */
    void refresh();
}
