// Stand-in for the platform's list field: a field (dotted path) a list shows.
package kd.bos.entity.datamodel;

public class ListField {
    private String fieldName;

    public ListField(String fieldName) {
        this.fieldName = fieldName;
        this.key = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    private final String key;
    private String entityName;
    private String header;
    private boolean visible;
    private kd.bos.dataentity.metadata.IDataEntityProperty srcFieldProp;
    private ListField controlField;

    /** The column's key (the field name it was made with). */
    public String getKey() {
        return key;
    }

    /** The full path the query selects (an entry field with its entry: entries.debitlocal). */
    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public void setHeader(kd.bos.dataentity.entity.LocaleString header) {
        this.header = header == null ? null : header.getLocaleValue();
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /** The shown client-side (no effect on the query). */
    public void setClient(boolean client) {
        // the stand-in's lists have no client side
    }

    /** A sequence-number column (none here). */
    public void setSeq(boolean seq) {
        // the stand-in's lists number no rows
    }

    public void setSortType(kd.bos.entity.filter.SortType sortType) {
        // the stand-in's columns are not sorted by a click
    }

    public kd.bos.dataentity.metadata.IDataEntityProperty getSrcFieldProp() {
        return srcFieldProp;
    }

    public void setSrcFieldProp(kd.bos.dataentity.metadata.IDataEntityProperty srcFieldProp) {
        this.srcFieldProp = srcFieldProp;
    }

    /** The field whose value a flex column is read with (its basedata's id). */
    public ListField getControlField() {
        return controlField;
    }

    public void setControlField(ListField controlField) {
        this.controlField = controlField;
    }

    @Override
    public String toString() {
        return fieldName;
    }
}
