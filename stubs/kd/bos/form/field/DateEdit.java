// Stand-in for the platform's date field editor: the earliest date it offers (kept on the view).
package kd.bos.form.field;

import kd.bos.form.IFormView;

public class DateEdit extends FieldEdit {
    public DateEdit(String key, IFormView view) {
        super(key, view);
    }

    public void setMinDate(java.util.Date minDate) {
        host.FormView.state(getView(), getKey(), "mindate", host.Values.format(minDate));
    }
}
