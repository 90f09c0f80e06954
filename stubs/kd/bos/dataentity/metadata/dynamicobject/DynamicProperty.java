// Stand-in for the platform's dynamic property: a field of a DynamicObjectType with its column and value type.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private final String alias;
    private final String type;
    private DynamicObjectType parent;

    public DynamicProperty(String name, String alias, String type) {
        this.name = name;
        this.alias = alias;
        this.type = type;
    }

    @Override
    public String getName() {
        return name;
    }

    /** The column that holds the field in its table. */
    public String getAlias() {
        return alias;
    }

    /** The value type named in the metadata: text, integer, long, decimal, boolean, date, basedata, entry... */
    public String getType() {
        return type;
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    /** A copy of this property, for a copied entity type. */
    public DynamicProperty copy() {
        return new DynamicProperty(name, alias, type);
    }
}
