// Stand-in for the platform's decimal field editor.
package kd.bos.form.field;

import kd.bos.form.IFormView;

public class DecimalEdit extends FieldEdit {
    public DecimalEdit(String key, IFormView view) {
        super(key, view);
    }

    public void setMustInput(Boolean mustInput) {
        host.FormView.state(getView(), getKey(), "mustinput", String.valueOf(mustInput));
    }
}
