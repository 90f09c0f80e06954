package kd.fi.gl.common;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 科目类型（bd_accounttype 的类别 accounttype）：预算会计科目的类别
 */
public class AccountType {

    /** 预算会计科目的类别：预算收入、预算支出、预算结余 */
    public static final String[] BUDGET_ACCOUNT = {"7", "8", "9"};

    /**
     * 科目类型是否为预算会计科目类型
     *
     * @param accountTypeId 科目类型 id，0 表示未设置
     */
    public static boolean isBudgetType(long accountTypeId) {
        if (accountTypeId == 0L) {
            return false;
        }
        DynamicObject accountType = BusinessDataServiceHelper.loadSingleFromCache(accountTypeId, "bd_accounttype");
        return accountType != null && Arrays.asList(BUDGET_ACCOUNT).contains(accountType.getString("accounttype"));
    }
}
