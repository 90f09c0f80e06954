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

    /** Those accounts that also pass the other filters, as one filter. */
    public static QFilter getAccountDataFilter(long orgId, long accountTableId, List<QFilter> otherFilters) {
        QFilter filter = getAccountDataFilter(orgId, accountTableId);
        for (QFilter other : otherFilters) {
            filter.and(other);
        }
        return filter;
    }
}
