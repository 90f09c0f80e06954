/*
 * Converts the cforicurenablestate checkbox value to an enable state and back.
 */
package kd.fi.gl.enums;

/**
 * 现金流量原币核算启用状态，系统参数 cforicurenablestate 的取值（复选框）
 */
public enum CashFlowOriginalCurrencyEnableState {
    /** 不启用 */
    DISABLED(Boolean.FALSE),
    /** 启用并校验原币平衡 */
    ENABLED_WITH_BALANCE_CHECK(Boolean.TRUE);

    private final Boolean value;

    CashFlowOriginalCurrencyEnableState(Boolean value) {
        this.value = value;
    }

    /**
     * 参数值
     */
    public Boolean getValue() {
        return value;
    }

    /**
     * 由参数值取启用状态
     */
    public static CashFlowOriginalCurrencyEnableState fromSystemValue(Boolean value) {
        // Boolean.TRUE.equals treats null and false alike, so an unset parameter yields DISABLED
        // instead of failing on unboxing.
        return Boolean.TRUE.equals(value) ? ENABLED_WITH_BALANCE_CHECK : DISABLED;
    }
}
