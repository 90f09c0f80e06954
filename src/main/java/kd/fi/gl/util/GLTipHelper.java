/*
 * Stores and checks the current user's "do not show again" choices in gl_useroprecord, one row per
 * user and record type name. Saving checks for an existing row first, so a repeated call adds no
 * second row.
 */
package kd.fi.gl.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.gl.constant.voucher.RecordType;

/**
 * 提示记录：当前用户选择“不再提示”的记录（gl_useroprecord）
 */
public class GLTipHelper {

    private static final String USER_RECORD = "gl_useroprecord";

    /**
     * 当前用户没有这类不再提示的记录
     */
    public static boolean isNotExistsIgnoreRecord(RecordType type) {
        // The type is stored and matched by its enum name, so renaming a RecordType constant
        // leaves existing records unmatched.
        QFilter filter = new QFilter("user", "=", ContextUtil.getUserId()).and(new QFilter("type", "=", type.name()));
        return !QueryServiceHelper.exists(USER_RECORD, filter.toArray());
    }

    /**
     * 记下当前用户不再提示这类信息（已有记录时不重复记）
     */
    public static void saveUserOperationRecode(RecordType type) {
        if (isNotExistsIgnoreRecord(type)) {
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject(USER_RECORD);
            record.set("user", ContextUtil.getUserId());
            record.set("type", type.name());
            SaveServiceHelper.save(new DynamicObject[]{record});
        }
    }
}
