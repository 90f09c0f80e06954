/*
 * Writes one operation log record per call. addBatchLog fills a new bos_log_operation object with
 * the org, the current user from ContextUtil, the business object, the operation key and name, a
 * formatted description, the keyword and the current time, then saves it.
 */
package kd.fi.gl.util;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 操作日志：写入平台的业务操作日志（bos_log_operation）
 */
public class AppLogHelper {

    /**
     * 记一条业务对象的操作日志，描述用参数填充
     */
    public static void addBatchLog(Long orgId, String bizObjId, String keyword, String opKey, MultiLangEnumBridge opName,
                                   MultiLangEnumBridge opDescription, String[] descParams) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bos_log_operation");
        log.set("org", orgId);
        log.set("user", ContextUtil.getUserId());
        log.set("bizobj", bizObjId);
        log.set("opkey", opKey);
        log.set("opname", opName.loadKDString());
        // The description text is a format string whose placeholders are filled in order by the
        // elements of descParams, so the pattern "%s vouchers" with {"3"} gives "3 vouchers".
        log.set("opdescription", String.format(opDescription.loadKDString(), (Object[]) descParams));
        log.set("keyword", keyword);
        log.set("optime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{log});
    }
}
