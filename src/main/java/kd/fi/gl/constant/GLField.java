package kd.fi.gl.constant;

/**
 * 总账字段标识
 */
public class GLField {

    /**
     * 基础资料字段的 id 属性，如 org → org_id
     */
    public static String id_(String field) {
        return field + "_id";
    }
}
