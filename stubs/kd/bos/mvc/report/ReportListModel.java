// Stand-in for the platform's report list model: the query parameter the report's rows were queried with.
package kd.bos.mvc.report;

import kd.bos.entity.report.ReportQueryParam;

public abstract class ReportListModel {
    public abstract ReportQueryParam getReportQueryParam();

    public abstract int getRowCount();

    public abstract kd.bos.dataentity.entity.DynamicObjectCollection getRowData(int start, int count);
}
