// Stand-in for the platform's report filter: the values of the report's filter form, or the items a form sets.
package kd.bos.entity.report;

import kd.bos.dataentity.entity.DynamicObject;

public class FilterInfo implements java.io.Serializable {
    private final DynamicObject filter;

    public FilterInfo(DynamicObject filter) {
        this.filter = filter;
    }

    /** The filter items a form sets one by one (a report opened with a filter). */
    private final java.util.Map<String, Object> items = new java.util.LinkedHashMap<>();

    public FilterInfo() {
        this(null);
    }

    public void addFilterItem(String name, Object value) {
        items.put(name, value);
    }

    public String getString(String name) {
        Object value = items.containsKey(name) ? items.get(name) : filter != null && containProp(name) ? filter.get(name) : null;
        return value == null ? null : value.toString();
    }

    @Override
    public String toString() {
        return items.toString();
    }

    public boolean containProp(String name) {
        return items.containsKey(name) || filter != null && filter.getDataEntityType().getProperty(name) != null;
    }

    public boolean getBoolean(String name) {
        if (items.containsKey(name)) {
            return Boolean.parseBoolean(String.valueOf(items.get(name)));
        }
        return containProp(name) && filter.getBoolean(name);
    }

    /** The value of a filter field, or null when the filter has no such field. */
    public Object getValue(String name) {
        if (items.containsKey(name)) {
            return items.get(name);
        }
        return filter != null && containProp(name) ? filter.get(name) : null;
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = getValue(name);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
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
