// Stand-in for the platform's metadata service: entity types read from the metadata files.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;

public class MetadataServiceHelper {
    public static MainEntityType getDataEntityType(String entityName) {
        return host.Metadata.get(entityName);
    }
}
