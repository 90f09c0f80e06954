// Stand-in for the platform's entry grid: the rows the user selected (else the focused row of its entry, the runner's row command), and the listeners of row clicks.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.RowClickEventListener;

public class EntryGrid extends Control {
    private int[] selectRows = new int[0];
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();

    public EntryGrid(String key, IFormView view) {
        super(key, view);
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    public void selectRows(int... rows) {
        selectRows = rows.clone();
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public List<RowClickEventListener> getRowClickListeners() {
        return rowClickListeners;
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
