// Stand-in for the platform's card entry: an entry shown as cards, with hyperlinks in its rows and child controls a row may hide.
package kd.bos.form.cardentry;

import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {
    public CardEntry(String key, IFormView view) {
        super(key, view);
    }

    /** Shows or hides a child control of one row's card (kept for show). */
    public void setChildVisible(boolean visible, int row, String... keys) {
        for (String key : keys) {
            host.FormView.state(getView(), getKey() + "[" + row + "]." + key, visible ? "visible" : "hidden");
        }
    }
}
