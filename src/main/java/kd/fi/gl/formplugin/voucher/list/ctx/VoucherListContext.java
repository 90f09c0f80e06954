/*
 * Mutable state for one voucher list query. It holds the list's QueryBuilder, entity types, flags
 * for forced SQL and entry-level selection, the page number and the query type. It also holds the
 * values VoucherListContextEnhancer derives: the filter org ids, the order type and the
 * billno-ordering flag. Query factories receive it in enable and build to pick and construct a
 * data source. toString gives a compact one-line summary, listing only the count of data entity
 * types.
 */
package kd.fi.gl.formplugin.voucher.list.ctx;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.EntityType;
import kd.bos.entity.list.QueryBuilder;
import kd.fi.bd.service.balance.VoucherOrderbyEnhancer;
import kd.fi.gl.formplugin.voucher.list.enums.QueryType;

/**
 * 凭证列表一次查询的上下文
 */
public class VoucherListContext {

    /**
     * The enhancer reads filters and order from this builder without a null check, and
     * VoucherQueryFactory hashes it for the cache, so it must be set before either runs.
     */
    private QueryBuilder queryBuilder;
    private EntityType entityType;
    private List<EntityType> dataEntityTypes;
    private boolean forceSqlQuery;
    private boolean selectEntry;
    /**
     * PageUtil.getPageNumber yields a matching 1-based value from start and limit; for example,
     * start 40 with limit 20 gives page 3.
     */
    private int pageNumber;
    /**
     * The enhancer takes the query type as a parameter rather than reading this field, so the two
     * can differ if they are not set together.
     */
    private QueryType queryType;
    /**
     * Defaults to NONE, the same value the enhancer sets for query types that do not fetch ordered
     * rows.
     */
    private VoucherOrderbyEnhancer.OrderEnhancerEnum orderByType = VoucherOrderbyEnhancer.OrderEnhancerEnum.NONE;
    private boolean billNoOrder;
    /**
     * Starts as an empty set; the getter returns this same set object, so a caller that changes it
     * changes the context.
     */
    private Set<Long> filterOrgIds = new HashSet<>();

    public QueryBuilder getQueryBuilder() {
        return queryBuilder;
    }

    public void setQueryBuilder(QueryBuilder queryBuilder) {
        this.queryBuilder = queryBuilder;
    }

    public EntityType getEntityType() {
        return entityType;
    }

    public void setEntityType(EntityType entityType) {
        this.entityType = entityType;
    }

    public void setDataEntityTypes(List<EntityType> dataEntityTypes) {
        this.dataEntityTypes = dataEntityTypes;
    }

    public void setForceSqlQuery(boolean forceSqlQuery) {
        this.forceSqlQuery = forceSqlQuery;
    }

    /**
     * 是否显示了分录字段（计数按分录）
     */
    public boolean isSelectEntry() {
        return selectEntry;
    }

    public void setSelectEntry(boolean selectEntry) {
        this.selectEntry = selectEntry;
    }

    /**
     * 当前页码（从 1 开始）
     */
    public int getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public QueryType getQueryType() {
        return queryType;
    }

    public void setQueryType(QueryType queryType) {
        this.queryType = queryType;
    }

    public VoucherOrderbyEnhancer.OrderEnhancerEnum getOrderByType() {
        return orderByType;
    }

    public void setOrderByType(VoucherOrderbyEnhancer.OrderEnhancerEnum orderByType) {
        this.orderByType = orderByType;
    }

    /**
     * 是否按凭证号排序
     */
    public boolean isBillNoOrder() {
        return billNoOrder;
    }

    public void setBillNoOrder(boolean billNoOrder) {
        this.billNoOrder = billNoOrder;
    }

    /**
     * 过滤条件中的组织
     */
    public Set<Long> getFilterOrgIds() {
        return filterOrgIds;
    }

    public void setFilterOrgIds(Set<Long> filterOrgIds) {
        this.filterOrgIds = filterOrgIds;
    }

    @Override
    public String toString() {
        // The entity type count prints 0 when the list was never set.
        return "VoucherListContext{queryType=" + queryType + ", page=" + pageNumber + ", selectEntry=" + selectEntry
                + ", forceSql=" + forceSqlQuery + ", entityTypes=" + (dataEntityTypes == null ? 0 : dataEntityTypes.size())
                + ", orderBy=" + orderByType + ", orgs=" + filterOrgIds + "}";
    }
}
