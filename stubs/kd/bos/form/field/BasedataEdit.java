// Stand-in for the platform's basedata field editor: its lookup (F7) fires beforeF7Select to its listeners.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();

    public BasedataEdit(String key, IFormView view) {
        super(key, view);
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    public List<BeforeF7SelectListener> getBeforeF7SelectListeners() {
        return beforeF7SelectListeners;
    }

    private List<kd.bos.orm.query.QFilter> qFilters = new ArrayList<>();

    /** Filters the field's lookup always applies, set by a plugin. */
    public void setQFilters(List<kd.bos.orm.query.QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public List<kd.bos.orm.query.QFilter> getQFilters() {
        return qFilters;
    }

    public void setMustInput(Boolean mustInput) {
        host.FormView.state(getView(), getKey(), "mustinput", String.valueOf(mustInput));
    }
}
