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
        edit.setQFilters(filters);
    }
}
