package kd.fi.gl.voucher.relation;

/**
 * 凭证关联的单据：单据实体与单据 id
 */
public class VchRelationId {

    private String entityId;

    private long billId;

    public VchRelationId() {
    }

    public VchRelationId(String entityId, long billId) {
        this.entityId = entityId;
        this.billId = billId;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public long getBillId() {
        return billId;
    }

    public void setBillId(long billId) {
        this.billId = billId;
    }

    @Override
    public String toString() {
        return entityId + ":" + billId;
    }
}
