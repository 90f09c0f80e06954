/*
 * Fills the accountingtype field of voucher list rows from the account type of each entry's
 * account. extend walks the entity's entry properties whose row type has that field. For each row
 * it either sets the flattened list column or loops over the row's entry collection. The rows are
 * changed in place and nothing is returned.
 */
package kd.fi.gl.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.common.AccountType;

/**
 * 凭证列表行的预算属性：行类型的分录有核算类型（accountingtype）字段时，按分录科目的科目类型填：预算会计科目为 2，其余为 1
 */
public class BudgetPropExtender {

    private static final String ACCOUNTING_TYPE = "accountingtype";

    private final DynamicObjectCollection rows;

    private final MainEntityType entityType;

    public BudgetPropExtender(DynamicObjectCollection rows, MainEntityType entityType) {
        this.rows = rows;
        this.entityType = entityType;
    }

    public void extend() {
        // Without an entity type nothing is filled.
        if (entityType == null) {
            return;
        }
        for (DynamicProperty property : entityType.getProperties()) {
            if (property instanceof EntryProp
                    && ((EntryProp) property).getDynamicCollectionItemPropertyType().getProperty(ACCOUNTING_TYPE) != null) {
                for (DynamicObject row : rows) {
                    // A row whose own type does not hold this property as an entry collection is a
                    // flattened list row, and the prefixed columns below handle it.
                    if (!(row.getDataEntityType().getProperty(property.getName()) instanceof EntryProp)) {
                        // a list row (a property a column): its entry row's account (the object it holds, else read by the entry id; none: no type)
                        String prefix = property.getName() + ".";
                        // Rows whose type lacks the prefixed accountingtype column are left
                        // unchanged.
                        if (row.getDataEntityType().getProperty(prefix + ACCOUNTING_TYPE) != null) {
                            Object account = row.containsProperty(prefix + "account") ? row.get(prefix + "account") : null;
                            row.set(prefix + ACCOUNTING_TYPE, AccountUtils.parseAccountingType(account instanceof DynamicObject
                                    ? (DynamicObject) account : QueryServiceHelper.queryOne(entityType.getName(), prefix
                                    + "account.accounttype accounttype_id", new QFilter[]{new QFilter(prefix + "id", "=", row.get(prefix + "id")), new QFilter(prefix + "account", "!=", 0L)})));
                        }
                        // A flattened row has no entry collection to loop over, so the code moves
                        // on to the next row.
                        continue;
                    }
                    for (DynamicObject entry : row.getDynamicObjectCollection(property.getName())) {
                        DynamicObject account = entry.getDynamicObject("account");
                        // Entries without an account keep their current accountingtype value.
                        if (account != null) {
                            entry.set(ACCOUNTING_TYPE, AccountType.isBudgetType(account.getLong("accounttype_id")) ? "2" : "1");
                        }
                    }
                }
            }
        }
    }
}
