// Stand-in for the base module's account query service: accounts (bd_accountview) the orgs see whose version ends after the period begins.
package kd.fi.bd.business.service.account;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.bd.interfaces.service.IAccountQueryService;

public class AccountQueryServiceImpl implements IAccountQueryService {
    @Override
    public DataSet queryAccount(List<Long> orgIds, long periodId, long accountTableId, List<QFilter> filters, String selectFields) {
        List<QFilter> all = new ArrayList<>(filters);
        all.add(new QFilter("accounttable", "=", accountTableId));
        QFilter visible = null;
        for (Long orgId : orgIds) {
            QFilter one = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId);
            visible = visible == null ? one : visible.or(one);
        }
        if (visible != null) {
            all.add(visible);
        }
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "begindate", new QFilter("id", "=", periodId).toArray());
        if (period != null && period.getDate("begindate") != null) {
            all.add(new QFilter("enddate", ">", period.getDate("begindate")));
        }
        return QueryServiceHelper.queryDataSet("AccountQueryService", "bd_accountview", selectFields, all.toArray(new QFilter[0]), "number");
    }
}
