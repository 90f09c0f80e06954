// Stand-in for the platform's submit operation: the form operation of the submit key.
package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.operate.FormOperate;

public class Submit extends FormOperate {
    public Submit(String operateKey) {
        super(operateKey);
    }

    public Submit(String operateKey, OperateOption option) {
        super(operateKey, option);
    }
}
