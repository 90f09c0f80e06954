// Stand-in for the platform's data-entity property: a named field of an entity type.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();

    String getAlias();

    kd.bos.dataentity.entity.LocaleString getDisplayName();

    /** The position of the property in its entity type. */
    default int getOrdinal() {
        throw new UnsupportedOperationException("getOrdinal");
    }

    /** Sets the property's value on an object of its type. */
    default void setValue(Object dataEntity, Object value) {
        ((kd.bos.dataentity.entity.DynamicObject) dataEntity).set(getName(), value);
    }
}
