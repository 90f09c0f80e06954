// Stand-in for the platform's report row set: rows of a report task result read one after another.
package kd.bos.entity.report;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class ReportRowSet {
    private final List<DynamicObject> rows;
    private int index = -1;

    public ReportRowSet(List<DynamicObject> rows) {
        this.rows = rows;
    }

    public boolean next() {
        return ++index < rows.size();
    }

    public Object getObject(String name) {
        return rows.get(index).get(name);
    }
}
