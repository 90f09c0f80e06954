// Stand-in for the platform's data-entity property: a named field of an entity type.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();

    String getAlias();

    kd.bos.dataentity.entity.LocaleString getDisplayName();
}
