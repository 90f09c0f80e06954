package kd.fi.gl.constant;

/**
 * 字段标识工具：由字段标识得到其关联属性的标识
 */
public class GLField {

    /**
     * 基础资料字段的 id 属性，如 org → org_id
     */
    public static String id_(String field) {
        return field + "_id";
    }

    /**
     * 字段路径：a.b
     */
    public static String join(String field, String subField) {
        return field + "." + subField;
    }
}
