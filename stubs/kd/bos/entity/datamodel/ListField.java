// Stand-in for the platform's list field: a field (dotted path) a list shows.
package kd.bos.entity.datamodel;

public class ListField {
    private final String fieldName;

    public ListField(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    @Override
    public String toString() {
        return fieldName;
    }
}
