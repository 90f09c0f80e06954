// Stand-in for the platform's metadata store: a form's runtime design (its controls and where they show) from its metadata file.
package kd.bos.metadata.dao;

import kd.bos.metadata.form.FormMetadata;

public class MetadataDao {
    /** The design id of a form number: the number itself when the form has metadata, else null. */
    public static String getIdByNumber(String number, MetaCategory category) {
        return number != null && host.Metadata.exists(number) ? number : null;
    }

    /** The runtime design of a form, or null when there is none. */
    public static Object readRuntimeMeta(String id, MetaCategory category) {
        if (id == null || !host.Metadata.exists(id)) {
            return null;
        }
        return new FormMetadata(id);
    }
}
