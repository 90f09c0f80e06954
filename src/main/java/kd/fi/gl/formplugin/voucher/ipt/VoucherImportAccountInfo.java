/*
 * Holds a fixed snapshot of an imported entry's account: its id, the accheck flag and which flex
 * fields it requires.
 */
package kd.fi.gl.formplugin.voucher.ipt;

import java.util.Map;

/**
 * 导入分录的科目：id、是否往来核算、各核算维度（弹性域字段）是否必录
 */
public class VoucherImportAccountInfo {

    private final long id;

    private final boolean accheck;

    /**
     * Keys are the account's flex fields and values tell whether input is required; key presence
     * alone marks a dimension the account has.
     */
    private final Map<String, Boolean> flexMustInputMap;

    public VoucherImportAccountInfo(long id, boolean accheck, Map<String, Boolean> flexMustInputMap) {
        this.id = id;
        this.accheck = accheck;
        this.flexMustInputMap = flexMustInputMap;
    }

    public long getId() {
        return id;
    }

    public boolean isAccheck() {
        return accheck;
    }

    public Map<String, Boolean> getFlexMustInputMap() {
        return flexMustInputMap;
    }
}
