// Stand-in for the platform's flex (assist dimension) field editor.
package kd.bos.form.field;

import kd.bos.form.IFormView;

public class FlexEdit extends FieldEdit {
    public FlexEdit(String key, IFormView view) {
        super(key, view);
    }

    private final java.util.List<kd.bos.form.field.events.BeforeF7SelectListener> beforeF7SelectListeners = new java.util.ArrayList<>();

    /** Listeners of the flex field's lookups. */
    public void registerBeforeF7SelectListener(kd.bos.form.field.events.BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    public java.util.List<kd.bos.form.field.events.BeforeF7SelectListener> getBeforeF7SelectListeners() {
        return beforeF7SelectListeners;
    }
}
