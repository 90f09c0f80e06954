/*
 * Works out which common-assist group an import batch belongs to, and makes later entity-type
 * lookups on the same thread use a type adapted to that group. Before each batch is saved, the org
 * and book-type reference of every row are resolved to ids. The orgs are grouped by book type, and
 * for each book type the common-assist service is asked for its maximal group. Those groups are
 * then merged with each other and with the group kept from earlier batches on this thread. The
 * merged group is held in a thread-local, and getEntityType reads it. So cacheBillData must run
 * before getEntityType can return anything other than the original type.
 */
package kd.fi.gl.formplugin.comassist;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.ThreadLocals;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.business.service.comassist.CommonAssistGroup;
import kd.fi.bd.business.service.comassist.GroupOption;
import kd.fi.bd.interfaces.service.comassist.ICommonAssistService;
import kd.fi.gl.comassist.service.ComAssistTableService;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.constant.FieldConfig;
import kd.fi.gl.util.GLApp;

import org.apache.commons.beanutils.ConvertUtils;

public class ComAssistImportPlugin extends BatchImportPlugin {

    /**
     * Rows are handed to save in batches of at most 200.
     */
    protected int getBatchImportSize() {
        return 200;
    }

    @Override
    protected ApiResult save(List<ImportBillData> data, ImportLogger logger) {
        // The group is computed from the raw field maps before the rows are persisted by the
        // parent class, so the thread-local already holds this batch's group during the save; an
        // empty batch leaves the stored group unchanged.
        if(CollectionUtils.isNotEmpty(data)) {
            List<Map<String, Object>> reqData = data.stream().map(ImportBillData::getData).collect(Collectors.toList());
            ImportHandler.cacheBillData(reqData, getBillFormId());
        }
        return super.save(data, logger);
    }

    public static class ImportHandler {

        /**
         * Merged group of every batch seen so far on the current thread; null until cacheBillData
         * has stored one.
         */
        static final ThreadLocal<CommonAssistGroup> groupThreadLocal = ThreadLocals.create();

        /**
         * Throws KDBizException when any book type's orgs have no common maximal group, or when
         * the groups cannot be merged into one. For example, book type 1 with orgs {10, 11} gives
         * group A, and book type 2 with {10} gives group B. A and B are merged, then merged again
         * with the group of the previous batch. An empty reqData leaves lastGroup null, which
         * clears the stored group.
         */
        public static void cacheBillData(List<Map<String, Object>> reqData, String billFormId) {
            Map<Long, Set<Long>> orgIdGroupByBookTypeId = getOrgIdGroupByBookTypeId(reqData, billFormId);
            CommonAssistGroup lastGroup = null;
            for (Map.Entry<Long, Set<Long>> entry : orgIdGroupByBookTypeId.entrySet()) {
                // One lookup per book type covers every org of the batch that uses it.
                Optional<CommonAssistGroup> maximalGroup = BDGLServiceFactory.getService(ICommonAssistService.class).getMaximalGroup(entry.getValue(), Collections.singleton(entry.getKey()), GroupOption.COMMON);
                if (!maximalGroup.isPresent()) {
                    throw new KDBizException(ResManager.loadKDString("本批次导入数据的公共维度不一致。", "ComAssistImportPlugin_0", GLApp.instance.formpluginModule()));
                }
                if (lastGroup == null) {
                    lastGroup = maximalGroup.get();
                } else {
                    // Running merge: each new group must be mergeable with everything accepted so
                    // far, or the whole batch is rejected.
                    lastGroup = BDGLServiceFactory.getService(ICommonAssistService.class).getMaximalGroup(Sets.newHashSet(lastGroup, maximalGroup.get())).orElse(null);
                    if (lastGroup == null) {
                        throw new KDBizException(ResManager.loadKDString("本批次导入数据的公共维度不一致。", "ComAssistImportPlugin_0", GLApp.instance.formpluginModule()));
                    }
                }
            }

            CommonAssistGroup previousGroup = groupThreadLocal.get();
            if(lastGroup != null && previousGroup != null) {
                // Merging with the earlier batches' group keeps a multi-batch import on a single
                // group.
                lastGroup = BDGLServiceFactory.getService(ICommonAssistService.class).getMaximalGroup(Sets.newHashSet(lastGroup, previousGroup)).orElse(null);
                if (lastGroup == null) {
                    throw new KDBizException(ResManager.loadKDString("本批次导入数据的公共维度不一致。", "ComAssistImportPlugin_0", GLApp.instance.formpluginModule()));
                }
            }

            groupThreadLocal.set(lastGroup);
        }

        /**
         * @deprecated 应传入整批数据进行处理，使用 cacheBillData(List, String) 代替
         */
        @Deprecated
        public static void cacheBillData(ImportBillData billData, String billFormId) {

        }

        /**
         * @deprecated 应传入整批数据进行处理，使用 cacheBillData(List, String) 代替
         */
        @Deprecated
        public static void cacheBillData(Map<String, Object> data, String billFormId) {

        }

        public static MainEntityType getEntityType(MainEntityType originalEntityType) {
            CommonAssistGroup group = groupThreadLocal.get();
            // An empty group means no adaptation is needed, so the caller's type is returned
            // unchanged.
            if (group != null && group.isNotEmpty()) {
                return parseToEntityType(group, originalEntityType);
            } else {
                return originalEntityType;
            }
        }

        /**
         * Guava's ImmutableMap keeps insertion order, so a reference is matched by id first, then
         * number, then name.
         */
        private static final Map<String, Class<?>> convertMap = ImmutableMap.of(
                "id", Long.class, "number", String.class, "name", String.class
        );

        static MainEntityType parseToEntityType(CommonAssistGroup group, MainEntityType originalEntityType) {
            // The result is cached per group id for the current thread, so later calls with the
            // same group get the first adapted type whatever originalEntityType they pass.
            return (MainEntityType) ThreadCache.get(String.format("groupIdToEntityType$%s", group.getId()), () ->
                    (MainEntityType) ComAssistTableService.modifyEntityType(group, originalEntityType));
        }

        /**
         * Two passes. The first builds an ImportKey per row for org and book type, and groups the
         * keys by field name so each field costs one query. The second pass maps each row to
         * resolved ids. Any key that cannot be resolved becomes id 0. For example, rows (org
         * number "01", book type id 5) and (org number "02", book type id 5) give {5: {id of "01",
         * id of "02"}}.
         */
        static Map<Long, Set<Long>> getOrgIdGroupByBookTypeId(List<Map<String, Object>> reqData, String billFormId) {
            Map<Long, Set<Long>> ret = new HashMap<>(2);
            if(reqData.isEmpty()) {
                return ret;
            }
            Tuple<String, String> fieldKey = FieldConfig.getOrgAndBookTypeFieldKey(billFormId);

            Map<String, Set<ImportKey>> orgKeyMap = new HashMap<>(2);
            Map<String, Set<ImportKey>> bookTypeKeyMap = new HashMap<>(2);
            for (Map<String, Object> reqDatum : reqData) {
                ImportKey orgKey = getImportKey(reqDatum, fieldKey.item1);
                orgKeyMap.computeIfAbsent(orgKey.getField(), k -> new HashSet<>(2)).add(orgKey);
                // The keys are parked in the row map only between the two passes; the second pass
                // removes them, so the rows reach the save unchanged.
                reqDatum.put("org_ipt_key", orgKey);
                ImportKey bookTypeKey = getImportKey(reqDatum, fieldKey.item2);
                bookTypeKeyMap.computeIfAbsent(bookTypeKey.getField(), k -> new HashSet<>(2)).add(bookTypeKey);
                reqDatum.put("booktype_ipt_key", bookTypeKey);
            }

            Map<ImportKey, Long> orgIdByKey = getIdByImportKey("bos_org", orgKeyMap);
            Map<ImportKey, Long> bookTypeIdByKey = getIdByImportKey("bd_accountbookstype", bookTypeKeyMap);
            for (Map<String, Object> reqDatum : reqData) {
                ImportKey bookTypeKey = (ImportKey) reqDatum.remove("booktype_ipt_key");
                // computeIfAbsent also records the 0 fallback in the lookup map, so a repeated
                // unresolved key gets the same result.
                Long bookTypeId = bookTypeIdByKey.computeIfAbsent(bookTypeKey, k -> 0L);
                ImportKey orgKey = (ImportKey) reqDatum.remove("org_ipt_key");
                Long orgId = orgIdByKey.computeIfAbsent(orgKey, k -> 0L);
                ret.computeIfAbsent(bookTypeId, k -> new HashSet<>(2)).add(orgId);
            }
            return ret;
        }

        static Map<ImportKey, Long> getIdByImportKey(String entity, Map<String, Set<ImportKey>> importKeyMap) {
            Map<ImportKey, Long> ret = new HashMap<>(8);
            for (Map.Entry<String, Set<ImportKey>> keys : importKeyMap.entrySet()) {
                if("id".equalsIgnoreCase(keys.getKey())) {
                    // Keys by id need no query; a non-Long value yields 0.
                    keys.getValue().forEach(key -> ret.put(key, key.getValue() instanceof Long ? (Long) key.getValue() : 0L));
                } else {
                    // One IN query per field name, for example number in {"01", "02"}, selecting
                    // the id and the matched field.
                    QFilter filter = new QFilter(keys.getKey(), "in", keys.getValue().stream()
                            .map(ImportKey::getValue).collect(Collectors.toSet()));
                    //noinspection resource
                    DataSet dataSet = QueryServiceHelper.queryDataSet("kd.fi.gl.formplugin.comassist.ComAssistImportPlugin.ImportHandler.getId", entity, "id," + keys.getKey(), filter.toArray(), null, -1);
                    try {
                        for (Row row : dataSet) {
                            // The key is rebuilt from the stored column value, so it only matches
                            // the caller's key when the type and value are equal; rows with no
                            // match are left out and resolve to 0 in the caller.
                            ret.put(new ImportKey(keys.getKey(), row.get(1)), row.getLong(0));
                        }
                    } finally {
                        if (dataSet != null) {
                            // The DataSet is closed even if iteration fails.
                            dataSet.close();
                        }
                    }
                }
            }

            return ret;
        }

        /**
         * Only a map-valued field is understood. The first present entry among id, number and name
         * is converted to Long or String and used. For example {number: "001", name: "X"} gives
         * ("number", "001"). Anything else gives the empty key.
         */
        static ImportKey getImportKey(Map<String, Object> data, String field) {
            Object fieldData = data.get(field);
            if (fieldData instanceof Map) {
                Map<String, Object> map = (Map<String, Object>) fieldData;
                for (Map.Entry<String, Class<?>> convertEntry : convertMap.entrySet()) {
                    String key = convertEntry.getKey();
                    Class<?> clazz = convertEntry.getValue();
                    Object value;
                    if ((value = map.get(key)) != null) {
                        value = ConvertUtils.convert(value, clazz);
                        return new ImportKey(key, value);
                    }
                }
            }
            return ImportKey.empty();
        }

    }

    /**
     * Field/value pair identifying a referenced record. Equality uses both parts, so ("id", 1L)
     * and ("number", "1") are different keys.
     */
    static class ImportKey {
        private final String field;
        private final Object value;

        static ImportKey empty() {
            // Shares the id path with real ids and always resolves to 0.
            return new ImportKey("id", 0L);
        }

        public ImportKey(String field, Object value) {
            this.field = field;
            this.value = value;
        }

        public String getField() {
            return field;
        }

        public Object getValue() {
            return value;
        }

        @Override
        public boolean equals(Object o) {
            if (o == null || getClass() != o.getClass()) return false;
            ImportKey importKey = (ImportKey) o;
            return Objects.equals(field, importKey.field) && Objects.equals(value, importKey.value);
        }

        @Override
        public int hashCode() {
            return Objects.hash(field, value);
        }
    }
}
