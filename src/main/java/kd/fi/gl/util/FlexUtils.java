/*
 * Reads accounting dimension definitions from bd_asstacttype, matched by their flex field, to
 * build flex properties, dimension names and master-data checks. It also reads combination values
 * from gl_assist_bd and gl_assist_txt. preInitFlexItem builds on isBaseDataAndMasteridProperty:
 * for each qualifying report filter item, it queries the dimension's value source once per
 * selected id and rewrites the item's value in place. Nothing is cached here, so repeated calls
 * query again.
 */
package kd.fi.gl.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 弹性域(核算维度)工具
 */
public class FlexUtils {

    /**
     * 弹性域字段的属性: 维度所属的辅助资料类别和值来源取自使用该弹性域字段的核算维度(bd_asstacttype.assistanttype, valuesource); 没有该维度时为 null
     */
    public static FlexProperty getFlexProperty(String flexField) {
        DynamicObject type = QueryServiceHelper.queryOne("bd_asstacttype", "assistanttype,valuesource",
                new QFilter[] {new QFilter("flexfield", "=", flexField)});
        if (type == null) {
            return null;
        }
        return new FlexProperty(flexField, type.getString("assistanttype"), type.getString("valuesource"));
    }

    /**
     * 弹性域字段的维度是否取值于有主数据（masterid）的基础资料
     */
    public static boolean isBaseDataAndMasteridProperty(String flexField) {
        DynamicObject type = QueryServiceHelper.queryOne("bd_asstacttype", "valuetype,valuesource",
                new QFilter[] {new QFilter("flexfield", "=", flexField)});
        // Only dimensions whose value type is base data and whose value source names an entity
        // qualify. Other value types, and a null or blank source, return false before any metadata
        // lookup.
        if (type == null || !kd.fi.gl.enums.basedata.AssistValueType.BASEDATA.getValue().equals(type.getString("valuetype"))
                || type.getString("valuesource") == null || type.getString("valuesource").isEmpty()) {
            return false;
        }
        // The answer comes from the value-source entity's metadata: true only when it declares a
        // masterid property.
        return kd.bos.servicehelper.MetadataServiceHelper.getDataEntityType(type.getString("valuesource")).getProperty("masterid") != null;
    }

    /**
     * 核算维度组合的维度取值：组合 id -> (弹性域字段 -> 取值: 基础资料 id 或文本)，取自 gl_assist_bd / gl_assist_txt
     */
    public static java.util.Map<Long, java.util.Map<String, Object>> assgrpIdsToValue(java.util.Set<Long> assgrpIds) {
        // A combination id with no rows in either table gets no entry, so callers must expect a
        // missing key.
        java.util.Map<Long, java.util.Map<String, Object>> values = new java.util.HashMap<>(assgrpIds.size());
        // Base-data values are read first and text values second. If both tables hold the same
        // asstype for one combination, the text value overwrites the base-data one.
        for (String valueEntity : new String[] {"gl_assist_bd", "gl_assist_txt"}) {
            for (DynamicObject row : QueryServiceHelper.query(valueEntity, "hg,asstype,assval",
                    new QFilter[] {new QFilter("hg", "in", assgrpIds)}, "hg,asstype")) {
                // LinkedHashMap keeps each combination's fields in asstype order, as the query
                // sorts by hg then asstype.
                values.computeIfAbsent(row.getLong("hg"), k -> new java.util.LinkedHashMap<>()).put(row.getString("asstype"), row.get("assval"));
            }
        }
        return values;
    }

    /**
     * 弹性域字段的维度名称（使用该字段的核算维度的名称），没有该维度时为字段标识
     */
    public static String getFlexPropertyLocalName(FlexProperty flexProperty) {
        DynamicObject type = QueryServiceHelper.queryOne("bd_asstacttype", "name",
                new QFilter[] {new QFilter("flexfield", "=", flexProperty.getFlexField())});
        return type == null ? flexProperty.getFlexField() : type.getString("name");
    }

    /**
     * 过滤的核算维度项取值前的准备：toMasterId 时，取值于有主数据的基础资料的维度，其所选的值（基础资料 id）换为主数据 id
     */
    public static void preInitFlexItem(kd.bos.entity.report.FilterInfo filter, boolean toMasterId) {
        if (!toMasterId) {
            return;
        }
        for (kd.bos.entity.report.FilterItemInfo item : filter.getFlexFilterItems()) {
            // Items whose value is not a collection, or whose dimension is not base data with a
            // master id, are left unchanged.
            if (!(item.getValue() instanceof java.util.Collection) || !isBaseDataAndMasteridProperty(item.getPropName())) {
                continue;
            }
            // The dimension row is queried again only for its value source.
            // isBaseDataAndMasteridProperty has just returned true, so the row exists.
            DynamicObject type = QueryServiceHelper.queryOne("bd_asstacttype", "valuesource",
                    new QFilter[] {new QFilter("flexfield", "=", item.getPropName())});
            java.util.Set<Object> masterIds = new java.util.LinkedHashSet<>();
            for (Object id : (java.util.Collection<?>) item.getValue()) {
                DynamicObject data = QueryServiceHelper.queryOne(type.getString("valuesource"), "masterid", new QFilter[] {new QFilter("id", "=", id)});
                // An id whose record is missing, or whose masterid is 0, is kept as is. For
                // example, ids {101, 102}, where 101 has masterid 100 and 102 has none, become
                // {100, 102}. Ids sharing one master collapse to a single entry.
                masterIds.add(data == null || data.getLong("masterid") == 0L ? id : data.getLong("masterid"));
            }
            // The new value is a LinkedHashSet, whatever collection type the item held before. The
            // loop above runs one query per selected id.
            item.setValue(masterIds);
        }
    }
}
