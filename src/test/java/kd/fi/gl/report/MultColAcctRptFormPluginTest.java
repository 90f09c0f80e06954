/*
 * Drives the multi-column ledger form plugin over three data files: the scheme lookup and what a
 * chosen scheme fills in, the query's checks on the scheme, and how returned rows get totals,
 * dates and voucher links. REPORT opens the form and BOOK sets org 101, book type 12 and account
 * table 21, which the scheme lookup and account resolution depend on.
 */
package kd.fi.gl.report;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Runner;

class MultColAcctRptFormPluginTest {

    private static final String REPORT = "data data/multcol.json\ndata data/multcol-schemes.json\ndata data/multcolrpt.json\n"
        + "open gl_rpt_multicolumn kd.fi.gl.report.MultColAcctRptFormPlugin\n";
    private static final String BOOK = "set org 101\nset booktype 12\nset accounttable 21\n";

    @Test
    void aChosenSchemeSetsItsAccountsAndThePanel() {
        // Scheme 802 is picked with no end period, then scheme 801 after end period 2401 is set.
        String out = Runner.run(REPORT + BOOK + "f7 scheme\nreturn rows 802\nshow\nset endperiod 2401\nf7 scheme\nreturn rows 801\nshow\n");
        // The scheme lookup is filtered by the chosen org and book type.
        assertTrue(out.contains("f7 scheme list gl_multcol_scheme filters [org = 101, booktype = 12]\n"), out);
        // an account scheme (type 0) without an end period: the scheme's own account ids, and the format panel shows
        assertTrue(out.contains("  scheme = S2 #802\n  account = [1122.01 #1002]\n") && out.contains("  rptformatpal visible\n"), out);
        // with an end period the scheme's account number finds every account of that number in the org's table
        assertTrue(out.contains("  scheme = S1 #801\n  account = [1122 #1001, 1122 #1011]\n"), out);
        // After the second pick the end period stays and the format panel is hidden, which must be
        // the last output.
        assertTrue(out.contains("  endperiod = 2024-01 #2401\n") && out.endsWith("  rptformatpal hidden\n"), out);
    }

    @Test
    void theSchemeLookupNeedsAnOrgAndAChangedBookClearsTheScheme() {
        // The first lookup runs before any org is set; after BOOK, scheme 802 is picked and
        // changing the book type to 11 must empty the scheme while book type and account table
        // remain.
        String out = Runner.run(REPORT + "f7 scheme\n" + BOOK + "f7 scheme\nreturn rows 802\nset booktype 11\nshow\n");
        assertTrue(out.contains("> f7 scheme\ntip: 请先选择组织。\nf7 scheme cancelled\n"), out);
        assertTrue(out.contains("  booktype = MAIN #11\n  accounttable = T1 #21\n  scheme = \n"), out);
    }

    @Test
    void theQueryNeedsAnExistingScheme() {
        // Three queries: with no scheme, with scheme 801, and after scheme 801's row is deleted
        // from t_gl_multcol_scheme, so the scheme is checked against the table at query time.
        String out = Runner.run(REPORT + "query\n" + BOOK + "f7 scheme\nreturn rows 801\nquery\n"
            + "sql delete from t_gl_multcol_scheme where fid = 801\nquery\n");
        assertTrue(out.contains("> query\nreport columns: []\ntip: 请先选择多栏账方案。\nreport query refused\n"), out);
        assertTrue(out.contains("> query\nreport columns: []\nreport query: custom params {}\n"), out);
        assertTrue(out.endsWith("> query\nreport columns: []\ntip: 多栏账方案[Scheme one]已被删除，请重新设置相关报表方案中的多栏账方案。\nreport query refused\n"), out);
    }

    @Test
    void rowsGetTotalsWithoutSubtotalsAndSummariesTheirPeriodsEndDate() {
        // Row 1 shows how totals form: fd_a 10 plus fd_b 5 gives debittotal 15, fd_b_subtotal 5 is
        // not added, and fc_a 3 gives credittotal 3; row 0 gets debittotal 1 from fd_a.
        String out = Runner.run(REPORT + BOOK + "set periodtype 1\nset startperiod 2401\nset endperiod 2402\nf7 scheme\nreturn rows 802\nquery\n"
            + "rptrows reportlistap [{\"datatype\": \"0\", \"period\": 2401, \"dc\": \"-1\", \"amountBal\": 100, \"fd_a\": 1}, "
            + "{\"datatype\": \"1\", \"period\": 2401, \"voucherid\": 9001, \"billno\": \"0001\", \"fd_a\": 10, \"fd_b\": 5, \"fd_b_subtotal\": 5, \"fc_a\": 3}, "
            + "{\"datatype\": \"2\", \"period\": 2402, \"fd_a\": 10, \"fc_a\": 3}]\nlink billno 1\nlink billno 0\n");
        // the opening row loses its period; subtotal columns stay out of the totals
        assertTrue(out.contains("  [0] datatype=0, voucherid=0, dc=-1, amountBal=100, fd_a=1, fd_b=0, fd_b_subtotal=0, fc_a=0, debittotal=1, credittotal=0\n"), out);
        assertTrue(out.contains("billno=0001, amountBal=0, fd_a=10, fd_b=5, fd_b_subtotal=5, fc_a=3, debittotal=15, credittotal=3\n"), out);
        // The type 2 row of period 2402 gets bookeddate 2024-02-29, the last day of that period.
        assertTrue(out.contains("  [2] datatype=2, period=2024-02 #2402, bookeddate=2024-02-29, "), out);
        // The bill-number link opens the row's voucher 9001 with the org as a parameter.
        assertTrue(out.contains("> link billno 1\nform shown: gl_voucher (MainNewTabPage) params {org=101} pk 9001\n"), out);
        // a row without a voucher opens nothing
        assertTrue(out.endsWith("> link billno 0\n"), out);
    }
}
