/*
 * Reads per-org, per-user voucher options from gl_voucherargconfig and treats an option as on only
 * when its stored value is exactly true.
 */
package kd.fi.gl.business.service.voucher.option.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.business.service.voucher.option.key.ArgKey;

/**
 * 凭证选项取值：组织、用户的凭证选项（gl_voucherargconfig，选项名 option），未设置时为 false
 */
public class VoucherArgConfigServiceHelper {

    public static Object getArgValue(long orgId, long userId, ArgKey key) {
        // The enum constant's name is used as the option name, and the answer comes back boxed as
        // a Boolean.
        return isOn(orgId, userId, key.name());
    }

    /** 组织、用户的选项是否为 true */
    public static boolean isOn(long orgId, long userId, String option) {
        QFilter[] filters = {new QFilter("org", "=", orgId), new QFilter("user", "=", userId), new QFilter("option", "=", option)};
        DynamicObject row = QueryServiceHelper.queryOne("gl_voucherargconfig", "value", filters);
        // A missing row, or any value other than the lowercase text true, reads as false.
        return row != null && "true".equals(row.getString("value"));
    }
}
