// Base module: where a reversal voucher comes from: made by the accounting platform (dap) when the stored voucher is a
// reversal whose source type is "4" (mechanism vouchers).
package kd.fi.bd.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ReverseRelationUtil {
    public static boolean isCreateFromDap(Long voucherId) {
        DynamicObject voucher = QueryServiceHelper.queryOne("gl_voucher", "isreverse,sourcetype", new QFilter("id", "=", voucherId).toArray());
        return voucher != null && voucher.getBoolean("isreverse") && "4".equals(voucher.getString("sourcetype"));
    }
}
