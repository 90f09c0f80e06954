// Stand-in for the base module's account-table-reference execution parameter: one org, the date it switches and the reference (bd_accounttableref) it switches to.
package kd.fi.bd.accounttableref;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.fi.accountref.AccountTableRef;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SingleOrgExcuteParam {
    private final long orgId;
    private final Date date;
    private final DynamicObject accountTableRefDO;

    private SingleOrgExcuteParam(long orgId, Date date, DynamicObject accountTableRefDO) {
        this.orgId = orgId;
        this.date = date;
        this.accountTableRefDO = accountTableRefDO;
    }

    /**
     * The parameter of an org; the reference is the one given, else the version of the reference (by master id) enabled
     * on the date, else none.
     */
    public static SingleOrgExcuteParam create(long orgId, Date date, long accountTableRefId, DynamicObject accountTableRefDO) {
        DynamicObject ref = accountTableRefDO;
        if (ref == null) {
            ref = QueryServiceHelper.queryOne("bd_accounttableref", "id,masterid,accounttable,enabledate",
                new QFilter[] {new QFilter("masterid", "=", accountTableRefId), new QFilter("enabledate", "=", date)});
        }
        return new SingleOrgExcuteParam(orgId, date, ref);
    }

    public long getOrgId() {
        return orgId;
    }

    public Date getDate() {
        return date;
    }

    public DynamicObject getAccountTableRefDO() {
        return accountTableRefDO;
    }

    public AccountTableRef getAccountTableRef() {
        return accountTableRefDO == null ? null : new AccountTableRef(accountTableRefDO.getLong("id"),
            accountTableRefDO.getLong("masterid"), accountTableRefDO.getLong("accounttable"), accountTableRefDO.getDate("enabledate"));
    }
}
