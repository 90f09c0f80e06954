// Stand-in for the platform's client proxy of a view: the state the client holds for a control (a combo's "st" items); a control method called on the client is printed.
package kd.bos.form;

import java.util.Map;

public interface IClientViewProxy {
    Map<String, Object> getControlMetaState(String key);

    void invokeControlMethod(String key, String method, Object... args);

    /** An action sent to the client (printed; a workbook downloaded is opened and its rows printed). */
    default void addAction(String action, Object args) {
        host.FormView.print("client action: " + action + " " + args);
        if ("download".equals(action)) {
            host.Downloads.open(String.valueOf(args));
        }
    }
}
