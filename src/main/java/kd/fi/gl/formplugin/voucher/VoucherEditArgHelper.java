/*
 * These are static lookups of voucher edit options: the rate-by-business-date flag per org and
 * user, and the org's expiredateoption system parameter.
 */
package kd.fi.gl.formplugin.voucher;

import kd.fi.gl.business.service.voucher.option.helper.VoucherArgConfigServiceHelper;
import kd.fi.gl.business.service.voucher.option.key.ArgKey;

/**
 * 凭证编辑的选项
 */
public class VoucherEditArgHelper {

    /**
     * 汇率是否按业务日期控制（凭证选项“按业务日期取汇率”）
     */
    public static boolean isBizDateCtrlRate(long orgId, long userId) {
        // Only an explicit Boolean TRUE counts, so null or any other value gives false.
        return Boolean.TRUE.equals(VoucherArgConfigServiceHelper.getArgValue(orgId, userId, ArgKey.ratebybizdate));
    }

    /**
     * 往来分录到期日的默认取值（组织的总账参数 expiredateoption，默认记账日期）
     */
    public static kd.fi.gl.enums.voucher.VoucherExpireDateOption getExpireDateOption(long orgId) {
        Object value = kd.fi.gl.util.GLUtil.getSystemParam("expiredateoption", orgId);
        // A missing parameter is passed as null to VoucherExpireDateOption.of.
        return kd.fi.gl.enums.voucher.VoucherExpireDateOption.of(value == null ? null : String.valueOf(value));
    }
}
