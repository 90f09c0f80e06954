/*
 * Entry point for recomputing the multiple-local-currency amounts of voucher entries; get returns
 * a new default implementation on each call.
 */
package kd.fi.gl.business.service.voucher.mc;

import java.util.List;

import kd.fi.gl.business.service.voucher.mc.arg.VoucherEntries;
import kd.fi.gl.business.vo.voucher.IVoucherEntry;

/**
 * 分录的多本位币金额
 */
public interface IMulLocalEntryService {

    static IMulLocalEntryService get() {
        return new MulLocalEntryServiceImpl();
    }

    /**
     * 按各凭证账簿启用的多本位币配置，重算分录的多本位币汇率和借贷方金额
     */
    void updateByEntries(List<VoucherEntries<IVoucherEntry>> voucherEntries);
}
