// Stand-in for the platform's report list model implementation: the rows of a report list and the query parameter they were queried with.
package kd.bos.mvc.report;

import kd.bos.entity.report.IReportListModel;

public abstract class ReportListModel implements IReportListModel {
    public abstract kd.bos.entity.report.ReportQueryParam getReportQueryParam();

    /** The rows from start (count of them). */
    public kd.bos.dataentity.entity.DynamicObjectCollection getRowData(int start, int count) {
        return getRowData(start, count, false);
    }
}
