/*
 * Reports whether entry-level business dates are switched on for vouchers by reading a boolean
 * general-ledger bill parameter that defaults to false.
 */
package kd.fi.gl.business.service.voucher;

import kd.fi.bd.util.BillParamUtil;
import kd.fi.gl.interfaces.service.voucher.IVoucherBizDateService;

/**
 * 凭证业务日期服务：总账单据参数 fi.gl.voucher.entrybizdate（默认不启用分录业务日期）
 */
public class VoucherBizDateServiceImpl implements IVoucherBizDateService {

    @Override
    public boolean isEntryBizDateEnabled() {
        return BillParamUtil.getBooleanValue(kd.fi.gl.util.GLApp.APP_ID, "fi.gl.voucher.entrybizdate", false);
    }
}
