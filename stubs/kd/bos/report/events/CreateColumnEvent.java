// Stand-in for the platform's create-column event of a report: the columns the report is about to show.
package kd.bos.report.events;

import java.util.List;

import kd.bos.entity.report.AbstractReportColumn;

public class CreateColumnEvent {
    private final List<AbstractReportColumn> columns;

    public CreateColumnEvent(List<AbstractReportColumn> columns) {
        this.columns = columns;
    }

    public List<AbstractReportColumn> getColumns() {
        return columns;
    }

    private kd.bos.entity.report.ReportQueryParam queryParam;

    /** The query the columns are made for. */
    public kd.bos.entity.report.ReportQueryParam getQueryParam() {
        return queryParam;
    }

    public void setQueryParam(kd.bos.entity.report.ReportQueryParam queryParam) {
        this.queryParam = queryParam;
    }
}
