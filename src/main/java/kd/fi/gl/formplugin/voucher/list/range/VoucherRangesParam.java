/*
 * Mutable input for VoucherRangesHelper.tryGetPageRanges. Start and limit are fixed at
 * construction, and the other values are set afterwards. Filters default to an empty array and
 * maxLimit to -1, which means no cap.
 */
package kd.fi.gl.formplugin.voucher.list.range;

import kd.bos.orm.query.QFilter;

/**
 * 范围查询参数：页的起始行与行数、过滤、排序、是否按分录计数、是否用列表缓存、最多计数到的行数
 */
public class VoucherRangesParam {

    private final int start;
    /**
     * A negative limit makes tryGetPageRanges treat the page as unbounded.
     */
    private final int limit;
    private QFilter[] filters = new QFilter[0];
    /**
     * A null order means there is no org sort, so tryGetPageRanges returns empty instead of
     * failing.
     */
    private String orderBy;
    private boolean entryCounted;
    private boolean usingListCache;
    /**
     * When zero or more, the page end is cut to this row count; for example, start 90, limit 20
     * and maxLimit 100 give end 100, so 10 rows.
     */
    private int maxLimit = -1;

    public VoucherRangesParam(int start, int limit) {
        this.start = start;
        this.limit = limit;
    }

    public int getStart() {
        return start;
    }

    public int getLimit() {
        return limit;
    }

    public QFilter[] getFilters() {
        return filters;
    }

    public void setFilters(QFilter[] filters) {
        this.filters = filters;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public boolean isEntryCounted() {
        return entryCounted;
    }

    public void setEntryCounted(boolean entryCounted) {
        this.entryCounted = entryCounted;
    }

    public void setUsingListCache(boolean usingListCache) {
        this.usingListCache = usingListCache;
    }

    public int getMaxLimit() {
        return maxLimit;
    }

    public void setMaxLimit(int maxLimit) {
        this.maxLimit = maxLimit;
    }
}
