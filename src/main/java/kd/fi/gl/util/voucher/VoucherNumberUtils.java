/*
 * Reads whether the organization's voucher code rule allows editing numbers, querying bos_coderule
 * by business object, organization and rule type.
 */
package kd.fi.gl.util.voucher;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 凭证号
 */
public class VoucherNumberUtils {

    /**
     * 组织的凭证编码规则（bos_coderule 中凭证、该组织、该类型的规则），没有时为 null
     */
    public static CodeRuleInfo getCodeRuleInfo(long orgId, String type) {
        QFilter filter = new QFilter("bizobjectid", "=", "gl_voucher").and(new QFilter("org", "=", orgId)).and(new QFilter("type", "=", type));
        DynamicObject rule = QueryServiceHelper.queryOne("bos_coderule", "ismodifiable", filter.toArray());
        if (rule == null) {
            return null;
        }
        // Only the modifiable flag is filled in; the other CodeRuleInfo properties keep their
        // defaults.
        CodeRuleInfo info = new CodeRuleInfo();
        info.setIsModifiable(rule.getBoolean("ismodifiable"));
        return info;
    }
}
