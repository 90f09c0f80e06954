/*
 * Reads gl_imrrelation rows keyed by voucher id, either testing that a row exists or returning its
 * url field.
 */
package kd.fi.gl.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 凭证与异构系统凭证的关联（gl_imrrelation：凭证 id、异构系统凭证的地址）
 */
public class ImrVoucherUtil {

    private static final String RELATION = "gl_imrrelation";

    public static boolean existsRelation(long voucherId) {
        // Id 0 counts as no voucher and returns false without running a query.
        return voucherId != 0L && QueryServiceHelper.exists(RELATION, new QFilter("voucherid", "=", voucherId).toArray());
    }

    /**
     * 关联的异构系统凭证的地址，没有时为 null
     */
    public static String getUrl(long voucherId) {
        // With no matching row, queryOne gives null, and so does this method.
        DynamicObject relation = QueryServiceHelper.queryOne(RELATION, "url", new QFilter("voucherid", "=", voucherId).toArray());
        return relation == null ? null : relation.getString("url");
    }
}
