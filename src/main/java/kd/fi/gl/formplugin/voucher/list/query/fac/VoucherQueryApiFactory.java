/*
 * Picks VoucherListAPIQuery only when the list context's query type is RESTFULL_API_LIST. build
 * ignores the context and returns a new instance on every call.
 */
package kd.fi.gl.formplugin.voucher.list.query.fac;

import kd.bos.entity.list.IQuery;
import kd.fi.gl.formplugin.voucher.list.ctx.VoucherListContext;
import kd.fi.gl.formplugin.voucher.list.enums.QueryType;
import kd.fi.gl.formplugin.voucher.list.query.IQueryFactory;
import kd.fi.gl.formplugin.voucher.list.query.impl.VoucherListAPIQuery;

/**
 * 凭证查询API查询工厂类.
 */
public class VoucherQueryApiFactory implements IQueryFactory {
	@Override
	public int priority() {
		return 3;
	}

	@Override
	public boolean enable(VoucherListContext ctx) {
		return ctx.getQueryType() == QueryType.RESTFULL_API_LIST;
	}

	@Override
	public IQuery build(VoucherListContext ctx) {
		return new VoucherListAPIQuery();
	}
}
