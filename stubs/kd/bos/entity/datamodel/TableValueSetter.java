// Stand-in for the platform's table value setter: named fields and rows of values for a batch of entry rows.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.List;

public class TableValueSetter {
    private final List<String> fields = new ArrayList<>();
    private final List<Object[]> rows = new ArrayList<>();

    public TableValueSetter(String... fields) {
        for (String field : fields) {
            this.fields.add(field);
        }
    }

    public void addField(String field, Object... values) {
        fields.add(field);
    }

    public void addRow(Object... values) {
        rows.add(values);
    }

    public List<String> getFields() {
        return fields;
    }

    public int getCount() {
        return rows.size();
    }

    public Object getValue(String field, int row) {
        int index = fields.indexOf(field);
        return index >= 0 && index < rows.get(row).length ? rows.get(row)[index] : null;
    }

    /** A value of a field in a row (the field and row are added when new). */
    public void set(String field, Object value, int row) {
        if (!fields.contains(field)) {
            fields.add(field);
            for (int i = 0; i < rows.size(); i++) {
                rows.set(i, java.util.Arrays.copyOf(rows.get(i), fields.size()));
            }
        }
        while (rows.size() <= row) {
            rows.add(new Object[fields.size()]);
        }
        rows.get(row)[fields.indexOf(field)] = value;
    }
}
