// Host part: values put into an entry row through its grid (rowdata ENTRY ROW FIELD=VALUE...): the grid's
// set-row-data listeners give per-field filters, and a basedata value the filters do not let through is refused.
package host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridSetRowDataEvent;
import kd.bos.orm.query.QFilter;

final class Entries {
    private Entries() {
    }

    static void setRowData(FormView view, String entry, int row, List<String> assignments) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (String assignment : assignments) {
            String[] parts = assignment.split("=", 2);
            values.put(parts[0], parts[1]);
        }
        EntryGrid grid = view.getControl(entry);
        EntryGridSetRowDataEvent event = new EntryGridSetRowDataEvent(grid, row, values);
        grid.fireSetRowData(event);
        FormView.print("row data " + entry + " " + row + " filters " + event.getQFilters());
        for (Map.Entry<String, Object> value : values.entrySet()) {
            DynamicProperty property = (DynamicProperty) view.getModel().getProperty(value.getKey());
            List<QFilter> filters = new ArrayList<>(event.getQFilters().getOrDefault(value.getKey(), new ArrayList<>()));
            if (property instanceof BasedataProp && !filters.isEmpty()) {
                filters.add(new QFilter("id", "=", Long.valueOf(value.getValue().toString())));
                if (Store.current().load(((BasedataProp) property).getBaseEntityId(), filters.toArray(new QFilter[0])).isEmpty()) {
                    FormView.print("refused: " + value.getKey() + " " + value.getValue());
                    continue;
                }
            }
            view.getModel().setValue(value.getKey(), value.getValue(), row);
        }
    }
}
