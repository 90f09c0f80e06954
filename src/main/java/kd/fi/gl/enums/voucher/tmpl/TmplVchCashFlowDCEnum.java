/*
 * Converts the template cash-flow direction between its cfdc code and a boolean.
 */
package kd.fi.gl.enums.voucher.tmpl;

/**
 * 凭证模板的现金流量指定方向（gl_templatevoucher.cfdc）：本方或对方
 */
public enum TmplVchCashFlowDCEnum {

    /** 本方指定 */
    LOCAL_SET("1"),
    /** 对方指定 */
    OPPOSITE_SET("2");

    private final String code;

    TmplVchCashFlowDCEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * 取值是否本方指定
     */
    public static boolean isLocalSet(String code) {
        // Only "1" counts as local; null, "2" or any other value is treated as opposite-side.
        return LOCAL_SET.code.equals(code);
    }

    /**
     * 是否本方指定对应的方向
     */
    public static TmplVchCashFlowDCEnum get(boolean localSet) {
        // Inverse of isLocalSet: true gives LOCAL_SET with code "1", false gives OPPOSITE_SET.
        return localSet ? LOCAL_SET : OPPOSITE_SET;
    }
}
