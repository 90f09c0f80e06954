// Stand-in for the platform's list query builder: the entity, fields, filters, order, page and time limit of a list query.
package kd.bos.entity.list;

import kd.bos.orm.query.QFilter;

public class QueryBuilder {
    private String entityName;
    private String selectFields;
    private QFilter[] filters = new QFilter[0];

    public QueryBuilder() {
    }

    /** A copy of another query (its filters and order can then change alone). */
    public QueryBuilder(QueryBuilder other) {
        entityName = other.entityName;
        selectFields = other.selectFields;
        filters = other.filters.clone();
        start = other.start;
        limit = other.limit;
        selectedAllRows = other.selectedAllRows;
        timeOutSecends = other.timeOutSecends;
        orderBys = other.orderBys;
        entityType = other.entityType;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(String selectFields) {
        this.selectFields = selectFields;
    }

    public QFilter[] getFilters() {
        return filters;
    }

    public void setFilters(QFilter[] filters) {
        this.filters = filters;
    }

    private int start;
    private int limit = -1;
    private boolean selectedAllRows;
    private int timeOutSecends;
    private String orderBys;
    private kd.bos.entity.EntityType entityType;

    /** The first row of the page asked for. */
    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    /** The page size, -1 for all rows. */
    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    /** Whether the user chose all rows of the list (not only a page). */
    public boolean isSelectedAllRows() {
        return selectedAllRows;
    }

    public void setSelectedAllRows(boolean selectedAllRows) {
        this.selectedAllRows = selectedAllRows;
    }

    /** Seconds a query may take, 0 for no limit. */
    public int getTimeOutSecends() {
        return timeOutSecends;
    }

    public void setTimeOutSecends(int timeOutSecends) {
        this.timeOutSecends = timeOutSecends;
    }

    public String getOrderBys() {
        return orderBys;
    }

    public void setOrderBys(String orderBys) {
        this.orderBys = orderBys;
    }

    public kd.bos.entity.EntityType getEntityType() {
        return entityType;
    }

    public void setEntityType(kd.bos.entity.EntityType entityType) {
        this.entityType = entityType;
    }
}
