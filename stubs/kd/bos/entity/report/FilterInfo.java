// Stand-in for the platform's report filter: the values of the report's filter form.
package kd.bos.entity.report;

import kd.bos.dataentity.entity.DynamicObject;

public class FilterInfo {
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

    private java.util.Map<String, java.util.List<Object>> otherEntryFilter = new java.util.HashMap<>();

    /** Entry rows of the filter form a plugin keeps with the filter (and its saved schemes). */
    public java.util.Map<String, java.util.List<Object>> getOtherEntryFilter() {
        return otherEntryFilter;
    }

    public void setOtherEntryFilter(java.util.Map<String, java.util.List<Object>> otherEntryFilter) {
        this.otherEntryFilter = otherEntryFilter;
    }
}
