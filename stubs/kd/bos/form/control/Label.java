// Stand-in for the platform's label control: the text it shows is kept on the view (printed by show).
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class Label extends Control {
    public Label(String key, IFormView view) {
        super(key, view);
    }

    public void setText(String text) {
        host.FormView.state(getView(), getKey(), "\"" + text + "\"");
    }
}
