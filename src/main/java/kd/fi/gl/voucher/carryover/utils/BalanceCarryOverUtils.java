package kd.fi.gl.voucher.carryover.utils;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 余额结转凭证：来源类型为余额结转（6）的凭证
 */
public class BalanceCarryOverUtils {

    private static final String CARRY_OVER_SOURCE = "6";

    public static boolean isCarryOverVoucher(DynamicObject voucher) {
        return voucher != null && CARRY_OVER_SOURCE.equals(voucher.getString("sourcetype"));
    }
}
