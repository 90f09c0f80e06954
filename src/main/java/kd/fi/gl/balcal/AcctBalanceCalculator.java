/*
 * Rebuilds the per-account summary balances of one org, book type and period. It reads the detail
 * rows from gl_balance and adds up the six local-currency amount columns per account. It then
 * deletes the existing gl_acctbalance rows for the same org, book type and period and saves one
 * new row per account. The same filter array drives both the read and the delete, so both touch
 * the same slice of data.
 */
package kd.fi.gl.balcal;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 科目余额汇总：把期间的科目余额（gl_balance，按科目和核算维度组合）按科目汇总到 gl_acctbalance
 */
public class AcctBalanceCalculator {

    /**
     * Column names used in the query, as indexes into each sums array and as the saved fields;
     * index i means the same column in all three places.
     */
    private static final String[] AMOUNTS = {"beginlocal", "debitlocal", "creditlocal", "yeardebitlocal", "yearcreditlocal", "endlocal"};

    /**
     * 重算账簿一个期间的科目汇总余额
     */
    public void reCalculateAcct(long orgId, long bookTypeId, long periodId) {
        QFilter[] filters = {new QFilter("org", "=", orgId), new QFilter("booktype", "=", bookTypeId), new QFilter("period", "=", periodId)};
        // A LinkedHashMap keeps accounts in the order the query returns them (sorted by account),
        // so rows are saved in that order.
        Map<Long, BigDecimal[]> sums = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("gl_balance", "account," + String.join(",", AMOUNTS), filters, "account")) {
            // A new array starts with null slots: the first row's value is taken as it is and
            // later rows are added to it, e.g. beginlocal 100 then 50 gives 150.
            BigDecimal[] sum = sums.computeIfAbsent(row.getLong("account"), k -> new BigDecimal[AMOUNTS.length]);
            for (int i = 0; i < AMOUNTS.length; i++) {
                sum[i] = sum[i] == null ? row.getBigDecimal(AMOUNTS[i]) : sum[i].add(row.getBigDecimal(AMOUNTS[i]));
            }
        }
        // The delete runs only after the read succeeds; for a period with no detail rows it still
        // clears the old summary and saves nothing.
        DeleteServiceHelper.delete("gl_acctbalance", filters);
        for (Map.Entry<Long, BigDecimal[]> sum : sums.entrySet()) {
            DynamicObject balance = BusinessDataServiceHelper.newDynamicObject("gl_acctbalance");
            balance.set("org", orgId);
            balance.set("booktype", bookTypeId);
            balance.set("period", periodId);
            balance.set("account", sum.getKey());
            for (int i = 0; i < AMOUNTS.length; i++) {
                balance.set(AMOUNTS[i], sum.getValue()[i]);
            }
            SaveServiceHelper.save(new DynamicObject[]{balance});
        }
    }
}
