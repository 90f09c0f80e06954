/*
 * Decides when the voucher list search should use the batched multi-org MultiOrgQuery and builds
 * it from the list context. All four conditions must hold: a plain SEARCH query, more filter org
 * ids than MultiOrgQuery.getBatchSize(), a non-negative limit, and the multi-org query parameter
 * switched on.
 */
package kd.fi.gl.formplugin.voucher.list.query.fac;

import kd.bos.entity.list.IQuery;
import kd.fi.gl.enums.GLBillParamEnum;
import kd.fi.gl.formplugin.voucher.list.ctx.VoucherListContext;
import kd.fi.gl.formplugin.voucher.list.enums.QueryType;
import kd.fi.gl.formplugin.voucher.list.query.IQueryFactory;
import kd.fi.gl.formplugin.voucher.list.query.impl.MultiOrgQuery;

/**
 * 多核算组织查询工厂类.
 */
public class MultiOrgQueryFactory implements IQueryFactory {
    @Override
    public int priority() {
        return 1;
    }

    @Override
    public boolean enable(VoucherListContext ctx) {
        // The org comparison is strict: with a batch size of 500, 500 orgs keep the ordinary query
        // and 501 enable batching.
        return ctx.getQueryType() == QueryType.SEARCH
                && ctx.getFilterOrgIds().size() > MultiOrgQuery.getBatchSize()
                && ctx.getQueryBuilder().getLimit() >= 0
                && GLBillParamEnum.VOUCHER_MULTI_ORG_QUERY_ENABLE.getBooleanValue();
    }

    @Override
    public IQuery build(VoucherListContext ctx) {
    	return new MultiOrgQuery(ctx);
    }
}
