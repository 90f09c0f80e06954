// Stand-in for the platform's entity operation class: an operation of an entity run with its view, ids, option and parameter.
package kd.bos.entity.operate;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;

public class DefaultEntityOperate {
    private IFormView view;
    private String entityId;
    private String operateKey;
    private OperateOption option = OperateOption.create();
    private Map<String, Object> parameter;
    private final Set<Object> operateIds = new LinkedHashSet<>();

    public void setView(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    /** Set by the host before it runs the operation: the entity, key, option, parameter and the ids acted on. */
    public void setOperateInfo(String entityId, String operateKey, OperateOption option, Map<String, Object> parameter, List<Object> ids) {
        this.entityId = entityId;
        this.operateKey = operateKey;
        this.option = option == null ? OperateOption.create() : option;
        this.parameter = parameter;
        operateIds.addAll(ids);
    }

    public String getEntityId() {
        return entityId;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperateOption getOption() {
        return option;
    }

    /** The operation's settings in its entity's metadata; "parameter" holds its JSON parameter. */
    public Map<String, Object> getParameter() {
        return parameter;
    }

    protected Set<Object> getOperateIds() {
        return operateIds;
    }

    /** Runs before the operation; false stops it. */
    protected boolean beforeInvokeOperation(OperationResult result) {
        return true;
    }

    protected boolean needSplitBatch() {
        return true;
    }

    /** The stand-in runs all ids in one batch. */
    public int getBatchSize() {
        return Integer.MAX_VALUE;
    }

    /** beforeInvokeOperation, then (unless it stopped the operation) the stand-in's operation service. */
    public OperationResult invokeOperation() {
        OperationResult result = new OperationResult();
        if (!beforeInvokeOperation(result)) {
            return result;
        }
        return host.Operations.execute(entityId, operateKey, new ArrayList<>(getOperateIds()), option);
    }
}
