/*
 * Classifies account types as budget or not: isBudgetType loads the bd_accounttype record from the
 * cache and checks its accounttype category against the budget categories, while
 * buildNonBudgetFilter expresses the same rule as a query filter on accounts.
 */
package kd.fi.gl.common;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 科目类型（bd_accounttype）的类别：类别 accounttype 为基础资料的预算会计类别（预算收入、预算支出、预算结余）的是预算会计科目类型
 */
public class AccountType {

    /**
     * 科目类型是否预算会计类型；没有科目类型（0）时不是
     */
    public static boolean isBudgetType(long accountTypeId) {
        // Id 0 means no account type, so it is answered without a cache lookup.
        if (accountTypeId == 0L) {
            return false;
        }
        DynamicObject accountType = BusinessDataServiceHelper.loadSingleFromCache(accountTypeId, "bd_accounttype");
        return accountType != null && kd.fi.bd.consts.AccountType.isBudGetType(accountType.getString("accounttype"));
    }

    /**
     * 科目（bd_accountview）的过滤：只要非预算会计类型的科目
     */
    public static QFilter buildNonBudgetFilter() {
        return new QFilter("accounttype.accounttype", "not in", kd.fi.bd.consts.AccountType.BUDGET_ACCOUNT);
    }
}
