/*
 * When an item passes the inherited validation, this appends the requested assist dimensions to
 * its assistentry rows, saves the item and marks the task result as successful.
 */
package kd.fi.gl.formplugin.cfext;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bd.cfversion.addassist.CfitemAddingAssistValidateTaskImpl;
import kd.fi.bd.enhance.treetask.CfitemContext;
import kd.fi.bd.util.TaskExecutionResult.Status;

/**
 * 现金流量项目增加核算维度任务：先按校验任务的规则检查，通过后把要增加的核算维度加到该组织使用的现金流量项目上并保存。
 */
public class CashflowAddingAssistTaskImpl extends CfitemAddingAssistValidateTaskImpl {

    @Override
    protected void pass(CfitemContext context, DynamicObject item) {
        DynamicObjectCollection rows = item.getDynamicObjectCollection("assistentry");
        // The set is seeded with the ids already on the item, so an id that is already present or
        // repeated in the request adds no second row; for example, existing {5} with requested [5,
        // 7, 7] adds only 7.
        Set<Long> present = new HashSet<>();
        for (DynamicObject row : rows) {
            present.add(row.getLong("asstypeid_id"));
        }
        for (Long assistTypeId : context.getAssistAddingContext().getAssistTypeIds()) {
            if (present.add(assistTypeId)) {
                DynamicObject row = rows.addNew();
                row.set("asstypeid_id", assistTypeId);
            }
        }
        SaveServiceHelper.save(new DynamicObject[] {item});
        context.getExecutionResult().setStatus(Status.success);
    }
}
