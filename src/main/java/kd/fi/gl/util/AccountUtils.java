package kd.fi.gl.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.common.AccountType;

/**
 * 科目工具
 */
public class AccountUtils {

    /** 分录核算类型：财务会计 */
    private static final String FINANCIAL = "1";

    /** 分录核算类型：预算会计 */
    private static final String BUDGET = "2";

    /**
     * 科目对应的分录核算类型（accountingtype）：预算会计类型的科目为预算会计，其它为财务会计；没有科目时为空
     */
    public static String parseAccountingType(DynamicObject account) {
        if (account == null) {
            return null;
        }
        return AccountType.isBudgetType(account.getLong("accounttype_id")) ? BUDGET : FINANCIAL;
    }
}
