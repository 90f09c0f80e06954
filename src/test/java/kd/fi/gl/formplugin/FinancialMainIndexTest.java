/*
 * Opens the financial KPI card form with report, org and period parameters and checks the values
 * it computes from stored balances. Each KPI fills a label, a progress bar, an industry-standard
 * line and one arrow comparing value to standard. The setbtn item opens the org's saved indicator
 * set, or its defaults, and the card recomputes when that modal closes.
 */
package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Runner;

class FinancialMainIndexTest {

    /**
     * Balances and KPI definitions come from two fixtures loaded in order.
     */
    private static final String DATA = "data data/ledger.json\ndata data/kpi.json\n";

    /**
     * orgs and childOrgs are passed as the host's literal list and set syntax. The other
     * parameters stay fixed across all the tests.
     */
    private static String open(String orgs, String childOrgs) {
        return "param tag gl_balancesheet\nparam orgs " + orgs + "\nparam childOrgSet " + childOrgs + "\nparam orgView 1\n"
            + "param bookType 11\nparam accTable 9\nparam periodType 1\nparam period 2401\nparam amtprecision 2\n"
            + "open gl_finmainindex kd.fi.gl.formplugin.FinancialMainIndex\n";
    }

    @Test
    void defaultKpisOfTheReportTypeAreComputedFromTheStoredBalances() {
        String out = Runner.run(DATA + open("[101L]", "Set[]") + "show\n");
        // The bar is the whole-number part of the percentage and the label rounds it to two
        // places: 0.6667 shows as 66% and "66.67%". A KPI without a value shows 0% and N/A.
        assertTrue(out.contains("  label1: \"Cash ratio\"\n  label2: \"Gross margin\"\n  label3: \"Cash growth\"\n  label4: \"Receipts cover\"\n"
            + "  probar1: 125% \"125.00%\"\n  probar2: 66% \"66.67%\"\n  probar3: 50% \"50.00%\"\n  probar4: 0% \"N/A\"\n"
            + "  standlabel1: \"行业标准值:2.0\"\n  standlabel2: \"行业标准值:0.5\"\n  standlabel3: \"行业标准值:0.5\"\n"), out);
        // The arrow compares value with standard: 1.25 against 2.0 is down, 0.6667 against 0.5 is
        // up, and 0.5 against 0.5 is equal.
        assertTrue(out.contains("  down1 visible\n") && out.contains("  up2 visible\n") && out.contains("  equal3 visible\n"), out);
        // Only four KPIs exist, so the fifth card is hidden, and the N/A card hides its standard.
        assertTrue(out.contains("  flexkpi4 visible\n  flexkpi5 hidden\n") && out.contains("  flexstand4 hidden\n"), out);
    }

    @Test
    void severalOrgsUseTheParentsKpiSetAndChildOrgsAddToTheValues() {
        // The first form gets two orgs. The second gets one org plus child org 102. Splitting on
        // the show command gives their dumps as shows[1] and shows[2].
        String out = Runner.run(DATA + open("[101L,102L]", "Set[]") + "show\n" + open("[101L]", "Set[102L]") + "show\n");
        String[] shows = out.split("> show\n");
        // With two orgs the set starts with "Custom", unlike the single-org defaults.
        assertTrue(shows[1].contains("  label1: \"Custom\"\n  label2: \"Cash ratio\"\n  probar1: 100% \"100.00%\"\n  probar2: 133% \"133.33%\"\n"), shows[1]);
        assertTrue(shows[1].contains("  equal1 visible\n") && shows[1].contains("  flexkpi3 hidden\n"), shows[1]);
        // Adding child 102's balances lifts the cash ratio from 125% to 133.33% and lowers cash
        // growth from 50% to 45.45%.
        assertTrue(shows[2].contains("  probar1: 133% \"133.33%\"\n") && shows[2].contains("  probar3: 45% \"45.45%\"\n"), shows[2]);
    }

    @Test
    void settingOpensTheOrgsSavedSetOrItsDefaultsAndRecomputesOnClose() {
        // The first setbtn shows defaults because org 101 has no saved set. The SQL then saves set
        // 902 holding only KPI 83, closing the modal recomputes, and the second setbtn opens
        // record 902.
        String out = Runner.run(DATA + open("[101L]", "Set[]") + "item setbtn\n"
            + "sql INSERT INTO t_gl_financial_indicators (fid, forgid, ftype) VALUES (902, 101, 'gl_balancesheet')\n"
            + "sql INSERT INTO t_gl_financial_indicatorsentry (fid, fentryid, fseq, fkpinameid) VALUES (902, 1, 1, 83)\n"
            + "return null\nshow\nitem setbtn\n");
        // The defaults go to the modal as a dyn list of id and expression objects.
        assertTrue(out.contains("form shown: gl_financial_indicators (Modal) params {org=101, type=gl_balancesheet, orgView=1, bookType=11, "
            + "accTable=9, dyn=[{\"@type\":\"com.alibaba.fastjson.JSONObject\",\"id\":81L,\"expression\":\"cash/payables\"},"), out);
        assertTrue(out.contains("\"id\":84L,\"expression\":\"\"}]}\n"), out);
        // After recomputing from set 902 only one card is left, so card 2 is hidden.
        assertTrue(out.contains("  flexkpi2 hidden\n") && out.contains("  label1: \"Cash growth\"\n"), out);
        assertTrue(out.contains("form shown: gl_financial_indicators (Modal) params {org=101, type=gl_balancesheet, orgView=1, bookType=11, "
            + "accTable=9} pk 902\n"), out);
    }

    @Test
    void settingNeedsOneOrgAndAReportType() {
        // The second form drops the tag parameter, so it has one org but no report type.
        String out = Runner.run(DATA + open("[101L,102L]", "Set[]") + "item setbtn\n"
            + open("[101L]", "Set[]").replace("param tag gl_balancesheet\n", "") + "item setbtn\n");
        assertTrue(out.contains("> item setbtn\ntip: 组织为空或多选组织时，不能设置\n"), out);
        assertTrue(out.endsWith("> item setbtn\ntip: 报表类型不能为空。\n"), out);
        assertFalse(out.contains("form shown"), out);
    }

    @Test
    void aFailingValueTaskStopsTheCardWithASystemError() {
        // Dropping the balance table makes the value query fail while the form opens.
        String out = Runner.run(DATA + "sql DROP TABLE t_gl_acctbalance\n" + open("[101L]", "Set[]"));
        assertTrue(out.endsWith("exception: KDBizException: %s\n"), out);
    }

    @Test
    void aRecomputedZeroByZeroKpiIsNotApplicableAndShowsItsStandard() {
        // KPI 84's expression now divides a term by itself with standard 1. Closing the setting
        // modal recomputes it.
        String out = Runner.run(DATA + open("[101L]", "Set[]")
            + "sql UPDATE t_gl_business_analskpi SET fdesp = '1000031/1000031', ftradestandard = 1 WHERE fid = 84\nitem setbtn\nreturn null\nshow\n");
        // That result counts as not applicable: N/A with a down arrow, and the standard is now
        // visible.
        assertTrue(out.contains("  probar4: 0% \"N/A\"\n") && out.contains("  down4 visible\n") && out.contains("  flexstand4 visible\n"), out);
    }
}
