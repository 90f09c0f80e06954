// Stand-in for the platform's before-close event: the form is about to close; a plugin may cancel the close or skip the unsaved-changes check.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeClosedEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private boolean cancel;
    private boolean checkDataChange = true;

    public BeforeClosedEvent(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public boolean isCheckDataChange() {
        return checkDataChange;
    }

    public void setCheckDataChange(boolean checkDataChange) {
        this.checkDataChange = checkDataChange;
    }

    private boolean skipNoField;

    /** Changes of fields not bound to a control do not count as unsaved changes. */
    public void setSkipNoField(Boolean skipNoField) {
        this.skipNoField = skipNoField;
    }

    public boolean isSkipNoField() {
        return skipNoField;
    }
}
