package kd.fi.gl.cache;

import java.util.EnumMap;
import java.util.Map;

/**
 * 按模块取缓存
 */
public class CacheHelper {

    private static final Map<CacheModule, DistributeCache> CACHES = new EnumMap<>(CacheModule.class);

    public static synchronized DistributeCache getDistributeCache(CacheModule module) {
        return CACHES.computeIfAbsent(module, m -> new DistributeCache());
    }
}
