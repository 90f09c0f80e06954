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
}
