// Stand-in for the finance extension's account version replacement parameter: the account (by master id) to find in a
// target account table in force in a period, with extra filters on the candidates.
package kd.bos.ext.fi.accountref;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class AccountVersionReplaceParam {
    private final long accountMasterId;
    private final long sourceAccountTableId;
    private final long targetAccountTableId;
    private final Date versionDate;
    private final DynamicObject period;
    private final DynamicObject sourceAccount;
    private final List<QFilter> customAccountFilterList = new ArrayList<>();

    /** The org, book type and assist group are not needed to find the version (the account table and period decide it). */
    public AccountVersionReplaceParam(long orgId, long accountMasterId, long sourceAccountTableId, long targetAccountTableId,
            Date versionDate, DynamicObject period, long bookTypeId, DynamicObject sourceAccount, long assgrpId) {
        this.accountMasterId = accountMasterId;
        this.sourceAccountTableId = sourceAccountTableId;
        this.targetAccountTableId = targetAccountTableId;
        this.versionDate = versionDate;
        this.period = period;
        this.sourceAccount = sourceAccount;
    }

    public List<QFilter> getCustomAccountFilterList() {
        return customAccountFilterList;
    }

    /** Default assist values of the target version when the account table changes (none kept by the stand-in). */
    public AssGrpDefaultVal getAssgrpDefVal() {
        return sourceAccountTableId == targetAccountTableId ? null : new AssGrpDefaultVal();
    }

    /** Whether the voucher form asks (the version found is the same for every caller). */
    public void setIsFromVoucherEdit(boolean isFromVoucherEdit) {
        // no difference here
    }

    public long getAccountMasterId() {
        return accountMasterId;
    }

    public long getTargetAccountTableId() {
        return targetAccountTableId;
    }

    /** The date the version must be in force on: the date given, else the period's end. */
    public Date getVersionDate() {
        return versionDate != null ? versionDate : period == null ? null : period.getDate("enddate");
    }

    public DynamicObject getSourceAccount() {
        return sourceAccount;
    }
}
