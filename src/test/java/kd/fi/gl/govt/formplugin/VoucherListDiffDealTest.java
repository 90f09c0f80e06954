/*
 * Tests the item-setting button that VoucherListDiffDeal adds to the voucher list. The button
 * opens the design dialog for a single submitted voucher of a budget book and otherwise says why
 * it cannot. It is hidden when no book is a budget book.
 */
package kd.fi.gl.govt.formplugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Runner;

class VoucherListDiffDealTest {

    private static final String LIST = "list gl_voucher kd.fi.gl.govt.formplugin.VoucherListDiffDeal\n";

    @Test
    void opensTheItemDialogForASubmittedVoucherOfABudgetBook() {
        // Row 0 is 3000000001, a submitted voucher of the budget book that has difference records.
        String out = Runner.run(GovDiffScripts.SYNCED + LIST + "show\nselect 0\nop itemset\n");
        assertTrue(out.contains("  tbldiffdeal visible\n"), out);
        assertTrue(out.endsWith("operation itemset on gl_voucher ids [3000000001] options {}\n"
            + "form shown: gl_govdiff_design (Modal) params {voucherId=3000000001}\n"), out);
    }

    @Test
    void refusesVouchersThatCannotHaveItems() {
        // Rows 0 to 4 hold vouchers 3000000001 to 3000000005, so each selection triggers a
        // different refusal: none, two, non-budget book, unsubmitted, no difference needed, and
        // records deleted.
        String out = Runner.run(GovDiffScripts.SYNCED + LIST + "op itemset\nselect 0 1\nop itemset\nselect 3\nop itemset\n"
            + "select 2\nop itemset\nselect 1\nop itemset\nselect 4\nsql DELETE FROM t_gl_govdiffrecord\nop itemset\n");
        assertTrue(out.contains("ids [] options {}\ntip: 请选择要执行的数据。\n"), out);
        assertTrue(out.contains("ids [3000000001, 3000000002] options {}\ntip: 仅支持单张凭证设置差异项。\n"), out);
        assertTrue(out.contains("ids [3000000004] options {}\ntip: 凭证所在会计账簿未启用“预算会计”，不允许“设置差异项”。\n"), out);
        assertTrue(out.contains("ids [3000000003] options {}\ntip: 请先提交凭证，再“设置差异项”。\n"), out);
        assertTrue(out.contains("ids [3000000002] options {}\ntip: 所选凭证无需“设置差异项”。\n"), out);
        assertTrue(out.endsWith("ids [3000000005] options {}\ntip: 未同步差异明细记录，不允许设置差异项。\n"), out);
    }

    @Test
    void hidesTheButtonWithoutBudgetBooks() {
        // The update runs before the list opens, so no book is a budget book when the button is
        // set up.
        String out = Runner.run(GovDiffScripts.SYNCED + "sql UPDATE t_gl_accountbook SET fisbudget = '0'\n" + LIST + "show\n");
        assertTrue(out.endsWith("  tbldiffdeal hidden\n"), out);
    }
}
