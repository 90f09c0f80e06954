/*
 * This reads link rows with one SQL query whose IN list holds the distinct owner keys, and maps
 * each row to a MulBaseData.
 */
package kd.fi.gl.formplugin.voucher;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;

/**
 * 多选基础资料关联表取数
 */
public class MulBaseDataQuery {

    /**
     * 所属主键在给定值中的关联行（所属主键、基础资料主键）
     */
    public static List<MulBaseData> getMulBaseData(MulBaseDataQueryInfo queryInfo) {
        List<MulBaseData> rows = new ArrayList<>();
        // LinkedHashSet drops duplicate keys while keeping their order, and an empty list returns
        // an empty result without querying.
        List<Object> pkValues = new ArrayList<>(new LinkedHashSet<>(queryInfo.getPkValues()));
        if (pkValues.isEmpty()) {
            return rows;
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append("select " + queryInfo.getPkColumn() + " fpk, fbasedataid from " + queryInfo.getTableName() + " where ");
        sql.appendIn(queryInfo.getPkColumn(), pkValues);
        try (DataSet dataSet = DB.queryDataSet(MulBaseDataQuery.class.getName(), DBRoute.of(queryInfo.getDbRouteKey()), sql)) {
            for (Row row : dataSet) {
                // Owner keys are always read as long, while basedata keys are read as long only
                // when pkLongType is set.
                rows.add(new MulBaseData(row.getLong("fpk"), queryInfo.isPkLongType() ? row.getLong("fbasedataid") : row.get("fbasedataid")));
            }
        }
        return rows;
    }
}
