/*
 * Pairs a list QueryBuilder with working values for filters, order, start and limit that a batched
 * query can replace per batch. The builder itself stays as it was. The working values equal the
 * builder's at construction, and callers such as VoucherRangesHelper.queryDataSet read them back.
 */
package kd.fi.gl.formplugin.voucher.list.query;

import kd.bos.entity.list.QueryBuilder;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * 列表查询条件的包装：一次分批查询所用的临时过滤、排序和分页，不改动原查询条件
 */
public class QueryBuilderWrapper {

    private final QueryBuilder queryBuilder;
    /**
     * One ORM per wrapper, reused by every getOrm call.
     */
    private final ORM orm = ORM.create();
    private QFilter[] tempFilters;
    private String tempOrderBys;
    private int tempStart;
    private int tempLimit;

    public QueryBuilderWrapper(QueryBuilder queryBuilder) {
        this.queryBuilder = queryBuilder;
        this.tempFilters = queryBuilder.getFilters();
        this.tempOrderBys = queryBuilder.getOrderBys();
        this.tempStart = queryBuilder.getStart();
        this.tempLimit = queryBuilder.getLimit();
    }

    public QueryBuilder getQueryBuilder() {
        return queryBuilder;
    }

    /**
     * 按列表实体类型查询的 ORM
     */
    public ORM getOrm() {
        // Re-applies the builder's entity name and type on each call, so the returned ORM always
        // targets the list entity.
        orm.setDataEntityType(queryBuilder.getEntityName(), queryBuilder.getEntityType());
        return orm;
    }

    /**
     * 查询字段
     */
    public String getSelect() {
        return queryBuilder.getSelectFields();
    }

    public QFilter[] getTempFilters() {
        return tempFilters;
    }

    public void setTempFilters(QFilter[] tempFilters) {
        this.tempFilters = tempFilters;
    }

    public String getTempOrderBys() {
        return tempOrderBys;
    }

    public void setTempOrderBys(String tempOrderBys) {
        this.tempOrderBys = tempOrderBys;
    }

    public int getTempStart() {
        return tempStart;
    }

    public void setTempStart(int tempStart) {
        this.tempStart = tempStart;
    }

    public int getTempLimit() {
        return tempLimit;
    }

    public void setTempLimit(int tempLimit) {
        this.tempLimit = tempLimit;
    }
}
