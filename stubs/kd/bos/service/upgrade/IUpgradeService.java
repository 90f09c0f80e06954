// Stand-in for the platform's upgrade service contract: a step run before an app's upgrade SQL.
package kd.bos.service.upgrade;

public interface IUpgradeService {
    UpgradeResult beforeExecuteSqlWithResult(String cloudId, String appId, String dbKey, String sqlFileName);
}
