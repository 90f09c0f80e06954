// Stand-in for the platform's combo field editor: the items the client offers for the field.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.IFormView;

public class ComboEdit extends FieldEdit {
    private List<ComboItem> comboItems = new ArrayList<>();

    public ComboEdit(String key, IFormView view) {
        super(key, view);
    }

    public IDataEntityProperty getProperty() {
        return getView().getModel().getProperty(getKey());
    }

    /** Replaces the items the client offers (printed now, and kept for show). */
    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = new ArrayList<>(comboItems);
        host.FormView.comboItemsSet(this);
        host.FormView.state(getView(), getKey(), "items", String.valueOf(this.comboItems));
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setMustInput(boolean mustInput) {
        host.FormView.state(getView(), getKey(), "mustinput", String.valueOf(mustInput));
    }
}
