// Stand-in for the platform's card entry: an entry shown as cards, with hyperlinks in its rows and child controls a row may hide.
package kd.bos.form.cardentry;

import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickListener;

public class CardEntry extends EntryGrid {
    public CardEntry(String key, IFormView view) {
        super(key, view);
    }

    /** The listeners of the hyperlinks in its rows (the grid's hyperlink listeners). */
    public List<HyperLinkClickListener> getHyperLinkListeners() {
        return getHyperClickListeners();
    }

    /** Shows or hides a child control of one row's card (kept for show). */
    public void setChildVisible(boolean visible, int row, String... keys) {
        for (String key : keys) {
            host.FormView.state(getView(), getKey() + "[" + row + "]." + key, visible ? "visible" : "hidden");
        }
    }
}
