// Stand-in for the base module's data-set access: each row of a query handed to a consumer.
package kd.fi.bd.business.dao;

import java.util.function.Consumer;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class DataSetAccessor {
    public static void forEachRow(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int top, Consumer<Row> consumer) {
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, entityName, selectFields, filters, orderBys, top)) {
            for (Row row : dataSet) {
                consumer.accept(row);
            }
        }
    }
}
