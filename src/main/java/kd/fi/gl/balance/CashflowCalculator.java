/*
 * Rebuilds one period's cash-flow rows per main cash-flow item. Within the same year, the previous
 * period's year totals seed each item; the period's voucher entries then add their main cash-flow
 * amounts to both the period and year figures. The old rows are deleted and only items with a
 * non-zero figure are saved. Unlike account balances, there is no opening balance.
 */
package kd.fi.gl.balance;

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
 * 现金流量计算器：按主表现金流量项目重算期间发生额（gl_cashflow）。
 * 本期 = 本期凭证分录的主表项目金额；本年累计同一年度内逐期累加
 */
class CashflowCalculator extends AbstractCalculator {

    private static final String CASHFLOW = "gl_cashflow";

    @Override
    protected String logEntity() {
        return "gl_cashflow_log";
    }

    @Override
    public void reCalculate(long orgId, long bookTypeId, long periodId) {
        DynamicObject[] periods = periodAndPrevious(periodId);
        DynamicObject previous = periods[1];
        // 现金流量项目 -> 本期、本年累计
        Map<Long, BigDecimal[]> amounts = new LinkedHashMap<>();
        // A period in a new year, or one with no previous period, starts all year totals at zero.
        if (previous != null && previous.getInt("periodyear") == periods[0].getInt("periodyear")) {
            for (DynamicObject row : QueryServiceHelper.query(CASHFLOW, "cfitem,yearamountlocal",
                    periodFilter(orgId, bookTypeId, previous.getLong("id")))) {
                // An item carried from the previous period with no entries this period keeps
                // period amount 0 and its year total. For example, 200 carried plus entries 50 and
                // -20 gives period 30 and year 230.
                amounts(amounts, row.getLong("cfitem"))[1] = row.getBigDecimal("yearamountlocal");
            }
        }
        QFilter[] filters = periodFilter(orgId, bookTypeId, periodId);
        for (DynamicObject entry : QueryServiceHelper.query("gl_voucher", "entries.maincfitem cfitem,entries.maincfamount amount", filters)) {
            // 没有现金流量项目的分录不计
            if (entry.getLong("cfitem") == 0L) {
                continue;
            }
            BigDecimal[] amount = amounts(amounts, entry.getLong("cfitem"));
            amount[0] = amount[0].add(entry.getBigDecimal("amount"));
            amount[1] = amount[1].add(entry.getBigDecimal("amount"));
        }
        // Delete comes before the saves, so items that now total zero lose their rows.
        DeleteServiceHelper.delete(CASHFLOW, filters);
        for (Map.Entry<Long, BigDecimal[]> item : amounts.entrySet()) {
            if (BalanceCalculator.isZero(item.getValue())) {
                continue;
            }
            DynamicObject cashflow = BusinessDataServiceHelper.newDynamicObject(CASHFLOW);
            cashflow.set("org", orgId);
            cashflow.set("booktype", bookTypeId);
            cashflow.set("period", periodId);
            cashflow.set("cfitem", item.getKey());
            cashflow.set("amountlocal", item.getValue()[0]);
            cashflow.set("yearamountlocal", item.getValue()[1]);
            SaveServiceHelper.save(new DynamicObject[]{cashflow});
        }
    }

    private static BigDecimal[] amounts(Map<Long, BigDecimal[]> amounts, Long key) {
        return amounts.computeIfAbsent(key, k -> new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO});
    }
}
