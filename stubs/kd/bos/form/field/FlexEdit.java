// Stand-in for the platform's flex (assist dimension) field editor.
package kd.bos.form.field;

import kd.bos.form.IFormView;

public class FlexEdit extends FieldEdit {
    public FlexEdit(String key, IFormView view) {
        super(key, view);
    }
}
