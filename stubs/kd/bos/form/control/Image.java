// Stand-in for the platform's image control: the picture address it shows is kept on the view (printed by show).
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class Image extends Control {
    public Image(String key, IFormView view) {
        super(key, view);
    }

    public void setUrl(String url) {
        host.FormView.state(getView(), getKey(), "url", url);
    }
}
