// Stand-in for the base module's account-type constants: the account-type codes (bd_accounttype.accounttype) of financial and of budget accounting.
package kd.fi.bd.consts;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class AccountType {
    /** Financial accounting: assets, liabilities, common, equity, cost, profit and loss, off-balance. */
    public static final List<String> FINANCIAL_ACCOUNT = Collections.unmodifiableList(Arrays.asList("1", "2", "3", "4", "5", "6", "7"));

    /** Budget accounting: budget income, budget expenditure, budget balance. */
    public static final List<String> BUDGET_ACCOUNT = Collections.unmodifiableList(Arrays.asList("8", "9", "A"));

    public static boolean isBudGetType(String accountType) {
        return BUDGET_ACCOUNT.contains(accountType);
    }
}
