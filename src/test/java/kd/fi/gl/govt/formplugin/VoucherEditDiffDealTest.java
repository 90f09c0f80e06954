/*
 * Tests VoucherEditDiffDeal on the voucher edit form. Item setting opens the design dialog with
 * fromEdit set, and a design saved from there locks the record. A submit after the difference
 * lines change asks whether to clear the items. Refusals and the button's visibility are checked
 * per voucher.
 */
package kd.fi.gl.govt.formplugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Runner;

class VoucherEditDiffDealTest {

    /**
     * Opens voucher 3000000001, which is 记-001, with the plugin on its edit form.
     */
    private static final String EDIT = "open gl_voucher 3000000001 kd.fi.gl.govt.formplugin.VoucherEditDiffDeal\n";

    /** 记-001's difference designed from its edit form. */
    private static final String DESIGNED = GovDiffScripts.SYNCED + EDIT + "op itemset\n"
        + "open gl_govdiff_design kd.fi.gl.govt.formplugin.DiffDesignEdit\nitem preset\nop diffdesign\n";

    @Test
    void setsItemsFromTheVoucherAndLocksThem() {
        String out = Runner.run(DESIGNED + "show\n" + GovDiffScripts.RECORDS);
        assertTrue(out.contains("form shown: gl_govdiff_design (Modal) params {voucherId=3000000001, fromEdit=true}\n"), out);
        assertTrue(out.contains("form gl_voucher\n  id = 3000000001\n"), out);
        assertTrue(out.contains("  bar_diffdeal visible\n"), out);
        // A design saved from the edit form sets fislock to 1, while one saved from the list
        // leaves it 0.
        assertTrue(out.contains("fbillno=记-001, fvchentry=90012, fmatchamt=100, fdiffstatus=2, fislock=1\n"), out);
    }

    @Test
    void aSubmitAfterTheDifferenceLinesChangedAsksToClearTheItems() {
        // Row 0's debit lies outside the difference, while row 1's credit changes it. Item setting
        // on the changed voucher is then refused, and the submit is answered No, then Yes.
        String out = Runner.run(DESIGNED + "set debitlocal 120 0\nop submit\nset creditlocal 120 1\nop itemset\nop submit\nanswer No\n"
            + "op submit\nanswer Yes\n");
        // a change of a line outside the difference submits as it is
        assertTrue(out.contains("> op submit\noperation submit on gl_voucher ids [3000000001] options {}\n"), out);
        assertTrue(out.contains("> op itemset\ntip: 请先提交凭证，再“设置差异项”。\noperation itemset cancelled\n"), out);
        assertTrue(out.contains("> op submit\nconfirm (YesNo): 凭证已发生变化，是否清空差异项？\noperation submit cancelled\n> answer No\ntip: 提交失败。\n"), out);
        // Yes lets the submit go ahead with the submit_clearDiff option.
        assertTrue(out.endsWith("> answer Yes\noperation submit on gl_voucher ids [3000000001] options {submit_clearDiff=true}\n"), out);
    }

    @Test
    void refusesVouchersWithoutRecordsOrWithoutDifferenceAndHidesTheButtonOfOtherBooks() {
        // The same voucher is tried before and after the records are deleted, and then a voucher
        // of another book is opened.
        String out = Runner.run(GovDiffScripts.SYNCED + "open gl_voucher 3000000002 kd.fi.gl.govt.formplugin.VoucherEditDiffDeal\nop itemset\n"
            + "sql DELETE FROM t_gl_govdiffrecord\nop itemset\nopen gl_voucher 3000000004 kd.fi.gl.govt.formplugin.VoucherEditDiffDeal\nshow\n");
        assertTrue(out.contains("ids [3000000002] options {}\ntip: 所选凭证无需“设置差异项”。\n"), out);
        assertTrue(out.contains("ids [3000000002] options {}\ntip: 未同步差异明细记录，不允许设置差异项。\n"), out);
        // Voucher 3000000004's book is not a budget book, so the button is hidden.
        assertTrue(out.endsWith("  bar_diffdeal hidden\n"), out);
    }
}
