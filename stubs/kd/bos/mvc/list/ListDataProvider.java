// Stand-in for the platform's list data provider: the entity type, list fields and filters a list query runs with.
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

    public QueryBuilder getQueryBuilder() {
        QueryBuilder builder = new QueryBuilder();
        builder.setEntityName(entityType == null ? null : entityType.getName());
        builder.setSelectFields(listFields.stream().map(ListField::getFieldName).collect(Collectors.joining(",")));
        builder.setFilters(qFilters.toArray(new QFilter[0]));
        return builder;
    }
}
