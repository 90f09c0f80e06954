/*
 * Contract for converters that gather per-entry data in collect and then apply it in convert;
 * isEnabled filters entries and by default accepts all of them.
 */
package kd.fi.gl.formplugin.voucher.ipt.cvrt;

import kd.fi.gl.formplugin.voucher.ipt.VoucherImportEntryInfo;
import kd.fi.gl.formplugin.voucher.ipt.VoucherImportInfo;

/**
 *  导入凭证时对分录特有信息进行收集与转换
 */
public interface IEntryConverter {

    default boolean isEnabled(VoucherImportInfo voucher, VoucherImportEntryInfo entry) {
        return true;
    }

    void collect(VoucherImportInfo voucher, VoucherImportEntryInfo entry);

    void convert(VoucherImportInfo voucher, VoucherImportEntryInfo entry);
    
}
