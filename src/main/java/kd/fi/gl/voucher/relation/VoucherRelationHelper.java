/*
 * Reads gl_voucherrelation in two directions. getVoucherRelationIds lists the bills a voucher
 * links to. fillRelationBillInfo takes such a list for one bill entity and, for each bill, loads
 * the creator and number plus all vouchers linked back to it. The second method runs up to three
 * queries per bill, so its cost grows with the list length.
 */
package kd.fi.gl.voucher.relation;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 凭证与业务单据的关联（gl_voucherrelation：凭证、单据实体、单据 id）
 */
public class VoucherRelationHelper {

    /**
     * 凭证关联的业务单据，按关联记录的顺序
     */
    public static List<VchRelationId> getVoucherRelationIds(long voucherId) {
        List<VchRelationId> relations = new ArrayList<>();
        // Results are ordered by relation record id.
        for (DynamicObject relation : QueryServiceHelper.query("gl_voucherrelation", "billentity,billid,direct",
                new QFilter("voucher", "=", voucherId).toArray(), "id")) {
            relations.add(new VchRelationId(relation.getString("billentity"), relation.getLong("billid"), relation.getBoolean("direct")));
        }
        return relations;
    }

    /**
     * 关联单据的明细（按给出的顺序）：单据的创建人、单据编号，及该单据关联的凭证（id、凭证号）
     */
    public static List<VchRelation> fillRelationBillInfo(List<VchRelationId> relationIds, String entityId) {
        List<VchRelation> relations = new ArrayList<>(relationIds.size());
        // Every id in the list is read as a bill of entityId, and its metadata is looked up once
        // for the whole list.
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityId);
        String billNoField = type instanceof BillEntityType ? ((BillEntityType) type).getBillNo() : "billno";
        for (VchRelationId relationId : relationIds) {
            VchRelation relation = new VchRelation();
            relation.setBillId(relationId.getBillId());
            // With no metadata, no bill query runs and creator and number stay null.
            DynamicObject bill = type == null ? null : QueryServiceHelper.queryOne(entityId, "creator," + billNoField,
                    new QFilter("id", "=", relationId.getBillId()).toArray());
            if (bill != null) {
                relation.setCreatorId(bill.getLong("creator"));
                relation.setBillNo(bill.getString(billNoField));
            }
            Set<Long> vchIds = new LinkedHashSet<>();
            // Queries back from the bill to every voucher linked to it, ordered by voucher id, so
            // the set can include vouchers other than the one being viewed.
            for (DynamicObject row : QueryServiceHelper.query("gl_voucherrelation", "voucher", new QFilter[]{
                    new QFilter("billentity", "=", entityId), new QFilter("billid", "=", relationId.getBillId())}, "voucher")) {
                vchIds.add(row.getLong("voucher"));
            }
            List<String> vchNos = new ArrayList<>();
            // Numbers are sorted by billno, not in the id order of the set. For example, vouchers
            // 7 and 3 numbered 2 and 1 give "1,2".
            for (DynamicObject voucher : QueryServiceHelper.query("gl_voucher", "billno", new QFilter("id", "in", vchIds).toArray(), "billno")) {
                vchNos.add(voucher.getString("billno"));
            }
            relation.setVchIdSet(vchIds);
            relation.setVchBillNo(String.join(",", vchNos));
            relations.add(relation);
        }
        return relations;
    }
}
