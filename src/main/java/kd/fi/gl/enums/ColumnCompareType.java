package kd.fi.gl.enums;

/**
 * 列表列的比较方式（过滤的比较符标识）
 */
public enum ColumnCompareType {
    /** 包含 */
    INCLUDE("59"),
    /** 不包含 */
    NOT_INCLUDE("60"),
    /** 为空 */
    IS_EMPTY("36"),
    /** 不为空 */
    NOT_EMPTY("37"),
    /** 开头是 */
    START_WITH("211"),
    /** 结尾是 */
    END_WITH("212");

    private final String id;

    ColumnCompareType(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
