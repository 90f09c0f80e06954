// Stand-in for the platform's report query parameter: the filter a report query runs with.
package kd.bos.entity.report;

public class ReportQueryParam implements java.io.Serializable {
    private FilterInfo filter;

    public ReportQueryParam(FilterInfo filter) {
        this.filter = filter;
    }

    public ReportQueryParam() {
        this(null);
    }

    public void setFilter(FilterInfo filter) {
        this.filter = filter;
    }

    public FilterInfo getFilter() {
        return filter;
    }

    private java.util.Map<String, Object> customParam = new java.util.HashMap<>();

    /** What a plugin hands the query side beyond the filter. */
    public java.util.Map<String, Object> getCustomParam() {
        return customParam;
    }

    public void setCustomParam(java.util.Map<String, Object> customParam) {
        this.customParam = customParam;
    }

    private String batchCacheId;

    /** The batch a query runs by; null when it is not batched (the host runs none). */
    public IReportBatchQueryInfo byBatchInfo() {
        return batchCacheId == null ? null : () -> () -> batchCacheId;
    }

    /** The host: the query runs in batches cut by this cache id. */
    public void setByBatchInfo(String cacheId) {
        batchCacheId = cacheId;
    }
}
