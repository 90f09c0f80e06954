package kd.fi.gl.interfaces.service.voucher;

/**
 * 凭证业务日期服务
 */
public interface IVoucherBizDateService {

    /**
     * 是否启用分录业务日期
     */
    boolean isEntryBizDateEnabled();
}
