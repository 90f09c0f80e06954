/*
 * Lists the entry fields that a new voucher entry may carry over from the row above. Each constant
 * maps to a voucher entry field key, and getVoucherField returns that key.
 */
package kd.fi.gl.business.service.voucher.option.key;

/**
 * 凭证选项：新分录可从上一行携带的字段
 */
public enum CarryKey {
    edescription("edescription"),
    businessnum("businessnum"),
    account("account"),
    measureunit("measureunit"),
    currency("currency"),
    comassist1("comassist1"),
    comassist2("comassist2"),
    quantity("quantity"),
    price("price"),
    oriamount("oriamount"),
    localrate("localrate"),
    expiredate("expiredate"),
    ebizdate("ebizdate");

    /**
     * Every constant passes its own name here, so this value always equals name().
     */
    private final String voucherField;

    CarryKey(String voucherField) {
        this.voucherField = voucherField;
    }

    /**
     * 携带的凭证分录字段
     */
    public String getVoucherField() {
        return voucherField;
    }
}
