// Stand-in for the base module's cache service: values by key, loaded on first use.
package kd.fi.bd.interfaces.service;

import java.util.function.Supplier;

public interface CacheService<K, V> {
    V getOrLoadSync(K key, Supplier<V> loader, long timeoutSeconds);
}
