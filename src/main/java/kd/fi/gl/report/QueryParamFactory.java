/*
 * Builds MulOrgQPRpt query parameter objects for a report form. Within one thread it reuses the
 * object cached under a key made from the form id.
 */
package kd.fi.gl.report;

import kd.bos.cache.ThreadCache;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;

/**
 * 报表查询参数工厂：按报表表单建查询参数，同一请求内按表单复用（线程缓存）。
 */
public class QueryParamFactory {
    private QueryParamFactory() {
    }

    public static Object createOrGetWithThreadCache(FilterInfo filter, String formId) {
        // The key holds only the form id, so a second call for the same form in the same thread
        // returns the first object even if the filter differs.
        return ThreadCache.get("gl_rpt_queryparam_" + formId, () -> new MulOrgQPRpt(filter, formId));
    }

    /** 报表查询参数的过滤条件建查询参数 */
    public static Object createOrGetWithThreadCache(ReportQueryParam queryParam, String formId, boolean useCache) {
        // With useCache false, a new object is built and the thread cache is neither read nor
        // filled.
        if (!useCache) {
            return new MulOrgQPRpt(queryParam.getFilter(), formId);
        }
        return createOrGetWithThreadCache(queryParam.getFilter(), formId);
    }
}
