// Stand-in for the platform's report list model implementation: the rows of a report list, from the first for a count, and the query parameter they were queried with.
package kd.bos.mvc.report;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.report.AbstractReportListModel;

public abstract class ReportListModel extends AbstractReportListModel {
    public abstract kd.bos.entity.report.ReportQueryParam getReportQueryParam();

    public DynamicObjectCollection getRowData(int start, int count) {
        return getRowData(start, count, false);
    }
}
