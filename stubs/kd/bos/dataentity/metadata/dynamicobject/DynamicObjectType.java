// Stand-in for the platform's dynamic object type: the properties of an entity or entry, in metadata order.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicObjectType implements IDataEntityType {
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

    public DynamicProperty getProperty(String name) {
        return properties.get(name);
    }

    public kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection getProperties() {
        return new kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection(properties.values());
    }

    /** Puts copies of this type's properties (and its alias) into another type, so the copy can change alone. */
    public void copyTo(DynamicObjectType copy) {
        copy.setAlias(alias);
        for (DynamicProperty property : properties.values()) {
            copy.registerProperty(property.copy());
        }
    }
}
