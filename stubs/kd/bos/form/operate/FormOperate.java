// Stand-in for the platform's form operation: the operation a form runs (its key and options), the source of its before/after events.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public class FormOperate extends AbstractOperate {
    public FormOperate(String operateKey) {
        this(operateKey, null);
    }

    public FormOperate(String operateKey, OperateOption option) {
        super(operateKey, option);
    }

    private kd.bos.dataentity.entity.LocaleString operateName;

    /** The operation's name (metadata "name"). */
    public kd.bos.dataentity.entity.LocaleString getOperateName() {
        return operateName;
    }

    public void setOperateName(kd.bos.dataentity.entity.LocaleString operateName) {
        this.operateName = operateName;
    }
}
