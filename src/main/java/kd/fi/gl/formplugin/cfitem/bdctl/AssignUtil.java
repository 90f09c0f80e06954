/*
 * This looks up an organization's name in bos_org by id and returns an empty string when no row
 * matches.
 */
package kd.fi.gl.formplugin.cfitem.bdctl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 分配相关的组织信息
 */
public class AssignUtil {

    /**
     * 组织名称；组织不存在时为空串
     */
    public static String getOrgNameById(Long orgId) {
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "name", new QFilter("id", "=", orgId).toArray());
        return org == null ? "" : org.getString("name");
    }
}
