// Stand-in for the platform's report list model implementation: the rows of a report list, from the first for a count, and the query parameter they were queried with.
package kd.bos.mvc.report;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.report.AbstractReportListModel;

public abstract class ReportListModel extends AbstractReportListModel {
    public abstract kd.bos.entity.report.ReportQueryParam getReportQueryParam();

    public DynamicObjectCollection getRowData(int start, int count) {
        return getRowData(start, count, false);
    }

    /** The report cache of the pages. */
    public kd.bos.entity.report.IReportCache getReportCache() {
        return kd.bos.entity.report.ReportCacheManager.getInstance().getCache();
    }

    private String pageId;

    private Object reportTaskResult;

    /** The page whose query the model reads (a print of another page's query). */
    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public void setReportTaskResult(Object reportTaskResult) {
        this.reportTaskResult = reportTaskResult;
    }
}
