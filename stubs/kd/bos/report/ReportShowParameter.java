// Stand-in for the platform's report show parameter: a report form to show, possibly as a link query from another report.
package kd.bos.report;

import kd.bos.form.FormShowParameter;

public class ReportShowParameter extends FormShowParameter {
    private boolean linkQuery;

    public boolean isLinkQuery() {
        return linkQuery;
    }

    public void setLinkQuery(boolean linkQuery) {
        this.linkQuery = linkQuery;
        setCustomParam("linkquery", linkQuery);
    }
}
