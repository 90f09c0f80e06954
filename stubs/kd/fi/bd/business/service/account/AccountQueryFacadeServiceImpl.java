// Stand-in for the base module's account query facade: reads bd_accountview (latest versions: enddate 2999-12-31; in a period: the version in force; no period: all versions) through the query service.
package kd.fi.bd.business.service.account;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.bd.interfaces.service.account.IAccountQueryFacadeService;

public class AccountQueryFacadeServiceImpl implements IAccountQueryFacadeService {
    @Override
    public Set<Long> queryAllSubordinateLatestId(List<Long> orgIds, Long accountTableId, List<QFilter> filters, List<String> longNumbers) {
        Calendar latest = Calendar.getInstance();
        latest.clear();
        latest.set(2999, Calendar.DECEMBER, 31);
        QFilter numbers = null;
        for (String longNumber : longNumbers) {
            QFilter like = new QFilter("longnumber", "like", longNumber + "%");
            numbers = numbers == null ? like : numbers.or(like);
        }
        QFilter orgs = null;
        for (Long orgId : orgIds) {
            QFilter org = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId);
            orgs = org == null ? null : orgs == null ? org : orgs.or(org);
        }
        List<QFilter> all = new ArrayList<>(filters);
        all.add(new QFilter("accounttable", "=", accountTableId));
        all.add(new QFilter("enddate", "=", latest.getTime()));
        all.add(numbers);
        all.add(orgs);
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("bd_accountview", "id", all.toArray(new QFilter[0]))) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    @Override
    public kd.bos.algo.DataSet query(String selectFields, java.util.Collection<Long> orgIds, Long accountTableId, Long periodId, List<QFilter> otherFilters) {
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "begindate,enddate", new QFilter("id", "=", periodId).toArray());
        QFilter orgs = null;
        for (Long orgId : orgIds) {
            QFilter org = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId);
            orgs = org == null ? null : orgs == null ? org : orgs.or(org);
        }
        List<QFilter> all = new ArrayList<>(otherFilters);
        all.add(new QFilter("accounttable", "=", accountTableId));
        if (period != null && period.getDate("enddate") != null) {
            all.add(new QFilter("enddate", ">=", period.getDate("enddate")));
        }
        all.add(orgs);
        // of the versions of an account ending on or after the period end, the first to end is the one in force in the period;
        // with no period, every version
        java.util.Map<Object, Long> inForce = new java.util.LinkedHashMap<>();
        for (DynamicObject account : QueryServiceHelper.query("bd_accountview", "id,masterid,enddate", all.toArray(new QFilter[0]), "enddate")) {
            long master = account.getLong("masterid") == 0L ? account.getLong("id") : account.getLong("masterid");
            inForce.putIfAbsent(period == null ? (Object) account.getLong("id") : (Object) master, account.getLong("id"));
        }
        return QueryServiceHelper.queryDataSet("AccountQueryFacade", "bd_accountview", selectFields,
            new QFilter("id", "in", inForce.values()).toArray(), "id");
    }
}
