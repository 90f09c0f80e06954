// Stand-in for the platform's flex pre-render event: the flex field's items a listener enables or not (kept for show).
package kd.bos.form.flex.event;

import java.util.EventObject;
import java.util.List;

import kd.bos.form.field.FieldEdit;

public class FlexControlMetaPreRenderEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public FlexControlMetaPreRenderEvent(FieldEdit source) {
        super(source);
    }

    public void setEnable(boolean enable, List<String> itemKeys) {
        FieldEdit edit = (FieldEdit) getSource();
        host.FormView.state(edit.getView(), edit.getKey(), "items " + (enable ? "enabled" : "disabled"), String.valueOf(itemKeys));
    }
}
