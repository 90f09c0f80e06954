// Stand-in for the platform's metadata cache: entity types read from src/main/resources/metadata/<name>.json (null for an entity without one).
package kd.bos.entity;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityName) {
        return host.Metadata.exists(entityName) ? host.Metadata.get(entityName) : null;
    }
}
