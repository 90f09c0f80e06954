/*
 * Value holder pairing a field key with its entry key, both fixed at construction; equals is not
 * overridden, so instances compare by identity.
 */
package kd.fi.gl.finalprocess.info.scheme;

/**
 * 方案字段: 字段标识及其所在分录标识(单据头字段为空)
 */
public class PropertyKey {

    private final String key;

    private final String entryKey;

    public PropertyKey(String key, String entryKey) {
        this.key = key;
        this.entryKey = entryKey;
    }

    public String getKey() {
        return key;
    }

    public String getEntryKey() {
        return entryKey;
    }
}
