// Stand-in for the print engine's data field: a value of a print data row.
package kd.bos.print.core.data.field;

public class Field {
    private Object value;

    public Field(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
