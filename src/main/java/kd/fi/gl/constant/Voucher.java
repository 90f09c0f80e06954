package kd.fi.gl.constant;

/**
 * 凭证（gl_voucher）字段标识
 */
public class Voucher {

    /**
     * 凭证基础资料字段的 id 属性，如 booktype → booktype_id
     */
    public static String id_(String field) {
        return GLField.id_(field);
    }
}
