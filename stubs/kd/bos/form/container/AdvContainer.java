// Stand-in for the platform's advanced container: a panel that can be collapsed (kept for show).
package kd.bos.form.container;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

public class AdvContainer extends Control {
    public AdvContainer(String key, IFormView view) {
        super(key, view);
    }

    public void setCollapse(boolean collapse) {
        host.FormView.state(getView(), getKey(), "collapsed", String.valueOf(collapse));
    }
}
