// Stand-in for the platform's date editor: the earliest and latest dates it accepts (kept for show).
package kd.bos.form.field;

import java.util.Date;

import kd.bos.form.IFormView;

public class DateEdit extends FieldEdit {
    public DateEdit(String key, IFormView view) {
        super(key, view);
    }

    public void setMinDate(Date date) {
        host.FormView.state(getView(), getKey(), "min", date == null ? "" : kd.bos.servicehelper.TimeServiceHelper.formatDate(date));
    }

    public void setMaxDate(Date date) {
        host.FormView.state(getView(), getKey(), "max", date == null ? "" : kd.bos.servicehelper.TimeServiceHelper.formatDate(date));
    }
}
