// Stand-in for the platform's dynamic object type: the properties of an entity or entry, in metadata order.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType, java.io.Serializable {
    private final String name;
    private String alias;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    /** The table that stores the type. */
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void registerProperty(DynamicProperty property) {
        property.setParent(this);
        properties.put(property.getName(), property);
    }

    /** A property of a given value class (its default and attribute flag are not kept). */
    public DynamicProperty registerProperty(String name, Class<?> valueType, Object defaultValue, boolean attribute) {
        DynamicProperty property = new DynamicProperty(name, name, null);
        registerProperty(property);
        return property;
    }

    public DynamicProperty getProperty(String name) {
        return properties.get(name);
    }

    public DataEntityPropertyCollection getProperties() {
        return new DataEntityPropertyCollection(properties.values());
    }

    /** The property of that name on this type, or else on one of its entries. */
    public DynamicProperty findProperty(String name) {
        DynamicProperty property = getProperty(name);
        for (DynamicProperty entry : properties.values()) {
            if (property == null && entry instanceof kd.bos.entity.property.EntryProp) {
                property = ((kd.bos.entity.property.EntryProp) entry).getDynamicCollectionItemPropertyType().findProperty(name);
            }
        }
        return property;
    }

    /** Puts copies of this type's properties (and its alias) into another type, so the copy can change alone. */
    public void copyTo(DynamicObjectType copy) {
        copy.setAlias(alias);
        for (DynamicProperty property : properties.values()) {
            copy.registerProperty(property.copy());
        }
    }

    /** The key property ("id"). */
    @Override
    public DynamicProperty getPrimaryKey() {
        return getProperty("id");
    }

    /** The database route of the type's tables (the stand-in keeps every table in one database). */
    public String getDBRouteKey() {
        return null;
    }

    /** A property added at run time. */
    public void registerSimpleProperty(DynamicSimpleProperty property) {
        registerProperty(property);
    }
}
