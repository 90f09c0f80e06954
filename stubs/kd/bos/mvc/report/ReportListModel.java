// Stand-in for the platform's report list model implementation: the rows of a report list, from the first for a count.
package kd.bos.mvc.report;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.report.AbstractReportListModel;

public abstract class ReportListModel extends AbstractReportListModel {
    public DynamicObjectCollection getRowData(int start, int count) {
        return getRowData(start, count, false);
    }
}
