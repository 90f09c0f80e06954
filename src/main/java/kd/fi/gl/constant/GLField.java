package kd.fi.gl.constant;

/**
 * 总账字段标识工具
 */
public class GLField {

    /**
     * 基础资料字段的 id 标识，如 currency → currency_id
     */
    public static String id_(String field) {
        return field + "_id";
    }
}
