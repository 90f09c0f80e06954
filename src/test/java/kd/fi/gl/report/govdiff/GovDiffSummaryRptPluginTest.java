/*
 * Tests the government difference summary report. Drilling from an amount opens the difference
 * records for that period or for the year to date. Rows are indented by level, and in a per-org
 * multi-org query only leaf org rows get links. During an export, org rows keep their item names.
 */
package kd.fi.gl.report.govdiff;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Runner;

class GovDiffSummaryRptPluginTest {

    /**
     * Loads the data, selects org 101 and opens the report.
     */
    private static final String OPEN = "data data/govdiffsum.json\norg 101\n"
        + "open gl_rpt_govdiff_sum kd.fi.gl.report.govdiff.GovDiffSummaryRptPlugin\n";

    /**
     * Group org 100, book type 11, period type 1 and start period 202402.
     */
    private static final String GROUP = "set orgs 100\nset booktype 11\nset periodtype 1\nset startperiod 202402\n";

    /**
     * Two level-2 rows of item 72, one for org 101 and one without an org.
     */
    private static final String LEAF_ROWS = "rptrows reportlistap [{\"level\": 2, \"numname\": \"D1.01 Grants\", \"orgid\": 101, \"diffitemid\": 72,"
        + " \"amount\": 30, \"yearamount\": 40}, {\"level\": 2, \"numname\": \"D1.01 Grants\", \"diffitemid\": 72, \"amount\": 10, \"yearamount\": 20}]\n";

    @Test
    void drillsFromAnAmountToTheItemsRecordsOfThePeriodOrTheYear() {
        // Links row 0's period amount first, then its year amount.
        String out = Runner.run(OPEN + GROUP + "set showorg true\n" + LEAF_ROWS
            + "rptlink reportlistap amount 0\nrptlink reportlistap yearamount 0\n");
        // The period drill covers 1 to 29 February 2024.
        assertTrue(out.contains("form shown: bos_list (MainNewTabPage) params {booktype=11, periods=[202402, 202401], org=101,"
            + " bookeddate=[2024-02-01, 2024-02-29], diffitemid=72, sourceform=gl_rpt_govdiff_sum}\n  list gl_govdiffrecord"), out);
        // The year drill starts on 1 January and keeps the same end date.
        assertTrue(out.contains("periods=[202402, 202401], org=101, bookeddate=[2024-01-01, 2024-02-29], diffitemid=72"), out);
    }

    @Test
    void indentsItemsAndShowsLinksOnlyOnLeafOrgRowsOfAMultiOrgQueryByOrg() {
        // Shows the defaults, then the group settings, then rows with show-org off and then on.
        String out = Runner.run(OPEN + "show\n" + GROUP + "show\n"
            + "rptrows reportlistap [{\"level\": 1, \"numname\": \"D1 Income\", \"diffitemid\": 71, \"amount\": 30, \"yearamount\": 50},"
            + " {\"level\": 2, \"numname\": \"D1.01 Grants\", \"orgid\": 101, \"diffitemid\": 72, \"amount\": 30, \"yearamount\": 0}]\n"
            + "set showorg true\n" + LEAF_ROWS);
        // By default the orgs field holds the current org, 101.
        assertTrue(out.contains("  orgs = [HQ #101]\n"), out);
        assertTrue(out.contains("  startperiod = 2024-02 #202402\n  endperiod = 2024-02 #202402\n"), out);
        assertTrue(out.contains("  labelap visible\n  showorg visible\n"), out);
        // Without show-org the level-1 name is indented eight spaces, row 1 has no name and every
        // amount is unlinked.
        assertTrue(out.contains("[0] level=1, numname=        D1 Income, diffitemid=D1 #71, amount=30, yearamount=50\n"
            + "  [1] level=2, orgid=HQ #101, diffitemid=D1.01 #72, amount=30, yearamount=0\n"
            + "  [0] amount shows <nolink>30\n  [0] yearamount shows <nolink>50\n  [1] amount shows <nolink>30\n> set showorg"), out);
        // With show-org the level-2 item name is indented sixteen spaces, and the row without an
        // org stays unlinked.
        assertTrue(out.contains("numname=                D1.01 Grants, diffitemid=D1.01 #72, amount=10, yearamount=20\n"
            + "  [1] amount shows <nolink>10\n  [1] yearamount shows <nolink>20\n"), out);
        // Row 0, which has org 101, is a leaf org row, so its amounts are not marked unlinked.
        assertFalse(out.contains("[0] amount shows <nolink>30\n  [0] yearamount shows <nolink>40"), out);
    }

    @Test
    void anExportKeepsTheItemNameOfOrgRowsUntilTheExportEnds() {
        String row = "rptrows reportlistap [{\"level\": 2, \"numname\": \"D1.01 Grants\", \"orgid\": 101, \"diffitemid\": 72, \"amount\": 30}]\n";
        // Rows are shaped once while the export is pending and again after it finishes.
        String out = Runner.run(OPEN + GROUP + "item exportexcel\n" + row + "op exportexcel\n" + row);
        assertTrue(out.contains("[0] level=2, numname=                D1.01 Grants, orgid=HQ #101,"), out);
        // the host's export shapes the rows again, with the item names
        assertTrue(out.contains("> op exportexcel\nreport columns: [amount, yearamount]\nreport exported: 1 rows\n"
            + "  [0] level=2, numname=                D1.01 Grants,"), out);
        // Once the export is over, the org row loses its item name again.
        assertTrue(out.endsWith("reportlistap: 1 rows\n  [0] level=2, orgid=HQ #101, diffitemid=D1.01 #72, amount=30, yearamount=0\n"
            + "  [0] amount shows <nolink>30\n"), out);
    }
}
