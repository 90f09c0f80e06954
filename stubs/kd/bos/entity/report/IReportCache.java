// Stand-in for the platform's report cache: the progress of a page's report query.
package kd.bos.entity.report;

public interface IReportCache {
    /** The query's progress (0 to 100) of a page. */
    int getProgress(String pageId);
}
