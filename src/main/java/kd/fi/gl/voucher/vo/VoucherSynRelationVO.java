/*
 * Immutable pair of two voucher ids fixed at construction; both getters box the primitive fields,
 * so neither ever returns null.
 */
package kd.fi.gl.voucher.vo;

/**
 * 凭证协同关系：本租户凭证及其在对方租户的关联凭证
 */
public class VoucherSynRelationVO {

    private final long voucherId;

    private final long relationVchId;

    public VoucherSynRelationVO(long voucherId, long relationVchId) {
        this.voucherId = voucherId;
        this.relationVchId = relationVchId;
    }

    public Long getVoucherId() {
        return voucherId;
    }

    public Long getRelationVchId() {
        return relationVchId;
    }
}
