/*
 * Provides helpers for common assists. They build the comassistN field keys, check whether common
 * assists are used and whether books share one, and read ids and group values from a list view's
 * filter container. They also build select strings, look up value sources and names from
 * ComAssistTable, and carry assist values into the filter of a drill-down report. The view helpers
 * share controlFilters, which reads the control filter map of the filtercontainerap control, and
 * firstValue, which picks the first non-empty value. Every method is static and keeps no state.
 */
package kd.fi.gl.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.business.service.comassist.GroupOption;
import kd.fi.bd.interfaces.service.comassist.ICommonAssistService;

/**
 * 公共维度(公共辅助核算)工具
 */
public class CommonAssistUtil {

    private static final String FIELD_PREFIX = "comassist";

    /**
     * 第 index 个公共维度的字段标识: comassist1, comassist2 ...
     */
    public static String getComassistField(int index) {
        // Index 1 gives comassist1; the index is not range-checked.
        return FIELD_PREFIX + index;
    }

    /**
     * 是否启用了公共维度: 有科目表设置了公共维度
     */
    public static boolean isCommonAssistEnabled() {
        // True as soon as any account table has a common assist entry with an assist type id above
        // 0.
        return QueryServiceHelper.exists("bd_accounttable",
                new QFilter[] {new QFilter("comassistentry.asstacttype", ">", 0L)});
    }

    /**
     * 组织与账簿类型的各账簿公共维度是否一致
     */
    public static boolean isSameCommonAssist(Set<Long> orgIds, Set<Long> bookTypeIds) {
        ICommonAssistService service = BDGLServiceFactory.getService(ICommonAssistService.class);
        // Books are compared by their common group id. Zero or one distinct id counts as the same,
        // and that includes an empty book list.
        return service.batchGetBook(orgIds, bookTypeIds).stream()
                .map(book -> service.getGroupId(book, GroupOption.COMMON)).distinct().count() <= 1;
    }

    /**
     * 常用过滤控件中选中的 id; 不是 id 的值按编码在 entity 中查找
     *
     * @param view 列表视图
     * @param key 字段标识
     * @param entity 字段的基础资料标识
     * @param controlFilter 控件过滤
     * @return id 列表(可修改)
     */
    public static List<Long> getIdsInControlFilter(IFormView view, String key, String entity, ControlFilter controlFilter) {
        List<Long> ids = new ArrayList<>();
        if (controlFilter == null) {
            return ids;
        }
        for (Object value : controlFilter.getValue()) {
            // Values are compared as trimmed text; a null value becomes empty text and is skipped.
            String text = value == null ? "" : value.toString().trim();
            // A whole number, optionally negative, is taken as an id; a digit string too long for
            // a long makes Long.valueOf throw NumberFormatException.
            if (text.matches("-?\\d+")) {
                ids.add(Long.valueOf(text));
            } else if (!text.isEmpty()) {
                // Any other non-empty text is looked up as a number in the given entity, with one
                // query per value; an unknown number adds nothing.
                DynamicObject found = QueryServiceHelper.queryOne(entity, "id", new QFilter[] {new QFilter("number", "=", text)});
                if (found != null) {
                    ids.add(found.getLong("id"));
                }
            }
        }
        return ids;
    }

    /**
     * 控件过滤中公共维度分组下拉框的值, 没有时为 null
     */
    public static String getGroupIdInControlFilter(FilterColumn filterColumn, Map<String, ControlFilter> controlFiltersMap) {
        // The control filter is looked up by the column's filter field name.
        return firstValue(controlFiltersMap.get(filterColumn.getFilterFieldName())).orElse(null);
    }

    /**
     * 列表常用过滤中组织字段的值
     */
    public static List<Long> getOrgCommonFilterColumnValues(IFormView view, String orgKey) {
        return getCommonFilterIds(view, orgKey, "bos_org");
    }

    /**
     * 列表常用过滤中账簿类型字段的值
     */
    public static List<Long> getBookTypeCommonFilterColumnValues(IFormView view, String bookTypeKey) {
        return getCommonFilterIds(view, bookTypeKey, "bd_accountbookstype");
    }

    private static List<Long> getCommonFilterIds(IFormView view, String key, String entity) {
        // The first map entry whose key is the field itself or a path under it, such as org.id for
        // org, supplies the ids; later matches are not read.
        for (Map.Entry<String, ControlFilter> filter : controlFilters(view).entrySet()) {
            if (filter.getKey().equals(key) || filter.getKey().startsWith(key + ".")) {
                return getIdsInControlFilter(view, key, entity, filter.getValue());
            }
        }
        // When there is no filter container or no matching field, the result is an empty,
        // modifiable list.
        return new ArrayList<>();
    }

    /**
     * 列表常用过滤中公共维度分组下拉框的值
     */
    public static Optional<String> getCommonAssistGroupFilterColumnValue(IFormView view, String fieldName) {
        return firstValue(controlFilters(view).get(fieldName));
    }

    private static Map<String, ControlFilter> controlFilters(IFormView view) {
        FilterContainer filterContainer = view.getControl("filtercontainerap");
        // A view without the filtercontainerap control yields an empty map, so callers read no
        // values.
        return filterContainer == null ? new java.util.HashMap<>() : filterContainer.getContext().getControlFiltersMap();
    }

    private static Optional<String> firstValue(ControlFilter filter) {
        if (filter == null) {
            return Optional.empty();
        }
        // Null values and empty-text values are skipped; the first remaining value is returned as
        // text.
        return filter.getValue().stream().filter(v -> v != null && !v.toString().isEmpty()).map(Object::toString).findFirst();
    }

    /**
     * 加载行上公共维度字段引用的基础资料
     */
    public static void loadReference(List<DynamicObject> rows) {
        for (DynamicObject row : rows) {
            for (DynamicProperty property : row.getDataEntityType().getProperties()) {
                if (property.getName().startsWith(FIELD_PREFIX)) {
                    // The value read is discarded; reading each comassist field is the whole step.
                    row.get(property.getName());
                }
            }
        }
    }

    /**
     * 查询字段后追加组织账簿的往来公共维度字段(comassist1...); isVoucherEntry 时按凭证分录字段(entries.comassistN comassistN)追加
     */
    public static String appendRcpComAssistField(boolean isVoucherEntry, long orgId, long bookTypeId, String... selectFields) {
        StringBuilder fields = new StringBuilder(String.join(",", selectFields));
        // Only the receivable and payable assists from ComAssistTable.load are appended, in the
        // order it gives them.
        for (kd.fi.bd.vo.CommonAssist assist : kd.fi.gl.comassist.model.ComAssistTable.load(orgId, bookTypeId).getRcpCommonAssists()) {
            // For voucher entries each field is aliased to its plain key: with assist keys
            // comassist1 and comassist2, "id,org" becomes "id,org,entries.comassist1
            // comassist1,entries.comassist2 comassist2".
            fields.append(',').append(isVoucherEntry ? "entries." + assist.getKey() + " " + assist.getKey() : assist.getKey());
        }
        return fields.toString();
    }

    /**
     * 实体全部公共维度字段的查询字段, 以字段标识为别名: 单据头 comassist1, 分录 entries.comassist1 comassist1, 逗号分隔
     */
    public static String getAllSelectKeys(String entity) {
        List<String> keys = new ArrayList<>();
        // Only header fields and fields one entry level down are scanned.
        for (DynamicProperty property : kd.bos.entity.EntityMetadataCache.getDataEntityType(entity).getProperties()) {
            if (property.getName().startsWith(FIELD_PREFIX)) {
                keys.add(property.getName());
            } else if (property instanceof kd.bos.entity.property.EntryProp) {
                for (DynamicProperty field : ((kd.bos.entity.property.EntryProp) property).getDynamicCollectionItemPropertyType().getProperties()) {
                    if (field.getName().startsWith(FIELD_PREFIX)) {
                        // An entry field comassist2 under the entry entries gives
                        // "entries.comassist2 comassist2".
                        keys.add(property.getName() + "." + field.getName() + " " + field.getName());
                    }
                }
            }
        }
        return String.join(",", keys);
    }

    /**
     * 通用辅助字段的 id 字段名（如 comassist1 → comassist1id）
     */
    public static String comassistFieldAppendId(String comassistField) {
        return comassistField + "id";
    }

    /**
     * 组织、账簿类型启用的公共维度按顺序的值来源（实体标识），第 i 项对应 comassist(i+1)；没有公共维度表时为空
     */
    public static List<String> getComAssistValSource(long orgId, long bookTypeId) {
        List<String> valueSources = new java.util.ArrayList<>();
        // ComAssistTable.get gives no table when none exists for the pair, and the list then stays
        // empty.
        kd.fi.gl.comassist.model.ComAssistTable.get(orgId, bookTypeId).ifPresent(table -> table.getCommonAssists()
                .forEach(assist -> valueSources.add(assist.getValueSource())));
        return valueSources;
    }

    /**
     * 组织、账簿类型的公共维度中值来源为该实体的维度名称；没有时取实体的显示名称
     */
    public static String getComAssistEntityName(long orgId, long bookTypeId, String valueSource) {
        return kd.fi.gl.comassist.model.ComAssistTable.get(orgId, bookTypeId)
                .flatMap(table -> table.getCommonAssists().stream().filter(assist -> valueSource.equals(assist.getValueSource())).findFirst())
                .map(kd.fi.bd.vo.CommonAssist::getName)
                .orElseGet(() -> kd.bos.entity.EntityMetadataCache.getDataEntityType(valueSource).getDisplayName().getLocaleValue());
    }

    /**
     * 联查时带上所点行的公共维度：行上有值的公共维度栏位（comassistN）作为新过滤的过滤项（该值）
     */
    public static void addComassitHyperParam(kd.bos.entity.report.ReportQueryParam queryParam, DynamicObject row,
            kd.bos.entity.report.FilterInfo filter) {
        for (String key : kd.fi.gl.comassist.model.ComAssistTable.getMaxCommonAssistKeys()) {
            // Only keys that are present on the row and hold a non-null value are added.
            if (row.containsProperty(key) && row.get(key) != null) {
                Object value = row.get(key);
                filter.addFilterItem(key, java.util.Collections.singletonList(
                        value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value));
            }
        }
    }

    /**
     * 联查时带上公共维度：组织账簿的各公共维度，所点行上有值的取行上的值，否则取来源报表过滤中该公共维度所选的值（没有组织时只取行上的）
     */
    public static void enhanceAddComassitHyperParam(kd.bos.entity.report.ReportQueryParam source, DynamicObject row,
            kd.bos.entity.report.FilterInfo filter, java.util.List<Long> orgIds, long bookTypeId) {
        // Row values go in first, so they take precedence over the source filter.
        addComassitHyperParam(source, row, filter);
        for (Long orgId : orgIds) {
            // Null org ids are skipped; with an empty list only the row values are added.
            if (orgId == null) {
                continue;
            }
            kd.fi.gl.comassist.model.ComAssistTable.get(orgId, bookTypeId).ifPresent(table -> {
                for (kd.fi.bd.vo.CommonAssist commonAssist : table.getCommonAssists()) {
                    Object value = source.getFilter().getValue(commonAssist.key);
                    // The getFilterItem check skips keys already set by the row or by an earlier
                    // org, so the first org whose source filter has a value supplies it.
                    if (filter.getFilterItem(commonAssist.key) == null && value != null) {
                        filter.addFilterItem(commonAssist.key, value);
                    }
                }
            });
        }
    }
}
