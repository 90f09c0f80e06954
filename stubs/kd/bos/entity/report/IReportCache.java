// Stand-in for the platform's report cache: the progress of a page's report query, and the query parameter it ran with.
package kd.bos.entity.report;

public interface IReportCache {
    /** The query's progress (0 to 100) of a page. */
    int getProgress(String pageId);

    /** The query parameter kept for a page's report (its next queries run with it). */
    default void setReportQueryParam(String pageId, ReportQueryParam queryParam) {
        host.FormView.page(pageId).setQueryParam(queryParam);
    }

    /** The result of the query task of a page's report list. */
    default Object getReportTaskResult(String pageId, String listKey) {
        return ((kd.bos.report.ReportList) host.FormView.page(pageId).getControl(listKey)).getReportModel().getReportTaskResult();
    }

    /** The query parameter of a page's report (its last query). */
    default ReportQueryParam getReportQueryParam(String pageId) {
        kd.bos.form.IFormView view = host.FormView.page(pageId);
        return view == null ? null : view.getQueryParam();
    }
}
