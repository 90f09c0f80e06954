// Host part: makes a form's control of the kind its metadata names (label, progressbar, entrygrid, tab; else a plain control).
package host;

import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Tab;

final class Controls {
    private Controls() {
    }

    static Control create(String kind, String key, FormView view) {
        switch (kind == null ? "" : kind) {
            case "label":
                return new Label(key, view);
            case "progressbar":
                return new ProgressBar(key, view);
            case "entrygrid":
                return new EntryGrid(key, view);
            case "tab":
                return new Tab(key, view);
            default:
                return new Control(key, view);
        }
    }
}
