/*
 * Keeps, in a per-request thread cache, the set of entry row and field pairs whose changes must
 * not be back-calculated; setIgnore adds a pair and isIgnored checks it.
 */
package kd.fi.gl.formplugin.voucher.backcalculate;

import java.util.HashSet;
import java.util.Set;

import kd.bos.cache.ThreadCache;

/**
 * 反算忽略：本次请求中这些分录字段的改变不再反算其它金额（如借贷互换时）
 */
public class BackCalculateIgnoreService {

    private static final String CACHE_KEY = "gl_voucher_backcalculate_ignore";

    public static void setIgnore(int row, String field) {
        Set<String> ignored = ThreadCache.get(CACHE_KEY, HashSet::new);
        // Keys join row and field, e.g. row 2 and oriamount give 2:oriamount.
        ignored.add(row + ":" + field);
    }

    public static boolean isIgnored(int row, String field) {
        Set<String> ignored = ThreadCache.get(CACHE_KEY, HashSet::new);
        return ignored.contains(row + ":" + field);
    }
}
