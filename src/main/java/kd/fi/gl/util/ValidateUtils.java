/*
 * Turns an organization number into an id for imported data. The number is accepted only when a
 * bos_org row has that number and a gl_accountbook row references that organization.
 */
package kd.fi.gl.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 引入数据的校验
 */
public class ValidateUtils {

    /**
     * 按编码取核算组织：组织须存在且有会计账簿
     *
     * @param orgNumber 组织编码
     * @return 组织 id
     */
    public static long checkLegalOrg(String orgNumber) {
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "id", new QFilter("number", "=", orgNumber).toArray());
        // An unknown number and an organization without an account book both raise the same
        // KDBizException, with the number put into the message.
        if (org == null || !QueryServiceHelper.exists("gl_accountbook", new QFilter("org", "=", org.getLong("id")).toArray())) {
            throw new KDBizException(String.format(ResManager.loadKDString("编码为“%s”的核算组织不存在。", "ValidateUtils_0",
                    GLApp.instance.formpluginModule(), new Object[0]), orgNumber));
        }
        return org.getLong("id");
    }
}
