// Stand-in for the platform's row-selection listener of a grid.
package kd.bos.form.control.events;

public interface SelectRowsEventListener {
    default void selectRowsChange(SelectRowsEvent e) {
    }
}
