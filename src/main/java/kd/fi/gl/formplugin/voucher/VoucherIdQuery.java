package kd.fi.gl.formplugin.voucher;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.QueryResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 按凭证 id 取数：先按过滤条件、排序取出凭证 id 并分页，再取当页凭证的列表行（分录行随凭证，不被分页切开）
 */
public class VoucherIdQuery extends VoucherSqlQuery {

    private QueryResult queryResult = new QueryResult();

    @Override
    public DynamicObjectCollection getData(QueryBuilder queryBuilder) {
        MainEntityType type = (MainEntityType) queryBuilder.getEntityType();
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys(type.getName(), queryBuilder.getFilters(),
                queryBuilder.getOrderBys(), -1);
        int limit = queryBuilder.getLimit() < 0 ? ids.size() : queryBuilder.getLimit();
        List<Object> page = new ArrayList<>(ids.subList(Math.min(queryBuilder.getStart(), ids.size()),
                Math.min(queryBuilder.getStart() + limit, ids.size())));
        QueryBuilder pageRows = new QueryBuilder(queryBuilder);
        pageRows.setFilters(new QFilter[]{new QFilter("id", "in", page)});
        pageRows.setStart(0);
        pageRows.setLimit(-1);
        DynamicObjectCollection rows = super.getData(pageRows);
        rows.sort(Comparator.comparingInt(row -> page.indexOf(row.getPkValue())));
        queryResult = new QueryResult();
        queryResult.setCollection(rows);
        queryResult.setDataCount(ids.size());
        return rows;
    }

    @Override
    public QueryResult getQueryResult() {
        return queryResult;
    }
}
