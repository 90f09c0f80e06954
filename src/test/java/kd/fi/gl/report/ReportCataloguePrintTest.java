/*
 * Exercises the catalogue prints of the general ledger and the assist ledger. Each catalogue print
 * refuses until its ledger has been printed. After that it lists each account, or each account and
 * assist value pair, with the page on which it first appears.
 */
package kd.fi.gl.report;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Runner;

class ReportCataloguePrintTest {

    /**
     * Prefix that loads the print data, opens the general ledger with its plugin, fills org, book
     * type, periods 2401 to 2402 and currency 1, and then queries once.
     */
    private static final String GL = "data data/rptprint.json\n"
        + "open gl_rpt_generalledger kd.fi.gl.report.TotalCalculateRptFormPlugin\n"
        + "set org 101\nset booktype 11\nset startperiod 2401\nset endperiod 2402\nset currency 1\nquery\n";
    private static final String GL_CATALOGUE = "print gl_prt_generalledger_catalogue kd.fi.gl.report.GeneralLedgerRptCataloguePrint\n";
    /**
     * Expected leader padding in the general ledger catalogue's dot column.
     */
    private static final String DOTS = "....................................................";

    @Test
    void ledgerPrintRecordsEachAccountsFirstPageForTheCatalogue() {
        // The catalogue is printed once before the ledger and once after it, so the transcript
        // holds both the refusal and the page list.
        String out = Runner.run(GL + GL_CATALOGUE
            + "print gl_prt_generalledger kd.fi.gl.report.GeneralLedgerCatalogueAcctSplitPlugin\n" + GL_CATALOGUE);
        // before the ledger is printed there is no page map: the catalogue refuses
        assertTrue(out.contains("currency=Yuan}]\nexception: KDBizException: 请先打印总分类账数据，再来打印目录。\n"), out);
        // two accounts a page: 1001 and 1002 on page 1, 1122 on page 2
        assertTrue(out.contains("print data reportlist: [{account=1001 Cash, dot=" + DOTS + ", page=1}, {account=1002 Bank, dot="
            + DOTS + ", page=1}, {account=1122 Receivables, dot=" + DOTS + ", page=2}]\n"), out);
        assertTrue(out.contains("print data reporthead: [{org=North, booktype=Main, startperiod=Jan 2024, endperiod=Feb 2024, currency=Yuan}]"), out);
    }

    @Test
    void gridPrintSkipsTheTitleRowAndKeysNumberAndName() {
        // The grid print supplies the page map here, and its catalogue entries join number and
        // name without a space.
        String out = Runner.run(GL + "print gl_prt_generalledger_grid kd.fi.gl.report.GeneralLedgerCataloguePlugin\n" + GL_CATALOGUE);
        assertTrue(out.contains("print data reportlist: [{account=1001Cash, dot=" + DOTS + ", page=1}, {account=1002Bank, dot="
            + DOTS + ", page=1}, {account=1122Receivables, dot=" + DOTS + ", page=2}]\n"), out);
    }

    @Test
    void assistLedgerCatalogueListsAccountAndAssistPairsByFirstPage() {
        // One entry row asks for dimension 7 with values 31 and 32; the assist catalogue is
        // printed before and after the assist ledger.
        String out = Runner.run("data data/rptprint.json\nopen gl_rpt_subsidiaryledger\nset org 101\nset booktype 11\n"
            + "addrow entryentity\nset fieldname 7 0\nset value 31,32 0\nquery\n"
            + "print gl_prt_subsidiaryledger_catalogue kd.fi.gl.report.SubsiDiaryRptCataloguePrint\n"
            + "print gl_prt_subsidiaryledger kd.fi.gl.report.SubsiDiaryCataloguePlugin\n"
            + "print gl_prt_subsidiaryledger_catalogue kd.fi.gl.report.SubsiDiaryRptCataloguePrint\n");
        assertTrue(out.contains("exception: KDBizException: 请先打印辅助明细账数据，再来打印目录。\n"), out);
        // The assist catalogue's dot column is shorter than the general ledger's.
        String dots = "..........................";
        // rows 1,2 (1122 Acme) on page 1, rows 3 (1122 Zenith) and 4 (1002 Zenith) on page 2; a repeated pair keeps its first page
        assertTrue(out.contains("showassist=Customer:Acme,Zenith}]\nprint data reportlist: [{account=1122 Receivables, assistvalue=Acme, dot="
            + dots + ", page=1}, {account=1122 Receivables, assistvalue=Zenith, dot=" + dots + ", page=2}, {account=1002 Bank, assistvalue=Zenith, dot="
            + dots + ", page=2}]\n"), out);
    }
}
