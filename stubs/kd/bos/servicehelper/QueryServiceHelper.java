// Stand-in for the platform's query service: flat rows of chosen fields (dotted paths through basedata,
// one row per entry row when entry fields are chosen), filtered and ordered.
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return host.Query.query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return host.Query.query(entityName, selectFields, filters, orderBys, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        return host.Query.query(entityName, selectFields, filters, orderBys, top);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return host.Query.dataSet(entityName, selectFields, filters, orderBys, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        return host.Query.dataSet(entityName, selectFields, filters, orderBys, top);
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !host.Store.current().load(entityName, filters).isEmpty();
    }

    public static boolean exists(String entityName, Object pk) {
        return host.Store.current().loadById(entityName, pk) != null;
    }

    /** The ids of the rows that pass the filters, in order (by fields chosen or not), each once. */
    public static java.util.List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBys, int top) {
        java.util.Set<Object> ids = new java.util.LinkedHashSet<>();
        for (kd.bos.algo.Row row : host.Query.page(host.Metadata.get(entityName), "id", filters, orderBys, 0, -1)) {
            if (top < 0 || ids.size() < top) {
                ids.add(row.get("id"));
            }
        }
        return new java.util.ArrayList<>(ids);
    }

    /** The same query under an algorithm key (the stand-in runs every query alike). */
    public static DynamicObjectCollection query(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return host.Query.query(entityName, selectFields, filters, orderBys, -1);
    }
}
