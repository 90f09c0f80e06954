// Stand-in for the platform's report show parameter: a report form opened with a query (its filter), possibly as a link query from another report.
package kd.bos.report;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;

public class ReportShowParameter extends FormShowParameter {
    private ReportQueryParam queryParam;

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    public void setQueryParam(ReportQueryParam queryParam) {
        this.queryParam = queryParam;
    }

    /** The query the report is opened with. */
    public ReportQueryParam getReportQueryParam() {
        return queryParam;
    }

    private boolean linkQuery;

    public boolean isLinkQuery() {
        return linkQuery;
    }

    public void setLinkQuery(boolean linkQuery) {
        this.linkQuery = linkQuery;
        setCustomParam("linkquery", linkQuery);
    }
}
