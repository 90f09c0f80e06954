/*
 * Finds the accounts of an account table for an organization. parseAccountingType maps an account
 * to the entry accounting type, and getAccountFilter builds the visibility, version and leaf
 * filter. getAccountIdSet runs that filter twice to pick the versions in force, and
 * getAccountDataSet filters by a date and returns a data set. getLeafAcctIdById maps accounts to
 * their leaf accounts by long number. Every method is static and keeps no state between calls.
 */
package kd.fi.gl.util;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.gl.common.AccountType;

/**
 * 科目工具
 */
public class AccountUtils {

    /** 分录核算类型：财务会计 */
    private static final String FINANCIAL = "1";

    /** 分录核算类型：预算会计 */
    private static final String BUDGET = "2";

    /**
     * 科目对应的分录核算类型（accountingtype）：预算会计类型的科目为预算会计，其它为财务会计；没有科目时为空
     */
    public static String parseAccountingType(DynamicObject account) {
        if (account == null) {
            return null;
        }
        // An account whose accounttype_id passes AccountType.isBudgetType yields BUDGET; every
        // other account yields FINANCIAL.
        return AccountType.isBudgetType(account.getLong("accounttype_id")) ? BUDGET : FINANCIAL;
    }

    /**
     * 组织在某期间可用的科目：科目表的科目中组织可见的、期间内有效的版本（失效日期不早于期间结束日期；期间不存在时取当前版本），
     * 可只取明细科目，再加上其它条件
     *
     * @param orgId 核算组织
     * @param accountTableId 科目表
     * @param periodId 期间
     * @param onlyLeaf 是否只取明细科目
     * @param otherFilter 其它条件，可为 null
     * @return 过滤条件
     */
    public static QFBuilder getAccountFilter(long orgId, long accountTableId, long periodId, boolean onlyLeaf, QFilter otherFilter) {
        QFBuilder builder = new QFBuilder();
        builder.add("accounttable", "=", accountTableId);
        builder.add(BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId));
        // The period's end date bounds the account versions, so the lookup reads only enddate.
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "enddate", new QFilter("id", "=", periodId).toArray());
        Date periodEnd = period == null ? null : period.getDate("enddate");
        // With no period row or no end date, only versions whose end date equals
        // GLUtil.getEndDate() pass. Otherwise every version ending on or after the period end
        // passes, which can include several versions of one account.
        if (periodEnd == null) {
            builder.add("enddate", "=", GLUtil.getEndDate());
        } else {
            builder.add("enddate", ">=", periodEnd);
        }
        if (onlyLeaf) {
            builder.add("isleaf", "=", Boolean.TRUE);
        }
        builder.add(otherFilter);
        return builder;
    }

    /**
     * 组织在期间可用的科目表科目的 id（可只取末级，可加其它条件）：只取各科目在期间内生效的版本
     */
    public static java.util.Set<Long> getAccountIdSet(long orgId, long accountTableId, long periodId, boolean onlyLeaf, QFilter otherFilter) {
        java.util.Map<Long, Long> masterIds = new java.util.LinkedHashMap<>();
        // First query: the ids of matching accounts in id order, each mapped to its masterid.
        for (DynamicObject account : QueryServiceHelper.query("bd_accountview", "id,masterid",
                getAccountFilter(orgId, accountTableId, periodId, onlyLeaf, otherFilter).toArray(), "id")) {
            masterIds.put(account.getLong("id"), account.getLong("masterid"));
        }
        // of the versions of an account ending on or after the period's end, the first to end is the one in force in the period
        java.util.Map<Long, Long> inForce = new java.util.HashMap<>();
        // Second query: all versions of those masters under the same org, table and period filter,
        // without the leaf limit or otherFilter, ordered by end date ascending so the version that
        // ends first comes first.
        for (DynamicObject version : QueryServiceHelper.query("bd_accountview", "id,masterid,enddate",
                getAccountFilter(orgId, accountTableId, periodId, false, new QFilter("masterid", "in", masterIds.values())).toArray(), "enddate")) {
            // A masterid of 0 makes the account its own master. putIfAbsent keeps the first
            // version seen per master, which is the one in force. Example: master 10 with versions
            // 11 and 12, where 11 ends first, gives 10 → 11.
            inForce.putIfAbsent(version.getLong("masterid") == 0L ? version.getLong("id") : version.getLong("masterid"), version.getLong("id"));
        }
        java.util.Set<Long> ids = new java.util.LinkedHashSet<>(masterIds.keySet());
        // Only ids from the first query that are in-force versions remain, in the first query's
        // order; in the example, if the first query returned 11 and 12, only 11 remains.
        ids.retainAll(inForce.values());
        return ids;
    }

    /**
     * 组织在某日可用的科目表科目（该日在版本失效日期之前，可只取明细科目，再加上其它条件）的所选字段，
     * 字段可是分录字段（如 checkitementry.asstactitem.flexfield），每个分录行一行
     */
    public static kd.bos.algo.DataSet getAccountDataSet(long orgId, long accountTableId, Date date, Boolean onlyLeaf, QFilter otherFilter,
            String[] selectFields) {
        QFBuilder builder = new QFBuilder();
        builder.add("accounttable", "=", accountTableId);
        builder.add(BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId));
        // Unlike getAccountFilter, the date is compared directly: every version ending on or after
        // it passes, and a null date has no separate handling.
        builder.add("enddate", ">=", date);
        // onlyLeaf is a Boolean, and null counts as false.
        if (Boolean.TRUE.equals(onlyLeaf)) {
            builder.add("isleaf", "=", Boolean.TRUE);
        }
        builder.add(otherFilter);
        // selectFields are joined with commas into one select string. Entry fields produce one row
        // per entry row, and rows are ordered by id.
        return QueryServiceHelper.queryDataSet("AccountUtils.getAccountDataSet", "bd_accountview", String.join(",", selectFields),
                builder.toArray(), "id");
    }

    /**
     * 各科目的末级科目：科目表中组织可见的、长编码为该科目长编码（或其下级）的明细科目，再加上其它条件；按编码排序，
     * 没有末级科目的科目不在结果中
     */
    public static java.util.Map<Long, java.util.Set<Long>> getLeafAcctIdById(Long orgId, long accountTableId, java.util.Set<Long> accountIds,
            java.util.List<QFilter> otherFilters) {
        QFBuilder builder = new QFBuilder();
        builder.add("accounttable", "=", accountTableId);
        builder.add(BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId));
        builder.add("isleaf", "=", Boolean.TRUE);
        // otherFilters must not be null; each of its filters is added to the leaf query.
        for (QFilter filter : otherFilters) {
            builder.add(filter);
        }
        // All leaf accounts matching the filter, ordered by number; this list is scanned once for
        // each requested account.
        kd.bos.dataentity.entity.DynamicObjectCollection leafAccounts = QueryServiceHelper.query("bd_accountview", "id,longnumber",
                builder.toArray(), "number");
        java.util.Map<Long, java.util.Set<Long>> leafIds = new java.util.LinkedHashMap<>();
        // The requested accounts are read by id alone, without the table or org filter.
        for (DynamicObject account : QueryServiceHelper.query("bd_accountview", "id,longnumber",
                new QFilter[] {new QFilter("id", "in", accountIds)})) {
            String longNumber = account.getString("longnumber");
            java.util.Set<Long> leaves = new java.util.LinkedHashSet<>();
            for (DynamicObject leaf : leafAccounts) {
                String leafNumber = leaf.getString("longnumber");
                // The underscore separator stops a longer code from matching: for long number
                // 1001, leaves 1001 and 1001_01 match but 10011 does not. A requested account that
                // is itself a leaf maps to itself.
                if (leafNumber.equals(longNumber) || leafNumber.startsWith(longNumber + "_")) {
                    leaves.add(leaf.getLong("id"));
                }
            }
            // Accounts with no matching leaf are left out of the map rather than mapped to an
            // empty set.
            if (!leaves.isEmpty()) {
                leafIds.put(account.getLong("id"), leaves);
            }
        }
        return leafIds;
    }
}
