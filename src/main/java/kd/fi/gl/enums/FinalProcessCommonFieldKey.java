/*
 * Resolves which book-type field key an end-of-period scheme entity uses, by checking the entity's
 * metadata.
 */
package kd.fi.gl.enums;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

/**
 * 期末处理方案的公共字段：账簿类型字段在各方案实体中的标识
 */
public enum FinalProcessCommonFieldKey {
    BOOKSTYPE("bookstype"),
    BOOKTYPE("booktype");

    private final String key;

    FinalProcessCommonFieldKey(String key) {
        this.key = key;
    }

    /**
     * 方案实体中的账簿类型字段：实体中有的第一个，默认 bookstype
     */
    public static String getBooksTypeFieldKeyByEntityName(String entityName) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        // Constants are tried in declaration order, so an entity with both fields resolves to
        // bookstype; an entity with neither still gets bookstype, unchecked against its metadata.
        for (FinalProcessCommonFieldKey fieldKey : values()) {
            if (type.getProperty(fieldKey.key) != null) {
                return fieldKey.key;
            }
        }
        return BOOKSTYPE.key;
    }
}
