// Base module: an account's associated description suite is its "descflexes" field; the same in every org.
package kd.fi.bd.business.service;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.interfaces.service.IAssociatedAccountService;

public class AssociatedAccountServiceImpl implements IAssociatedAccountService {
    @Override
    public Map<Long, Map<Long, Long>> queryAssociatedAccounts(Set<Long> orgIds, Set<Long> accountIds) {
        Map<Long, Long> byAccount = new HashMap<>();
        for (DynamicObject account : QueryServiceHelper.query("bd_accountview", "id,descflexes", new QFilter("id", "in", accountIds).toArray())) {
            if (account.getLong("descflexes") != 0L) {
                byAccount.put(account.getLong("id"), account.getLong("descflexes"));
            }
        }
        Map<Long, Map<Long, Long>> result = new HashMap<>(orgIds.size());
        for (Long orgId : orgIds) {
            result.put(orgId, byAccount);
        }
        return result;
    }
}
