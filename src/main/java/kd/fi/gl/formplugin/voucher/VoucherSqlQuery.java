/*
 * Runs the list query straight through the ORM. It widens the selected fields so basedata columns
 * also carry their reference object, reads the rows into memory and maps them into list rows whose
 * type has one property per column. The latest result is held in queryResult. When a page is asked
 * for, a second unpaged query over the same fields, filters and order supplies the total count.
 */
package kd.fi.gl.formplugin.voucher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.list.IQuery;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.QueryResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.ORM;
import kd.bos.orm.query.WithEntityEntryDistinctable;

/**
 * 凭证列表按 SQL 取数：按查询条件（字段、过滤、排序、分页）取出行，映射为列表行（每列一个属性，基础资料列为引用对象）
 */
public class VoucherSqlQuery implements IQuery {

    /**
     * Replaced by buildResult on each query; getQueryResult returns whatever the latest call left
     * here.
     */
    private QueryResult queryResult = new QueryResult();

    @Override
    public DynamicObjectCollection getData(QueryBuilder queryBuilder) {
        ORM orm = ORM.create();
        orm.setDataEntityType(queryBuilder.getEntityName(), queryBuilder.getEntityType());
        List<Row> rows = new ArrayList<>();
        try (DataSet dataSet = orm.queryDataSet(getClass().getName(), queryBuilder.getEntityName(),
                getSelectFields((MainEntityType) queryBuilder.getEntityType(), queryBuilder.getSelectFields()),
                queryBuilder.getFilters(), queryBuilder.getOrderBys(), queryBuilder.getStart(), queryBuilder.getLimit(),
                WithEntityEntryDistinctable.get())) {
            dataSet.forEach(row -> rows.add(RowUtil.persist(row)));
            DynamicObjectCollection result = buildResult(rows, dataSet.getRowMeta(), queryBuilder);
            // A count query runs only when paging is active (start above 0 or a limit of 0 or
            // more); otherwise the count buildResult stored, which is the row total, already
            // covers everything.
            if (queryBuilder.getStart() > 0 || queryBuilder.getLimit() >= 0) {
                queryResult.setDataCount(getDataCount(orm, queryBuilder));
            }
            return result;
        }
    }

    /**
     * Re-runs the same query with start 0 and limit -1 and counts the rows one by one.
     */
    private int getDataCount(ORM orm, QueryBuilder queryBuilder) {
        int count = 0;
        try (DataSet dataSet = orm.queryDataSet(getClass().getName(), queryBuilder.getEntityName(),
                getSelectFields((MainEntityType) queryBuilder.getEntityType(), queryBuilder.getSelectFields()),
                queryBuilder.getFilters(), queryBuilder.getOrderBys(), 0, -1,
                WithEntityEntryDistinctable.get())) {
            for (Row row : dataSet) {
                count++;
            }
        }
        return count;
    }

    /**
     * 行映射为列表行：主键列为凭证 id（及分录 id），基础资料列装入引用对象
     */
    protected DynamicObjectCollection buildResult(List<Row> rows, RowMeta rowMeta, QueryBuilder queryBuilder) {
        DynamicObjectCollection result = new DynamicObjectCollection();
        // With no row metadata the result is an empty collection and the count becomes 0.
        if (rowMeta != null) {
            MainEntityType mainType = (MainEntityType) queryBuilder.getEntityType();
            List<ListField> pkFields = new ArrayList<>();
            pkFields.add(new ListField("id"));
            // The entry id joins the key only when it was selected, so rows are keyed by voucher
            // id alone or by voucher and entry id.
            if (rowMeta.getFieldIndex("entries.id") >= 0) {
                pkFields.add(new ListField("entries.id"));
            }
            result = new DataSetMapper(mainType, getRowType(mainType, rowMeta), rowMeta, rows, pkFields).getDynamicObjectCollection();
        }
        // A fresh result replaces the old one, so any earlier count is reset to this collection's
        // size; getData sets the full count after this call when paging.
        queryResult = new QueryResult();
        queryResult.setCollection(result);
        queryResult.setDataCount(result.size());
        return result;
    }

    /**
     * 查询字段：经基础资料字段取其属性的列（entries.account.number）同时取该字段，列表行便带着它的引用对象
     */
    private static String getSelectFields(MainEntityType mainType, String selectFields) {
        // A linked set keeps the caller's field order and drops duplicates, including a parent
        // field the caller already asked for.
        Set<String> fields = new LinkedHashSet<>(Arrays.asList(selectFields.split(",")));
        for (String field : selectFields.split(",")) {
            // The parent path is everything before the last dot, e.g. entries.account.number gives
            // entries.account; a field without a dot has none.
            String ref = field.contains(".") ? field.substring(0, field.lastIndexOf('.')) : null;
            // The parent is looked up only when the full field itself resolves on the entity.
            FilterField refField = ref == null || FilterField.create(mainType, field) == null ? null : FilterField.create(mainType, ref);
            if (refField != null && refField.getFieldProp() instanceof BasedataProp) {
                // Appending the parent field, e.g. entries.account, gives the row type a basedata
                // column for that reference.
                fields.add(ref);
            }
        }
        return String.join(",", fields);
    }

    /**
     * 列表行的类型：每列一个同名属性，列是基础资料（多选基础资料）字段时为同类引用属性
     */
    private static DynamicObjectType getRowType(MainEntityType mainType, RowMeta rowMeta) {
        // The row type is named after the entity and built in the data set's column order.
        DynamicObjectType rowType = new DynamicObjectType(mainType.getName());
        for (String name : rowMeta.getFieldNames()) {
            FilterField field = FilterField.create(mainType, name);
            DynamicProperty property = field == null ? null : field.getFieldProp();
            // Multi-select basedata columns reuse a copy of the entity's own property.
            if (property instanceof MulBasedataProp) {
                rowType.registerProperty(property.copy());
            } else if (property instanceof BasedataProp) {
                // Single basedata columns get a new property named after the column that points to
                // the same base entity.
                rowType.registerProperty(new BasedataProp(name, name, ((BasedataProp) property).getBaseEntityId()));
            } else {
                // Columns that don't resolve on the entity get a property with a null type.
                rowType.registerProperty(new DynamicProperty(name, name, property == null ? null : property.getType()));
            }
        }
        return rowType;
    }

    @Override
    public QueryResult getQueryResult() {
        return queryResult;
    }
}
