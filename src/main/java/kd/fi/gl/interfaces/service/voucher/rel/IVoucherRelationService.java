package kd.fi.gl.interfaces.service.voucher.rel;

/**
 * 凭证联查关联单据服务
 */
public interface IVoucherRelationService {

    /**
     * 联查关联单据时是否验权（单据参数 joinrelauth，默认验权）
     */
    boolean isJoinRelatedBillAuthRequired();
}
