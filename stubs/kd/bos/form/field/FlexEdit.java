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

    private final java.util.List<kd.bos.form.field.events.FlexControlMetaPreRenderListener> preRenderListeners = new java.util.ArrayList<>();

    public void addFlexControlMetaPreRenderListener(kd.bos.form.field.events.FlexControlMetaPreRenderListener listener) {
        preRenderListeners.add(listener);
    }

    /** The host: the flex field shows its items (for the focused row); its pre-render listeners hear it. */
    public void firePreRender() {
        kd.bos.form.flex.event.FlexControlMetaPreRenderEvent event = new kd.bos.form.flex.event.FlexControlMetaPreRenderEvent(this);
        for (kd.bos.form.field.events.FlexControlMetaPreRenderListener listener : preRenderListeners) {
            listener.flexControlMetaPreRender(event);
        }
    }

    /** The flex control shows the value of a row (the screen shows the model: nothing else to push). */
    public void setFlexModelValue(Object value, int row) {
    }
}
