/*
 * Strategy for building a voucher list data source: VoucherQueryFactory orders factories by
 * priority and builds from the first one whose enable accepts the context.
 */
package kd.fi.gl.formplugin.voucher.list.query;

import kd.bos.entity.list.IQuery;
import kd.fi.gl.formplugin.voucher.list.ctx.VoucherListContext;

/**
 * 凭证列表取数方式的工厂：按优先级（小者先）判断是否适用并构建取数方式
 */
public interface IQueryFactory {

    int priority();

    boolean enable(VoucherListContext ctx);

    IQuery build(VoucherListContext ctx);
}
