// Stand-in for the base module's check before adding assist dimensions to a cash-flow item of an org: an org without the item is skipped (S001); an item that already has one of the dimensions fails; else it passes.
package kd.fi.bd.cfversion.addassist;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bd.consts.BDCommonResource;
import kd.fi.bd.enhance.treetask.CfitemContext;
import kd.fi.bd.enhance.treetask.ITreeNodeTask;
import kd.fi.bd.util.TaskExecutionResult;
import kd.fi.bd.util.TaskExecutionResult.Status;
import kd.fi.bd.vo.CashflowItemOrgVo;

public class CfitemAddingAssistValidateTaskImpl implements ITreeNodeTask<CfitemContext> {
    @Override
    public void execute(CfitemContext context) {
        TaskExecutionResult<CashflowItemOrgVo> result = context.getExecutionResult();
        Optional<Long> itemId = context.getAssistAddingContext().tryGetCfitemIdByOrgAndCfNum(context.getOrgId(), context.getAccountNumber());
        if (!itemId.isPresent()) {
            DynamicObject org = context.getAssistAddingContext().getOrgIdDynObjMap().get(context.getOrgId());
            result.setStatus(Status.skip);
            result.setMsgCode("S001");
            result.setFailedMsg(String.format(BDCommonResource.getMessageConstantsS001Text(), org.getString("name"), context.getAccountNumber()));
            return;
        }
        DynamicObject item = BusinessDataServiceHelper.loadSingle(itemId.get(), "bd_cashflowitem");
        List<String> present = new ArrayList<>();
        for (DynamicObject row : item.getDynamicObjectCollection("assistentry")) {
            if (context.getAssistAddingContext().getAssistTypeIds().contains(row.getLong("asstypeid_id"))) {
                present.add(row.getDynamicObject("asstypeid") == null ? String.valueOf(row.getLong("asstypeid_id")) : row.getDynamicObject("asstypeid").getString("name"));
            }
        }
        if (!present.isEmpty()) {
            result.setStatus(Status.failed);
            result.setFailedMsg(String.format("现金流量项目“%s”已有核算维度：%s。", context.getAccountNumber(), String.join("、", present)));
            return;
        }
        pass(context, item);
    }

    /** The item passed the check: the result is a success. */
    protected void pass(CfitemContext context, DynamicObject item) {
        context.getExecutionResult().setStatus(Status.success);
    }
}
