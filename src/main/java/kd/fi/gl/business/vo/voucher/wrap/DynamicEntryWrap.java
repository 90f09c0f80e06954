/*
 * Exposes one entry DynamicObject of a voucher data package as an IVoucherEntry. Reads and writes
 * go directly to the object and bypass any form model.
 */
package kd.fi.gl.business.vo.voucher.wrap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.business.vo.voucher.IVoucherEntry;

/**
 * 凭证数据包中的一行分录
 */
public class DynamicEntryWrap implements IVoucherEntry {

    private final DynamicObject entry;

    public DynamicEntryWrap(DynamicObject entry) {
        this.entry = entry;
    }

    @Override
    public Object getValue(String field) {
        return entry.get(field);
    }

    @Override
    public void setValue(String field, Object value) {
        entry.set(field, value);
    }
}
