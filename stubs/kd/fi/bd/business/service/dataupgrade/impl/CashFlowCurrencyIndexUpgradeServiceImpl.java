// Plain stand-in for the base module's cash-flow currency index upgrade step: it does no data work here
// and reports which step ran on which database.
package kd.fi.bd.business.service.dataupgrade.impl;

import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class CashFlowCurrencyIndexUpgradeServiceImpl implements IUpgradeService {
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String cloudId, String appId, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setSuccess(true);
        result.setLog(getClass().getSimpleName() + " ran on db " + dbKey);
        return result;
    }
}
