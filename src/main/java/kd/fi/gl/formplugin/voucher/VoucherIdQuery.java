package kd.fi.gl.formplugin.voucher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.list.IQuery;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.QueryResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 按凭证 id 取数：先按过滤条件、排序取出凭证 id，再取当页凭证
 */
public class VoucherIdQuery implements IQuery {

    private QueryResult queryResult = new QueryResult();

    @Override
    public DynamicObjectCollection getData(QueryBuilder queryBuilder) {
        MainEntityType type = (MainEntityType) queryBuilder.getEntityType();
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys(type.getName(), queryBuilder.getFilters(),
                queryBuilder.getOrderBys(), -1);
        DynamicObjectCollection rows = new DynamicObjectCollection();
        int limit = queryBuilder.getLimit() < 0 ? ids.size() : queryBuilder.getLimit();
        List<Object> page = ids.subList(Math.min(queryBuilder.getStart(), ids.size()), Math.min(queryBuilder.getStart() + limit, ids.size()));
        List<DynamicObject> vouchers = new ArrayList<>(Arrays.asList(BusinessDataServiceHelper.load(page.toArray(), type)));
        vouchers.sort(Comparator.comparingInt(v -> page.indexOf(v.getPkValue())));
        rows.addAll(vouchers);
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
