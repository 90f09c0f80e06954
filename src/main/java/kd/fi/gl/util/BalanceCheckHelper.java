/*
 * Queries balance and account book data: the last period that holds a balance for an org and book
 * type, and the list of books matching a filter.
 */
package kd.fi.gl.util;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 余额检查
 */
public class BalanceCheckHelper {

    /**
     * 账簿有余额的最后一个期间，不早于当前期间
     */
    public static long getMaxBalPeriodId(long orgId, long bookTypeId, long curPeriodId) {
        DynamicObjectCollection last = QueryServiceHelper.query("gl_balance", "period",
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("booktype", "=", bookTypeId)}, "period desc", 1);
        // Reads only the highest period row of gl_balance. With no balance rows the current period
        // is returned; otherwise the larger of the two ids in numeric order.
        return last.isEmpty() ? curPeriodId : Math.max(curPeriodId, last.get(0).getLong("period"));
    }

    /**
     * 符合条件（null：全部）的账簿：组织、账簿类型、期间类型、当前期间，按 id 排序
     */
    public static DynamicObjectCollection getAllBooks(QFilter filter) {
        // A null filter is passed on as a null filter array, so every book is read.
        return QueryServiceHelper.query("gl_accountbook", "id,org,bookstype,periodtype,curperiod",
                filter == null ? null : filter.toArray(), "id");
    }
}
