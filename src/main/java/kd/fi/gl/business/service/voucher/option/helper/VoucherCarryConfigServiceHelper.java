/*
 * Builds a carry configuration for an org and user by checking, for each carry key, the option
 * named carry_ followed by the key's voucher field.
 */
package kd.fi.gl.business.service.voucher.option.helper;

import java.util.EnumSet;
import java.util.Set;

import kd.fi.gl.business.service.voucher.option.cfg.VoucherCarryConfig;
import kd.fi.gl.business.service.voucher.option.key.CarryKey;

/**
 * 凭证携带选项取值：组织、用户的凭证选项 carry_字段（如 carry_currency），为 true 时携带
 */
public class VoucherCarryConfigServiceHelper {

    public static VoucherCarryConfig get(long orgId, long userId) {
        Set<CarryKey> carried = EnumSet.noneOf(CarryKey.class);
        // One query is made per key, since each isCarry call reads a single option.
        for (CarryKey key : CarryKey.values()) {
            if (isCarry(orgId, userId, key.getVoucherField())) {
                carried.add(key);
            }
        }
        return new VoucherCarryConfig(carried);
    }

    public static boolean isCarry(long orgId, long userId, String voucherField) {
        // E.g. the voucher field currency is looked up as the option carry_currency.
        return VoucherArgConfigServiceHelper.isOn(orgId, userId, "carry_" + voucherField);
    }
}
