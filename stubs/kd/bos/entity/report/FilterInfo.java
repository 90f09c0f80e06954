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
}
