// Stand-in for the platform's field editor control.
package kd.bos.form.field;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    public FieldEdit(String key, IFormView view) {
        super(key, view);
    }

    /** Enables or locks this field's cell (an entry field) in the given row. */
    public void setEnable(String key, boolean enable, int row) {
        getView().setEnable(enable, row, key);
    }

    /** The field this editor shows. */
    public String getFieldKey() {
        return getKey();
    }
}
