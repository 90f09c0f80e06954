// Stand-in for the platform's ORM: queries on the store.
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    private final java.util.Map<String, kd.bos.entity.MainEntityType> types = new java.util.HashMap<>();

    /** Queries of the entity read it with this type (fields registered at run time read their columns). */
    public void setDataEntityType(String entityName, kd.bos.entity.EntityType type) {
        types.put(entityName, (kd.bos.entity.MainEntityType) type);
    }

    /**
     * Distinct rows of chosen fields (one per entry row when entry fields are chosen) that pass the filters, in the order
     * asked for, from start, at most limit (-1: all); as with SQL's select distinct, the fields ordered by are selected too.
     */
    public kd.bos.algo.DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys,
        int start, int limit, kd.bos.orm.query.WithEntityEntryDistinctable distinctable) {
        java.util.List<String> fields = new java.util.ArrayList<>();
        for (String field : selectFields.split(",")) {
            fields.add(field.trim());
        }
        for (String orderBy : orderBys == null ? new String[0] : orderBys.split(",")) {
            String field = orderBy.trim().split("\\s+")[0];
            if (!field.isEmpty() && !fields.contains(field)) {
                fields.add(field);
            }
        }
        return host.Query.page(types.get(entityName) != null ? types.get(entityName) : host.Metadata.get(entityName),
            String.join(",", fields), filters, orderBys, start, limit);
    }

    /** The first row of chosen fields that passes the filters, or null. */
    public DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        return QueryServiceHelper.queryOne(entityName, selectFields, filters);
    }
}
