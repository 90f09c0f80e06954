// Stand-in for the platform's combo field editor: the items it offers.
package kd.bos.form.field;

import java.util.List;

import kd.bos.form.IFormView;

public class ComboEdit extends FieldEdit {
    public ComboEdit(String key, IFormView view) {
        super(key, view);
    }

    public void setComboItems(List<ComboItem> items) {
        host.FormView.state(getView(), getKey(), "items", String.valueOf(items));
    }
}
