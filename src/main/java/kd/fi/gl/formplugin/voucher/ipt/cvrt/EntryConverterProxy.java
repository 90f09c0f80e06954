/*
 * Runs a fixed, ordered set of entry converters over voucher entries: FlexValueConverter first,
 * then CarryOverAccountConverter. Both fireCollect and fireConvert ask each converter's isEnabled
 * on every call, and the converters keep state across entries. One proxy instance should therefore
 * collect every entry before converting any.
 */
package kd.fi.gl.formplugin.voucher.ipt.cvrt;

import java.util.ArrayList;
import java.util.List;

import kd.fi.gl.formplugin.voucher.ipt.VoucherImportEntryInfo;
import kd.fi.gl.formplugin.voucher.ipt.VoucherImportInfo;
import kd.fi.gl.formplugin.voucher.ipt.cvrt.impl.CarryOverAccountConverter;
import kd.fi.gl.formplugin.voucher.ipt.cvrt.impl.FlexValueConverter;

public class EntryConverterProxy {

    /**
     * Converters run in the order they were added.
     */
    private final List<IEntryConverter> converters = new ArrayList<>();

    public EntryConverterProxy() {
        initConverters();
    }

    private void initConverters() {
        converters.add(new FlexValueConverter());
        converters.add(new CarryOverAccountConverter());
    }

    public void fireCollect(VoucherImportInfo voucher, VoucherImportEntryInfo entry) {
        for (IEntryConverter converter : converters) {
            if (converter.isEnabled(voucher, entry)) {
                converter.collect(voucher, entry);
            }
        }
    }

    public void fireConvert(VoucherImportInfo voucher, VoucherImportEntryInfo entry) {
        for (IEntryConverter converter : converters) {
            if (converter.isEnabled(voucher, entry)) {
                converter.convert(voucher, entry);
            }
        }
    }

}
