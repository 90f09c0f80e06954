// Stand-in for the base module's cash-flow item checks: whether orgs have cash-flow data (voucher entries
// with a main cash-flow item) in a year or later.
package kd.fi.bd.util;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CashflowItemCheckUtil {
    public static boolean existOnLaterPeriods(List<Long> orgIds, int year) {
        QFilter filter = new QFilter("org", "in", orgIds).and("period.periodyear", ">=", year)
            .and("entries.maincfitem", "is not null", null);
        return QueryServiceHelper.exists("gl_voucher", filter.toArray());
    }
}
