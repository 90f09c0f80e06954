// Stand-in for the platform's client view proxy: the state the client holds for a control (a combo's "st" items).
package kd.bos.form;

import java.util.Map;

public interface IClientViewProxy {
    Map<String, Object> getControlMetaState(String key);
}
