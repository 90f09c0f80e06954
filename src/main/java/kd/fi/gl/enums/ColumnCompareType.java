/*
 * Names the list column comparison ids; getId returns the string id, e.g. NOT_INCLUDE gives
 * notinclude.
 */
package kd.fi.gl.enums;

/**
 * 列表列过滤的比较符（按比较符 id 对应列表提供的比较方式）
 */
public enum ColumnCompareType {
    INCLUDE("include"), NOT_INCLUDE("notinclude"), IS_EMPTY("isempty"), NOT_EMPTY("notempty"),
    START_WITH("startwith"), END_WITH("endwith");

    private final String id;

    ColumnCompareType(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
