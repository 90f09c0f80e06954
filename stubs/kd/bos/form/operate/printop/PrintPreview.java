// Stand-in for the platform's print preview operation.
package kd.bos.form.operate.printop;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.operate.FormOperate;

public class PrintPreview extends FormOperate {
    public PrintPreview(String operateKey, OperateOption option) {
        super(operateKey, option);
    }
}
