package kd.fi.gl.formplugin.voucher;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Runner;

/** Cash flow on the voucher form: the panel, presetting, totals, clearing and the original-currency part. */
class VoucherEditCashFlowTest {

    /** Cash 1001 debit 100, receivable 1131 credit 70 (preset to CF11 by its rule), revenue 6001 credit 30. */
    private static final String ENTERED = "open gl_voucher\nset account 101 0\nset debitlocal 100 0\nrow entries 1\nset account 111 1\n"
        + "set creditlocal 70 1\naddrow entries\nrow entries 2\nset account 102 2\nset creditlocal 30 2\nrow entries 1\n";

    private static String run(String script) {
        return Runner.run("data data/voucher.json\ndata data/voucher-cashflow.json\n" + script);
    }

    /** The printed show after each show command. */
    private static String[] shows(String out) {
        return out.split("> show\n");
    }

    @Test
    void panelTakesItemsAndAmountsOfTheCurrentRow() {
        String[] out = shows(run(ENTERED + "show\nset maincf 862\nshow\nset maincfamt -50\nshow\nrow entries 2\nset maincf 863\nset mcfassgrp 881\n"
            + "set suppcf 864\nshow\nset maincf null\nshow\nrow entries 0\nshow\nop nextentry\nshow\n"));
        // the preset inflow item on the receivable's credit: 70 used of the cash total 100
        assertTrue(out[1].contains("  maincf = CF11 #861\n  mcfassgrp = \n  maincfamt = 70\n") && out[1].contains("  cashtotal = 100\n  cashunused = 30\n"), out[1]);
        assertTrue(out[1].contains("  maincf visible\n") && out[1].contains("  suppcf hidden\n"), out[1]);
        // an outflow item turns the amount round; the unused amount stays
        assertTrue(out[2].contains("  maincfamt = -70\n") && out[2].contains("  cashunused = 30\n"), out[2]);
        assertTrue(out[2].contains("account=1131 #111, assgrp=, debitlocal=0, creditlocal=70, maincfitem=CF12 #862, maincfamount=-70,"), out[2]);
        assertTrue(out[3].contains("maincfitem=CF12 #862, maincfamount=-50,") && out[3].contains("  cashunused = 50\n"), out[3]);
        // on the revenue row: an item with assist shows its dimension; the supplementary item takes debit minus credit
        assertTrue(out[4].contains("  maincf = CF13 #863\n  mcfassgrp = B01 #881\n  maincfamt = 30\n  suppcf = S11 #864\n  suppcfamt = -30\n"), out[4]);
        assertTrue(out[4].contains("  cashunused = 20\n  pltotal = -30\n  plunused = 0\n") && out[4].contains("  mcfassgrp visible\n"), out[4]);
        assertTrue(out[4].contains("maincfitem=CF13 #863, maincfamount=30,") && out[4].contains("maincfassgrp=B01 #881,")
            && out[4].contains("suppcfitem=S11 #864, suppcfamount=-30,"), out[4]);
        // the main item cleared: the supplementary one goes with it
        assertTrue(out[5].contains("  maincf = \n") && out[5].contains("  suppcf = \n") && out[5].contains("  cashunused = 50\n  pltotal = -30\n  plunused = -30\n"), out[5]);
        assertTrue(out[5].contains("  suppcf disabled\n") && out[5].contains("  maincfamt disabled\n"), out[5]);
        // the cash row takes no cash flow while the org assigns it on the other side
        assertTrue(out[6].contains("  maincf hidden\n") && out[6].contains("  suppcf hidden\n"), out[6]);
        // moving down the entry by its navigation operation: the panel shows the row's item
        assertTrue(out[7].startsWith("form gl_voucher") && out[7].contains("  maincf = CF12 #862\n  mcfassgrp = \n  maincfamt = -50\n"), out[7]);
        assertTrue(out[6].endsWith("> op nextentry\nentries focus row 1\n"), out[6]);
    }

    @Test
    void panelShowsWhatTheRowsAccountsAllow() {
        String[] out = shows(run("open gl_voucher 952\nrow entries 0\nshow\nset suppcf null\nset debitlocal 120 0\nshow\nopen gl_voucher 953\nrow entries 1\nshow\n"
            + "sql UPDATE t_gl_accountbook SET fcashinitperiodid = 103 WHERE fid = 61\nopen gl_voucher 951\nrow entries 1\nshow\n"));
        // neither cash nor profit and loss, with a supplementary item: an adjustment, shown and not to be changed
        assertTrue(out[1].contains("  suppcf = S11 #864\n  suppcfamt = 100\n") && out[1].contains("  pltotal = 0\n  plunused = -100\n"), out[1]);
        assertTrue(out[1].contains("  maincf hidden\n") && out[1].contains("  suppcf visible\n") && out[1].contains("  suppcf disabled\n"), out[1]);
        assertTrue(out[1].endsWith("> set suppcf null\nsuppcf is locked: not changed\n> set debitlocal 120 0\n"), out[1]);
        // its amount follows the row: credit minus debit
        assertTrue(out[2].contains("  suppcf = S11 #864\n  suppcfamt = -120\n") && out[2].contains("  plunused = 120\n")
            && out[2].contains("suppcfitem=S11 #864, suppcfamount=-120,"), out[2]);
        // a budget account's row has no cash flow
        assertTrue(out[3].contains("  maincf hidden\n") && out[3].contains("  suppcf hidden\n"), out[3]);
        // a period before the book's cash-flow start: no panel, the row keeps its item
        assertTrue(out[4].contains("  maincf hidden\n") && out[4].contains("  cashtotal hidden\n") && out[4].contains("  maincf = \n"), out[4]);
        assertTrue(out[4].contains("account=1131 #111, assgrp=, debitlocal=0, creditlocal=426, maincfitem=CF11 #861, maincfamount=426,"), out[4]);
    }

    @Test
    void anAdjustmentsOriginalSupplementaryAmountFollowsTheRowAndIsLocked() {
        String out = run("sql INSERT INTO t_bos_sysparam VALUES ('83bfebc8000017ac', 1, 'cforicurenablestate', 'true')\n"
            + "open gl_voucher 952\nrow entries 0\nset debitlocal 120 0\nshow\n");
        // credit minus debit, as the local amount; read-only as the rest of the adjustment's panel
        assertTrue(out.contains("  suppcfamt = -120\n") && out.contains("  suppcforiamt = -120\n") && out.contains("  suppcforiamt disabled\n"), out);
    }

    @Test
    void itemsArePresetFromTheStoredRules() {
        String[] out = shows(run("open gl_voucher\nset account 112 0\nset debitlocal 50 0\nshow\nrow entries 1\nset account 101 1\n"
            + "set creditlocal 50 1\nrow entries 0\nshow\nset maincf 861\nset debitlocal 0 0\nset debitlocal 60 0\nshow\n"
            + "sql INSERT INTO t_bd_billparam VALUES ('83bfebc8000017ac', 'fi.gl.preset.entrycount.limit.size', '1')\n"
            + "open gl_voucher\nset account 101 0\nset creditlocal 50 0\nrow entries 1\nset debitlocal 50 1\nset account 112 1\nshow\n"
            + "sql DELETE FROM t_bd_billparam\nsql INSERT INTO t_bos_sysparam VALUES ('83bfebc8000017ac', 1, 'cashflowlocalset', 'true')\n"
            + "open gl_voucher\nset account 111 0\nset debitlocal 50 0\nrow entries 1\nset account 101 1\nset creditlocal 50 1\nshow\n"));
        // no cash account yet: nothing to preset
        assertTrue(out[1].contains("account=6602 #112, assgrp=, debitlocal=50, creditlocal=0, maincfitem=, maincfamount=0,"), out[1]);
        // the cash row makes the expense take its rule's outflow item and supplementary item
        assertTrue(out[2].contains("  maincf = CF12 #862\n  mcfassgrp = \n  maincfamt = 50\n  suppcf = S11 #864\n  suppcfamt = 50\n"), out[2]);
        assertTrue(out[2].contains("maincfitem=CF12 #862, maincfamount=50,") && out[2].contains("suppcfitem=S11 #864, suppcfamount=50,"), out[2]);
        // the item chosen stays when the same account and side get an amount again; the amounts follow
        assertTrue(out[3].contains("maincfitem=CF11 #861, maincfamount=-60,") && out[3].contains("suppcfitem=S11 #864, suppcfamount=60,"), out[3]);
        assertTrue(out[3].contains("  cashtotal = -50\n  cashunused = 10\n  pltotal = 60\n  plunused = 0\n"), out[3]);
        // more rows than the preset limit and no cash flow yet: the row whose account changed is not preset
        assertTrue(out[4].contains("account=6602 #112, assgrp=, debitlocal=50, creditlocal=0, maincfitem=, maincfamount=0,"), out[4]);
        // the org assigns cash flow on its own side: the cash row takes the item, in its panel
        assertTrue(out[5].contains("account=1001 #101, assgrp=, debitlocal=0, creditlocal=50, maincfitem=CF12 #862, maincfamount=50,"), out[5]);
        assertTrue(out[5].contains("  maincf = CF12 #862\n") && out[5].contains("  cashtotal = -50\n  cashunused = 0\n") && out[5].contains("  maincf visible\n"), out[5]);
    }

    @Test
    void totalsFollowAmountsAccountsAndDeletedRows() {
        String[] out = shows(run(ENTERED + "row entries 0\nset debitlocal 120 0\nrow entries 1\nset creditlocal 90 1\nshow\naddrow entries\n"
            + "row entries 3\nset debitlocal 10 3\nshow\nrow entries 0\nset account 111 0\nshow\n" + ENTERED + "row entries 0\ndelrow entries 0\nrow entries 0\nset suppcf 864\nset suppcfamt -20\nshow\n"
            + "open gl_voucher 953\nrow entries 1\nset account 111 1\n"));
        // more cash: total and unused grow; the receivable's item follows its credit
        assertTrue(out[1].contains("  maincf = CF11 #861\n  mcfassgrp = \n  maincfamt = 90\n") && out[1].contains("  cashtotal = 120\n  cashunused = 30\n"), out[1]);
        assertTrue(out[1].contains("account=1131 #111, assgrp=, debitlocal=0, creditlocal=90, maincfitem=CF11 #861, maincfamount=90,"), out[1]);
        // an amount on a row without an account counts nowhere
        assertTrue(out[2].contains("  cashtotal = 120\n  cashunused = 30\n  pltotal = -30\n  plunused = -30\n"), out[2]);
        // the last cash account replaced: the voucher's cash flow starts again
        assertTrue(out[3].contains("  cashtotal = 0\n  cashunused = 0\n") && !out[3].contains("maincfitem=CF"), out[3]);
        // the last cash row deleted: the same
        assertTrue(out[3].contains("> delrow entries 0\nentries row 0 deleted\n"), out[3]);
        // the supplementary panel alone, with the profit-and-loss total: 20 of the 30 used
        assertTrue(out[4].contains("  suppcf = S11 #864\n  suppcfamt = -20\n  cashtotal = 0\n  cashunused = 0\n  pltotal = -30\n  plunused = -10\n")
            && !out[4].contains("maincfitem=CF"), out[4]);
        assertTrue(out[4].contains("  pltotal visible\n") && out[4].contains("  maincf hidden\n") && out[4].contains("  suppcfamt enabled\n"), out[4]);
        // a budget profit-and-loss account was never counted: replacing it is refused
        assertTrue(out[4].endsWith("> set account 111 1\nerror: 损益科目数合计异常。\n"), out[4]);
    }

    @Test
    void clearingEmptiesEveryRowUnlessAuditedOrPaged() {
        String[] out = shows(run("open gl_voucher 951\nrow entries 2\nshow\nitem clearcash\nshow\nopen gl_voucher 902\nitem clearcash\n"
            + "pagerow entries 2\nopen gl_voucher 951\nshow\nitem clearcash\n"));
        assertTrue(out[1].contains("  maincf = CF11 #861\n  mcfassgrp = \n  maincfamt = 200\n") && out[1].contains("  cashtotal = 710\n  cashunused = 84\n"), out[1]);
        assertTrue(out[2].contains("  maincf = \n") && out[2].contains("  cashtotal = 710\n  cashunused = 710\n  pltotal = -284\n  plunused = -284\n"), out[2]);
        assertTrue(!out[2].contains("maincfitem=CF") && out[2].contains("maincforiamount=0, maincfcurrency=, suppcfitem=,"), out[2]);
        assertTrue(out[2].contains("> item clearcash\ntip: 已审核的凭证不允许清空现金流量。\n"), out[2]);
        // two of three rows loaded: the totals are counted from the stored rows, and clearing is refused
        assertTrue(out[2].endsWith("> open gl_voucher 951\nentries: 2 of 3 rows loaded\n"), out[2]);
        assertTrue(out[3].contains("  cashtotal = 710\n  cashunused = 84\n  pltotal = -284\n  plunused = -284\n") && out[3].contains("  entries: 2 rows\n"), out[3]);
        assertTrue(out[3].endsWith("> item clearcash\ntip: 启用分页后不支持清空现金流量。\n"), out[3]);
    }

    @Test
    void originalCurrencyTotalsPerCurrencyWithTheParameter() {
        String[] out = shows(run("open gl_voucher 951\nrow entries 1\nshow\n"
            + "sql INSERT INTO t_bos_sysparam VALUES ('83bfebc8000017ac', 1, 'cforicurenablestate', 'true')\nopen gl_voucher 951\nrow entries 1\nshow\n"
            + "set maincforiamt 50\nset mcfcurrency 21\nshow\nset maincforiamt 40\nshow\nrow entries 0\nset currency 21 0\nrow entries 1\n"
            + "set mcfcurrency 22\nshow\nopen gl_voucher 951\nrow entries 1\nitem clearcash\nset maincf 861\nshow\n"));
        // without the parameter the original-currency part is hidden
        assertTrue(out[1].contains("  mcfcurrency hidden\n") && out[1].contains("  maincforiamt hidden\n") && out[1].contains("  mcfcurrency = \n"), out[1]);
        // with it: the row's cash-flow currency, its amount, and the totals of that currency (USD cash 100, 60 used)
        assertTrue(out[2].contains("  mcfcurrency = USD #22\n  maincforiamt = 60\n  suppcforiamt = 0\n  oricashtotal = 100\n  oricashunused = 40\n"), out[2]);
        assertTrue(out[2].contains("  mcfcurrency visible\n") && out[2].contains("  oricashtotal metadata {w=100px}\n"), out[2]);
        // 50 in CNY: the CNY totals (no CNY cash, 200 and 50 used); the local amount stays
        assertTrue(out[3].contains("  maincfamt = 426\n") && out[3].contains("  mcfcurrency = CNY #21\n  maincforiamt = 50\n  suppcforiamt = 0\n  oricashtotal = 0\n  oricashunused = -250\n"), out[3]);
        // in the local currency the original amount is the local amount too
        assertTrue(out[4].contains("  maincfamt = 40\n") && out[4].contains("  cashunused = 470\n") && out[4].contains("  oricashunused = -240\n"), out[4]);
        assertTrue(out[4].contains("maincfitem=CF11 #861, maincfamount=40, currency=USD #22, entrydc=-1, debitori=0, creditori=60, maincfassgrp=, maincforiamount=40, maincfcurrency=CNY #21,"), out[4]);
        // the cash row moved to CNY takes its 100 out of the USD totals
        assertTrue(out[5].contains("  mcfcurrency = USD #22\n  maincforiamt = 40\n  suppcforiamt = 0\n  oricashtotal = 0\n  oricashunused = -40\n"), out[5]);
        // cleared, the USD cash is all unused again; the item chosen anew uses 60 of it
        assertTrue(out[6].contains("  mcfcurrency = USD #22\n  maincforiamt = 60\n  suppcforiamt = 0\n  oricashtotal = 100\n  oricashunused = 40\n"), out[6]);
    }
}
