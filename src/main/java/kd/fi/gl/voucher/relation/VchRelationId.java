package kd.fi.gl.voucher.relation;

/**
 * 凭证关联的业务单据：单据的实体与 id
 */
public class VchRelationId {

    private final String entityId;

    private final Long billId;

    public VchRelationId(String entityId, Long billId) {
        this.entityId = entityId;
        this.billId = billId;
    }

    public String getEntityId() {
        return entityId;
    }

    public Long getBillId() {
        return billId;
    }

    @Override
    public String toString() {
        return entityId + "#" + billId;
    }
}
