/*
 * Drives AccountReportFilterPlugin through host.Runner scripts and checks the filters the plugin
 * puts on the bank-account and admin-org pickers. Each test builds a script from shared fragments:
 * DATA loads the fixture, BANK opens the bank filter form with book type 1, and NEW_PATH inserts a
 * bill parameter so the same steps run on a second path. Runner.run returns the whole transcript.
 * Every assertion searches it for the exact picker line and the rows listed, and passes the
 * transcript as the failure message.
 */
package kd.fi.gl.report;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Runner;

class AccountReportFilterPluginTest {

    /**
     * Every script begins with this, so the sql, open and set steps that follow work on the loaded
     * fixture.
     */
    private static final String DATA = "data data/acctfilter.json\n";

    private static final String BANK = "open gl_rpt_bankfilter kd.fi.gl.report.AccountReportFilterPlugin\nset booktype 1\n";

    /**
     * Scripts that include this row run the new path, and scripts without it run the old one, so a
     * test can compare both outputs.
     */
    private static final String NEW_PATH = "sql INSERT INTO t_bd_billparam VALUES ('83bfebc8000017ac', 'fi.gl.rpt.newbankorgfilter', 'true')\n";

    @Test
    void bankAccountPickerOffersAccountsOfTheOrgItsDelegatesAndTheirRelatedOrgs() {
        // With org 11 and currency 1 the filter covers orgs 11, 14 and 15, and only the three yuan
        // accounts come back: the dollar account BA2 is dropped by the currency clause.
        String out = Runner.run(DATA + BANK + "set org 11\nset currency 1\nf7 value\n");
        assertTrue(out.contains("f7 value list bd_accountbanks filters [openorg in [11, 14, 15] AND (currency in [1])]\n"
            + "  BA #1 A yuan\n  BD #4 Delegate yuan\n  BR #5 Related yuan\n"), out);
    }

    @Test
    void orgWithoutBusinessUnitBookIsExpandedToItsSubordinatesOnBothPaths() {
        String script = BANK + "set org 12\nset currency allcurrency\nf7 value\n";
        String old = Runner.run(DATA + script);
        // This one run on the new path picks org 12 and then org 11 with allcurrency, so its
        // transcript holds two picker results, and neither filter has a currency clause.
        String now = Runner.run(DATA + NEW_PATH + script + "set org 11\nf7 value\n");
        assertTrue(old.endsWith("filters [openorg in [12, 13]]\n  BB1 #3 B1 yuan\n"), old);
        // The trailing prompt marker shows that the org 12 list ends after BB1, so BB1 is its only
        // row.
        assertTrue(now.contains("filters [openorg in [12, 13]]\n  BB1 #3 B1 yuan\n>"), now);
        assertTrue(now.contains("filters [openorg in [11, 14, 15]]\n  BA #1 A yuan\n  BA2 #2 A dollar\n"), now);
    }

    @Test
    void flexPluginThatFailsOrIsNotRegisteredLeavesThePickerUnfiltered() {
        // The flex plugin row is pointed at a class name that does not resolve, while the second
        // run deletes every flex plugin row on the new path; both leave the filter empty.
        String failing = Runner.run(DATA + "sql UPDATE t_gl_flexplugin SET fplugin = 'kd.fi.gl.report.Missing'\n" + BANK
            + "set org 11\nset currency 1\nf7 value\n");
        String none = Runner.run(DATA + NEW_PATH + "sql DELETE FROM t_gl_flexplugin\n" + BANK + "set org 11\nset currency 1\nf7 value\n");
        assertTrue(failing.contains("f7 value list bd_accountbanks filters []\n"), failing);
        assertTrue(none.contains("f7 value list bd_accountbanks filters []\n"), none);
    }

    @Test
    void bankAccountPickerWithoutAnOrgOpensWithItsOwnFiltersOnBothPaths() {
        String script = "open gl_rpt_bankfilter kd.fi.gl.report.AccountReportFilterPlugin\nset currency 1\nf7 value\n";
        String old = Runner.run(DATA + script);
        String now = Runner.run(DATA + NEW_PATH + script);
        // Without an org, both paths open the picker with an empty filter list.
        assertTrue(old.contains("f7 value list bd_accountbanks filters []\n") && now.contains("f7 value list bd_accountbanks filters []\n"), old + now);
    }

    @Test
    void adminOrgPickerLeavesOutTheOrgOnlyWhenItIsInTheAdminTreeAndItsParameterIsOn() {
        String script = "open gl_rpt_acctfilter kd.fi.gl.report.AccountReportFilterPlugin\nset org 1\nf7 value\nset org 12\nf7 value\n";
        // With currorg on for org 1, org 1 gets an id filter of 11, 12 and 13 and org 12 gets
        // none; with the parameter off, org 1 is unfiltered too.
        String on = Runner.run(DATA + "sql INSERT INTO t_bos_sysparam VALUES ('83bfebc8000017ac', 1, 'currorg', 'true')\n" + script);
        String off = Runner.run(DATA + script);
        assertTrue(on.contains("> set org 1\n> f7 value\nf7 value list bos_adminorg filters [id in [11, 12, 13]]\n"), on);
        assertTrue(on.contains("> set org 12\n> f7 value\nf7 value list bos_adminorg filters []\n"), on);
        assertTrue(off.contains("> set org 1\n> f7 value\nf7 value list bos_adminorg filters []\n"), off);
    }
}
