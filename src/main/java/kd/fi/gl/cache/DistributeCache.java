package kd.fi.gl.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 分布式缓存的一个分区（缓存模块）
 */
public class DistributeCache {

    private final Map<String, Object> values = new ConcurrentHashMap<>();

    public void remove(String key) {
        values.remove(key);
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }

    /** 取值（文本），没有时为 null */
    public String get(String key) {
        Object value = values.get(key);
        return value == null ? null : value.toString();
    }
}
