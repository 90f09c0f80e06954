// Stand-in for the platform's view operation (open a bill to look at it).
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public class View extends FormOperate {
    public View(String operateKey, OperateOption option) {
        super(operateKey, option);
    }
}
