/*
 * Distributed cache for voucher list query data, with keys scoped by page id, list control key and
 * a SHA-256 hash of the current query. setQuery stores that hash in a thread-local. It must
 * therefore be called on the same thread before put or get; otherwise the query part of the key is
 * the string "null".
 */
package kd.fi.gl.formplugin.voucher.list.cache;

import java.util.Arrays;
import java.util.function.Function;

import kd.bos.entity.list.QueryBuilder;
import kd.bos.list.query.PageRowCacheUtils;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;
import kd.fi.gl.util.HashUtils;

/**
 * 凭证列表的查询缓存：按当前列表页面（页面 id 与列表控件）和本次查询（过滤条件、排序、页大小）分区，
 * 换了查询条件或页大小即是一份新的缓存
 */
public class VoucherListCache {

    /**
     * Hash of the current query for this thread; nothing here clears it, so it stays until
     * setQuery runs again on that thread.
     */
    private static final ThreadLocal<String> QUERY = new ThreadLocal<>();

    private static DistributeCache cache() {
        return CacheHelper.getDistributeCache(CacheModule.voucherList);
    }

    /**
     * 本次查询的过滤条件、排序和页大小
     */
    public static void setQuery(QueryBuilder queryBuilder) {
        // Filters, order and limit are joined with "|" and hashed, so a change in any of them
        // gives a new key; the start row is not part of it, so all pages of one query share a
        // partition.
        QUERY.set(HashUtils.computeStringHashAsHex(Arrays.toString(queryBuilder.getFilters()) + "|" + queryBuilder.getOrderBys()
                + "|" + queryBuilder.getLimit(), "SHA-256"));
    }

    private static String pageKey(String key) {
        return PageRowCacheUtils.getPageId() + "|" + PageRowCacheUtils.getControlKey() + "|" + QUERY.get() + "|" + key;
    }

    public static void put(String key, String value) {
        cache().put(pageKey(key), value);
    }

    /**
     * 取缓存值（没有时为 null）并转换
     */
    public static <T> T get(String key, Function<String, T> converter) {
        // The converter receives null when nothing is cached and must handle that case.
        return converter.apply(cache().get(pageKey(key)));
    }
}
