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

    /** The value of a filter field (a basedata field's object, a multi-select one's rows). */
    public Object getValue(String name) {
        return filter.get(name);
    }

    public String getString(String name) {
        return filter.getString(name);
    }

    /** A number, or the id of a basedata field. */
    public long getLong(String name) {
        return filter.getLong(name);
    }
}
