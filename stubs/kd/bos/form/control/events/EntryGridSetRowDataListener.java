// Stand-in for the platform's set-row-data listener of an entry grid.
package kd.bos.form.control.events;

public interface EntryGridSetRowDataListener {
    default void entryGridSetRowData(EntryGridSetRowDataEvent e) {
    }
}
