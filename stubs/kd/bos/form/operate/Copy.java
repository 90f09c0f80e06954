// Stand-in for the platform's copy operation.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public class Copy extends FormOperate {
    public Copy(String operateKey, OperateOption option) {
        super(operateKey, option);
    }
}
