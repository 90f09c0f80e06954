/*
 * Clears the total-report context held for the query parameter before every query and when the
 * page is released, so each query starts without state left from an earlier one.
 */
package kd.fi.gl.report;

import java.util.EventObject;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public class TotalCalculateRptFormPlugin extends AbstractReportFormPlugin {

    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        ReportQueryParam queryParam = this.getQueryParam();
        clearContext(queryParam);
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        // Cleared after the base hook and before the query runs.
        clearContext(queryParam);
    }

    public static void clearContext(ReportQueryParam queryParam) {
        TotalRptContextManager.clearContext(queryParam);
    }
}
