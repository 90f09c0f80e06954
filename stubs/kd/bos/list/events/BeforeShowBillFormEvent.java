// Stand-in for the platform's event before a list opens a bill: the show parameter; a plugin may cancel.
package kd.bos.list.events;

import kd.bos.form.FormShowParameter;

public class BeforeShowBillFormEvent {
    private final FormShowParameter parameter;
    private boolean cancel;

    public BeforeShowBillFormEvent(FormShowParameter parameter) {
        this.parameter = parameter;
    }

    public FormShowParameter getParameter() {
        return parameter;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
