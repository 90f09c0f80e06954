package kd.fi.gl.voucher.carryover.utils;

/**
 * 余额结转工具
 */
public class BalanceCarryOverUtils {

    /**
     * 余额结转报表中多本位币（本位币配置编码）借方金额列的字段标识
     */
    public static String getMulCurDebitAmountColumnField(String mulCurKey) {
        return mulCurKey + "_debitlocal";
    }

    /**
     * 余额结转报表中多本位币（本位币配置编码）贷方金额列的字段标识
     */
    public static String getMulCurCreditAmountColumnField(String mulCurKey) {
        return mulCurKey + "_creditlocal";
    }
}
