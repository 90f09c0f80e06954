// Stand-in for the platform's account-table reference: which account table an org uses from which date (bd_accounttableref).
package kd.bos.ext.fi.accountref;

import java.io.Serializable;
import java.util.Date;

public class AccountTableRef implements Serializable {
    private static final long serialVersionUID = 1L;

    private final long id;
    private final long masterId;
    private final long accountTableId;
    private final Date enableDate;

    public AccountTableRef(long id, long masterId, long accountTableId, Date enableDate) {
        this.id = id;
        this.masterId = masterId;
        this.accountTableId = accountTableId;
        this.enableDate = enableDate;
    }

    public long getId() {
        return id;
    }

    public long getMasterId() {
        return masterId;
    }

    public long getAccountTableId() {
        return accountTableId;
    }

    public Date getEnableDate() {
        return enableDate;
    }

    @Override
    public String toString() {
        return "AccountTableRef#" + id + "(master " + masterId + ", table " + accountTableId + ")";
    }
}
