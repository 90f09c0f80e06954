package kd.fi.gl.govt.enums;

/**
 * 差异类型：政府会计中财务会计与预算会计之间差异的类别（差异项 gl_diffitem 的 difftype）。
 * <p>收入差异 = 财务收入 - 预算收入，支出差异 = 财务费用 - 预算支出；借贷标识 dc 为 "-1" 的类型
 * 在差异中取负数（预算方的差异项冲减差异）。
 */
public enum DiffTypeEnum {
    /** 财务收入 */
    FI_IN("1", "1"),
    /** 财务费用 */
    FI_OUT("2", "1"),
    /** 预算收入 */
    BG_IN("3", "-1"),
    /** 预算支出 */
    BG_OUT("4", "-1"),
    /** 其他 */
    OTHER("5", "1");

    private final String value;

    private final String dc;

    DiffTypeEnum(String value, String dc) {
        this.value = value;
        this.dc = dc;
    }

    public String getValue() {
        return value;
    }

    /**
     * 借贷标识：差异金额计入差异的方向，"1" 正向，"-1" 反向
     */
    public String getDc() {
        return dc;
    }

    /**
     * 按类型值取枚举，没有时为 null
     */
    public static DiffTypeEnum getEnumByType(String type) {
        for (DiffTypeEnum item : values()) {
            if (item.value.equals(type)) {
                return item;
            }
        }
        return null;
    }
}
