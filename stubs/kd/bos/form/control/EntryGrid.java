// Stand-in for the platform's entry grid: its selected rows are the focused row of its entry (the runner's row command).
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class EntryGrid extends Control {
    public EntryGrid(String key, IFormView view) {
        super(key, view);
    }

    public EntryState getEntryState() {
        return new EntryState();
    }

    /** The grid's selection. */
    public class EntryState {
        public int[] getSelectedRows() {
            int row = getView().getModel().getEntryCurrentRowIndex(getKey());
            return row < 0 ? new int[0] : new int[] {row};
        }
    }
}
