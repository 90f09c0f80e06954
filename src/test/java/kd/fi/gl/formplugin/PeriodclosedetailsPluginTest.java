/*
 * Checks the period-close details page built from data/close.json, where the accountId parameter
 * picks a close-state record. The page splits that record's newest check run into grids of passed
 * and failed items and fills the summary labels. The handle and details buttons open the form that
 * each failed item names. The curperiod and checkItems parameters change what the page shows, and
 * finishing writes the line state back to t_gl_closestate.
 */
package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Runner;

class PeriodclosedetailsPluginTest {

    /**
     * Params persist across opens in one script, so a later OPEN still sees an accountId set
     * earlier unless it is set again.
     */
    private static final String OPEN = "open gl_periodclosedetails kd.fi.gl.formplugin.PeriodclosedetailsPlugin\n";

    @Test
    void showsTheNewestCheckRunSplitIntoFailedAndPassedItems() {
        String out = Runner.run("data data/close.json\nparam accountId 7001\n" + OPEN + "show\n");
        // The passed grid holds one row and the failed grid five; each failed row names a check,
        // the form it opens, an optional query and a message.
        assertTrue(out.contains("  entryentity_suc: 1 rows\n    [0] id=0, seq=1, checkname_suc=Balances, icon_suc=http://localhost:8080/m6\n"), out);
        assertTrue(out.contains("  entryentity_err: 5 rows\n    [0] id=0, seq=1, checkname_err=Voucher numbers, formquery_card=, "
            + "formnumber_card=gl_voucherbreakpoint, message_card=2 numbers missing, icon_err=http://localhost:8080/m1\n"), out);
        // A failed item with a query carries it as JSON text; handlebtn later turns this into a
        // list filter.
        assertTrue(out.contains("checkname_err=Unaudited vouchers, formquery_card={\"property\": \"billstatus\", \"cp\": \"!=\", \"value\": \"C\"}, "
            + "formnumber_card=gl_voucher, message_card=3 vouchers not audited, icon_err=http://localhost:8080/m2\n"), out);
        assertTrue(out.contains("  errorlabe: \"共检查7项内容，以下5项有问题\"\n  orgindex: \"North\"\n  periodlabe: \"2期\"\n"
            + "  suclabe: \"以下1项无问题\"\n  timeconsuminglabel: \"01:02:03\"\n"), out);
        assertTrue(out.contains("  yearlabe: \"2024年\""), out);
        // Rows from the older run and the reverse-close items must not appear, and with a finished
        // close state the close button stays visible.
        assertFalse(out.contains("Old run") || out.contains("Reverse close") || out.contains("periodclosebtn hidden"), out);
    }

    @Test
    void missingCloseStateOrChecksHideTheCloseButtonAndCurPeriodOrCheckItemsChangeThePage() {
        String out = Runner.run("data data/close.json\nparam accountId 7002\n" + OPEN + "show\n" + OPEN
            + "param accountId 7001\nparam curperiod 2403\nparam checkItems 1\n" + OPEN + "show\n");
        // Splitting on "> open " gives one chunk per open: account 7002 twice, then account 7001
        // with curperiod and checkItems added.
        String[] opens = out.split("> open ");
        // Account 7002's close is unfinished, so an error is shown, the close button is hidden and
        // the grids and labels stay empty.
        assertTrue(opens[1].contains("error: 结账操作未执行完成，请稍后再试。\n") && opens[1].contains("  periodclosebtn hidden\n"), opens[1]);
        assertTrue(opens[1].contains("  entryentity_err: 0 rows\n") && !opens[1].contains("orgindex"), opens[1]);
        assertTrue(opens[2].contains("error: 结账操作未执行完成，请稍后再试。\n"), opens[2]);
        assertTrue(opens[3].contains("  periodclosebtn hidden\n") && opens[3].contains("  periodlabe: \"3期\"\n"), opens[3]);
        assertFalse(opens[3].contains("error:"), opens[3]);
    }

    @Test
    void clockShowsTimeAndDateWithWeekdayAndFollowsTicks() {
        String out = Runner.run("data data/close.json\nparam accountId 7001\n" + OPEN + "tick clockprogress\nshow\n");
        assertTrue(out.contains("progress clockprogress 0%"), out);
        // The tick reports 0%. The date label holds the date, two spaces and a weekday; it is
        // matched by pattern because it follows the current time.
        assertTrue(out.matches("(?s).*  datelabe: \"\\d{4}-\\d{2}-\\d{2}  星期.\"\n.*  timelabe: \"\\d{2}:\\d{2}\"\n.*"), out);
    }

    @Test
    void handleAndDetailsOpenTheFormOfTheSelectedFailedItem() {
        String out = Runner.run("data data/close.json\nparam accountId 7001\n" + OPEN
            + "row entryentity_err 0\nclick handlebtn\nclick detailsbtn\nclick buttonap\n"
            + "row entryentity_err 1\nclick handlebtn\nrow entryentity_err 2\nclick handlebtn\nclick detailsbtn\n"
            + "row entryentity_err 3\nclick handlebtn\nrow entryentity_err 4\nclick handlebtn\n");
        // Row 0 opens its form in a new main tab with book, org and period; details shows the
        // row's message, and buttonap adds no output.
        assertTrue(out.contains("> click handlebtn\nform shown: gl_voucherbreakpoint (MainNewTabPage) params {book=502, org=101, period=2402}\n"
            + "> click detailsbtn\nmessage: 2 numbers missing\n> click buttonap\n> row"), out);
        // Row 1's JSON query becomes a voucher-list filter, joined by the period.
        assertTrue(out.contains("form shown: bos_list (MainNewTabPage) params {}\n  list gl_voucher filters [billstatus != C, period = 2402]"), out);
        // For row 2, handle and details both open the reconciliation result form with the same
        // model.
        assertTrue(out.contains("> click handlebtn\nform shown: frm_reconciliation_rst_fst (MainNewTabPage) params {model=rec-7}\n"
            + "> click detailsbtn\nform shown: frm_reconciliation_rst_fst (MainNewTabPage) params {model=rec-7}\n"), out);
        assertTrue(out.contains("form shown: fa_close (MainNewTabPage) params {formquery=org=101}"), out);
        // Row 4 targets the voucher list but has no filter, so handle raises GLException.
        assertTrue(out.endsWith("> click handlebtn\nexception: GLException: 跳转凭证列表的过滤条件不存在。\n"), out);
    }

    @Test
    void finishMarksTheCloseStateDoneReturnsTheCompanyAndCloses() {
        String out = Runner.run("data data/close.json\nparam accountId 7001\n" + OPEN + "item periodclosebtn\n"
            + "sql SELECT fid, flinestate FROM t_gl_closestate\n");
        assertTrue(out.contains("returned to parent: 101\nclosed: gl_periodclosedetails\n"), out);
        // Only record 7001 moves to line state 2; record 7002 keeps state 1.
        assertTrue(out.contains("fid=7001, flinestate=2\nfid=7002, flinestate=1\n"), out);
    }
}
