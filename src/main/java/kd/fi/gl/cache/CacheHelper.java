package kd.fi.gl.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 缓存工具：按分区取缓存，所有调用方共用同一分区
 */
public class CacheHelper {

    private static final Map<CacheModule, Map<String, Object>> REGIONS = new ConcurrentHashMap<>();

    public static DistributeCache getDistributeCache(CacheModule module) {
        return new DistributeCache(REGIONS.computeIfAbsent(module, m -> new ConcurrentHashMap<>()));
    }
}
