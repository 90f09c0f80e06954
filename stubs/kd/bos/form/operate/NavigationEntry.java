// Stand-in for the platform's entry navigation operation: its parameters (the entry it moves in).
package kd.bos.form.operate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;

public class NavigationEntry extends FormOperate {
    private final Map<String, Object> parameter = new HashMap<>();

    public NavigationEntry(String operateKey, OperateOption option) {
        super(operateKey, option);
    }

    public Map<String, Object> getParameter() {
        return parameter;
    }
}
