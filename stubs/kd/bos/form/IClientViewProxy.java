// Stand-in for the platform's client view proxy: the state the client holds for a control (for a combo, "st":
// its items as [value, caption] lists).
package kd.bos.form;

import java.util.Map;

public interface IClientViewProxy {
    Map<String, Object> getControlMetaState(String key);
}
