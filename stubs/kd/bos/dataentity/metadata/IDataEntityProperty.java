// Stand-in for the platform's data-entity property: a named field of an entity type.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();

    String getAlias();

    /** The type that holds the property. */
    IDataEntityType getParent();

    kd.bos.dataentity.entity.LocaleString getDisplayName();

    /** Sets the value of this property on an object. */
    default void setValueFast(kd.bos.dataentity.entity.DynamicObject object, Object value) {
        object.set(getName(), value);
    }

    /** The position of the property in its entity type. */
    int getOrdinal();

    /** Sets the property's value on an object of its type. */
    default void setValue(Object dataEntity, Object value) {
        ((kd.bos.dataentity.entity.DynamicObject) dataEntity).set(getName(), value);
    }
}
