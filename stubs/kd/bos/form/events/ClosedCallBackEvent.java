// Stand-in for the platform's closed-callback event: a child form closed, with the data it returned.
package kd.bos.form.events;

import java.util.EventObject;

public class ClosedCallBackEvent extends EventObject {
    private final String actionId;
    private final Object returnData;

    public ClosedCallBackEvent(Object source, String actionId, Object returnData) {
        super(source);
        this.actionId = actionId;
        this.returnData = returnData;
    }

    public String getActionId() {
        return actionId;
    }

    public Object getReturnData() {
        return returnData;
    }

    /** The view whose child closed. */
    public kd.bos.form.IFormView getView() {
        return (kd.bos.form.IFormView) getSource();
    }
}
