package kd.fi.gl.business.service.voucher.option.helper;

import kd.fi.gl.business.service.voucher.option.key.ArgKey;
import kd.fi.gl.util.GLUtil;

/**
 * 凭证选项取值：组织的总账参数（参数名为选项名），未设置时为 false
 */
public class VoucherArgConfigServiceHelper {

    public static Object getArgValue(long orgId, long userId, ArgKey key) {
        Object value = GLUtil.getSystemParam(key.name(), orgId);
        return value == null ? Boolean.FALSE : value;
    }
}
