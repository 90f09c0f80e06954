// Stand-in for the platform's report cache manager: the report cache of the pages (their query progress and query parameters).
package kd.bos.entity.report;

public class ReportCacheManager {
    private static final ReportCacheManager INSTANCE = new ReportCacheManager();

    public static ReportCacheManager getInstance() {
        return INSTANCE;
    }

    public IReportCache getCache() {
        return pageId -> ((kd.bos.report.ReportList) host.FormView.page(pageId).getControl("reportlistap")).getReportCache().getProgress(pageId);
    }
}
