// Stand-in for the base module's voucher ordering: whether enhanced ordering (by number, period or booked date) is on (GL bill parameter fi.gl.voucher.list.enhanceorder, default off) and the order of a sort text.
package kd.fi.bd.service.balance;

import kd.fi.bd.util.BillParamUtil;

public class VoucherOrderbyEnhancer {
    public enum OrderEnhancerEnum {
        NUMBER_ORDER, PERIOD_ORDER, BOOKEDDATE_ORDER, NONE
    }

    public static boolean isEnhanceOrderEnable() {
        return BillParamUtil.getBooleanValue("83bfebc8000017ac", "fi.gl.voucher.list.enhanceorder", false);
    }

    /** The enhanced order a list sort ("field [asc|desc], ...") starts with. */
    public static OrderEnhancerEnum getOrderType(String orderBy) {
        String first = orderBy == null ? "" : orderBy.trim().split("[\\s,]+")[0];
        switch (first) {
            case "billno":
                return OrderEnhancerEnum.NUMBER_ORDER;
            case "period":
            case "period.number":
                return OrderEnhancerEnum.PERIOD_ORDER;
            case "bookeddate":
                return OrderEnhancerEnum.BOOKEDDATE_ORDER;
            default:
                return OrderEnhancerEnum.NONE;
        }
    }
}
