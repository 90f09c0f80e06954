/*
 * Maps the numeric showtype of an assist dimension to its display mode.
 */
package kd.fi.gl.enums;

/**
 * 核算维度的显示方式(showtype): 1 不分级, 2 显示到末级, 3 显示到指定级次
 */
public enum AssistShowType {
    /** 不分级 */
    Flat(1),
    /** 显示到末级 */
    FollowLevel(2),
    /** 显示到指定级次 */
    SpecificLevel(3);

    private final int value;

    AssistShowType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * 由显示方式的值取显示方式
     */
    public static AssistShowType valueOf(int value) {
        // Linear search over the three constants; an unmatched value such as 0 or 4 throws
        // IllegalArgumentException rather than returning null. This int overload sits beside the
        // enum's built-in valueOf(String).
        for (AssistShowType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        throw new IllegalArgumentException("showtype " + value);
    }
}
