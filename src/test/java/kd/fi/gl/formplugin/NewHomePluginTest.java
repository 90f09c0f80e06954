/*
 * Scripts the general-ledger home page plugin against data/ledger.json, switching the user or org
 * before each open. The tests check the default field values, the F7 filters, the tips and the
 * notice panel. Opening the page picks an org, a book type and that book's current period. Later
 * set commands re-run this chain, and each "show" prints the state the step left behind.
 */
package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Runner;

class NewHomePluginTest {

    /**
     * Open command reused by every test; a second OPEN in one script opens a fresh page under the
     * user or org set just before it.
     */
    private static final String OPEN = "open gl_homepage kd.fi.gl.formplugin.NewHomePlugin\n";

    @Test
    void opensOnThePermittedOrgWithItsMainBookAndCurrentPeriod() {
        String out = Runner.run("data data/ledger.json\nuser 2\n" + OPEN + "show\nf7 orgid\n");
        // For user 2 the page lands on org 102 with book MAIN and period 2401; the book type field
        // is hidden here, unlike for org 101 in the next test.
        assertTrue(out.contains("  orgid = S #102\n  booktype = MAIN #11\n  period = 2024-01 #2401\n  booktype hidden\n  tipflexpanel visible\n"), out);
        assertTrue(out.contains("  message: \"会计事件库新功能已正式发布"), out);
        // The org picker's filter restricts to the permitted id twice, both times to 102.
        assertTrue(out.endsWith("f7 orgid list bos_org filters [id in [102], id in [102]]\n  S #102 South\n"), out);
    }

    @Test
    void switchingBookTypeReloadsThePeriodAndAClearedTypeComesBack() {
        String out = Runner.run("data data/ledger.json\norg 101\n" + OPEN + "show\nf7 booktype\nset booktype 12\nshow\n"
            + "set booktype null\nshow\ntab tabap appmiantab\ntab tabap other\n");
        assertTrue(out.contains("  orgid = N #101\n  booktype = MAIN #11\n  period = 2024-02 #2402\n  booktype visible\n"), out);
        assertTrue(out.contains("f7 booktype list bd_accountbookstype filters [id in [12, 11]]"), out);
        // Setting book type 12 pushes a client trigger to the grid container and moves the period
        // to that book's own, 2403 instead of 2402.
        assertTrue(out.contains("> set booktype 12\nclient: gridcontainerap.trigger[{}]\n> show\nform gl_homepage\n  id = 0\n"
            + "  orgid = N #101\n  booktype = MGMT #12\n  period = 2024-03 #2403\n"), out);
        // Clearing the book type does not leave it empty: the same trigger fires, and the field
        // again shows book 12 with its period.
        assertTrue(out.contains("> set booktype null\nclient: gridcontainerap.trigger[{}]\n> show\nform gl_homepage\n  id = 0\n"
            + "  orgid = N #101\n  booktype = MGMT #12\n  period = 2024-03 #2403\n"), out);
        // Only the appmiantab tab triggers the grid container; switching to "other" sends nothing.
        assertTrue(out.contains("> tab tabap appmiantab\nclient: gridcontainerap.trigger[{}]\n> tab tabap other\n"), out);
    }

    @Test
    void orgWithoutBookClearedOrgAndMissingBookGetTips() {
        String out = Runner.run("data data/ledger.json\norg 101\n" + OPEN
            + "set orgid 103\nshow\nset orgid null\nset orgid 102\nshow\nset booktype 12\nshow\n");
        // Org 103 has no enabled book, so a tip appears, and the page keeps book MAIN and period
        // 2402 from org 101.
        assertTrue(out.contains("> set orgid 103\ntip: 当前组织没有已启用的账簿，请前往基础资料设置。\n"), out);
        assertTrue(out.contains("  orgid = E #103\n  booktype = MAIN #11\n  period = 2024-02 #2402\n"), out);
        assertTrue(out.contains("> set orgid null\ntip: 请选择核算组织。\n"), out);
        assertTrue(out.contains("  orgid = S #102\n  booktype = MAIN #11\n  period = 2024-01 #2401\n  booktype hidden\n"), out);
        // Book type 12 is not enabled for org 102, so a tip is shown; the field keeps 12 but the
        // period stays at 2401.
        assertTrue(out.contains("> set booktype 12\ntip: 当前账簿未启用或不存在，请前往基础资料设置。\n"), out);
        assertTrue(out.contains("  booktype = MGMT #12\n  period = 2024-01 #2401\n"), out);
    }

    @Test
    void userWithoutEnabledBookOrWithoutPermissionGetsAnEmptyOrgPicker() {
        String out = Runner.run("data data/ledger.json\nuser 3\n" + OPEN + "show\nf7 orgid\nuser 4\n" + OPEN + "f7 orgid\n");
        // User 3 has no enabled book, so every field is empty after the tip.
        assertTrue(out.contains("tip: 当前用户没有已启用的账簿，请前往基础资料设置。\n> show\nform gl_homepage\n  id = 0\n  orgid = \n"
            + "  booktype = \n  period = \n> "), out);
        // User 4 lacks permission for the home page; for both users the org picker filters on an
        // empty id list.
        assertTrue(out.contains("tip: 当前用户没有总账首页权限，请先分配权限。"), out);
        assertTrue(out.contains("f7 orgid list bos_org filters [id in [], id in []]\n> user 4"), out);
        assertTrue(out.endsWith("f7 orgid list bos_org filters [id in [], id in []]\n"), out);
    }

    @Test
    void ignoringTheNoticeKeepsItHiddenNextTimeHidingDoesNot() {
        // Splitting on "> show" gives one chunk per show. Chunk 1 comes after hide on the same
        // page, 2 after user 2 reopens, 3 is user 1 after user 2 chose ignore, and 4 is user 2
        // again. So ignore is remembered per user, while hide lasts only for that page.
        String out = Runner.run("data data/ledger.json\nuser 2\n" + OPEN + "click hide\nshow\n" + OPEN + "show\nclick ignore\n"
            + "user 1\n" + OPEN + "show\nuser 2\n" + OPEN + "show\n");
        String[] shows = out.split("> show\n");
        assertTrue(shows[1].contains("tipflexpanel hidden"), shows[1]);
        assertTrue(shows[2].contains("tipflexpanel visible"), shows[2]);
        assertTrue(shows[3].contains("tipflexpanel visible"), shows[3]);
        assertTrue(shows[4].contains("tipflexpanel hidden"), shows[4]);
        assertFalse(shows[4].contains("tipflexpanel visible"), shows[4]);
    }
}
