// Stand-in for the platform's entry grid: the rows the user selected (else the focused row of its entry, the runner's row command), and the listeners of row clicks, of row data being set and of the grid binding its rows.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.EntryGridSetRowDataEvent;
import kd.bos.form.control.events.EntryGridSetRowDataListener;
import kd.bos.form.control.events.RowClickEventListener;

public class EntryGrid extends Control {
    private int[] selectRows = new int[0];
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final List<EntryGridSetRowDataListener> setRowDataListeners = new ArrayList<>();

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

    public void addSetRowDataListener(EntryGridSetRowDataListener listener) {
        setRowDataListeners.add(listener);
    }

    /** The host: row values are about to be put into a row; the listeners add filters for basedata values. */
    public void fireSetRowData(EntryGridSetRowDataEvent event) {
        for (EntryGridSetRowDataListener listener : setRowDataListeners) {
            listener.entryGridSetRowData(event);
        }
    }

    private final List<kd.bos.form.control.events.EntryGridBindDataListener> dataBindListeners = new ArrayList<>();

    public void addDataBindListener(kd.bos.form.control.events.EntryGridBindDataListener listener) {
        dataBindListeners.add(listener);
    }

    /** The host: the grid binds its rows; the data-bind listeners hear it. */
    public void fireDataBind() {
        for (kd.bos.form.control.events.EntryGridBindDataListener listener : new ArrayList<>(dataBindListeners)) {
            listener.entryGridBindData(new kd.bos.form.control.events.EntryGridBindDataEvent(this));
        }
    }
}
