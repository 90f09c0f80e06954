/*
 * Prepares defaults and filters for general ledger forms and reports. It reads the request context
 * and a few base-data tables, then writes the results into the form controls, models or filter
 * info passed in. No state is kept between calls. Filter setters replace existing lists rather
 * than appending to them.
 */
package kd.fi.gl.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 总账表单工具
 */
public class GlFormUtil {

    /**
     * 默认核算组织: 当前组织在列表中时取当前组织, 否则取列表第一个, 列表为空时为 null
     */
    public static Long getDefaultAcctOrg(List<Long> orgList) {
        if (orgList == null || orgList.isEmpty()) {
            return null;
        }
        long currentOrg = RequestContext.get().getOrgId();
        // contains autoboxes the long, so it matches by value. For example, with [5, 7], current
        // org 7 gives 7 and current org 9 gives 5.
        return orgList.contains(currentOrg) ? Long.valueOf(currentOrg) : orgList.get(0);
    }

    /**
     * 用户的主任职部门（非兼职的任职）：dptId 部门 id、dptName 部门名称；没有时为 0 和空串
     */
    public static Map<String, Object> getDptNameByUserId(Long userId) {
        Map<String, Object> result = new HashMap<>(2);
        result.put("dptId", 0L);
        result.put("dptName", "");
        QFilter filter = new QFilter("id", "=", userId);
        for (DynamicObject row : QueryServiceHelper.query("bos_user",
                "entryentity.dpt,entryentity.dpt.name,entryentity.ispartjob", new QFilter[]{filter})) {
            // Part-time posts and rows without a department are skipped. If several main posts
            // exist, the last row read wins.
            if (!row.getBoolean("entryentity.ispartjob") && row.getLong("entryentity.dpt") != 0L) {
                result.put("dptId", row.getLong("entryentity.dpt"));
                result.put("dptName", row.getString("entryentity.dpt.name"));
            }
        }
        return result;
    }

    /**
     * 基础资料字段 F7 的过滤条件(替换原有条件)
     */
    public static void setF7ClickFilter(kd.bos.form.field.BasedataEdit edit, kd.bos.orm.query.QFilter filter) {
        List<kd.bos.orm.query.QFilter> filters = new java.util.ArrayList<>(1);
        filters.add(filter);
        // The list holds only this filter, so any filters set earlier on the edit are dropped.
        edit.setQFilters(filters);
    }

    /**
     * 把核算维度分录中选中的行写入报表过滤的维度过滤项：维度的弹性域字段，取值为行上“value”字段的值
     * （多选基础资料为其 id，文本为文本本身；无值时取行上手工录入的文本 textinput；都无时为 null，即不限）
     */
    public static void setSelectedFlexItems(kd.bos.entity.datamodel.IDataModel model, kd.bos.form.control.EntryGrid grid,
            kd.bos.entity.report.FilterInfo filterInfo) {
        kd.bos.dataentity.entity.DynamicObjectCollection rows = model.getEntryEntity(grid.getKey());
        int[] selected = grid.getSelectRows();
        List<kd.bos.entity.report.FilterItemInfo> items = new java.util.ArrayList<>();
        for (int i : selected) {
            // Selected indices outside the entry are ignored instead of throwing.
            if (i < 0 || i >= rows.size()) {
                continue;
            }
            DynamicObject row = rows.get(i);
            DynamicObject type = row.getDynamicObject("fieldname");
            if (type == null) {
                continue;
            }
            // The entry type may lack a value or textinput property, so each property's presence
            // is checked before reading it.
            Object value = row.getDataEntityType().getProperty("value") == null ? null : row.get("value");
            java.util.Set<Object> values = null;
            if (value instanceof kd.bos.dataentity.entity.DynamicObjectCollection) {
                values = new java.util.LinkedHashSet<>();
                for (DynamicObject member : (kd.bos.dataentity.entity.DynamicObjectCollection) value) {
                    // Each multi-select member holds its chosen id in fbasedataid_id. An empty
                    // selection is turned into null.
                    values.add(member.get("fbasedataid_id"));
                }
                values = values.isEmpty() ? null : values;
            } else if (value != null && !value.toString().isEmpty()) {
                // Any other non-empty value is wrapped as a one-element set.
                values = new java.util.LinkedHashSet<>(java.util.Collections.singleton(value));
            }
            Object text = row.getDataEntityType().getProperty("textinput") == null ? null : row.get("textinput");
            // textinput is only a fallback. For example, an empty value with textinput "A01" gives
            // {"A01"}, while a filled value ignores the text.
            if (values == null && text != null && !text.toString().isEmpty()) {
                values = new java.util.LinkedHashSet<>(java.util.Collections.singleton(text));
            }
            // Each item uses the chosen dimension's flex field as its property, with the operator
            // always "in".
            items.add(new kd.bos.entity.report.FilterItemInfo(type.getString("flexfield"), values, "in"));
        }
        // The whole list is replaced, so dimensions filtered earlier but no longer selected drop
        // out.
        filterInfo.setFlexFilterItems(items);
    }

    /**
     * 多本位币查询的过滤显示：在前面加上所选本位币（本位币配置 mulcur 的名称）；没有这一配置时不变
     */
    public static String getMulCurFormatedFilterString(String mulCur, String formatedFilterString) {
        DynamicObject config = QueryServiceHelper.queryOne("bd_localcurrencyconfig", "name",
                new QFilter[] {new QFilter("number", "=", mulCur)});
        // For example, a config named X with the filter text "Org: A" gives "本位币：X; Org: A".
        return config == null ? formatedFilterString : "本位币：" + config.getString("name") + "; " + formatedFilterString;
    }
}
