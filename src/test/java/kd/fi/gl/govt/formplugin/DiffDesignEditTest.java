/*
 * Tests the DiffDesignEdit dialog, opened from the list for 记-005, whose budget expense line of 80
 * is its only difference row. Scripts add, set and delete detail rows, preset items and save. The
 * assertions read the form dumps, lookups, combo items and saved rows. The out difference is fixed
 * by the line, and it splits into a matched part and an unmatched rest: the matched part sums the
 * detail amounts, each multiplied by its item's direction, and the rest is what is left over.
 */
package kd.fi.gl.govt.formplugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Runner;

class DiffDesignEditTest {

    /** The list opens the dialog for 记-005 (its budget expense line: 80, no financial expense). */
    private static final String OPEN = GovDiffScripts.SYNCED + "list gl_govdiffrecord kd.fi.gl.govt.formplugin.DiffDealList\n"
        + "select 3\nop itemset\nopen gl_govdiff_design kd.fi.gl.govt.formplugin.DiffDesignEdit\n";

    /**
     * The in-difference fields stay 0 because 记-005 has only an expense difference.
     */
    private static final String HEAD = "form gl_govdiff_design\n  id = 0\n  indiffamt = 0\n  indiffyamt = 0\n  indiffnamt = 0\n";

    /**
     * The %s is the line's assiamt, the amount matched so far: 0 with no detail rows.
     */
    private static final String LINE = "    [0] id=0, seq=1, account=7101 #906, currency=CNY #1, entrydc=1, amount=80, locamount=80, assiamt=%s, "
        + "voucher=#3000000005, vchentry=90051, diffdealid=1000004, difftype=4\n";

    @Test
    void assignsItemsToTheDifferenceLineAndSavesThem() {
        // Row 0 matches the voucher's other line with item 804, row 1 adds 10 under item 805, and
        // row 1 is then deleted before saving.
        String out = Runner.run(OPEN + "show\nf7 diffitem\naddrow detailentity\nset diffitem 804 0\nset cvchrow 90052 0\n"
            + "set diffamount 80 0\naddrow detailentity\nset diffitem 805 1\nset diffamount 10 1\nshow\ndelrow detailentity 1\n"
            + "op diffdesign\n" + GovDiffScripts.RECORDS + GovDiffScripts.LINES);
        // loaded: the out difference is the budget expense, negative; the voucher's other line is the one to match
        assertTrue(out.contains("combo cvchrow items [90052 8001,资金结存]\n> show\n" + HEAD
            + "  outdiffamt = -80\n  outdiffyamt = 0\n  outdiffnamt = -80\n  localcur = CNY #1\n  entryentity: 1 rows\n"
            + String.format(LINE, "0")), out);
        // the item lookup: leaf items of the line's type or of the other type
        assertTrue(out.contains("f7 diffitem list gl_diffitem filters [difftype in [4, 5], isleaf = 1]\n  04 #804 购置资产的支出\n  99 #805 其他\n"), out);
        // a budget item counts negative: 80 matches the line; the other item's 10 is over
        assertTrue(out.contains("  outdiffamt = -80\n  outdiffyamt = -70\n  outdiffnamt = -10\n  localcur = CNY #1\n  entryentity: 1 rows\n"
            + String.format(LINE, "-70")
            + "      detailentity[0] id=0, seq=1, cvchrow=90052, caccount=8001 #907, diffitem=04 #804, itemdc=-1, camount=80, "
            + "clocamount=80, diffamount=80, ccurrency=CNY #1, cvchentry=90052\n"
            + "      detailentity[1] id=0, seq=2, cvchrow=, caccount=, diffitem=99 #805, itemdc=1, camount=0, clocamount=0, "
            + "diffamount=10, ccurrency=, cvchentry=0\n"), out);
        // A successful save closes the dialog and refreshes the one record in the list.
        assertTrue(out.contains("message: “差异项”指定成功。\nclosed: gl_govdiff_design\n"
            + "operation refresh on gl_govdiffrecord ids [1000004] options {}\n"), out);
        // the deleted row is gone: the line is matched exactly, designed from the list (not locked)
        assertTrue(out.contains("fbillno=记-005, fvchentry=90051, fmatchamt=-80, fdiffstatus=2, fislock=0\n"
            + "> " + GovDiffScripts.LINES + "fid=1000004, fdiffitemid=804, fitemdc=-1, fdiffamt=80\n"), out);
    }

    @Test
    void anotherItemOfTheOtherDirectionFlipsTheAmountAndDeletingARowGivesItsAmountBack() {
        String out = Runner.run(OPEN + "addrow detailentity\nset diffitem 804 0\nset diffamount 30 0\nset diffitem 805 0\nshow\n"
            + "delrow detailentity 0\nshow\n");
        // the amount is negated with the direction, so the row still counts -30
        assertTrue(out.contains("  outdiffamt = -80\n  outdiffyamt = -30\n  outdiffnamt = -50\n"), out);
        // Item 805's direction is 1, so its amount becomes -30, and 1 × -30 counts the same as
        // 804's -1 × 30.
        assertTrue(out.contains("diffitem=99 #805, itemdc=1, camount=0, clocamount=0, diffamount=-30"), out);
        // Deleting the only row returns its -30, so the unmatched part goes back to -80 and the
        // voucher line is offered in the combo again.
        assertTrue(out.endsWith("  outdiffamt = -80\n  outdiffyamt = 0\n  outdiffnamt = -80\n  localcur = CNY #1\n  entryentity: 1 rows\n"
            + String.format(LINE, "0") + "  cvchrow items [8001,资金结存=90052]\n"), out);
    }

    @Test
    void presetFillsEachLineWithItsTypesFirstItem() {
        // Preset puts the full -80 into the matched part, which leaves nothing unmatched.
        String out = Runner.run(OPEN + "item preset\nshow\n");
        assertTrue(out.contains("  outdiffamt = -80\n  outdiffyamt = -80\n  outdiffnamt = 0\n"), out);
        // The preset row has an empty id and seq because it has not been saved yet.
        assertTrue(out.contains("detailentity[0] id=, seq=, cvchrow=90052, caccount=8001 #907, diffitem=04 #804, itemdc=-1, camount=80, "
            + "clocamount=80, diffamount=80, ccurrency=CNY #1, cvchentry=90052\n"), out);
    }

    @Test
    void recordsGoneBeforeOrWhileTheDialogIsOpenAreReported() {
        String gone = "sql DELETE FROM t_gl_govdiffrecord\n";
        // The records are deleted before the dialog opens, so opening and preset both refuse, and
        // saving reports changed data.
        String out = Runner.run(OPEN.replace("open gl_govdiff_design", gone + "open gl_govdiff_design") + "item preset\nop diffdesign\n");
        assertTrue(out.contains("tip: 未同步差异明细记录，不允许设置差异项。\n"), out);
        assertTrue(out.endsWith("> item preset\ntip: 未同步差异明细记录，不允许设置差异项。\n> op diffdesign\n"
            + "operation diffdesign on gl_govdiff_design ids [] options {}\ntip: 凭证数据已发生变动，请关闭界面后重试。\n"), out);
        // Deleting the records while the dialog is open makes the save fail and leaves the dialog
        // open.
        out = Runner.run(OPEN + gone + "op diffdesign\n");
        assertTrue(out.endsWith("tip: 凭证数据已发生变动，请关闭界面后重试。\n"), out);
        assertFalse(out.contains("closed: gl_govdiff_design"), out);
    }
}
