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

    /** The rows of a filter field; for a multi-select basedata field, the objects it holds. */
    public kd.bos.dataentity.entity.DynamicObjectCollection getDynamicObjectCollection(String name) {
        kd.bos.dataentity.entity.DynamicObjectCollection rows = filter.getDynamicObjectCollection(name);
        if (!(filter.getDataEntityType().getProperty(name) instanceof kd.bos.entity.property.MulBasedataProp)) {
            return rows;
        }
        kd.bos.dataentity.entity.DynamicObjectCollection objects = new kd.bos.dataentity.entity.DynamicObjectCollection();
        for (DynamicObject row : rows) {
            objects.add(row.getDynamicObject("fbasedataid"));
        }
        return objects;
    }

    /** The value of a filter field (a basedata field's object, a multi-select one's rows), or of an item set. */
    public Object getValue(String name) {
        return items.containsKey(name) ? items.get(name) : filter == null ? null : filter.get(name);
    }

    /** A number, or the id of a basedata field. */
    public long getLong(String name) {
        if (items.containsKey(name)) {
            Object value = items.get(name);
            return value instanceof DynamicObject ? ((DynamicObject) value).getLong("id")
                : value == null ? 0L : Long.parseLong(value.toString());
        }
        return filter.getLong(name);
    }

    /** A basedata filter field's object. */
    public DynamicObject getDynamicObject(String name) {
        Object value = getValue(name);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    /** A filter field as an item (a multi-select basedata field's value: its objects); null when the filter has no such field. */
    public FilterItemInfo getFilterItem(String name) {
        if (!containProp(name)) {
            return null;
        }
        Object value = !items.containsKey(name) && filter.getDataEntityType().getProperty(name) instanceof kd.bos.entity.property.MulBasedataProp
            ? getDynamicObjectCollection(name) : getValue(name);
        return new FilterItemInfo(name, value, "=");
    }
}
