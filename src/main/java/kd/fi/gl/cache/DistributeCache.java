package kd.fi.gl.cache;

import java.util.Map;

/**
 * 分布式缓存的一个分区
 */
public class DistributeCache {

    private final Map<String, Object> region;

    DistributeCache(Map<String, Object> region) {
        this.region = region;
    }

    public void remove(String key) {
        region.remove(key);
    }
}
