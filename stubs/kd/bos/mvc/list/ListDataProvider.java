// Stand-in for the platform's list data provider: the entity type, list fields and filters a list query runs with, and the rows, counts and totals it gives.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.orm.query.QFilter;

public class ListDataProvider {
    private EntityType entityType;
    private List<ListField> listFields = new ArrayList<>();
    private List<QFilter> qFilters = new ArrayList<>();

    public EntityType getEntityType() {
        return entityType;
    }

    public void setEntityType(EntityType entityType) {
        this.entityType = entityType;
    }

    public List<ListField> getListFields() {
        return listFields;
    }

    public void setListFields(List<ListField> listFields) {
        this.listFields = listFields;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    private QueryBuilder queryBuilder;

    /** The query the list asks for (with its page); without one, a query of the entity, list fields and filters. */
    public void setQueryBuilder(QueryBuilder queryBuilder) {
        this.queryBuilder = queryBuilder;
    }

    public QueryBuilder getQueryBuilder() {
        if (queryBuilder != null) {
            return queryBuilder;
        }
        QueryBuilder builder = new QueryBuilder();
        EntityType type = getEntityType();
        builder.setEntityName(type == null ? null : type.getName());
        // the query selects the key fields too
        List<ListField> selected = new ArrayList<>(pkFields != null ? pkFields
            : type == null ? new ArrayList<>() : kd.bos.entity.EntityTypeUtil.getValidPkFields(type, listFields));
        kd.bos.entity.datamodel.ListField mainOrg = type instanceof kd.bos.entity.MainEntityType
            ? kd.bos.entity.EntityTypeUtil.getMainOrgListField((kd.bos.entity.MainEntityType) type) : null;
        if (mainOrg != null) {
            // and the main org
            selected.add(mainOrg);
        }
        for (String billField : new String[] {"billno", "billstatus"}) {
            if (type != null && type.getProperty(billField) != null && listFields.stream().noneMatch(f -> billField.equals(f.getFieldName()))) {
                // a bill's number and status
                selected.add(new ListField(billField));
            }
        }
        listFields.stream().filter(f -> selected.stream().noneMatch(k -> k.getFieldName().equals(f.getFieldName()))).forEach(selected::add);
        builder.setSelectFields(selected.stream().map(ListField::getFieldName).collect(Collectors.joining(",")));
        builder.setFilters(qFilters.toArray(new QFilter[0]));
        builder.setEntityType(type);
        return builder;
    }

    private kd.bos.entity.list.QueryResult queryResult = new kd.bos.entity.list.QueryResult();

    /** The rows of the list query (whole objects of the entity type), from start, at most limit (-1: all). */
    public kd.bos.dataentity.entity.DynamicObjectCollection getData(int start, int limit) {
        List<kd.bos.dataentity.entity.DynamicObject> rows = host.Store.current()
            .load((kd.bos.entity.MainEntityType) getEntityType(), getQueryBuilder().getFilters());
        kd.bos.dataentity.entity.DynamicObjectCollection page = new kd.bos.dataentity.entity.DynamicObjectCollection();
        rows.stream().skip(start).limit(limit < 0 ? rows.size() : limit).forEach(page::add);
        queryResult = new kd.bos.entity.list.QueryResult();
        queryResult.setCollection(page);
        queryResult.setDataCount(rows.size());
        return page;
    }

    public kd.bos.entity.list.QueryResult getQueryResult() {
        return queryResult;
    }

    public int getRealCount() {
        return getData(0, -1).size();
    }

    public int getBillDataCount() {
        return getRealCount();
    }

    /** Totals of the list's summary fields: none by default. */
    public List<kd.bos.entity.list.SummaryResult> getSummaryResults() {
        return new ArrayList<>();
    }

    public List<EntityType> getDataEntityTypes() {
        List<EntityType> types = new ArrayList<>();
        types.add(getEntityType());
        return types;
    }

    /** The list fields the user sees and the query selects. */
    public List<ListField> getVisibleSelectFieldList() {
        return getListFields();
    }

    private List<ListField> pkFields;
    private boolean forceSqlQuery;

    /** The key fields the query selects (by default the entity's id and the ids of the entries its fields lie in). */
    public void setPKFields(List<ListField> pkFields) {
        this.pkFields = pkFields;
    }

    /** Fields the query selects beyond the list's (the stand-in selects the list fields and keys). */
    public void setKeyFields(List<ListField> keyFields) {
        // the list fields given already hold them
    }

    /** A provider made outside a list (the stand-in's providers are alike). */
    public void setCustomListDataProvider(boolean custom) {
        // no difference here
    }

    public void setForceSqlQuery(boolean forceSqlQuery) {
        this.forceSqlQuery = forceSqlQuery;
    }

    /** Whether the query must go to the database rather than a cache (there is no cache here). */
    public boolean isForceSqlQuery() {
        return forceSqlQuery;
    }
}
