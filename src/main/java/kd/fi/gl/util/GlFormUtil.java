package kd.fi.gl.util;

import java.util.List;

import kd.bos.context.RequestContext;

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
    public static java.util.Map<String, Object> getDptNameByUserId(Long userId) {
        java.util.Map<String, Object> result = new java.util.HashMap<>(2);
        result.put("dptId", 0L);
        result.put("dptName", "");
        kd.bos.orm.query.QFilter filter = new kd.bos.orm.query.QFilter("id", "=", userId);
        for (kd.bos.dataentity.entity.DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query("bos_user",
                "entryentity.dpt,entryentity.dpt.name,entryentity.ispartjob", new kd.bos.orm.query.QFilter[]{filter})) {
            if (!row.getBoolean("entryentity.ispartjob") && row.getLong("entryentity.dpt") != 0L) {
                result.put("dptId", row.getLong("entryentity.dpt"));
                result.put("dptName", row.getString("entryentity.dpt.name"));
            }
        }
        return result;
    }
}
