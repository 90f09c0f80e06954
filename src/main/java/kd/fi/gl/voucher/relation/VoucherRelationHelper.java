package kd.fi.gl.voucher.relation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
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
        for (DynamicObject relation : QueryServiceHelper.query("gl_voucherrelation", "billentity,billid",
                new QFilter("voucher", "=", voucherId).toArray(), "id")) {
            relations.add(new VchRelationId(relation.getString("billentity"), relation.getLong("billid")));
        }
        return relations;
    }
}
