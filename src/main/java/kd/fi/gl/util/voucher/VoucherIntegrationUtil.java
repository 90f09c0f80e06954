/*
 * For given source vouchers, looks up the voucher each one was synchronized to, reading
 * gl_voucher_relation in one query keyed by srcvoucherid.
 */
package kd.fi.gl.util.voucher;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.voucher.vo.VoucherSynRelationVO;

/**
 * 凭证互联：凭证的协同关系（gl_voucher_relation：来源凭证 srcvoucherid、目标凭证 destvoucherid）
 */
public class VoucherIntegrationUtil {

    /**
     * 凭证同步出去的关联凭证，按凭证 id；没有协同关系的凭证不在其中
     */
    public static Map<Long, VoucherSynRelationVO> getSynVoucherRelationVO(Set<Long> voucherIds) {
        Map<Long, VoucherSynRelationVO> relations = new LinkedHashMap<>();
        // An empty set returns an empty map without querying.
        if (voucherIds.isEmpty()) {
            return relations;
        }
        for (DynamicObject row : QueryServiceHelper.query("gl_voucher_relation", "srcvoucherid,destvoucherid",
                new QFilter[] {new QFilter("srcvoucherid", "in", voucherIds)})) {
            // If a source voucher has several relation rows, the row read last replaces the
            // earlier ones, so each source keeps one target.
            relations.put(row.getLong("srcvoucherid"), new VoucherSynRelationVO(row.getLong("srcvoucherid"), row.getLong("destvoucherid")));
        }
        return relations;
    }
}
