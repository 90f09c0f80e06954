// Stand-in for the base module's voucher status rules: whether a voucher may still be changed.
package kd.fi.bd.consts;

import kd.bos.dataentity.entity.DynamicObject;

public class VoucherStatus {
    /** A voucher may be changed while saved (A) or submitted (B); audited (C) and cancelled (D) ones may not. */
    public static boolean canModify(DynamicObject voucher) {
        String status = voucher.getString("billstatus");
        return "A".equals(status) || "B".equals(status);
    }
}
