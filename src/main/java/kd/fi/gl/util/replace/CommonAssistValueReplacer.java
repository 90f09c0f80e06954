/*
 * Defers common-dimension lookups. Callers register targets with addReplace. A single finish call
 * then loads the listed vouchers' entries in one query, resolves each common dimension's value id
 * to its number and name, and hands them to the setter. The two constructor maps are joined on
 * their shared key into group id -> dimensions, so each registration's groupId picks which
 * dimensions apply. Registrations are buffered until finish and cleared afterwards.
 */
package kd.fi.gl.util.replace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.vo.CommonAssist;

/**
 * 公共维度值替换：先登记各分录（凭证分录 id、凭证 id、所属组织账簿的公共维度组），finish 时统一查出分录上各公共维度的值
 * （其值来源中的编码、名称），交给回调写到登记的对象上
 */
public class CommonAssistValueReplacer<T> {

    /** 组织账簿键 -> 公共维度 */
    private final Map<String, List<CommonAssist>> groupCommonAssists;

    /** 组织账簿键 -> 组号 */
    private final Map<String, Integer> groupIds;

    /**
     * Called once per registration whose entry was found and whose group has dimensions, in
     * registration order, with one item per dimension in the group's list order.
     */
    private final BiConsumer<List<CommonAssistProperties>, T> setter;

    /**
     * Each item is {target, entry id, voucher id, group id}, and finish reads them back by these
     * positions.
     */
    private final List<Object[]> replaces = new ArrayList<>();

    public CommonAssistValueReplacer(Map<String, List<CommonAssist>> groupCommonAssists, Map<String, Integer> groupIds,
            BiConsumer<List<CommonAssistProperties>, T> setter) {
        this.groupCommonAssists = groupCommonAssists;
        this.groupIds = groupIds;
        this.setter = setter;
    }

    public void addReplace(T target, Long entryId, long voucherId, Integer groupId) {
        replaces.add(new Object[] {target, entryId, voucherId, groupId});
    }

    @SuppressWarnings("unchecked")
    public void finish() {
        Map<Integer, List<CommonAssist>> assistsByGroup = new HashMap<>();
        // If two keys carry the same group id, the key visited later overwrites the dimensions of
        // the earlier one.
        groupIds.forEach((key, groupId) -> assistsByGroup.put(groupId, groupCommonAssists.get(key)));
        List<Object> voucherIds = new ArrayList<>();
        for (Object[] replace : replaces) {
            // The query is by voucher, so all entries of these vouchers are loaded, not only the
            // registered ones.
            voucherIds.add(replace[2]);
        }
        // Selects the entry id plus every possible common-dimension column, each aliased to its
        // own key (key k adds ",entries.k k"), so any dimension can be read by key.
        StringBuilder fields = new StringBuilder("entries.id entryid");
        for (String key : kd.fi.gl.comassist.model.ComAssistTable.getMaxCommonAssistKeys()) {
            fields.append(",entries.").append(key).append(' ').append(key);
        }
        Map<Long, DynamicObject> entries = new HashMap<>();
        for (DynamicObject entry : QueryServiceHelper.query("gl_voucher", fields.toString(), new QFilter[] {new QFilter("id", "in", voucherIds)})) {
            entries.put(entry.getLong("entryid"), entry);
        }
        // 各值来源中的值（编码、名称），同一值只查一次
        Map<String, DynamicObject> values = new HashMap<>();
        for (Object[] replace : replaces) {
            DynamicObject entry = entries.get((Long) replace[1]);
            List<CommonAssist> commonAssists = assistsByGroup.get((Integer) replace[3]);
            // A null entry id, an entry outside the loaded vouchers, or a group with no dimensions
            // skips the registration without calling the setter.
            if (entry == null || commonAssists == null) {
                continue;
            }
            List<CommonAssistProperties> properties = new ArrayList<>(commonAssists.size());
            for (CommonAssist commonAssist : commonAssists) {
                long valueId = entry.getLong(commonAssist.key);
                // An id of 0 means no value and runs no query; otherwise the cache key is
                // source#id, so id 42 from source x is queried once as "x#42" however many entries
                // use it.
                DynamicObject value = valueId == 0L ? null : values.computeIfAbsent(commonAssist.valueSource + "#" + valueId,
                        key -> QueryServiceHelper.queryOne(commonAssist.valueSource, "number,name", new QFilter[] {new QFilter("id", "=", valueId)}));
                // A value that is absent gives empty number and name, never null.
                properties.add(new CommonAssistProperties(commonAssist, value == null ? "" : value.getString("number"),
                        value == null ? "" : value.getString("name")));
            }
            setter.accept(properties, (T) replace[0]);
        }
        // Clearing lets the same instance collect a new batch.
        replaces.clear();
    }

    /** 一个公共维度在分录上的值：编码、名称 */
    public static class CommonAssistProperties {
        private final CommonAssist commonAssist;
        private final String number;
        private final String name;

        public CommonAssistProperties(CommonAssist commonAssist, String number, String name) {
            this.commonAssist = commonAssist;
            this.number = number;
            this.name = name;
        }

        public CommonAssist getCommonAssist() {
            return commonAssist;
        }

        public String getNumber() {
            return number;
        }

        public String getName() {
            return name;
        }
    }
}
