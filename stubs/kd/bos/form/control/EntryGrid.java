// Stand-in for the platform's entry grid control: the rows of an entry as the screen shows them.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.EntryGridSetRowDataEvent;
import kd.bos.form.control.events.EntryGridSetRowDataListener;

public class EntryGrid extends Control {
    private final List<EntryGridSetRowDataListener> setRowDataListeners = new ArrayList<>();

    public EntryGrid(String key, IFormView view) {
        super(key, view);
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
}
