/*
 * Holds per-query context maps keyed by ReportQueryParam in a static ConcurrentHashMap shared by
 * all threads. clearContext drops the entry for one query and ignores null, which
 * ConcurrentHashMap does not accept as a key.
 */
package kd.fi.gl.report;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.report.ReportQueryParam;

/**
 * 汇总报表的查询上下文：按查询参数保存，查询前和页面释放时清除。
 */
public class TotalRptContextManager {

    private static final Map<ReportQueryParam, Map<String, Object>> CONTEXTS = new ConcurrentHashMap<>();

    public static void clearContext(ReportQueryParam queryParam) {
        if (queryParam != null) {
            CONTEXTS.remove(queryParam);
        }
    }
}
