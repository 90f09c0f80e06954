// Stand-in for the platform's data-entity type: a named set of properties.
package kd.bos.dataentity.metadata;

public interface IDataEntityType {
    String getName();

    /** The key property of the type. */
    IDataEntityProperty getPrimaryKey();
}
