// Stand-in for the finance extension's account reference helper: the version of an account (same master id) in force in a
// period in an account table, and the assist group a replaced account keeps.
package kd.bos.ext.fi.accountref;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AccountRefUtils {
    public static String getVersonKey(long orgId, long accountMasterId, long periodId) {
        return orgId + "_" + accountMasterId + "_" + periodId;
    }

    /** The version of the account in the target table whose end date is not before the version date; none: KDBizException. */
    public static DynamicObject getCurVersionAccount(AccountVersionReplaceParam param) {
        List<QFilter> filters = new ArrayList<>(param.getCustomAccountFilterList());
        filters.add(new QFilter("masterid", "=", param.getAccountMasterId()));
        filters.add(new QFilter("accounttable", "=", param.getTargetAccountTableId()));
        if (param.getVersionDate() != null) {
            filters.add(new QFilter("enddate", ">=", param.getVersionDate()));
        }
        DynamicObject[] accounts = BusinessDataServiceHelper.load("bd_accountview",
            "id,number,name,isassist,masterid,accounttable,enddate,checkitementry", filters.toArray(new QFilter[0]), "enddate");
        if (accounts.length == 0) {
            DynamicObject source = param.getSourceAccount();
            throw new KDBizException(String.format("科目%s在当前期间没有可用的版本。", source == null ? param.getAccountMasterId() : source.getString("number")));
        }
        return accounts[0];
    }

    /**
     * The assist group a row keeps on the new version of its account: the old one (remembered by its id in the map);
     * 0 when the row had none.
     */
    public static long getAssgrpReplaceId(long oldAssgrpId, String oldAssgrpValue, DynamicObject account, long orgId, long accountMasterId,
            Map<String, Long> replaceMap, AssGrpDefaultVal defaultVal, long periodId) {
        if (oldAssgrpId == 0L) {
            return 0L;
        }
        String key = account.getLong("id") + "_" + oldAssgrpId;
        if (replaceMap != null) {
            replaceMap.putIfAbsent(key, oldAssgrpId);
            return replaceMap.get(key);
        }
        return oldAssgrpId;
    }

    /** The account table the org's book of the book type uses (in any period: the book's table); 0 without a book. */
    public static long getCurPeriodAccountTableId(long orgId, long bookTypeId, long periodId) {
        DynamicObject book = kd.bos.servicehelper.QueryServiceHelper.queryOne("gl_accountbook", "accounttable",
            new QFilter("org", "=", orgId).and(new QFilter("bookstype", "=", bookTypeId)).toArray());
        return book == null ? 0L : book.getLong("accounttable");
    }
}
