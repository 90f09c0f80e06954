/*
 * Drives the reciprocal analysis report form through scripted sessions and checks the transcript
 * text that Runner.run returns. It covers what the account picker needs before it opens and the
 * filter it applies. It also checks which account version is chosen for an end period and the
 * message sent to the embedded frame on each query.
 */
package kd.fi.gl.report;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Runner;

class ReciprocalQingFormRptTest {

    /**
     * Shared session prefix that loads the data set, selects org 101 and opens the form with its
     * plugin; each test appends its own commands.
     */
    private static final String FORM = "data data/recilog.json\norg 101\nopen gl_rpt_reciprocal_qing kd.fi.gl.report.ReciprocalQingFormRpt\n";

    @Test
    void theAccountPickerOffersCheckedLeafAccountsWhoseInitializationEnded() {
        // The first picker call has no end period and the second uses book type 12, so both are
        // cancelled with a tip; only the third call, on book type 11, lists accounts.
        String out = Runner.run(FORM + "show\nf7 account\nset booktype 12\nset accounttable 21\nset endperiod 2403\nf7 account\n"
            + "set booktype 11\nf7 account\n");
        // After the first show, the org defaults to 101, the analysis frame starts hidden and the
        // currency list begins with the base-currency entry.
        assertTrue(out.contains("  org = N #101\n") && out.contains("  qinganalysisap hidden\n  currency items [综合本位币=basecurrency, Yuan=1, Dollar=2]\n"), out);
        assertTrue(out.contains("> f7 account\ntip: 结束期间不能为空。\nf7 account cancelled\n"), out);
        assertTrue(out.contains("> f7 account\ntip: 账簿不能为空。\nf7 account cancelled\n"), out);
        // Payables ended in March but checks no dimension; Other payables never ended
        assertTrue(out.endsWith("filters [masterid in [1001, 2202], isleaf = true AND (accheck = true)]\n"
            + "  1122 #1001 Receivables\n  1122 #1011 Receivables (new)\n  1122 #1021 Receivables (Feb-Mar)\n"), out);
    }

    @Test
    void aRenumberedAccountTakesTheVersionInForceAtTheEndPeriod() {
        // Renumbering account 1011 to 1121 means that at end period 2402 the chosen 1001 resolves
        // to the version still numbered 1122, which is id 1021.
        String out = Runner.run(FORM + "sql UPDATE t_bd_account SET fnumber = '1121' WHERE fid = 1011\nset booktype 11\nset accounttable 21\n"
            + "set account 1001\nset endperiod 2402\nshow\n");
        assertTrue(out.contains("  account = [1122 #1021]\n"), out);
    }

    @Test
    void eachQueryShowsTheFrameAndAsksItToExtractAgain() {
        // The script queries twice with a show in between, so the frame message and row count
        // appear once before that show and once at the very end.
        String out = Runner.run(FORM + "set booktype 11\nset accounttable 21\nset account 1001\nset endperiod 2402\nshow\nquery\nshow\nquery\n");
        // a new end period takes the account version in force then
        assertTrue(out.contains("  account = [1122 #1021]\n"), out);
        assertTrue(out.contains("frame qinganalysisap message reExtractData\nreport rows: 0\n> show\n"), out);
        assertTrue(out.contains("  qinganalysisap visible\n"), out);
        assertTrue(out.endsWith("frame qinganalysisap message reExtractData\nreport rows: 0\n"), out);
    }
}
