// Stand-in for the base module's task context of one cash-flow item in one org: the item and org tree nodes, the adding context and the execution result.
package kd.fi.bd.enhance.treetask;

import kd.bos.dataentity.Tuple;
import kd.fi.bd.cfversion.addassist.CfitemAssistAddingContext;
import kd.fi.bd.util.BiTreeNode;
import kd.fi.bd.util.TaskExecutionResult;
import kd.fi.bd.vo.CashflowItemOrgVo;
import kd.fi.bd.vo.CashflowItemVo;
import kd.fi.bd.vo.OrgVO;

public class CfitemContext {
    private final Tuple<BiTreeNode<String, CashflowItemVo>, BiTreeNode<Long, OrgVO>> data;
    private final CfitemAssistAddingContext assistAddingContext;
    private final TaskExecutionResult<CashflowItemOrgVo> executionResult;

    public CfitemContext(BiTreeNode<String, CashflowItemVo> item, BiTreeNode<Long, OrgVO> org, CfitemAssistAddingContext assistAddingContext) {
        this.data = new Tuple<>(item, org);
        this.assistAddingContext = assistAddingContext;
        long itemId = assistAddingContext.tryGetCfitemIdByOrgAndCfNum(org.getId(), item.getId()).orElse(0L);
        this.executionResult = new TaskExecutionResult<>(new CashflowItemOrgVo(org.getId(), item.getId(), itemId));
    }

    public Tuple<BiTreeNode<String, CashflowItemVo>, BiTreeNode<Long, OrgVO>> getData() {
        return data;
    }

    public CfitemAssistAddingContext getAssistAddingContext() {
        return assistAddingContext;
    }

    public TaskExecutionResult<CashflowItemOrgVo> getExecutionResult() {
        return executionResult;
    }

    public String getAccountNumber() {
        return data.item1.getId();
    }

    public long getOrgId() {
        return data.item2.getId();
    }
}
