// Stand-in for the platform's data-set row meta: the fields in order.
package kd.bos.algo;

import java.util.List;

public class RowMeta {
    private final List<String> names;

    public RowMeta(List<String> names) {
        this.names = names;
    }

    public Field[] getFields() {
        return names.stream().map(Field::new).toArray(Field[]::new);
    }

    public String[] getFieldNames() {
        return names.toArray(new String[0]);
    }

    public int getFieldCount() {
        return names.size();
    }

    public Field getField(int index) {
        return new Field(names.get(index));
    }

    public int getFieldIndex(String name) {
        for (int i = 0; i < names.size(); i++) {
            if (names.get(i).equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }
}
