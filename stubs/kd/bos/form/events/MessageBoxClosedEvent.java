// Stand-in for the platform's message-box-closed event: the callback id and the answer.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.MessageBoxResult;

public class MessageBoxClosedEvent extends EventObject {
    private final String callBackId;
    private final MessageBoxResult result;

    public MessageBoxClosedEvent(Object source, String callBackId, MessageBoxResult result) {
        super(source);
        this.callBackId = callBackId;
        this.result = result;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public MessageBoxResult getResult() {
        return result;
    }

    public String getResultValue() {
        return String.valueOf(result.ordinal());
    }

    private String customValue;

    /** The value the message box was shown with (its custom value). */
    public String getCustomVaule() {
        return customValue;
    }

    public void setCustomVaule(String customValue) {
        this.customValue = customValue;
    }
}
