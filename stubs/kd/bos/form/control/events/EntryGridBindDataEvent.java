// Stand-in for the platform's entry grid bind-data event: the rows about to be shown and the data sent to the grid.
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.RowDataEntity;

public class EntryGridBindDataEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final transient List<RowDataEntity> rows;
    private final transient Map<String, Object> data = new HashMap<>();

    public EntryGridBindDataEvent(Object source, List<RowDataEntity> rows) {
        super(source);
        this.rows = rows;
    }

    public List<RowDataEntity> getRows() {
        return rows;
    }

    public Map<String, Object> getData() {
        return data;
    }

    /** The grid sends the bound rows again after the listeners changed them (the stand-in's grid shows the model's rows as they are). */
    public void setReloadRows(boolean reloadRows) {
        // nothing is sent to a client
    }
}
