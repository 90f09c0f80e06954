/*
 * Works out the measure units for report rows. getMeasureUnitId reads one row's unit id.
 * resolveSingleMeasureUnitId merges each query batch's ids into a comma-joined set kept in the
 * page cache and records whether exactly one unit has been seen. buildMuNameMap loads names and
 * objects for a set of ids. The cache keys are shared state across batches: clearMeasureUnitCache
 * must run before a new query, or ids from the last query still count toward the set.
 * getSingleMeasureUnitId reads only the old balance table's single-unit key.
 */
package kd.fi.gl.util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 报表行的计量单位：行上的计量单位 id，分批查询时在页面缓存中累计的计量单位（是否只有一个），按 id 取计量单位名称与对象
 */
public class MeasureUnitPrecisionHelper {

    private MeasureUnitPrecisionHelper() {
    }

    /** 行上的计量单位 id（measureunit 为对象时取其 id），没有时为 null */
    public static Object getMeasureUnitId(DynamicObject row) {
        // A row that has no measureunit property gives null rather than failing on get.
        if (!row.containsProperty("measureunit")) {
            return null;
        }
        Object value = row.get("measureunit");
        // When the unit is loaded as a referenced object, its primary key is the id.
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        // An empty string, and any value whose text is "0" (including 0L), mean no unit. Any other
        // value is returned as it is, so it may be a Long or a String.
        return value == null || "".equals(value) || "0".equals(value.toString()) ? null : value;
    }

    /**
     * 把本批的计量单位 id 并入页面缓存里已有的（idsKey，逗号分隔）；合起来只有一个时记为唯一计量单位（singleKey），否则清掉
     */
    public static SingleMeasureUnitResult resolveSingleMeasureUnitId(Set<String> batchMuIds, IPageCache pageCache, String idsKey,
            String singleKey) {
        // The LinkedHashSet keeps first-seen order and drops duplicates. A cached "1,2" merged
        // with batch {2,3} is stored as "1,2,3".
        Set<String> ids = new LinkedHashSet<>();
        String cached = pageCache.get(idsKey);
        if (cached != null && !cached.isEmpty()) {
            // Ids are kept joined by commas, so an id must not contain a comma.
            ids.addAll(Arrays.asList(cached.split(",")));
        }
        if (batchMuIds != null) {
            ids.addAll(batchMuIds);
        }
        // The union is written back before the single-unit check, so the next batch starts from
        // every id seen so far.
        pageCache.put(idsKey, String.join(",", ids));
        String singleMuId = null;
        // Example: batch {5} caches single "5". The next batch {7} makes {5,7}, size 2, and
        // singleKey is removed. If there is no cache and the batch is null, the size is 0, the key
        // is removed and the result is (null, 0).
        if (ids.size() == 1) {
            singleMuId = ids.iterator().next();
            pageCache.put(singleKey, singleMuId);
        } else {
            pageCache.remove(singleKey);
        }
        return new SingleMeasureUnitResult(singleMuId, ids.size());
    }

    /**
     * 计量单位 id（文本）到名称、对象的映射；已加载的唯一计量单位直接复用
     */
    public static MuNameMapResult buildMuNameMap(DynamicObject singleMuObj, Set<String> muIds) {
        Map<String, String> muIdToName = new HashMap<>();
        Map<String, DynamicObject> muIdToObj = new HashMap<>();
        // A null or empty id set returns two empty maps without loading anything.
        if (muIds == null || muIds.isEmpty()) {
            return new MuNameMapResult(muIdToName, muIdToObj);
        }
        // Ids are parsed as Long even when the cached object is used, so a non-numeric id throws
        // NumberFormatException.
        List<Long> ids = muIds.stream().map(Long::valueOf).collect(Collectors.toList());
        // The object passed in is reused only when exactly one id is requested. It is not checked
        // against that id, so the caller must pass the unit for that same id.
        DynamicObject[] units = singleMuObj != null && muIds.size() == 1 ? new DynamicObject[]{singleMuObj}
                : BusinessDataServiceHelper.load("bd_measureunits", "id,precision,name", new QFilter[]{new QFilter("id", "in", ids)});
        for (DynamicObject unit : units) {
            // Keys use String.valueOf of the primary key, so they match the text ids in muIds.
            String id = String.valueOf(unit.getPkValue());
            muIdToName.put(id, unit.getString("name"));
            muIdToObj.put(id, unit);
        }
        return new MuNameMapResult(muIdToName, muIdToObj);
    }

    /** 科目余额表（旧版、新版）在页面缓存中累计的计量单位与唯一计量单位 */
    private static final String[] CACHE_KEYS = {"muIdsCache", "muSingleId", "accbal_v2_muIdsCache", "accbal_v2_singleMuId"};

    /** 清掉上一次查询在页面缓存中累计的计量单位（新的查询重新判断是否只有一个） */
    public static void clearMeasureUnitCache(IPageCache pageCache) {
        for (String key : CACHE_KEYS) {
            pageCache.remove(key);
        }
    }

    /** 计量单位 id（文本）到名称的映射 */
    public static Map<String, String> buildMuIdToNameMap(DynamicObject singleMuObj, Set<String> muIds) {
        // Builds both maps and keeps only the names.
        return buildMuNameMap(singleMuObj, muIds).getMuIdToName();
    }

    /** 本次查询的唯一计量单位（旧版页面缓存 muSingleId），没有时为 null */
    public static Long getSingleMeasureUnitId(IPageCache pageCache) {
        String id = pageCache.get(CACHE_KEYS[1]);
        // A missing or empty cache entry gives null; otherwise the text is parsed as a Long.
        return id == null || id.isEmpty() ? null : Long.valueOf(id);
    }

    /** 唯一计量单位 id（不唯一时为 null）与计量单位个数 */
    public static class SingleMeasureUnitResult {
        private final String singleMuId;
        /**
         * The count is the size of the union accumulated in the page cache, not of the current
         * batch alone.
         */
        private final int measureUnitCount;

        public SingleMeasureUnitResult(String singleMuId, int measureUnitCount) {
            this.singleMuId = singleMuId;
            this.measureUnitCount = measureUnitCount;
        }

        public String getSingleMuId() {
            return singleMuId;
        }

        public int getMeasureUnitCount() {
            return measureUnitCount;
        }
    }

    /** 计量单位 id 到名称、对象的映射 */
    public static class MuNameMapResult {
        /**
         * The maps are stored and returned as they are, not copied, so a change made through a
         * getter affects this result.
         */
        private final Map<String, String> muIdToName;
        private final Map<String, DynamicObject> muIdToObj;

        public MuNameMapResult(Map<String, String> muIdToName, Map<String, DynamicObject> muIdToObj) {
            this.muIdToName = muIdToName;
            this.muIdToObj = muIdToObj;
        }

        public Map<String, String> getMuIdToName() {
            return muIdToName;
        }

        public Map<String, DynamicObject> getMuIdToObj() {
            return muIdToObj;
        }
    }
}
