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
    private boolean visible;

    /** The column's key (the field name it was made with). */
    public String getKey() {
        return key;
    }

    /** The full path the query selects (an entry field with its entry: entries.debitlocal). */
    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    /** The entity or entry that holds the field (the stand-in's queries find it from the path). */
    public void setEntityName(String entityName) {
        // the path names the entry
    }

    /** The column's header (the stand-in's lists print fields, not headers). */
    public void setHeader(kd.bos.dataentity.entity.LocaleString header) {
        // no header shows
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

    /** The property the field's path starts with (the stand-in's queries find it from the path). */
    public void setSrcFieldProp(kd.bos.dataentity.metadata.IDataEntityProperty srcFieldProp) {
        // the path names the property
    }

    /** The field whose value a flex column is read with (its basedata's id); the stand-in's queries read the flex field itself. */
    public void setControlField(ListField controlField) {
        // the flex field's path is selected as it is
    }

    @Override
    public String toString() {
        return fieldName;
    }
}
