/*
 * Builds a cache key from the prefix name followed by "_" and each part; for example, prefix
 * GL_ASSGRP_ID_REPLACE with parts 5 and 7 gives GL_ASSGRP_ID_REPLACE_5_7.
 */
package kd.fi.gl.cache;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * 缓存键：前缀加各部分，以下划线连接
 */
public class CacheKey {

    public static String getCacheKey(CacheKeyPrefix prefix, Object... parts) {
        return prefix.name() + Arrays.stream(parts).map(part -> "_" + part).collect(Collectors.joining());
    }
}
