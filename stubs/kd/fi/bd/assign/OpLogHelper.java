// Stand-in for the base module's operation-log helper: writes the platform's business operation log (bos_log_operation) of a form's action.
package kd.fi.bd.assign;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class OpLogHelper {
    /** One log entry of the form's entity: org, keyword, operation key and name, and the description filled with its parameters. */
    public void addOperateLog(IFormView view, long orgId, String keyword, String opKey, MultiLangEnumBridge opName,
        MultiLangEnumBridge opDescription, String[] descParams) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bos_log_operation");
        log.set("org", orgId);
        log.set("user", RequestContext.get().getCurrUserId());
        log.set("bizobj", view.getEntityId());
        log.set("opkey", opKey);
        log.set("opname", opName.loadKDString());
        log.set("opdescription", String.format(opDescription.loadKDString(), (Object[]) descParams));
        log.set("keyword", keyword);
        log.set("optime", new Date());
        SaveServiceHelper.save(new DynamicObject[] {log});
    }

    /** One log entry as described by the given log info. */
    public void addOperateLog(kd.bos.log.api.OpLogAppInfo info) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bos_log_operation");
        log.set("user", info.getUserID());
        log.set("bizobj", info.getBizObjID());
        log.set("opkey", info.getOpKey());
        log.set("opname", info.getOpName());
        log.set("opdescription", info.getOpDescription());
        log.set("optime", info.getOpTime());
        SaveServiceHelper.save(new DynamicObject[] {log});
    }
}
