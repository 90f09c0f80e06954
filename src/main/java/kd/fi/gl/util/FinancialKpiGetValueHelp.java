/*
 * Computes report item values for KPIs. Each public method picks a report unit and a reader that
 * turns one source code prefix into two amounts. itemValues sums those amounts over the item's
 * source prefixes and keys them by item number plus column. The balance sheet, income and tax
 * readers go through accountAmount, which finds the table's accounts by code prefix, takes each
 * account's direction, and sums one balance figure over the chosen orgs, book type and period. The
 * cash flow reader sums cash flow rows for the items matching the prefix. Every prefix runs its
 * own queries.
 */
package kd.fi.gl.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 财务指标取数：报表项目（gl_manage_rptitem）在所选组织、账簿类型、科目表和期间的报表值。
 * 项目编码后加一位列号作为取数键：1 为期末余额（资产负债表）或本期金额，2 为年初余额或本年累计。
 * 项目的来源 source 是逗号分隔的科目（现金流量表为现金流量项目）编码前缀，前缀带“-”的减去
 */
public class FinancialKpiGetValueHelp {

    private static final String RPTITEM = "gl_manage_rptitem";

    private static final String ACCT_BALANCE = "gl_acctbalance";

    /** 按科目余额和科目方向取一个金额 */
    private interface AmountOf {
        /**
         * dc is 1 for debit-direction accounts and -1 for credit-direction accounts, as set in
         * accountAmount.
         */
        BigDecimal of(DynamicObject balance, int dc);
    }

    /** 按来源编码前缀取两列金额 */
    private interface ItemReader {
        /**
         * Returns the two column amounts for one prefix: index 0 is column 1 and index 1 is column
         * 2.
         */
        BigDecimal[] read(String prefix);
    }

    /**
     * 全是数字
     */
    public static boolean isDigit(String text) {
        // Null or empty text does not count as digits; only text whose every character passes
        // Character.isDigit does.
        return text != null && !text.isEmpty() && text.chars().allMatch(Character::isDigit);
    }

    /**
     * 资产负债表：期末余额、年初余额（本年第一个期间的期初），按科目方向取正
     */
    public static Map<String, BigDecimal> getBalanceValue(List<Long> orgIds, Set<Long> childOrgSet, Long orgViewId, Long bookTypeId,
                                                          Long accTableId, Long periodTypeId, Long periodId, int amtprecision) {
        Set<Long> orgs = orgs(orgIds, childOrgSet);
        // Column 2 reads the opening balance of the year's first period; when that period or the
        // given period is not found, accountAmount returns zero for it.
        Long yearFirstPeriodId = yearFirstPeriod(periodTypeId, periodId);
        return itemValues("gl_balancesheet", amtprecision, prefix -> new BigDecimal[]{
            accountAmount(orgs, bookTypeId, accTableId, periodId, prefix, (b, dc) -> b.getBigDecimal("endlocal").multiply(BigDecimal.valueOf(dc))),
            accountAmount(orgs, bookTypeId, accTableId, yearFirstPeriodId, prefix, (b, dc) -> b.getBigDecimal("beginlocal").multiply(BigDecimal.valueOf(dc)))});
    }

    /**
     * 利润表：本期金额、本年累计。按方向一侧取数时借方科目取借方发生、贷方科目取贷方发生（不受期末结转抵消），否则取净发生额
     */
    public static Map<String, BigDecimal> getIncomeValue(List<Long> orgIds, Set<Long> childOrgSet, Long orgViewId, Long bookTypeId,
                                                         Long accTableId, Long periodTypeId, Long periodId, int amtprecision, boolean dcSideOnly) {
        Set<Long> orgs = orgs(orgIds, childOrgSet);
        // Both columns read the same period's balance rows; the year fields hold the cumulative
        // figure.
        return itemValues("gl_showincome", amtprecision, prefix -> new BigDecimal[]{
            accountAmount(orgs, bookTypeId, accTableId, periodId, prefix, occurrence("debitlocal", "creditlocal", dcSideOnly)),
            accountAmount(orgs, bookTypeId, accTableId, periodId, prefix, occurrence("yeardebitlocal", "yearcreditlocal", dcSideOnly))});
    }

    /**
     * 税务报表：科目的本期、本年累计净发生额
     */
    public static Map<String, BigDecimal> getTaxShowValue(List<Long> orgIds, Set<Long> childOrgSet, Long orgViewId, Long bookTypeId,
                                                          Long accTableId, Long periodTypeId, Long periodId, int amtprecision) {
        Set<Long> orgs = orgs(orgIds, childOrgSet);
        // Works like the income report with dcSideOnly false, so both columns are net amounts
        // signed by account direction.
        return itemValues("gl_taxshow", amtprecision, prefix -> new BigDecimal[]{
            accountAmount(orgs, bookTypeId, accTableId, periodId, prefix, occurrence("debitlocal", "creditlocal", false)),
            accountAmount(orgs, bookTypeId, accTableId, periodId, prefix, occurrence("yeardebitlocal", "yearcreditlocal", false))});
    }

    /**
     * 现金流量表：现金流量项目的本期金额、本年累计
     */
    public static Map<String, BigDecimal> getCashFlowStatValue(List<Long> orgIds, Set<Long> childOrgSet, Long orgViewId, Long bookTypeId,
                                                               Long accTableId, Long periodTypeId, Long periodId, int amtprecision) {
        Set<Long> orgs = orgs(orgIds, childOrgSet);
        return itemValues("gl_cashflowstat", amtprecision, prefix -> {
            Set<Long> items = new HashSet<>();
            // Cash flow items are matched by number prefix across all of bd_cashflowitem, without
            // an account table filter.
            for (DynamicObject item : QueryServiceHelper.query("bd_cashflowitem", "id", new QFilter("number", "like", prefix + "%").toArray())) {
                items.add(item.getLong("id"));
            }
            BigDecimal[] sums = {BigDecimal.ZERO, BigDecimal.ZERO};
            for (DynamicObject row : QueryServiceHelper.query("gl_cashflow", "amountlocal,yearamountlocal", new QFilter[]{
                new QFilter("org", "in", orgs), new QFilter("booktype", "=", bookTypeId), new QFilter("period", "=", periodId),
                new QFilter("cfitem", "in", items)})) {
                // Column 1 sums the period amounts and column 2 the year amounts of the matching
                // cash flow rows.
                sums[0] = sums[0].add(row.getBigDecimal("amountlocal"));
                sums[1] = sums[1].add(row.getBigDecimal("yearamountlocal"));
            }
            return sums;
        });
    }

    private static Map<String, BigDecimal> itemValues(String rptUnit, int amtprecision, ItemReader reader) {
        Map<String, BigDecimal> values = new HashMap<>();
        // Every item of the report unit gets both columns, even when its sources match nothing.
        for (DynamicObject item : QueryServiceHelper.query(RPTITEM, "number,source", new QFilter("rptunit", "=", rptUnit).toArray())) {
            BigDecimal[] sums = {BigDecimal.ZERO, BigDecimal.ZERO};
            // source must not be null. It is a comma list, and a leading minus subtracts that
            // prefix's amounts.
            for (String part : item.getString("source").split(",")) {
                String prefix = part.trim();
                boolean minus = prefix.startsWith("-");
                // Example: source "1001, -1012", where 1001 gives (500, 400) and 1012 gives (80,
                // 60), yields (420, 340); blank parts such as one after a trailing comma are
                // skipped.
                prefix = minus ? prefix.substring(1).trim() : prefix;
                if (prefix.isEmpty()) {
                    continue;
                }
                BigDecimal[] amounts = reader.read(prefix);
                for (int i = 0; i < sums.length; i++) {
                    sums[i] = minus ? sums[i].subtract(amounts[i]) : sums[i].add(amounts[i]);
                }
            }
            for (int i = 0; i < sums.length; i++) {
                // Keys are item number plus column, so item A01 gives A011 and A012. Each total is
                // rounded half up to amtprecision, so 12.345 at precision 2 becomes 12.35.
                values.put(item.getString("number") + (i + 1), sums[i].setScale(amtprecision, RoundingMode.HALF_UP));
            }
        }
        return values;
    }

    /** 科目表中编码以前缀开头的科目，在所选组织、账簿类型和期间的科目余额中取数之和 */
    private static BigDecimal accountAmount(Set<Long> orgs, Long bookTypeId, Long accTableId, Long periodId, String prefix, AmountOf amountOf) {
        Map<Long, Integer> dcs = new HashMap<>();
        for (DynamicObject account : QueryServiceHelper.query("bd_accountview", "id,dc",
                new QFilter[]{new QFilter("accounttable", "=", accTableId), new QFilter("number", "like", prefix + "%")})) {
            // A dc of -1 marks a credit account; any other value counts as debit.
            dcs.put(account.getLong("id"), "-1".equals(account.getString("dc")) ? -1 : 1);
        }
        BigDecimal sum = BigDecimal.ZERO;
        // When no account matches or there is no period, the result is zero and no balances are
        // queried.
        if (dcs.isEmpty() || periodId == null) {
            return sum;
        }
        for (DynamicObject balance : QueryServiceHelper.query(ACCT_BALANCE, "account,beginlocal,debitlocal,creditlocal,yeardebitlocal,yearcreditlocal,endlocal",
                new QFilter[]{new QFilter("org", "in", orgs), new QFilter("booktype", "=", bookTypeId), new QFilter("period", "=", periodId),
                    new QFilter("account", "in", dcs.keySet())})) {
            // The balance filter limits accounts to the matched ids, so every row finds its
            // direction in dcs.
            sum = sum.add(amountOf.of(balance, dcs.get(balance.getLong("account"))));
        }
        return sum;
    }

    private static AmountOf occurrence(String debit, String credit, boolean dcSideOnly) {
        // With dcSideOnly, a debit account takes its debit side and a credit account its credit
        // side; otherwise the amount is net debit minus credit times dc. A credit account with
        // debit 30 and credit 100 gives 100 side-only and (30-100)*-1 = 70 net.
        return (b, dc) -> dcSideOnly ? b.getBigDecimal(dc > 0 ? debit : credit)
            : b.getBigDecimal(debit).subtract(b.getBigDecimal(credit)).multiply(BigDecimal.valueOf(dc));
    }

    private static Set<Long> orgs(List<Long> orgIds, Set<Long> childOrgSet) {
        // orgIds must not be null. Child orgs are added when given, and the set removes
        // duplicates.
        Set<Long> orgs = new HashSet<>(orgIds);
        if (childOrgSet != null) {
            orgs.addAll(childOrgSet);
        }
        return orgs;
    }

    /** 期间所在年度的第一个期间 */
    private static Long yearFirstPeriod(Long periodTypeId, Long periodId) {
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "periodyear", new QFilter("id", "=", periodId).toArray());
        if (period == null) {
            return null;
        }
        // The first period is the one with the lowest period number for the same period type and
        // year; if none is found, the result is null.
        DynamicObjectCollection first = QueryServiceHelper.query("bd_period", "id", new QFilter[]{new QFilter("periodtype", "=", periodTypeId),
            new QFilter("periodyear", "=", period.getInt("periodyear"))}, "periodnumber", 1);
        return first.isEmpty() ? null : first.get(0).getLong("id");
    }
}
