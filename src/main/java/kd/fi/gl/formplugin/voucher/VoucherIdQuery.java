/*
 * Lists vouchers in two steps. It first fetches all matching voucher ids in the requested order,
 * then fetches every row of those vouchers through the parent SQL query without paging. It sorts
 * the rows into id order and cuts the requested page out in memory, keeping the page and the total
 * row count for getQueryResult.
 */
package kd.fi.gl.formplugin.voucher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.QueryResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 按凭证 id 取数：先按过滤条件、排序取出凭证 id，再按过滤条件取这些凭证的列表行（分录行随凭证排列）并按行分页
 */
public class VoucherIdQuery extends VoucherSqlQuery {

    private QueryResult queryResult = new QueryResult();

    @Override
    public DynamicObjectCollection getData(QueryBuilder queryBuilder) {
        MainEntityType type = (MainEntityType) queryBuilder.getEntityType();
        // Limit -1 fetches all ids, so the ordering covers every matching voucher, not just one
        // page.
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys(type.getName(), queryBuilder.getFilters(),
                queryBuilder.getOrderBys(), -1);
        QueryBuilder pageRows = new QueryBuilder(queryBuilder);
        List<QFilter> filters = new ArrayList<>(Arrays.asList(queryBuilder.getFilters()));
        filters.add(new QFilter("id", "in", ids));
        pageRows.setFilters(filters.toArray(new QFilter[0]));
        pageRows.setStart(0);
        pageRows.setLimit(-1);
        DynamicObjectCollection rows = super.getData(pageRows);
        Map<Object, Integer> order = new HashMap<>();
        for (int i = 0; i < ids.size(); i++) {
            order.put(ids.get(i), i);
        }
        // Each row is placed by its voucher id's position, so all rows of one voucher stay
        // together in the requested voucher order.
        rows.sort(Comparator.comparingInt(row -> order.get(row.getPkValue())));
        int size = rows.size();
        int limit = queryBuilder.getLimit() < 0 ? size : queryBuilder.getLimit();
        // Trims the tail first, then the head; e.g. 25 rows with start 10 and limit 10 keep rows
        // 10 to 19. A negative limit keeps everything from start onward.
        rows.subList(Math.min(queryBuilder.getStart() + limit, size), size).clear();
        rows.subList(0, Math.min(queryBuilder.getStart(), rows.size())).clear();
        queryResult = new QueryResult();
        queryResult.setCollection(rows);
        // The count is the row total before paging, so the list can page over every entry row.
        queryResult.setDataCount(size);
        return rows;
    }

    @Override
    public QueryResult getQueryResult() {
        return queryResult;
    }
}
