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
}
