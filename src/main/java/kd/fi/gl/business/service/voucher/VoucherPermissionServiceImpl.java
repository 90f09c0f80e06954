/*
 * Checks a user's permission on a voucher: it looks up the voucher's org and asks the permission
 * service about that org, the gl app, the entity and the permission item.
 */
package kd.fi.gl.business.service.voucher;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.gl.interfaces.service.voucher.IVoucherPermissionService;

public class VoucherPermissionServiceImpl implements IVoucherPermissionService {

    @Override
    public boolean checkPermission(long voucherId, long userId, String entityId, String permItemId) {
        DynamicObject voucher = QueryServiceHelper.queryOne("gl_voucher", "org", new QFilter[] {new QFilter("id", "=", voucherId)});
        // A missing voucher means no permission; only a result of exactly 1 counts as granted.
        return voucher != null
                && PermissionServiceHelper.checkPermission(userId, voucher.getLong("org"), "gl", entityId, permItemId) == 1;
    }
}
