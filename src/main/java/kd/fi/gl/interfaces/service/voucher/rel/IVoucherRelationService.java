package kd.fi.gl.interfaces.service.voucher.rel;

/**
 * 凭证联查关联单据服务
 */
public interface IVoucherRelationService {

    /**
     * 联查关联单据时是否验权（单据参数 joinrelauth，默认验权）
     */
    boolean isJoinRelatedBillAuthRequired();

    /**
     * 该单据类型是否不允许联查（单据参数 joinquerydisabledentities：以逗号分隔的单据实体）
     */
    boolean isJoinQueryDisabledForEntity(String entityId);
}
