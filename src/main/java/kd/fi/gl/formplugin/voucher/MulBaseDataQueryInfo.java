/*
 * This is an immutable parameter holder for MulBaseDataQuery: the DB route key, the link table,
 * the owner key column, whether basedata keys are read as long, and the owner key values.
 */
package kd.fi.gl.formplugin.voucher;

import java.util.List;

/**
 * 多选基础资料关联表的查询：库、表、所属主键列（FID、FENTRYID、FDETAILID）、基础资料主键是否长整型、所属主键值
 */
public class MulBaseDataQueryInfo {

    private final String dbRouteKey;
    private final String tableName;
    /**
     * Like tableName, this is concatenated into the SQL text as is, so it must name a column of
     * that table.
     */
    private final String pkColumn;
    private final boolean pkLongType;
    /**
     * The list is stored as given, and MulBaseDataQuery removes duplicates before querying.
     */
    private final List<Object> pkValues;

    public MulBaseDataQueryInfo(String dbRouteKey, String tableName, String pkColumn, boolean pkLongType, List<Object> pkValues) {
        this.dbRouteKey = dbRouteKey;
        this.tableName = tableName;
        this.pkColumn = pkColumn;
        this.pkLongType = pkLongType;
        this.pkValues = pkValues;
    }

    public String getDbRouteKey() {
        return dbRouteKey;
    }

    public String getTableName() {
        return tableName;
    }

    public String getPkColumn() {
        return pkColumn;
    }

    public boolean isPkLongType() {
        return pkLongType;
    }

    public List<Object> getPkValues() {
        return pkValues;
    }
}
