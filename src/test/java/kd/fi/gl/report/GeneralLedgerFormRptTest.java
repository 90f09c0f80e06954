/*
 * Drives GeneralLedgerFormRpt over a general-ledger query for org 101, book 11 and periods 2401 to
 * 2402, checking the drill-down links of returned rows, the balance display by account direction
 * and the catalogue print's dependence on cached ledger data. ROWS is a reusable rptrows command,
 * fed once or twice per test.
 */
package kd.fi.gl.report;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Runner;

class GeneralLedgerFormRptTest {

    private static final String GL = "data data/rptprint.json\norg 101\nopen gl_rpt_generalledger kd.fi.gl.report.GeneralLedgerFormRpt\n"
        + "set booktype 11\nset startperiod 2401\nset endperiod 2402\nquery\n";
    /**
     * Row 0 is a summary row (orderStr "2") of period 2401, row 1 has orderStr "3" and period
     * 2402, and row 2 is a summary row with no period and a zero balance.
     */
    private static final String ROWS = "rptrows reportlistap [{\"acct\": 1001, \"accountnumber\": \"1001\", \"currencyid\": 1, \"period\": 2401, "
        + "\"orderStr\": \"2\", \"endlocal\": 100, \"endfor\": 100, \"direction\": \"1\"}, {\"acct\": 1122, \"accountnumber\": \"1122\", "
        + "\"currencyid\": 1, \"period\": 2402, \"orderStr\": \"3\", \"endlocal\": 50, \"endfor\": 0, \"direction\": \"1\"}, "
        + "{\"acct\": 1002, \"accountnumber\": \"1002\", \"currencyid\": 1, \"orderStr\": \"2\", \"endlocal\": 0, \"direction\": \"1\"}]\n";

    @Test
    void linksOpenTheSubledgerOfTheRowsAccountCurrencyAndPeriod() {
        String out = Runner.run(GL + ROWS + "link accountnumber 0\nlink currencyname 1\nlink period 0\nlink period 2\n");
        // only summary rows (orderStr 2) link their period
        assertTrue(out.contains("  [1] no links: [period]\n>"), out);
        // Every subledger drill opens in a new tab with the org list and book type first, followed
        // by the filter fields checked below.
        String shown = "form shown: gl_rpt_subledger (MainNewTabPage) params {} filter {orgs=[101], booktype=11, ";
        // The account link keeps the queried period range and passes only the row's account.
        assertTrue(out.contains("> link accountnumber 0\n" + shown + "startperiod=2401, endperiod=2402, accounttable=0, account=1001}\n"), out);
        // The currency link adds the row's currency id to the same range.
        assertTrue(out.contains("> link currencyname 1\n" + shown + "startperiod=2401, endperiod=2402, accounttable=0, account=1122, currency=1}\n"), out);
        // The period link narrows both start and end to the row's period 2401.
        assertTrue(out.contains("> link period 0\n" + shown + "startperiod=2401, endperiod=2401, accounttable=0, account=1001, currency=1}\n"), out);
        // a row without a period opens nothing
        assertTrue(out.endsWith("> link period 2\n"), out);
    }

    @Test
    void balancesFollowTheAccountsDirectionWhenTheOrgAsksForIt() {
        // ROWS is fed before and after the org parameter showbyaccountdc is set, so the first dump
        // shows raw values and the second the adjusted ones.
        String out = Runner.run(GL + ROWS + "sql INSERT INTO t_bos_sysparam VALUES ('83bfebc8000017ac', 101, 'showbyaccountdc', 'true')\n" + ROWS);
        // Without the parameter, row 1 keeps its endlocal of 50 and direction 1.
        assertTrue(out.contains("  [1] acct=1122 #1122, accountnumber=1122, currencyid=CNY #1, period=2024-02 #2402, orderStr=3, endlocal=50, endfor=0, direction=1\n"), out);
        // a debit balance of a credit account shows negative with the account's direction; a zero balance has none
        String shown = out.substring(out.indexOf("> sql"));
        assertTrue(shown.contains("  [1] acct=1122 #1122, accountnumber=1122, currencyid=CNY #1, period=2024-02 #2402, orderStr=3, endlocal=-50, endfor=0, direction=-1\n"), shown);
        assertTrue(shown.contains("  [2] acct=1002 #1002, accountnumber=1002, currencyid=CNY #1, orderStr=2, endlocal=0, endfor=0, direction=0\n"), shown);
    }

    @Test
    void aQueryDropsTheCatalogueThePrintCached() {
        // The ledger print caches data that the catalogue print needs; the query in between drops
        // it, so the catalogue print must throw and print no reportlist data.
        String out = Runner.run("data data/rptprint.json\norg 101\n"
            + "open gl_rpt_generalledger kd.fi.gl.report.GeneralLedgerFormRpt\nset booktype 11\n"
            + "print gl_prt_generalledger kd.fi.gl.report.GeneralLedgerCatalogueAcctSplitPlugin\nquery\n"
            + "print gl_prt_generalledger_catalogue kd.fi.gl.report.GeneralLedgerRptCataloguePrint\n");
        assertTrue(out.contains("exception: KDBizException: 请先打印总分类账数据，再来打印目录。"), out);
        assertFalse(out.contains("print data reportlist: "), out);
    }
}
