// Stand-in for the platform's set-row-data event of an entry grid: the row, its values by field, and per field the
// filters a basedata value must pass.
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class EntryGridSetRowDataEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    private final int row;
    private final Map<String, Object> values;
    private final Map<String, List<QFilter>> qFilters = new LinkedHashMap<>();

    public EntryGridSetRowDataEvent(Object source, int row, Map<String, Object> values) {
        super(source);
        this.row = row;
        this.values = values;
    }

    public int getRow() {
        return row;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public Map<String, List<QFilter>> getQFilters() {
        return qFilters;
    }
}
