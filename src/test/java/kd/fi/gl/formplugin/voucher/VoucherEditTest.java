package kd.fi.gl.formplugin.voucher;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Runner;

class VoucherEditTest {

    private static String run(String script) {
        return Runner.run("data data/voucher.json\n" + script);
    }

    @Test
    void newVoucherTakesTheBookOfAPermittedOrgAndItsCurrentPeriod() {
        String out = run("open gl_voucher\nshow\nf7 period\nuser 2\nopen gl_voucher\nshow\n");
        // the book's current period (2024-02) does not hold today: booked on its last day; the period cannot move
        assertTrue(out.contains("  billstatus = A\n  org = HQ #1\n  booktype = MAIN #11\n  period = 202402 #102\n  bookeddate = 2024-02-29\n"
            + "  bizdate = 2024-02-29\n  creator = alice #1\n  localcur = CNY #21\n  vouchertype = JZ #31\n"
            + "  sourcebilltype = gl_voucher #gl_voucher\n"), out);
        assertTrue(out.contains("  sourcetype = 0\n  book = HQ-MAIN #61\n  sourcesys = 83bfebc8000017ac\n"), out);
        assertTrue(out.contains("  bookeddate min 2024-01-01\n"), out);
        assertTrue(out.contains("  period disabled\n"), out);
        assertTrue(out.contains("f7 period list bd_period filters [id in [102]]\n"), out);
        // a single main book hides the book type; currency columns stay hidden while no row needs them
        assertTrue(out.contains("  booktype hidden\n"), out);
        assertTrue(out.contains("  currency hidden\n"), out);
        // a user without a permitted accounting org gets an empty, locked voucher
        assertTrue(out.contains("> open gl_voucher\ntip: 不存在已建立账簿的核算组织，请先建立账簿信息。\n"), out);
        assertTrue(out.endsWith("  vpanel disabled\n"), out);
    }

    @Test
    void storedVouchersShowTheirStatusCurrencyColumnsAndTotals() {
        String out = run("open gl_voucher 901\nshow\nopen gl_voucher 902\nshow\n"
            + "sql UPDATE t_gl_voucher SET fbookid = NULL WHERE fid = 902\nopen gl_voucher 902\n");
        // submitted: a USD row shows the currency columns, its rate stays editable; the CNY row's rate is locked
        assertTrue(out.contains("currency=USD #22, entrydc=1, debitori=100, creditori=0,"), out);
        assertTrue(out.contains("  markerror visible\n"), out);
        assertTrue(out.contains("  oriamount visible\n"), out);
        assertTrue(out.contains("  currency[1] disabled\n"), out);
        assertTrue(out.contains("  localrate[1] disabled\n"), out);
        // the first row is clicked: its account's debit total; the debit total in capital words under the grid
        assertTrue(out.contains("  curbal: \"710.00\"\n  curlab: \"当前科目借方合计：\"\n"), out);
        assertTrue(out.contains("  entries footer {edescription=柒佰壹拾元整}\n"), out);
        // audited: submit and delete hidden, unaudit shown, the auditor's panel, the basic panel may collapse
        assertTrue(out.contains("  bar_submit hidden\n  bar_unaudit visible\n"), out);
        assertTrue(out.contains("  auditorcount: \"0\"\n  auditorname: \"Bob\"\n"), out);
        assertTrue(out.contains("  basicpanelap metadata {collapsible=true}\n"), out);
        assertTrue(out.contains("  submit hidden\n"), out);
        // a voucher whose book is gone stops loading with a tip
        assertTrue(out.endsWith("> open gl_voucher 902\ntip: 账簿丢失，凭证加载异常。\n"), out);
    }

    @Test
    void aReversalVoucherLocksTheDimensionItemsARowHolds() {
        String script = "data data/voucher-rows.json\nopen gl_voucher 903\ncell entries 1 assgrp\nshow\n";
        String plain = run(script);
        String reversal = run(script.replace("open", "sql UPDATE t_gl_voucher SET fisreverse = '1' WHERE fid = 903\nopen"));
        assertFalse(plain.contains("assgrp items"), plain);
        assertTrue(reversal.contains("  assgrp items disabled [$$assgrp__f0001]\n"), reversal);
    }

    @Test
    void rowAmountsFollowTheSideCurrencyAndRate() {
        String out = run("open gl_voucher\nset account 101 0\nset currency 22 0\nset oriamount 100 0\n"
            + "set account 102 1\nset creditlocal 710 1\nshow\nset debitlocal 781 0\nshow\nset currency 21 0\nshow\n");
        // the USD row takes the table's rate, its local amount is the original amount at that rate (debit side)
        assertTrue(out.contains("debitlocal=710, creditlocal=0, maincfitem=, maincfamount=0, currency=USD #22, entrydc=1, debitori=100, creditori=0,"), out);
        assertTrue(out.contains("localrate=7.1, oriamount=100,"), out);
        // a local-currency row: rate 1, its original amount equals the credit
        assertTrue(out.contains("debitlocal=0, creditlocal=710, maincfitem=, maincfamount=0, currency=CNY #21, entrydc=-1, debitori=0, creditori=710,"), out);
        assertTrue(out.contains("localrate=1, oriamount=710,"), out);
        assertTrue(out.contains("  currency visible\n"), out);
        assertTrue(out.contains("  localrate[0] enabled\n"), out);
        // the local amount changed: the original amount follows it back
        assertTrue(out.contains("debitlocal=781, creditlocal=0,") && out.contains("localrate=7.1, oriamount=110,"), out);
        // back to the local currency: rate 1 and locked, the local amount at that rate
        assertTrue(out.contains("debitlocal=110, creditlocal=0, maincfitem=, maincfamount=0, currency=CNY #21, entrydc=1, debitori=110, creditori=0,"), out);
        assertTrue(out.substring(out.lastIndexOf("> show")).contains("  localrate[0] disabled\n  localrate[1] disabled\n"), out);
    }

    @Test
    void saveAndSubmitCheckAccountsRatesAndCurrencies() {
        String out = run("open gl_voucher\nset account 103 0\nset debitlocal 700 0\nset account 102 1\nset creditlocal 700 1\nop save\n"
            + "set account 101 0\nset currency 22 0\nset oriamount 100 0\nset debitlocal 700 0\nset localrate 0 0\nop submit\nanswer No\nop submit\nanswer Yes\n"
            + "set currency null 1\nset currency null 0\nop submit\n");
        assertTrue(out.contains("> op save\nerror: 第1行分录的科目2202不支持手工录入，请重新选择。\noperation save cancelled\n"), out);
        // a USD row whose rate is cleared: a warning to confirm
        assertTrue(out.contains("> op submit\nconfirm (YesNo): 第1条分录原币*汇率不等于借贷方发生额。\noperation submit cancelled\n"
            + "> answer No\ntip: 提交失败。\n"), out);
        assertTrue(out.contains("> answer Yes\noperation submit on gl_voucher ids [1000001] options {edit_action=true, action_code_rule_op=true}\n"), out);
        // the revenue row takes no currency: its cell is locked; the cash row's currency cleared is refused at submit
        assertTrue(out.contains("> set currency null 1\ncurrency[1] is locked: not changed\n"), out);
        assertTrue(out.endsWith("> op submit\ntip: 第1行分录币种为空，请录入币种。\noperation submit cancelled\n"), out);
    }

    @Test
    void theExampleSavesAndSubmitsABalancedVoucher() throws java.io.IOException {
        String script = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("examples/voucher.txt")), java.nio.charset.StandardCharsets.UTF_8);
        String out = Runner.run(script);
        assertTrue(out.contains("> op save\nsaved: gl_voucher [1000001]\n> op submit\noperation submit on gl_voucher ids [1000001]"), out);
        assertTrue(out.contains("  id = 1000001\n  billno = \n  billstatus = B\n"), out);
        assertTrue(out.contains("  entries: 2 rows\n    [0] id=1000002, seq=1, account=1001 #101, assgrp=, debitlocal=500, creditlocal=0,"), out);
        assertTrue(out.contains("    [1] id=1000003, seq=2, account=6001 #102, assgrp=, debitlocal=0, creditlocal=500,"), out);
        assertTrue(out.contains("  submittername: \"Alice\"\n"), out);
    }

    @Test
    void theVoucherListOpensNewEditedAndCopiedVouchersOnTheVoucherForm() {
        String out = run("sql UPDATE t_gl_voucher SET fispost = '1', fischeck = 'c' WHERE fid = 902\n"
            + "list gl_voucher kd.fi.gl.formplugin.voucher.VoucherList\nop new\nopen gl_voucher\nshow\nclose\n"
            + "select 0\nop modify\nopen gl_voucher\nshow\nclose\nselect 1\nop copy\nopen gl_voucher\nshow\n");
        assertTrue(out.contains("> op new\nform shown: gl_voucher (MainNewTabPage) params {booktype=}\n> open gl_voucher\n> show\n"
            + "form gl_voucher\n  id = 0\n  billno = \n  billstatus = A\n  org = HQ #1\n"), out);
        assertTrue(out.contains("form shown: gl_voucher (MainNewTabPage) params {} pk 901\n> open gl_voucher\n> show\nform gl_voucher\n  id = 901\n"), out);
        assertTrue(out.contains("  curbal: \"710.00\"\n"), out);
        // a copy of the audited, posted, cashier-checked voucher is a new one, moved into the current period: no bill number,
        // auditor, posting or cashier check; made by the copying user
        assertTrue(out.contains("form shown: gl_voucher (MainNewTabPage) params {booktype=} pk 902\n> open gl_voucher\n"), out);
        String copy = out.substring(out.lastIndexOf("> show"));
        assertTrue(copy.contains("  id = 0\n  billno = \n  billstatus = A\n  org = HQ #1\n  booktype = MAIN #11\n  period = 202402 #102\n"
            + "  bookeddate = 2024-02-29\n  bizdate = 2024-02-29\n  creator = alice #1\n"), copy);
        assertTrue(copy.contains("  ischeck = b\n  ispost = false\n") && copy.contains("  auditor = \n") && copy.contains("  auditorarea hidden\n"), copy);
    }
}
