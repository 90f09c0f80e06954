/*
 * Rebuilds one period's account-balance rows. The previous period's rows give each key's opening
 * balance, plus year totals when the year is the same; every voucher entry of the period then adds
 * its local debit and credit to both the period and year figures. The period's existing rows are
 * deleted and one row is saved per key with any non-zero figure.
 */
package kd.fi.gl.balance;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 科目余额计算器：按科目、核算维度组合和币别重算期间余额（gl_balance）。
 * 期初 = 上一期间的期末；本期借贷 = 本期凭证分录的借贷方本位币金额；本年累计同一年度内逐期累加；期末 = 期初 + 借 - 贷
 */
class BalanceCalculator extends AbstractCalculator {

    private static final String BALANCE = "gl_balance";

    @Override
    protected String logEntity() {
        return "gl_balance_log";
    }

    @Override
    public void reCalculate(long orgId, long bookTypeId, long periodId) {
        DynamicObject[] periods = periodAndPrevious(periodId);
        DynamicObject previous = periods[1];
        // Year totals carry over only inside one year, so the first period of a year restarts them
        // from zero.
        boolean sameYear = previous != null && previous.getInt("periodyear") == periods[0].getInt("periodyear");
        // 余额键（科目|核算维度组合|币别）-> 期初、本期借、本期贷、本年借、本年贷
        Map<String, BigDecimal[]> amounts = new LinkedHashMap<>();
        if (previous != null) {
            for (DynamicObject row : QueryServiceHelper.query(BALANCE, "account,assgrp,currency,endlocal,yeardebitlocal,yearcreditlocal",
                    periodFilter(orgId, bookTypeId, previous.getLong("id")))) {
                // Keys are joined with "|" and split again when saving, so all three parts must
                // stay numeric.
                BigDecimal[] amount = amounts(amounts, row.getLong("account") + "|" + row.getLong("assgrp") + "|" + row.getLong("currency"));
                // The opening balance carries across years even though the year totals do not.
                amount[0] = row.getBigDecimal("endlocal");
                if (sameYear) {
                    amount[3] = row.getBigDecimal("yeardebitlocal");
                    amount[4] = row.getBigDecimal("yearcreditlocal");
                }
            }
        }
        for (DynamicObject entry : QueryServiceHelper.query("gl_voucher",
                "entries.account account,entries.assgrp assgrp,entries.currency currency,entries.debitlocal debitlocal,entries.creditlocal creditlocal",
                periodFilter(orgId, bookTypeId, periodId))) {
            BigDecimal[] amount = amounts(amounts, entry.getLong("account") + "|" + entry.getLong("assgrp") + "|" + entry.getLong("currency"));
            // For example, opening 100 with entries debit 30 and credit 50 gives debit 30, credit
            // 50 and ending balance 80.
            amount[1] = amount[1].add(entry.getBigDecimal("debitlocal"));
            amount[2] = amount[2].add(entry.getBigDecimal("creditlocal"));
            amount[3] = amount[3].add(entry.getBigDecimal("debitlocal"));
            amount[4] = amount[4].add(entry.getBigDecimal("creditlocal"));
        }
        // Delete comes before the saves, so the period ends up with exactly the rows rebuilt here.
        DeleteServiceHelper.delete(BALANCE, periodFilter(orgId, bookTypeId, periodId));
        for (Map.Entry<String, BigDecimal[]> item : amounts.entrySet()) {
            BigDecimal[] amount = item.getValue();
            // A key is skipped only when its opening balance, period amounts and year totals are
            // all zero. A row with a zero ending balance but non-zero year totals is still
            // written.
            if (isZero(amount)) {
                continue;
            }
            String[] key = item.getKey().split("\\|");
            DynamicObject balance = BusinessDataServiceHelper.newDynamicObject(BALANCE);
            balance.set("org", orgId);
            balance.set("booktype", bookTypeId);
            balance.set("period", periodId);
            balance.set("account", Long.valueOf(key[0]));
            balance.set("assgrp", Long.valueOf(key[1]));
            balance.set("currency", Long.valueOf(key[2]));
            balance.set("beginlocal", amount[0]);
            balance.set("debitlocal", amount[1]);
            balance.set("creditlocal", amount[2]);
            balance.set("yeardebitlocal", amount[3]);
            balance.set("yearcreditlocal", amount[4]);
            balance.set("endlocal", amount[0].add(amount[1]).subtract(amount[2]));
            SaveServiceHelper.save(new DynamicObject[]{balance});
        }
    }

    private static BigDecimal[] amounts(Map<String, BigDecimal[]> amounts, String key) {
        // The five slots are, in order: opening, period debit, period credit, year debit, year
        // credit.
        return amounts.computeIfAbsent(key, k -> new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO});
    }

    /**
     * Works for arrays of any length; CashflowCalculator reuses it for its two-slot arrays.
     */
    static boolean isZero(BigDecimal[] amounts) {
        for (BigDecimal amount : amounts) {
            if (amount.signum() != 0) {
                return false;
            }
        }
        return true;
    }
}
