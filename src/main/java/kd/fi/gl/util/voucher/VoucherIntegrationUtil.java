package kd.fi.gl.util.voucher;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 凭证协同（跨租户同步）
 */
public class VoucherIntegrationUtil {

    /**
     * 凭证作为源或目标的协同关系（gl_voucher_relation）
     */
    public static DynamicObjectCollection getSynVoucherRelationVO(Set<Long> voucherIds) {
        QFilter filter = new QFilter("srcvoucherid", "in", voucherIds).or(new QFilter("tarvoucherid", "in", voucherIds));
        return QueryServiceHelper.query("gl_voucher_relation", "srcvoucherid,tarvoucherid", filter.toArray());
    }
}
