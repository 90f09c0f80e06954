/*
 * Fills a VoucherListContext from its QueryBuilder before a data source is chosen. Org ids are
 * taken from the filters for every query type. The order type and billno flag are derived only for
 * the types that fetch rows, and are reset to NONE and false for counting and summary requests.
 */
package kd.fi.gl.formplugin.voucher.list.enhancer;

import java.util.Arrays;
import java.util.Set;

import kd.bos.entity.list.QueryBuilder;
import kd.fi.bd.service.balance.VoucherOrderbyEnhancer;
import kd.fi.gl.formplugin.voucher.list.ctx.VoucherListContext;
import kd.fi.gl.formplugin.voucher.list.enums.QueryType;
import kd.fi.gl.formplugin.voucher.list.utils.QFilterUtil;

/**
 * 按查询类型补充凭证列表查询上下文：过滤条件中的组织；取数类查询（查询、全选、引出、开放接口）的排序方式
 */
public class VoucherListContextEnhancer {

    public static void enhance(QueryType queryType, VoucherListContext ctx) {
        QueryBuilder queryBuilder = ctx.getQueryBuilder();
        // The filters array is wrapped directly, so the builder must return a non-null array here.
        Set<Long> orgIds = QFilterUtil.getFilterIds(Arrays.asList(queryBuilder.getFilters()), "org");
        ctx.setFilterOrgIds(orgIds);
        boolean ordered = queryType == QueryType.SEARCH || queryType == QueryType.SELECT_ALL
                || queryType == QueryType.EXPORT || queryType == QueryType.RESTFULL_API_LIST;
        String orderBys = queryBuilder.getOrderBys();
        ctx.setOrderByType(ordered ? VoucherOrderbyEnhancer.getOrderType(orderBys) : VoucherOrderbyEnhancer.OrderEnhancerEnum.NONE);
        // Substring match on the whole order string, so for example "org asc,billno desc" sets the
        // flag.
        ctx.setBillNoOrder(ordered && orderBys != null && orderBys.contains("billno"));
    }
}
