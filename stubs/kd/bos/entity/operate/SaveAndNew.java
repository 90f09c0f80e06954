// Stand-in for the platform's save-and-new operation: the bill is kept and a new one follows.
package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.operate.FormOperate;

public class SaveAndNew extends FormOperate {
    public SaveAndNew(String operateKey, OperateOption option) {
        super(operateKey, option);
    }
}
