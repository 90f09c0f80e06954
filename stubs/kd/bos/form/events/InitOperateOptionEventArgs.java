// Stand-in for the platform's event that lets a plugin set the options of an operation before it runs: the operation.
package kd.bos.form.events;

import java.util.EventObject;

public class InitOperateOptionEventArgs extends EventObject {
    public InitOperateOptionEventArgs(Object source) {
        super(source);
    }
}
