/*
 * Immutable voucher record for cross-tenant comparison, built by
 * MulTenantVoucherUtil.queryVoucherByOrgApi. id is stored but has no getter.
 */
package kd.fi.gl.voucher.multenant;

/**
 * 核对用的凭证：id、凭证号、是否本租户制单（来源租户为空）
 */
public class VoucherRow {

    private final long id;

    private final String billNo;

    private final boolean curySys;

    public VoucherRow(long id, String billNo, boolean curySys) {
        this.id = id;
        this.billNo = billNo;
        this.curySys = curySys;
    }

    public String getBillNo() {
        return billNo;
    }

    public boolean isCurySys() {
        return curySys;
    }
}
