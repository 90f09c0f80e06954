// Stand-in for the base module's cash-flow item helper: filters of the latest version of the items of a kind
// (the latest version of an item is the one that ends on 2999-12-31).
package kd.fi.bd.helper;

import java.util.Calendar;

import kd.fi.bd.enums.CashFlowItemType;
import kd.fi.bd.util.filter.QFilterBuilder;

public class CashFlowItemHelper {
    public static QFilterBuilder buildLatestVersionFilter(CashFlowItemType type) {
        Calendar endDate = Calendar.getInstance();
        endDate.clear();
        endDate.set(2999, Calendar.DECEMBER, 31);
        return new QFilterBuilder().add("type", "=", type.getValue()).add("enddate", "=", endDate.getTime());
    }
}
