// Stand-in for the platform's multi-select basedata editor: a basedata editor whose lookup picks several objects.
package kd.bos.form.field;

import kd.bos.form.IFormView;

public class MulBasedataEdit extends BasedataEdit {
    public MulBasedataEdit(String key, IFormView view) {
        super(key, view);
    }
}
