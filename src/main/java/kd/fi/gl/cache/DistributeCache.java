/*
 * Holds one cache partition as a concurrent map keyed by string. Putting null removes the key, and
 * get returns the toString of the stored value.
 */
package kd.fi.gl.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 分布式缓存的一个分区（缓存模块）
 */
public class DistributeCache {

    /**
     * ConcurrentHashMap rejects null values, which is why put removes the key instead of storing
     * null.
     */
    private final Map<String, Object> values = new ConcurrentHashMap<>();

    public void remove(String key) {
        values.remove(key);
    }

    /** 放入值；值为 null 时清掉该键 */
    public void put(String key, Object value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    /** 取值（文本），没有时为 null */
    public String get(String key) {
        Object value = values.get(key);
        return value == null ? null : value.toString();
    }
}
