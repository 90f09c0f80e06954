package kd.fi.gl.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 一个缓存模块的分布式缓存
 */
public class DistributeCache {

    private final Map<String, Object> values = new ConcurrentHashMap<>();

    public void remove(String key) {
        values.remove(key);
    }
}
