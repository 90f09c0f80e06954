// Stand-in for the platform's report filter: the values of the report's filter form, or the items a form sets.
package kd.bos.entity.report;

import kd.bos.dataentity.entity.DynamicObject;

public class FilterInfo implements java.io.Serializable {
    private final DynamicObject filter;

    public FilterInfo(DynamicObject filter) {
        this.filter = filter;
    }

    /** The filter items a form sets one by one (a report opened with a filter). */
    private final java.util.Map<String, FilterItemInfo> items = new java.util.LinkedHashMap<>();

    /** The items read from the filter form (kept, so that a plugin may change their values). */
    private final java.util.Map<String, FilterItemInfo> read = new java.util.LinkedHashMap<>();

    public FilterInfo() {
        this(null);
    }

    public void addFilterItem(String name, Object value) {
        addFilterItem(name, value, "=");
    }

    public String getString(String name) {
        Object value = items.containsKey(name) ? items.get(name).getValue() : filter != null && containProp(name) ? filter.get(name) : null;
        return value == null ? null : value.toString();
    }

    @Override
    public String toString() {
        java.util.Map<String, Object> values = new java.util.LinkedHashMap<>();
        items.forEach((name, item) -> values.put(name, item.getValue()));
        return values + (flexFilterItems.isEmpty() ? "" : " dimensions " + flexFilterItems);
    }

    public boolean containProp(String name) {
        return items.containsKey(name) || filter != null && filter.getDataEntityType().getProperty(name) != null;
    }

    public boolean getBoolean(String name) {
        if (items.containsKey(name) || read.containsKey(name)) {
            return Boolean.parseBoolean(String.valueOf(getFilterItem(name).getValue()));
        }
        return containProp(name) && filter.getBoolean(name);
    }

    private java.util.Map<String, java.util.List<Object>> otherEntryFilter = new java.util.HashMap<>();

    /** Entry rows of the filter form a plugin keeps with the filter (and its saved schemes). */
    public java.util.Map<String, java.util.List<Object>> getOtherEntryFilter() {
        return otherEntryFilter;
    }

    public void setOtherEntryFilter(java.util.Map<String, java.util.List<Object>> otherEntryFilter) {
        this.otherEntryFilter = otherEntryFilter;
    }

    private java.util.List<FilterItemInfo> flexFilterItems = new java.util.ArrayList<>();

    /** The item of a field: one a plugin added, else the form's value (empty text: null; a multi-select basedata field: its objects, none: null), kept from then on. */
    public FilterItemInfo getFilterItem(String name) {
        if (items.containsKey(name)) {
            return items.get(name);
        }
        if (read.containsKey(name)) {
            return read.get(name);
        }
        if (filter == null || !containProp(name)) {
            return null;
        }
        Object value = "".equals(filter.get(name)) ? null : filter.get(name);
        if (filter.getDataEntityType().getProperty(name) instanceof kd.bos.entity.property.MulBasedataProp) {
            // the objects, as the platform's collection of them
            kd.bos.dataentity.entity.DynamicObjectCollection objects = new kd.bos.dataentity.entity.DynamicObjectCollection();
            for (kd.bos.dataentity.entity.DynamicObject row : (kd.bos.dataentity.entity.DynamicObjectCollection) value) {
                objects.add((kd.bos.dataentity.entity.DynamicObject) row.get("fbasedataid"));
            }
            value = objects.isEmpty() ? null : objects;
        }
        FilterItemInfo item = new FilterItemInfo(name, value, "=");
        read.put(name, item);
        return item;
    }

    /** The items of the form's fields, then the items plugins added. */
    public java.util.List<FilterItemInfo> getFilterItems() {
        if (filter != null) {
            for (kd.bos.dataentity.metadata.IDataEntityProperty property : filter.getDataEntityType().getProperties()) {
                if (!"id".equals(property.getName()) && !(property instanceof kd.bos.entity.property.EntryProp)
                    || property instanceof kd.bos.entity.property.MulBasedataProp) {
                    getFilterItem(property.getName());
                }
            }
        }
        java.util.List<FilterItemInfo> all = new java.util.ArrayList<>(read.values());
        all.addAll(items.values());
        return all;
    }

    public void addFilterItem(String name, Object value, String compareType) {
        read.remove(name);
        items.put(name, new FilterItemInfo(name, value, compareType));
    }

    public Object getValue(String name) {
        FilterItemInfo item = getFilterItem(name);
        return item == null ? null : item.getValue();
    }

    public java.util.Date getDate(String name) {
        FilterItemInfo item = getFilterItem(name);
        return item == null ? null : item.getDate();
    }

    public long getLong(String name) {
        FilterItemInfo item = getFilterItem(name);
        return item == null ? 0L : item.getLong();
    }

    public kd.bos.dataentity.entity.DynamicObject getDynamicObject(String name) {
        FilterItemInfo item = getFilterItem(name);
        return item == null ? null : item.getDynamicObject();
    }

    /** The dimension (flex) items: a dimension's flex field and the values it takes. */
    public java.util.List<FilterItemInfo> getFlexFilterItems() {
        return flexFilterItems;
    }

    public void setFlexFilterItems(java.util.List<FilterItemInfo> flexFilterItems) {
        this.flexFilterItems = flexFilterItems;
    }

    /** The objects of a multi-select basedata item (null when none). */
    public kd.bos.dataentity.entity.DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = getValue(name);
        if (!(value instanceof java.util.Collection)) {
            return null;
        }
        kd.bos.dataentity.entity.DynamicObjectCollection objects = new kd.bos.dataentity.entity.DynamicObjectCollection();
        for (Object object : (java.util.Collection<?>) value) {
            objects.add((kd.bos.dataentity.entity.DynamicObject) object);
        }
        return objects;
    }

    /** A common filter item: the filter form's field (or added item) of that name, or null when there is none. */
    public FilterItemInfo getCommFilter(String name) {
        return getFilterItem(name);
    }

    private final java.util.Map<String, kd.bos.orm.query.QFilter> commFilter = new java.util.LinkedHashMap<>();

    /** Filters a plugin adds to the query by name. */
    public java.util.Map<String, kd.bos.orm.query.QFilter> getCommFilter() {
        return commFilter;
    }
}
