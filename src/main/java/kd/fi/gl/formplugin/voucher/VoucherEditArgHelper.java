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
        return Boolean.TRUE.equals(VoucherArgConfigServiceHelper.getArgValue(orgId, userId, ArgKey.ratebybizdate));
    }
}
