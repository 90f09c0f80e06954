/*
 * Immutable slice of a list page that belongs to one org; start is an offset within that org's own
 * rows, not within the whole list, and limit is the row count.
 */
package kd.fi.gl.formplugin.voucher.list.range;

/**
 * 一页凭证中属于一个组织的一段：组织内的起始行与行数
 */
public class VoucherRange {

    private final long orgId;
    private final int start;
    private final int limit;

    public VoucherRange(long orgId, int start, int limit) {
        this.orgId = orgId;
        this.start = start;
        this.limit = limit;
    }

    public long getOrgId() {
        return orgId;
    }

    public int getStart() {
        return start;
    }

    public int getLimit() {
        return limit;
    }
}
