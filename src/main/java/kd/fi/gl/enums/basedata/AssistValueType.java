/*
 * Maps bd_asstacttype.valuetype codes to constants and offers one predicate per kind.
 */
package kd.fi.gl.enums.basedata;

/**
 * 核算维度的值类型(bd_asstacttype.valuetype): 1 基础资料, 2 辅助资料, 3 手工录入文本
 */
public enum AssistValueType {
    BASEDATA("1"), ASSISTDATA("2"), MANUALTXT("3");

    private final String value;

    AssistValueType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * 值类型是否为辅助资料
     */
    public static boolean isAssistData(String valueType) {
        // All three predicates compare from the constant side, so a null valueType gives false for
        // every kind rather than throwing.
        return ASSISTDATA.value.equals(valueType);
    }

    /**
     * 值类型是否为手工录入文本
     */
    public static boolean isManualTxt(String valueType) {
        return MANUALTXT.value.equals(valueType);
    }

    /**
     * 值类型是否为基础资料
     */
    public static boolean isBaseData(String valueType) {
        return BASEDATA.value.equals(valueType);
    }
}
