// Stand-in for the print engine's data row: fields by name, in the order they were added.
package kd.bos.print.core.data;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.print.core.data.field.Field;

public class DataRowSet {
    private final Map<String, Field> fields = new LinkedHashMap<>();

    /** A field of the row; null empties the value of the row's field of that name. */
    public void put(String name, Field field) {
        if (field == null) {
            if (fields.get(name) != null) {
                fields.get(name).setValue(null);
            }
            return;
        }
        fields.put(name, field);
    }

    public void add(String name, Field field) {
        fields.put(name, field);
    }

    public Field getField(String name) {
        return fields.get(name);
    }

    @Override
    public String toString() {
        return fields.toString();
    }

    /** The field of a collection (a child data source's rows). */
    public Field getCollectionField(String name) {
        return fields.get(name);
    }

    public boolean containerKey(String name) {
        return fields.containsKey(name);
    }
}
