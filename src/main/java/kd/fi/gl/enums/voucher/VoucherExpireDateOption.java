/*
 * Maps the stored expire-date option code to a constant.
 */
package kd.fi.gl.enums.voucher;

/**
 * 凭证选项：往来分录到期日的默认取值
 */
public enum VoucherExpireDateOption {

    /** 记账日期 */
    FROM_BOOKEDDATE("0"),
    /** 业务日期 */
    FROM_BIZDATE("1"),
    /** 系统日期 */
    FROM_SYSDATE("2"),
    /** 分录业务日期 */
    FROM_ENTRY_BIZDATE("3");

    private final String value;

    VoucherExpireDateOption(String value) {
        this.value = value;
    }

    /**
     * 取值对应的选项，未知或未设置时为记账日期
     */
    public static VoucherExpireDateOption of(String value) {
        // An unknown code such as "9", or null, falls through the loop and yields FROM_BOOKEDDATE,
        // so callers never receive null.
        for (VoucherExpireDateOption option : values()) {
            if (option.value.equals(value)) {
                return option;
            }
        }
        return FROM_BOOKEDDATE;
    }
}
