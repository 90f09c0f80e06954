// Stand-in for the platform's form design: the form's controls (metadata "controls") and where each shows (metadata "visible", key -> states; a control not named there shows in every state).
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FormMetadata {
    private static final String ALL_STATES = "init,new,edit,view";

    private final List<ControlAp<?>> items = new ArrayList<>();

    public FormMetadata(String formId) {
        Map<String, String> visible = host.Metadata.visibility(formId);
        for (String key : host.Metadata.get(formId).getControls().keySet()) {
            items.add(new ControlAp<Object>(key, visible.getOrDefault(key, ALL_STATES)));
        }
    }

    public List<ControlAp<?>> getItems() {
        return items;
    }
}
