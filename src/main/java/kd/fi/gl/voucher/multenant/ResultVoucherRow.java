/*
 * Immutable row for a voucher-difference export. It pairs the voucher number and own-tenant flag
 * on the shared side with the same two values on the counterpart side.
 */
package kd.fi.gl.voucher.multenant;

/**
 * 差异凭证导出行：所属租户、核算组织，共享（主租户）与板块（对方租户）两侧的凭证号及是否本租户
 */
public class ResultVoucherRow {

    private final String voucherCtCode;

    private final String orgName;

    private final String mainVoucherBillNo;

    /**
     * Boxed Boolean, so the flag can be null; callers must check before using it as a primitive.
     */
    private final Boolean mainCurSys;

    private final String ctVoucherBillNo;

    /**
     * Boxed like mainCurSys and may likewise be null.
     */
    private final Boolean ctMainCurSys;

    public ResultVoucherRow(String voucherCtCode, String orgName, String mainVoucherBillNo, Boolean mainCurSys,
                            String ctVoucherBillNo, Boolean ctMainCurSys) {
        this.voucherCtCode = voucherCtCode;
        this.orgName = orgName;
        this.mainVoucherBillNo = mainVoucherBillNo;
        this.mainCurSys = mainCurSys;
        this.ctVoucherBillNo = ctVoucherBillNo;
        this.ctMainCurSys = ctMainCurSys;
    }

    public String getVoucherCtCode() {
        return voucherCtCode;
    }

    public String getOrgName() {
        return orgName;
    }

    public String getMainVoucherBillNo() {
        return mainVoucherBillNo;
    }

    public Boolean isMainCurSys() {
        return mainCurSys;
    }

    public String getCtVoucherBillNo() {
        return ctVoucherBillNo;
    }

    public Boolean isCtMainCurSys() {
        return ctMainCurSys;
    }
}
