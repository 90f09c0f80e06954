/*
 * Checks BalanceCarryOverReportPlugin on three points: carry-over contexts built from the selected
 * report rows and the voucher the generation dialog returns, the checks before a query, and the
 * start period picker. OPEN loads the fixture and opens the form. QUERY fills in org 11, book,
 * table, start period 202603 and business type 1, then runs the query whose rows later tests
 * select.
 */
package kd.fi.gl.report;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Runner;

class BalanceCarryOverReportPluginTest {

    private static final String OPEN = "data data/balcarryover.json\n"
        + "open gl_rpt_balancecarryover kd.fi.gl.report.BalanceCarryOverReportPlugin\n";

    private static final String QUERY = OPEN + "set org 11\nset booktype 1\nset accounttable 1\nset startperiod 202603\nset biztype 1\nquery\n";

    @Test
    void selectedRowBecomesACarryOverContextAndTheReturnedVoucherOpens() {
        // Row 0 gives one context holding its amounts, its three common dimension ids and its
        // amounts per extra currency; returning 9001 from the dialog opens that voucher.
        String out = Runner.run(QUERY + "selectrows reportlistap 0\nop genvoucher\nreturn 9001\n");
        assertTrue(out.contains("form shown: gl_genvch_carryover (Modal) params {contexts=[BalanceCarryOverContext{balanceId=1, orgId=11, "
            + "bookTypeId=1, accountTableId=1, accountMasterId=1122, assgrpId=0, currencyId=1, localCurrencyId=1, searchPeriodId=202603, "
            + "periodId=202603, debitFor=100, creditFor=0, debitLocal=100, creditLocal=0, comassistIds=[501, 0, 0], "
            + "assistDifferentMsg=AssistDifferentMsgContext{}, mulCurrencyIds={lc2=2}, debitMulCurAmounts={lc2=14}, creditMulCurAmounts={lc2=0}}]}"), out);
        assertTrue(out.contains("form shown: gl_voucher (MainNewTabPage) params {} pk 9001"), out);
    }

    @Test
    void noSelectionAndMixedCashOrProfitAccountsGiveNoVoucher() {
        // Generates with no selection, then with rows 0 and 1, rows 0 and 2, and row 1 alone.
        String out = Runner.run(QUERY + "op genvoucher\nselectrows reportlistap 0 1\nop genvoucher\nselectrows reportlistap 0 2\nop genvoucher\n"
            + "selectrows reportlistap 1\nop genvoucher\n");
        String[] ops = out.split("> op genvoucher\n");
        assertTrue(ops[1].contains("tip: 请选中一行再生成凭证。"), out);
        // Both mixed pairs are refused with the same tip.
        String mixed = "tip: 为保证现金流量表的准确性，现金和非现金科目、损益和非损益科目不可以生成一张余额结转凭证，请重新勾选后再试。";
        assertTrue(ops[2].contains(mixed) && ops[3].contains(mixed), out);
        // an unparsable dimension message leaves it out of the context
        assertTrue(ops[4].contains("accountMasterId=1001") && !ops[4].contains("assistDifferentMsg"), out);
    }

    @Test
    void queryNeedsABusinessTypeAndADimensionForSubordinatesAndFlagsCommonDimensions() {
        // Queries with no business type, with types 1 and 3 but no dimension, with type 1 alone,
        // and finally for org 12.
        String out = Runner.run(OPEN + "set org 11\nset booktype 1\nquery\nset biztype 1,3\nquery\nset biztype 1\nquery\nset org 12\nquery\n");
        String[] queries = out.split("> query\n");
        assertTrue(queries[1].contains("tip: 请选择业务类型。\nreport query refused"), out);
        assertTrue(queries[2].contains("tip: 业务类型选择“树形基础资料增加下级”时，必须指定一个核算维度，请选择核算维度。\nreport query refused"), out);
        // Org 11 flags common dimensions and returns three rows, while org 12 flags none and
        // returns no rows.
        assertTrue(queries[3].contains("showcomassist = true,") && queries[3].contains("report rows: 3"), out);
        assertTrue(queries[4].contains("showcomassist = false,") && queries[4].contains("report rows: 0"), out);
    }

    @Test
    void orgWithoutABookOfTheTypeQueriesWithoutCommonDimensions() {
        // Deleting org 12's book of type 1 makes its query run without common dimensions.
        String out = Runner.run(OPEN.replace("open", "sql DELETE FROM t_gl_accountbook WHERE fid = 2\nopen") + "set org 12\nset booktype 1\nset biztype 1\nquery\n");
        assertTrue(out.contains("showcomassist = false,") && out.contains("report rows: 0"), out);
    }

    @Test
    void startPeriodPickerOffersTheCurrentAndLaterAndOpenedPeriodsOnceOrgAndBookAreSet() {
        // The picker is unfiltered until both org and book are set.
        String out = Runner.run(OPEN + "set org 11\nf7 startperiod\nset booktype 1\nf7 startperiod\n");
        assertTrue(out.contains("> f7 startperiod\nf7 startperiod list bd_period filters []\n"), out);
        // With both set, it offers 202603 onward plus the opened period 202601, so 202602 is left
        // out.
        assertTrue(out.contains("filters [id >= 202603 OR (id in [202601])]\n  202601 #202601 2026-01\n  202603 #202603 2026-03\n"
            + "  202604 #202604 2026-04\n"), out);
    }
}
