/*
 * Mutable reference to a business bill, identified by entity and id, with a flag for direct
 * relation.
 */
package kd.fi.gl.voucher.relation;

/**
 * 凭证关联的业务单据：单据的实体与 id
 */
public class VchRelationId {

    private String entityId;

    private Long billId;

    /** 是否直接关联（单据直接生成凭证） */
    private boolean directRelationBill;

    /**
     * Leaves entity and id null and the direct flag false.
     */
    public VchRelationId() {
    }

    /**
     * The direct flag stays false in this form.
     */
    public VchRelationId(String entityId, Long billId) {
        this.entityId = entityId;
        this.billId = billId;
    }

    public VchRelationId(String entityId, Long billId, boolean directRelationBill) {
        this(entityId, billId);
        this.directRelationBill = directRelationBill;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public boolean getDirectRelationBill() {
        return directRelationBill;
    }

    public void setDirectRelationBill(boolean directRelationBill) {
        this.directRelationBill = directRelationBill;
    }

    public String getEntityId() {
        return entityId;
    }

    public Long getBillId() {
        return billId;
    }

    @Override
    public String toString() {
        // Prints entity#id, e.g. "bill#5"; null parts print as "null".
        return entityId + "#" + billId;
    }
}
