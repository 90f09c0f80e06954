// Stand-in for the platform's split container: panels hidden or collapsed (kept for show).
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class SplitContainer extends Control {
    public SplitContainer(String key, IFormView view) {
        super(key, view);
    }

    public void hidePanel(SplitDirection direction, boolean hide) {
        host.FormView.state(getView(), getKey(), direction + " panel", hide ? "hidden" : "shown");
    }

    public void setCollapse(String panelKey, boolean collapse) {
        host.FormView.state(getView(), panelKey, "collapsed", String.valueOf(collapse));
    }
}
