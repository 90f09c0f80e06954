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
     * 基础资料字段 F7 的过滤条件(替换原有条件)
     */
    public static void setF7ClickFilter(kd.bos.form.field.BasedataEdit edit, kd.bos.orm.query.QFilter filter) {
        List<kd.bos.orm.query.QFilter> filters = new java.util.ArrayList<>(1);
        filters.add(filter);
        edit.setQFilters(filters);
    }
}
