// Stand-in for the platform's report filter: the values of the report's filter form.
package kd.bos.entity.report;

import kd.bos.dataentity.entity.DynamicObject;

public class FilterInfo implements java.io.Serializable {
    private final DynamicObject filter;

    public FilterInfo(DynamicObject filter) {
        this.filter = filter;
    }

    public boolean containProp(String name) {
        return filter.getDataEntityType().getProperty(name) != null;
    }

    public boolean getBoolean(String name) {
        return containProp(name) && filter.getBoolean(name);
    }

    /** The value of a filter field, or null when the filter has no such field. */
    public Object getValue(String name) {
        return containProp(name) ? filter.get(name) : null;
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = getValue(name);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public String getString(String name) {
        Object value = getValue(name);
        return value == null ? null : String.valueOf(value);
    }

    public java.util.Date getDate(String name) {
        Object value = getValue(name);
        return value instanceof java.util.Date ? (java.util.Date) value : null;
    }

    /** A common filter item: the filter form's field of that name, or null when the form has none. */
    public FilterItemInfo getCommFilter(String name) {
        return containProp(name) ? new FilterItemInfo(name, getValue(name)) : null;
    }

    /** A number, or the id of a basedata value; 0 when empty. */
    public long getLong(String name) {
        Object value = getValue(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }
}
