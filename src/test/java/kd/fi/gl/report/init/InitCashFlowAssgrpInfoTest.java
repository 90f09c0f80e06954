/*
 * Tests the dialog that records a cash-flow item's opening amount. It covers the item lookup
 * filter, required fields and dimensions, and how the local amount follows the original only in
 * the local currency. It also covers the overwrite confirmation for a live duplicate and an
 * adjustment that moves an amount to another currency.
 */
package kd.fi.gl.report.init;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Runner;

class InitCashFlowAssgrpInfoTest {

    /**
     * New-entry params for org 101, book type 11 and local currency 1, with original currencies on
     * and no common dimension.
     */
    private static final String NEW = "data data/initcashflow.json\n"
        + "param itemDTO {\"orgId\": 101, \"bookTypeId\": 11, \"localCurrencyId\": 1, \"oriCurrencyEnabled\": true, \"isModified\": false,"
        + " \"commassistKeyValueMap\": {}}\n"
        + "open gl_initcashflowassgrp kd.fi.gl.report.init.InitCashFlowAssgrpInfo\n";

    /**
     * Lists the stored amounts together with their deletion flags.
     */
    private static final String ROWS = "sql select fid, fcfitemid, foricurrencyid, fyearamountfor, fyearamount, fassgrpid, ftabdelete"
        + " from t_gl_initcashflow order by fid\n";

    @Test
    void recordsANewOpeningAmountOnceItsItemAndRequiredDimensionAreGiven() {
        // The first session checks the picker, then clicks OK without an item and again without
        // the required assist group before it saves; the second session, for org 102, must also
        // supply the common dimension.
        String out = Runner.run(NEW + "f7 cfitem\nshow\nclick btnok\nset cfitem 1102\nset oricurrency 1\nset yearamountfor 100\nshow\n"
            + "click btnok\nset assgrp 55\nclick btnok\n" + ROWS + "sql select fopname, fopdescription from t_log_operation\n"
            + NEW.replace("101", "102").replace("data data/initcashflow.json\n", "") + "show\nset cfitem 1101\nset oricurrency 1\n"
            + "set yearamountfor 30\nclick btnok\nset comassist1 611\nclick btnok\nsql select fyearamount, fcomassist1id from t_gl_initcashflow where forgid = 102\n");
        // the lookup offers leaf items other than net profit, in force at the end of the book's cash-flow start period
        assertTrue(out.contains("filters [isleaf = true, isprefit = false, direction != b OR (type = 3), startdate <= Wed Jan 31"), out);
        // Items CF01 and CF02 are offered in the lookup.
        assertTrue(out.contains("  CF01 #1101 Sales\n  CF02 #1102 Purchases\n> show"), out);
        assertTrue(out.contains("  cfitem = \n"), out);
        // With no item chosen, the dimension fields stay hidden and OK asks for the item.
        assertTrue(out.contains("  assgrp hidden\n  comassist1 hidden\n") && out.contains("  comassist3 mustinput false\n> click btnok\ntip: 请录入现金流量项目。\n"), out);
        // Choosing item 1102 reveals the assist group, and OK without it fails.
        assertTrue(out.contains("  assgrp visible\n  comassist1 hidden\n") && out.contains("  comassist3 mustinput false\n> click btnok\ntip: 核算维度存在必录项。\n"), out);
        // The saved row gets a new id, and its local amount copies the original amount, 100.
        assertTrue(out.contains("fid=1000003, fcfitemid=1102, foricurrencyid=1, fyearamountfor=100, fyearamount=100, fassgrpid=55, ftabdelete=0"), out);
        assertTrue(out.contains("fopname=现金流量初始化, fopdescription=现金流量初始化新增成功。"), out);
        // A successful save closes the dialog.
        assertTrue(out.contains("closed: gl_initcashflowassgrp"), out);
        // a book with a common dimension: it is asked for and stored with the amount
        assertTrue(out.contains("  comassist1 visible\n") && out.contains("  comassist1 caption Supplier\n"), out);
        // Without the supplier dimension, OK asks for it.
        assertTrue(out.contains("> click btnok\ntip: 请录入供应商。\n"), out);
        assertTrue(out.endsWith("fyearamount=30, fcomassist1id=611\n"), out);
    }

    @Test
    void theLocalAmountFollowsTheOriginalOnlyInTheLocalCurrency() {
        // Amount 10 is entered in currency 2, then the currency is switched to 1.
        String out = Runner.run(NEW + "set cfitem 1101\nset oricurrency 2\nset yearamountfor 10\nshow\nset oricurrency 1\nshow\n");
        // In currency 2 the local amount stays 0.
        assertTrue(out.contains("  yearamountfor = 10\n  yearamount = 0\n"), out);
        // After switching to the local currency, the local amount takes the value 10.
        assertTrue(out.contains("  yearamountfor = 10\n  yearamount = 10\n"), out);
    }

    @Test
    void aLiveDuplicateIsOverwrittenOnlyAfterConfirmingAndADisabledItemIsRefused() {
        // Item 1103 is tried first; item 1101 already has a stored amount in row 9001.
        String out = Runner.run(NEW + "set cfitem 1103\nclick btnok\nset cfitem 1101\nset oricurrency 1\nset yearamountfor 55\n"
            + "click btnok\nanswer Yes\n" + ROWS);
        assertTrue(out.contains("> click btnok\ntip: 现金流量项目已禁用。\n"), out);
        // Answering yes saves the entry and closes the dialog.
        assertTrue(out.contains("confirm (YesNo): 现金流量项目“Sales”已存在值，是否覆盖？\n> answer Yes\nclosed: gl_initcashflowassgrp\n"), out);
        // The existing row 9001 is overwritten with 55 rather than a new row being added.
        assertTrue(out.contains("fid=9001, fcfitemid=1101, foricurrencyid=1, fyearamountfor=55, fyearamount=55, fassgrpid=0, ftabdelete=0\n"), out);
        // No new id is created.
        assertFalse(out.contains("fid=1000"), out);
    }

    @Test
    void anAdjustmentToAnotherCurrencyRevivesTheDeletedRowAndRetiresTheOldOne() {
        // Opens in edit mode on the stored 40 in currency 1, then changes to currency 2 with 8 as
        // the original amount and 56 as the local amount.
        String out = Runner.run("data data/initcashflow.json\n"
            + "param itemDTO {\"orgId\": 101, \"bookTypeId\": 11, \"localCurrencyId\": 1, \"oriCurrencyId\": 1, \"itemMasterId\": 1101,"
            + " \"assgrpId\": 0, \"yearAmount\": 40, \"yearAmountFor\": 40, \"oriCurrencyEnabled\": true, \"isModified\": true,"
            + " \"commassistKeyValueMap\": {}}\n"
            + "open gl_initcashflowassgrp kd.fi.gl.report.init.InitCashFlowAssgrpInfo\nshow\n"
            + "set oricurrency 2\nset yearamountfor 8\nset yearamount 56\nclick btnok\n" + ROWS
            + "sql select fopdescription from t_log_operation\n");
        // Edit mode fills the fields from the params.
        assertTrue(out.contains("  cfitem = CF01 #1101\n  oricurrency = CNY #1\n  yearamountfor = 40\n  yearamount = 40\n"), out);
        // The old currency-1 row is flagged deleted and its local amount is zeroed.
        assertTrue(out.contains("fid=9001, fcfitemid=1101, foricurrencyid=1, fyearamountfor=40, fyearamount=0, fassgrpid=0, ftabdelete=1\n"), out);
        // Currency-2 row 9003 carries the new amounts and is not flagged deleted.
        assertTrue(out.contains("fid=9003, fcfitemid=1101, foricurrencyid=2, fyearamountfor=8, fyearamount=56, fassgrpid=0, ftabdelete=0\n"), out);
        assertTrue(out.contains("fopdescription=现金流量初始化调整成功。"), out);
    }
}
