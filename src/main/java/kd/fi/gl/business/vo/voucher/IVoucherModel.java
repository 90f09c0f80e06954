package kd.fi.gl.business.vo.voucher;

/**
 * 凭证数据
 */
public interface IVoucherModel {

    /**
     * 分录的借贷方向："1" 借，"-1" 贷
     */
    String getEntryDC(int rowIndex);
}
