package kd.fi.gl.formplugin.voucher.list.cache;

import java.util.function.Function;

import kd.bos.list.query.PageRowCacheUtils;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;

/**
 * 凭证列表的查询缓存：按当前列表页面（页面 id 与列表控件）分区
 */
public class VoucherListCache {

    private static DistributeCache cache() {
        return CacheHelper.getDistributeCache(CacheModule.voucherList);
    }

    private static String pageKey(String key) {
        return PageRowCacheUtils.getPageId() + "|" + PageRowCacheUtils.getControlKey() + "|" + key;
    }

    public static void put(String key, String value) {
        cache().put(pageKey(key), value);
    }

    /**
     * 取缓存值（没有时为 null）并转换
     */
    public static <T> T get(String key, Function<String, T> converter) {
        return converter.apply(cache().get(pageKey(key)));
    }
}
