/*
 * Entry accountingtype codes, read through getValue: "1" for financial and "2" for budget
 * accounting.
 */
package kd.fi.gl.enums;

/**
 * 分录核算类型（accountingtype）：财务会计、预算会计
 */
public enum AccountingType {

    /** 财务会计 */
    FINANCIAL("1"),
    /** 预算会计 */
    BUDGET("2");

    private final String value;

    AccountingType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
