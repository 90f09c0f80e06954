// Stand-in for the platform's entity type (an entity or one of its entries).
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType implements Cloneable {
    public EntityType(String name) {
        super(name);
    }

    /** A copy whose properties can be changed without changing this type. */
    @Override
    public EntityType clone() throws CloneNotSupportedException {
        EntityType copy = new EntityType(getName());
        copyTo(copy);
        return copy;
    }
}
