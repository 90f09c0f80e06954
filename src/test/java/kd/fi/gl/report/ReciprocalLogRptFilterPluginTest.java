/*
 * Drives the reciprocal log filter plugin on its own: default periods, the period, account and
 * dimension lookups, the end period's choice of account version, and how log rows get running
 * balances, both sides' voucher data and the voucher link. The row tests feed rptrows straight
 * after BOOK, with no query.
 */
package kd.fi.gl.report;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Runner;

class ReciprocalLogRptFilterPluginTest {

    private static final String FORM = "data data/recilog.json\nopen gl_rpt_reciprocal_log kd.fi.gl.report.ReciprocalLogRptFilterPlugin\n";
    private static final String BOOK = "set org 101\nset accounttable 21\nset booktype 11\n";

    @Test
    void periodsStartAtTheFirstEndedInitAndPickersFollowIt() {
        // After the book is set, the start-period lookup, the account lookup and the
        // dimension-type lookup of a new entry row are each opened.
        String out = Runner.run(FORM + BOOK + "show\nf7 startperiod\nf7 account\nset account 1001\naddrow entryentity\nf7 fieldname 0\n");
        // The currency combo lists the combined base currency ahead of the currencies.
        assertTrue(out.contains("combo currency items [basecurrency 综合本位币, 1 Yuan, 2 Dollar]\n"), out);
        // the earliest ended initialization (Feb) is the default range
        assertTrue(out.contains("  startperiod = 2024-02 #2402\n  endperiod = 2024-02 #2402\n"), out);
        // The start-period lookup lists periods from 2402 onward.
        assertTrue(out.contains("f7 startperiod list bd_period filters [id >= 2402]\n  2024-02 #2402 Feb 2024\n  2024-03 #2403 Mar 2024\n"), out);
        // accounts: leaf and initialization ended by the end period (Payables ends in March, Other payables never)
        assertTrue(out.contains("filters [isleaf = true AND (masterid in [1001] AND (accounttable = 21))]\n  1122 #1001 Receivables\n"
            + "  1122 #1011 Receivables (new)\n  1122 #1021 Receivables (Feb-Mar)\n>"), out);
        // dimension types: only the ones the chosen account checks
        assertTrue(out.endsWith("f7 fieldname list bd_asstacttype filters [id in [31]]\n  CUS #31 Customer\n"), out);
    }

    @Test
    void theEndPeriodTakesTheAccountVersionInForceAndIsNeededForTheAccountPicker() {
        // The account and end-period lookups are opened before the book is set; afterwards end
        // period 2403 resolves account 1001 to version 1011.
        String out = Runner.run(FORM + "f7 account\nf7 endperiod\n" + BOOK + "set account 1001\nset endperiod 2403\nshow\n");
        assertTrue(out.contains("> f7 account\ntip: 结束期间不能为空。\nf7 account cancelled\n"), out);
        // no org or book yet: no period qualifies
        assertTrue(out.contains("f7 endperiod list bd_period filters [id < 0]\n>"), out);
        assertTrue(out.contains("  endperiod = 2024-03 #2403\n  account = [1122 #1011]\n"), out);
    }

    /**
     * Three log rows: entry 801 written off by 802 for 30, then by 803 for 50, and entry 804
     * written off by 802 for nothing.
     */
    @Test
    void logRowsGetRunningBalancesAndBothSidesVouchers() {
        // showfullname unset: off, account names
        String out = Runner.run("data data/recilog.json\ndata data/recilogrows.json\n"
            + "open gl_rpt_reciprocal_log kd.fi.gl.report.ReciprocalLogRptFilterPlugin\n" + BOOK
            + "rptrows reportlistap [{\"id\": 801, \"writeoffentry\": 802, \"accountid\": 1011, \"writeofffor\": 30, \"writeofflocal\": 30}, "
            + "{\"id\": 801, \"writeoffentry\": 803, \"accountid\": 1011, \"writeofffor\": 50, \"writeofflocal\": 50}, "
            + "{\"id\": 804, \"writeoffentry\": 802, \"accountid\": 1001, \"writeofffor\": 0, \"writeofflocal\": 0}]\n"
            + "link reciprocalvoucherno 0\nlink writeoffvoucherno 1\nlink reciprocalvoucherno 2\n");
        // the buyer entry of 100 is written off by 30, then by 50: balances 70 and 20
        assertTrue(out.contains("reciprocalfor=100, reciprocallocal=100, balfor=70, ballocal=70, reciprocalvoucherno=0001, reciprocalvoucheruser=clerk #2, "
            + "bookeddate=2024-02-10, bizdate=2024-02-09, buyervoucherid=9001, edescription=sale, businessnum=B1, accountnumber=1122, "
            + "accountname=Receivables (new), recibookeddate=2024-03-05, writeoffvoucherid=9002, writeoffvoucherno=0007, writeoffvoucheruser=boss #3\n"), out);
        // an opening write-off side takes its record's date; an opening buyer takes its record's data and the init record's account
        assertTrue(out.contains("reciprocalfor=70, reciprocallocal=70, balfor=20, ballocal=20, ") && out.contains("recibookeddate=2023-12-31, writeoffvoucherid=0\n"), out);
        // Entry 804's row keeps its balance of 20 since nothing was written off, and carries the
        // plain account name because showfullname is off.
        assertTrue(out.contains("balfor=20, ballocal=20, bookeddate=2023-12-31, buyervoucherid=0, businessnum=OB2, accountnumber=1122, accountname=Receivables, "), out);
        // The reciprocal voucher link opens the buyer voucher 9001 with the org as a parameter.
        assertTrue(out.contains("> link reciprocalvoucherno 0\nform shown: gl_voucher (MainNewTabPage) params {org=101} pk 9001\n"), out);
        // no voucher on an opening side: nothing opens
        assertTrue(out.endsWith("> link writeoffvoucherno 1\n> link reciprocalvoucherno 2\n"), out);
    }

    @Test
    void aWriteOffEntryWithoutItsRecordLeavesItsDateEmpty() {
        // Write-off entry 999 has no record in the data, yet the buyer's balance still drops from
        // 100 to 70.
        String out = Runner.run("data data/recilog.json\ndata data/recilogrows.json\n"
            + "open gl_rpt_reciprocal_log kd.fi.gl.report.ReciprocalLogRptFilterPlugin\n" + BOOK
            + "rptrows reportlistap [{\"id\": 801, \"writeoffentry\": 999, \"accountid\": 1011, \"writeofffor\": 30, \"writeofflocal\": 30}]\n");
        // The row must end at writeoffvoucherid=0, with no write-off date before it.
        assertTrue(out.endsWith("balfor=70, ballocal=70, reciprocalvoucherno=0001, reciprocalvoucheruser=clerk #2, bookeddate=2024-02-10, "
            + "bizdate=2024-02-09, buyervoucherid=9001, edescription=sale, businessnum=B1, accountnumber=1122, accountname=Receivables (new), "
            + "writeoffvoucherid=0\n"), out);
    }
}
