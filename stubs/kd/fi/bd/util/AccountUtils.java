// Stand-in for the base module's account utilities: the accounts of a table an org may see (bd_accountview).
package kd.fi.bd.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class AccountUtils {
    /** Accounts of the account table that the org may see. */
    public static QFilter getAccountDataFilter(long orgId, long accountTableId) {
        QFilter filter = new QFilter("accounttable", "=", accountTableId);
        return filter.and(BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId));
    }

    /** The chosen fields of those accounts that also pass the other filters. */
    public static DataSet queryAccountDataSet(long orgId, long accountTableId, String selectFields, List<QFilter> otherFilters) {
        List<QFilter> filters = new ArrayList<>(otherFilters);
        filters.add(getAccountDataFilter(orgId, accountTableId));
        return QueryServiceHelper.queryDataSet("AccountUtils", "bd_accountview", selectFields, filters.toArray(new QFilter[0]), "number");
    }

    /** The chosen fields of the accounts of a table that the org may see (only the versions in force when latestVersion), by id. */
    public static java.util.Map<Long, kd.bos.dataentity.entity.DynamicObject> loadAccounts(long orgId, long accountTableId, boolean latestVersion,
        List<QFilter> otherFilters, String... fields) {
        List<QFilter> filters = new ArrayList<>(otherFilters);
        filters.add(getAccountDataFilter(orgId, accountTableId));
        if (latestVersion) {
            java.util.Calendar endDate = java.util.Calendar.getInstance();
            endDate.clear();
            endDate.set(2999, java.util.Calendar.DECEMBER, 31);
            filters.add(new QFilter("enddate", "=", endDate.getTime()));
        }
        java.util.Map<Long, kd.bos.dataentity.entity.DynamicObject> accounts = new java.util.LinkedHashMap<>();
        for (kd.bos.dataentity.entity.DynamicObject account : QueryServiceHelper.query("bd_accountview", String.join(",", fields),
            filters.toArray(new QFilter[0]))) {
            accounts.put(account.getLong("id"), account);
        }
        return accounts;
    }

    /** Those accounts that also pass the other filters, as one filter. */
    public static QFilter getAccountDataFilter(long orgId, long accountTableId, List<QFilter> otherFilters) {
        QFilter filter = getAccountDataFilter(orgId, accountTableId);
        for (QFilter other : otherFilters) {
            filter.and(other);
        }
        return filter;
    }

    /** The ids of the accounts of a table an org sees that pass the other filters. */
    public static java.util.Set<Long> queryAccountIds(long orgId, long accountTableId, List<QFilter> otherFilters) {
        java.util.Set<Long> ids = new java.util.LinkedHashSet<>();
        for (kd.bos.dataentity.entity.DynamicObject account : kd.bos.servicehelper.QueryServiceHelper.query("bd_accountview", "id",
            new QFilter[] {getAccountDataFilter(orgId, accountTableId, otherFilters)}, "id")) {
            ids.add(account.getLong("id"));
        }
        return ids;
    }
}
