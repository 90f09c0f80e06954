/*
 * Mutable bean for one related bill's details, filled by
 * VoucherRelationHelper.fillRelationBillInfo. Creator and number stay null when the bill is not
 * found.
 */
package kd.fi.gl.voucher.relation;

import java.util.Set;

/**
 * 关联单据明细：单据 id、编号、创建人，及该单据关联的凭证（id、凭证号）
 */
public class VchRelation {

    private Long billId;
    private String billNo;
    private Long creatorId;
    /**
     * All vouchers linked to this bill, not only the one being viewed.
     */
    private Set<Long> vchIdSet;
    /**
     * Those vouchers' numbers joined with commas, in number order.
     */
    private String vchBillNo;

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public Long getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(Long creatorId) {
        this.creatorId = creatorId;
    }

    public Set<Long> getVchIdSet() {
        return vchIdSet;
    }

    public void setVchIdSet(Set<Long> vchIdSet) {
        this.vchIdSet = vchIdSet;
    }

    public String getVchBillNo() {
        return vchBillNo;
    }

    public void setVchBillNo(String vchBillNo) {
        this.vchBillNo = vchBillNo;
    }
}
