// Stand-in for the platform's combo field editor: a field editor over a combo property.
package kd.bos.form.field;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.IFormView;

public class ComboEdit extends FieldEdit {
    public ComboEdit(String key, IFormView view) {
        super(key, view);
    }

    public IDataEntityProperty getProperty() {
        return getView().getModel().getProperty(getKey());
    }
}
