/*
 * Static helpers: a source-type test for carry-over vouchers, and name builders for per-currency
 * amount columns.
 */
package kd.fi.gl.voucher.carryover.utils;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 余额结转凭证：来源类型为余额结转（6）的凭证；余额结转报表的多本位币金额列
 */
public class BalanceCarryOverUtils {

    private static final String CARRY_OVER_SOURCE = "6";

    public static boolean isCarryOverVoucher(DynamicObject voucher) {
        // A null voucher counts as not carry-over.
        return voucher != null && CARRY_OVER_SOURCE.equals(voucher.getString("sourcetype"));
    }

    /**
     * 余额结转报表中多本位币（本位币配置编码）借方金额列的字段标识
     */
    public static String getMulCurDebitAmountColumnField(String mulCurKey) {
        // For key k the column is "k_debitlocal"; a null key yields "null_debitlocal".
        return mulCurKey + "_debitlocal";
    }

    /**
     * 余额结转报表中多本位币（本位币配置编码）贷方金额列的字段标识
     */
    public static String getMulCurCreditAmountColumnField(String mulCurKey) {
        return mulCurKey + "_creditlocal";
    }
}
