// Stand-in for the platform's HTML control: the content it shows (kept for show).
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class Html extends Control {
    public Html(String key, IFormView view) {
        super(key, view);
    }

    public void setConent(String content) {
        host.FormView.state(getView(), getKey(), "content", content);
    }
}
