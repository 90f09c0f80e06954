// Base module: budget-accounting entries of a voucher: for each financial-accounting entry whose account names a budget
// account ("budgetaccount", where the account metadata has it), a budget entry (accounting type "2") on that account
// with the same description and local amounts is appended to the voucher's entries.
package kd.fi.bd.service.budgetaccounting;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class BudgetAccountingService {
    private static final BudgetAccountingService INSTANCE = new BudgetAccountingService();

    public static BudgetAccountingService get() {
        return INSTANCE;
    }

    public List<DynamicObject> appendBudgetEntriesFromVoucherDyn(DynamicObject voucher) {
        DynamicObjectCollection entries = voucher.getDynamicObjectCollection("entries");
        List<DynamicObject> budgetEntries = new ArrayList<>();
        for (DynamicObject entry : new ArrayList<>(entries)) {
            DynamicObject account = entry.getDynamicObject("account");
            if (account == null || "2".equals(entry.getString("accountingtype")) || !account.containsProperty("budgetaccount")
                || account.getDynamicObject("budgetaccount") == null) {
                continue;
            }
            DynamicObject budgetEntry = entries.addNew();
            budgetEntry.set("account", account.getDynamicObject("budgetaccount"));
            budgetEntry.set("accountingtype", "2");
            for (String field : new String[] {"edescription", "entrydc", "currency", "localrate", "debitlocal", "creditlocal", "debitori", "creditori"}) {
                budgetEntry.set(field, entry.get(field));
            }
            budgetEntries.add(budgetEntry);
        }
        return budgetEntries;
    }
}
