/*
 * Chooses how the voucher list fetches its data. It first records the query hash for
 * VoucherListCache on the current thread. It then tries the factories in ascending priority and
 * builds from the first one enabled for the context, falling back to a VoucherIdQuery.
 */
package kd.fi.gl.formplugin.voucher.list.query;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import kd.bos.entity.list.IQuery;
import kd.fi.gl.formplugin.voucher.VoucherIdQuery;
import kd.fi.gl.formplugin.voucher.list.cache.VoucherListCache;
import kd.fi.gl.formplugin.voucher.list.ctx.VoucherListContext;
import kd.fi.gl.formplugin.voucher.list.query.fac.MultiOrgQueryFactory;
import kd.fi.gl.formplugin.voucher.list.query.fac.VoucherQueryApiFactory;

/**
 * 凭证列表取数方式：按优先级取第一个适用的工厂构建；都不适用时按凭证 id 取数。取数缓存按本次查询分区
 */
public class VoucherQueryFactory {

    private static final List<IQueryFactory> FACTORIES = Arrays.asList(new MultiOrgQueryFactory(), new VoucherQueryApiFactory());

    public static IQuery getVoucherQuery(VoucherListContext ctx) {
        // Must run before the chosen query reads or writes the list cache, so that its cache keys
        // belong to this query.
        VoucherListCache.setQuery(ctx.getQueryBuilder());
        // Sorting an ordered stream is stable, so factories with equal priority keep their list
        // order.
        return FACTORIES.stream().sorted(Comparator.comparingInt(IQueryFactory::priority))
                .filter(factory -> factory.enable(ctx)).findFirst()
                .map(factory -> factory.build(ctx)).orElseGet(VoucherIdQuery::new);
    }
}
