package kd.fi.gl.voucher.relation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 凭证与生成它的业务单据的关系（gl_voucherbillrel：凭证 id、单据实体、单据 id）
 */
public class VoucherRelationHelper {

    /**
     * 凭证关联的单据，按关系登记的顺序
     */
    public static List<VchRelationId> getVoucherRelationIds(long voucherId) {
        List<VchRelationId> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("gl_voucherbillrel", "entity,billid",
                new QFilter[] {new QFilter("voucher", "=", voucherId)}, "id")) {
            ids.add(new VchRelationId(row.getString("entity"), row.getLong("billid")));
        }
        return ids;
    }
}
