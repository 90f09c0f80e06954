package kd.fi.gl.constant;

/**
 * 现金流量初始化（gl_initcashflow）字段标识
 */
public class InitCashFlow {

    /**
     * 基础资料字段的 id 属性，如 cfitem → cfitem_id
     */
    public static String id_(String field) {
        return GLField.id_(field);
    }

    /**
     * 基础资料字段的 id（按属性路径），如 comassist1 → comassist1.id
     */
    public static String id(String field) {
        return GLField.join(field, "id");
    }
}
