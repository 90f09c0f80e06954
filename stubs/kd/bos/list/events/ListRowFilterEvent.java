// Stand-in for the platform's event of a list filtered from its rows (the column header filter).
package kd.bos.list.events;

import java.util.EventObject;

public class ListRowFilterEvent extends EventObject {
    public ListRowFilterEvent(Object source) {
        super(source);
    }
}
