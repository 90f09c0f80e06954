/*
 * Holds the set of carry keys that are switched on and answers whether a given key is carried.
 */
package kd.fi.gl.business.service.voucher.option.cfg;

import java.util.EnumSet;
import java.util.Set;

import kd.fi.gl.business.service.voucher.option.key.CarryKey;

/**
 * 凭证携带选项：哪些字段从上一行携带
 */
public class VoucherCarryConfig {

    private final Set<CarryKey> carried = EnumSet.noneOf(CarryKey.class);

    public VoucherCarryConfig(Set<CarryKey> carried) {
        // The given set is copied into an EnumSet, so later changes to the caller's set do not
        // affect this object.
        this.carried.addAll(carried);
    }

    public boolean isCarry(CarryKey key) {
        return carried.contains(key);
    }
}
