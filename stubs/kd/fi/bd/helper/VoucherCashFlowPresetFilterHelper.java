// Base module: which vouchers get their cash-flow items preset when saved: vouchers entered on the voucher form
// (source type "0", or made from a general-ledger voucher).
package kd.fi.bd.helper;

public class VoucherCashFlowPresetFilterHelper {
    public static boolean needPresetForSave(String sourceType, String sourceBillType) {
        return "0".equals(sourceType) || sourceType == null || sourceType.isEmpty() || "gl_voucher".equals(sourceBillType);
    }
}
