package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Runner;

/**
 * The cash-flow editor on vouchers of src/test/resources/data/cashflowedit.json: V1 has a bank row (1002), a receivable
 * row (1122, assist group 801) and a revenue row (6001, P&amp;L, in USD); V2 is all cash with a budget row and its
 * supplementary adjustment done; V3 has no rows.
 */
class CashFlowItemEditPluginTest {

    private static final String DATA = "data data/cashflowedit.json\n";

    private static String open(long voucher) {
        return "open gl_voucher_cashflowedit " + voucher + " kd.fi.gl.formplugin.CashFlowItemEditPlugin\n";
    }

    @Test
    void setsMainAndSupplementaryCashFlowOnAVoucher() {
        String out = Runner.run(DATA + open(1) + "show\nrow entries 1\nset maincfitem 501\nset suppcfitem 503\nshow\n"
            + "set maincfamount 500\nrow entries 2\nset maincfitem 502\nset maincfamount 300\nshow\n");
        // the bank row may not take a main item while the other rows may
        assertTrue(out.contains("notifyflexpanel hidden\n"), out);
        assertTrue(out.contains("  maincfitem[0] disabled\n  maincfitem[1] enabled\n  maincfitem[2] enabled\n"), out);
        // main item on the receivable: credit - debit, assist group mapped from the entry's, supplementary item unlocked
        assertTrue(out.contains("maincfitem=1101 #501, maincfamount=600, currency=CNY #1, entrydc=, debitori=0, creditori=600, maincfassgrp= #801"), out);
        assertTrue(out.contains("  maincfamount[1] enabled\n  maincfamount[2] disabled\n  maincfassgrp[0] disabled\n  maincfassgrp[1] enabled\n"), out);
        assertTrue(out.contains("  suppcfitem[0] disabled\n  suppcfitem[1] enabled\n"), out);
        // supplementary item on a non-P&L row with a deal item copies the main amount; a typed main amount follows
        assertTrue(out.contains("maincfamount=600, currency=CNY #1, entrydc=, debitori=0, creditori=600, maincfassgrp= #801, maincforiamount=0, "
            + "maincfcurrency=, suppcfitem=S01 #503, suppcfamount=600"), out);
        assertTrue(out.contains("maincfamount=500, currency=CNY #1, entrydc=, debitori=0, creditori=600, maincfassgrp= #801, maincforiamount=0, "
            + "maincfcurrency=, suppcfitem=S01 #503, suppcfamount=500"), out);
        // an outflow item negates; the revenue row has no supplementary item, so its amount stays as typed
        assertTrue(out.contains("maincfitem=1201 #502, maincfamount=300, currency=USD #2"), out);
    }

    @Test
    void itemLookupsOfferValidLeafItems() {
        String out = Runner.run(DATA + open(1) + "f7 maincfitem 1\nf7 suppcfitem 1\n");
        // main items: leaves, not profit items, not two-way, valid at the period's end (1301 ended in 2023)
        assertTrue(out.contains("]\n  1101 #501 销售收到的现金\n  1201 #502 购买支付的现金\n  S01 #503 净利润调节\n> f7 suppcfitem 1\n"), out);
        // supplementary items: leaves that are not profit items, whatever their dates and direction
        assertTrue(out.endsWith("f7 suppcfitem list gl_cashflowitem filters [isleaf = 1 AND (isprefit = false)]\n  1101 #501 销售收到的现金\n"
            + "  1201 #502 购买支付的现金\n  S01 #503 净利润调节\n  1301 #504 已停用项目\n  1401 #505 双向项目\n"), out);
    }

    @Test
    void supplementaryAmountsFollowTheAccountAndTheMainItem() {
        String out = Runner.run(DATA + open(1) + "row entries 2\nset suppcfitem 503\nshow\nset maincfitem 502\nset suppcfitem 503\n"
            + "show\nset maincfitem 503\nset suppcfitem 503\nset maincfamount 300\nshow\nset maincfitem null\nshow\n");
        String[] shows = out.split("> show\n");
        // the revenue row takes no supplementary item without a main item, nor with a deal item: its cell is locked
        String locked = "> set suppcfitem 503\nsuppcfitem[2] is locked: not changed\n";
        assertTrue(shows[0].endsWith(locked) && shows[1].contains("suppcfitem=, suppcfamount=0") && shows[1].endsWith(locked), out);
        assertTrue(shows[2].contains("maincfitem=1201 #502, maincfamount=-400") && shows[2].contains("suppcfitem=, suppcfamount=0"), shows[2]);
        // a P&L row with a non-deal item: debit - credit, also when the main amount is typed
        assertTrue(shows[3].contains("maincfitem=S01 #503, maincfamount=300") && shows[3].contains("suppcfitem=S01 #503, suppcfamount=-400"), shows[3]);
        // clearing the main item clears the supplementary item and both amounts
        assertTrue(shows[4].contains("account=6001 #6001, assgrp=, debitlocal=0, creditlocal=400, maincfitem=, maincfamount=0")
            && shows[4].contains("maincfassgrp=, maincforiamount=0, maincfcurrency=, suppcfitem=, suppcfamount=0"), shows[4]);
    }

    @Test
    void localSettingPutsItemsOnCashRowsAndOriginalCurrencyFollows() {
        String out = Runner.run(DATA + "sql INSERT INTO t_bos_sysparam VALUES ('83bfebc8000017ac', 1, 'cashflowlocalset', '\"2024-01-01\"')\n"
            + "sql INSERT INTO t_bos_sysparam VALUES ('83bfebc8000017ac', 1, 'cforicurenablestate', 'true')\n" + open(1)
            + "row entries 0\nset maincfitem 501\nrow entries 2\nset suppcfitem 503\nshow\n");
        // the bank row takes the item, the signs flip back, the original amount and currency follow the row's
        assertTrue(out.contains("account=1002 #1002, assgrp=, debitlocal=1000, creditlocal=0, maincfitem=1101 #501, maincfamount=1000, "
            + "currency=CNY #1, entrydc=, debitori=1000, creditori=0, maincfassgrp=, maincforiamount=1000, maincfcurrency=CNY #1"), out);
        // no main item: credit - debit negated; the USD row's original amount from its original credit
        assertTrue(out.contains("maincfcurrency=USD #2, suppcfitem=S01 #503, suppcfamount=-400, suppcforiamount=-50"), out);
        assertTrue(out.contains("  maincfcurrency visible\n  maincforiamount visible\n") && out.contains("maincforiamt metadata {w=100px}"), out);
        assertTrue(out.contains("  maincfitem[0] enabled\n  maincfitem[1] disabled\n  maincfitem[2] disabled\n"), out);
    }

    @Test
    void allCashVoucherWithAdjustmentDoneHidesMainColumnsAndLocksSaving() {
        String out = Runner.run(DATA + open(2) + "show\n");
        assertTrue(out.contains("tip: 凭证已进行“补充资料调整”，不允许编辑凭证。"), out);
        assertTrue(out.contains("  maincfamount hidden\n  maincfassgrp hidden\n  maincfcurrency hidden\n  maincfitem hidden\n"), out);
        assertTrue(out.contains("  save disabled\n"), out);
        // the budget row has every cash-flow field locked
        assertTrue(out.contains("  maincfitem[2] disabled\n") && out.contains("  suppcfitem[2] disabled\n"), out);
    }

    @Test
    void withoutBoundRowsAChangeAsksForARefresh() {
        String out = Runner.run(DATA + open(3) + "addrow entries\nset maincfitem 501\n");
        assertTrue(out.contains("tip: 页面参数有误，请刷新后重试或联系管理员查看日志。"), out);
    }

    @Test
    void aRebindReappliesTheLocksAndSavingReturnsToTheListAndReleasesTheLock() {
        String out = Runner.run(DATA + "sql INSERT INTO t_bos_mutex_node VALUES ('/MUTEX/DATA/gl_voucher/1', '1|modify')\n" + open(1)
            + "row entries 1\nset maincfitem 501\ngrid entries\nshow\nop save\nclose\nsql SELECT fpath FROM t_bos_mutex_node\n");
        // the rebind locks the main item of the bank row again, reading the P&L accounts from the cached context
        assertFalse(out.contains("exception"), out);
        assertTrue(out.contains("> grid entries\n> show\n"), out);
        assertTrue(out.contains("saved: gl_voucher_cashflowedit [1]\nreturned to parent: true\n> close\nclosed: gl_voucher_cashflowedit\n"
            + "> sql SELECT fpath FROM t_bos_mutex_node\n"), out);
        assertTrue(out.endsWith("> sql SELECT fpath FROM t_bos_mutex_node\n"), out);
    }

    @Test
    void aMainAmountTypedOnAnotherRowFillsThatRowsSupplementaryAmount() {
        String out = Runner.run(DATA + open(1) + "row entries 1\nset maincfitem 501\nset suppcfitem 503\nrow entries 0\nset maincfamount 500 1\nshow\n");
        assertTrue(out.contains("maincfamount=500, currency=CNY #1, entrydc=, debitori=0, creditori=600, maincfassgrp= #801, maincforiamount=0, "
            + "maincfcurrency=, suppcfitem=S01 #503, suppcfamount=500"), out);
    }
}
