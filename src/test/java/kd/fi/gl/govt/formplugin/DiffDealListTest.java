/*
 * Drives the DiffDealList plugin on the difference-record list through Runner scripts that run one
 * command per line, then asserts on the transcript text Runner returns. Every script starts with
 * GovDiffScripts.SYNCED, which loads the data and builds the records. The tests cover the filter
 * panel defaults and F7 lookups, the item-setting and preset operations with their selection
 * checks, the drills from the summary report and to the voucher, and the compare types offered per
 * field.
 */
package kd.fi.gl.govt.formplugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Runner;

class DiffDealListTest {

    /**
     * Ends in a newline so it can be joined to other script lines; opening the list also runs its
     * first search.
     */
    private static final String LIST = "list gl_govdiffrecord kd.fi.gl.govt.formplugin.DiffDealList\n";

    /**
     * Prefix of each search dump; tests append the filters they expect after it.
     */
    private static final String COLUMNS = "fields [billno, account.number, difftype, amountlocal, matchamt, diffstatus] ";

    @Test
    void listsTheDefaultOrgsRecordsAndTurnsBookedDatesIntoPeriods() {
        // The booked-date filter is set before the search; the two F7 lookups are opened after it.
        String out = Runner.run(GovDiffScripts.SYNCED + LIST + "filter bookeddate 2024-01-01 2024-01-31\nsearch\n"
            + "filterf7 org.id\nfilterf7 booktype.name\n");
        // the org column offers the permitted accounting orgs, the book types follow the default org
        assertTrue(out.contains("filter panel: [bookeddate (bookeddate) default [865760366578131968], "
            + "org.id (org.id) items [总部=101, 分部=102] default [101], booktype.name (booktype.name) items [主账簿=11, 副账簿=12] default [11]]"), out);
        // The first dump comes from opening the list, so it carries only the default org and book
        // type filters.
        assertTrue(out.contains(COLUMNS + "filters [org in [101], booktype in [11]]\n  [0] billno=记-001"), out);
        // The booked-date range also adds a period filter for the one period it covers, and only
        // the records of 记-001 and 记-002 fall inside it.
        assertTrue(out.contains(COLUMNS + "filters [bookeddate >= 2024-01-01 AND (bookeddate <= 2024-01-31), org in [101], "
            + "booktype in [11], period in [202401]]\n"
            + "  [0] billno=记-001, account.number=4001, difftype=1, amountlocal=100, matchamt=0, diffstatus=0\n"
            + "  [1] billno=记-002, account.number=4001, difftype=1, amountlocal=300, matchamt=0, diffstatus=0\n"
            + "  [2] billno=记-002, account.number=6001, difftype=3, amountlocal=300, matchamt=0, diffstatus=0\n> "), out);
        // The org lookup is limited to the orgs the user may use, and that condition appears
        // twice.
        assertTrue(out.contains("filter f7 org.id list bos_org filters [id in [101, 102], id in [101, 102]]"), out);
        assertTrue(out.contains("filter f7 booktype.name list bd_accountbookstype filters [id in [11, 12]]\n  01 #11 主账簿\n  02 #12 副账簿\n"), out);
    }

    @Test
    void keepsOnlyBookTypesOfTheChosenOrgsAndOrgsTheUserMayView() {
        // param org 102 sets the default org before the list opens; book type 12 is then chosen
        // even though org 102 has no such book, and user 2 is switched to before the org lookup.
        String out = Runner.run(GovDiffScripts.SYNCED + "param org 102\n" + LIST + "filter booktype.name 12\nsearch\n"
            + "user 2\nfilterf7 org.id\n");
        assertTrue(out.contains("booktype.name (booktype.name) items [主账簿=11] default [11]]"), out);
        // The book type 12 that was chosen is dropped, and the search falls back to org 102's only
        // book type.
        assertTrue(out.contains("search values: {bookeddate=[865760366578131968], org.id=[102], booktype.name=[11]}"), out);
        // User 2 may view no org, so both id conditions are empty lists.
        assertTrue(out.endsWith("filter f7 org.id list bos_org filters [id in [], id in []]\n"), out);
    }

    @Test
    void aDrillFromTheSummaryReportListsThePresetRecordsOfItsItem() {
        // Rows 0 and 3 are preset first, with overwrite allowed, so they get items and a status.
        // The list is then reopened with the params the summary report passes on a drill.
        String out = Runner.run(GovDiffScripts.SYNCED + LIST + "select 0 3\nop preset\nanswer Yes\n"
            + "param sourceform gl_rpt_govdiff_sum\nparam org 101\nparam booktype 11\nparamlist periods 202401 202402\n"
            + "param diffitemid 801\n" + LIST);
        assertTrue(out.contains("filters [org in [101], booktype in [11], org = 101, booktype = 11, period in [202401, 202402], "
            + "entryentity.diffitem = 801, diffstatus in [1, 2]]\n"
            + "  [0] billno=记-001, account.number=4001, difftype=1, amountlocal=100, matchamt=100, diffstatus=1\n"), out);
        // 记-005 was preset with item 804, so the diffitem = 801 condition leaves it out.
        assertFalse(out.contains("[1] billno=记-005, account.number=7101, difftype=4, amountlocal=80, matchamt=-80"), out);
    }

    @Test
    void setsItemsForTheOneVoucherThatNeedsThemAndRefreshesWhenTheDialogCloses() {
        // Steps: no selection; rows 1 and 2, which belong to one voucher; rows 0 and 1, which are
        // two vouchers; row 0 alone; a null return; then every record deleted before one more try.
        String out = Runner.run(GovDiffScripts.SYNCED + LIST + "op itemset\nselect 1 2\nop itemset\nselect 0 1\nop itemset\n"
            + "select 0\nop itemset\nreturn null\nsql DELETE FROM t_gl_govdiffrecord\nop itemset\n");
        assertTrue(out.contains("ids [] options {}\ntip: 请选择要执行的数据。\n"), out);
        // two records of 记-002 are one voucher, whose incomes match its budget incomes
        assertTrue(out.contains("ids [1000002, 1000003] options {}\ntip: 所选凭证无需“设置差异项”。\n"), out);
        assertTrue(out.contains("ids [1000001, 1000002] options {}\ntip: 只能选择一张凭证进行操作。\n"), out);
        // Closing the dialog, even with a null return, refreshes the selected record.
        assertTrue(out.contains("form shown: gl_govdiff_design (Modal) params {voucherId=3000000001}\n> return null\n"
            + "closed: gl_govdiff_design returning \noperation refresh on gl_govdiffrecord ids [1000001] options {}\n"), out);
        // Row 0 is still selected, but its record no longer exists.
        assertTrue(out.endsWith("message: 差异明细数据已不存在，请刷新后重试。\n"), out);
    }

    @Test
    void presetsOnlyUndesignedVouchersUnlessTheUserOverwrites() {
        // Rows 0 and 3 are preset with answers No, No, Cancel and Yes, and the saved lines are
        // dumped after the first preset.
        String out = Runner.run(GovDiffScripts.SYNCED + LIST + "select 0 3\nop preset\nanswer No\n" + GovDiffScripts.LINES
            + "op preset\nanswer No\nop preset\nanswer Cancel\nop preset\nanswer Yes\n");
        assertTrue(out.contains("confirm (YesNoCancel): 是否覆盖已指定的差异项？\n> answer No\nmessage: 共预设凭证2笔，成功2笔。\n"
            + "operation refresh on gl_govdiffrecord ids [1000001, 1000004] options {}\n"), out);
        // the income line gets its type's first item; the budget expense line gets a budget item, counted negative
        assertTrue(out.contains("fid=1000001, fdiffitemid=801, fitemdc=1, fdiffamt=100\nfid=1000004, fdiffitemid=804, fitemdc=-1, fdiffamt=80\n"), out);
        // By the second No both vouchers already have items, so none is preset again.
        assertTrue(out.contains("> answer No\nmessage: 共预设凭证2笔，成功0笔。\n"), out);
        // Cancel stops the operation with no message and no refresh.
        assertTrue(out.contains("> answer Cancel\n> op preset"), out);
        assertTrue(out.endsWith("> answer Yes\nmessage: 共预设凭证2笔，成功2笔。\noperation refresh on gl_govdiffrecord ids [1000001, 1000004] options {}\n"), out);
    }

    @Test
    void opensTheUpgradeDialogAndDrillsFromASelectedRecordToItsVoucher() {
        // The voucher link is clicked once with no row selected and once after row 1 is selected;
        // both open the same voucher.
        String out = Runner.run(GovDiffScripts.SYNCED + LIST + "op dataup\nlink billno 1\nselect 1\nlink billno 1\n");
        assertTrue(out.contains("form shown: gl_govdiffrecord_up (Modal) params {}\n"), out);
        // the clicked row is selected
        assertTrue(out.contains("> link billno 1\nform shown: gl_voucher (MainNewTabPage) params {} pk 3000000002\n> select 1"), out);
        assertTrue(out.endsWith("> link billno 1\nform shown: gl_voucher (MainNewTabPage) params {} pk 3000000002\n"), out);
    }

    @Test
    void trimsCompareTypesOfTheBookedDateAndOfTheNumberWhenLimited() {
        // The comparetypes command names a field's compare types and prints those the list keeps;
        // gl_thisperiod is dropped for the booked date.
        String script = GovDiffScripts.SYNCED + LIST + "comparetypes bookeddate = >= gl_thisperiod\ncomparetypes billno = include startwith notempty\n";
        String out = Runner.run(script);
        assertTrue(out.contains("compare types bookeddate: [=, >=]\n"), out);
        assertTrue(out.contains("compare types billno: [=, include, startwith, notempty]\n"), out);
        // Inserting this bill parameter row turns fi.gl.list.limitcomparetype on, which narrows
        // the number's compare types to equality.
        out = Runner.run("sql INSERT INTO t_bd_billparam VALUES ('83bfebc8000017ac', 'fi.gl.list.limitcomparetype', 'true')\n" + script);
        assertTrue(out.contains("compare types billno: [=]\n"), out);
    }
}
