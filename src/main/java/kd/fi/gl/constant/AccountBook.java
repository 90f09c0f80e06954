package kd.fi.gl.constant;

/**
 * 账簿（gl_accountbook）字段标识
 */
public class AccountBook {

    /**
     * 账簿基础资料字段的 id 属性，如 basecurrency → basecurrency_id
     */
    public static String id_(String field) {
        return GLField.id_(field);
    }
}
