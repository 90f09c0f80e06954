package kd.fi.gl.formplugin.voucher;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Runner;

class VoucherEditCopyDatesTest {

    private static final String UPDATE_RATE = "sql INSERT INTO t_gl_voucherargconfig SELECT MAX(fid) + 1, 1, 1, 'updaterate', 'true' FROM t_gl_voucherargconfig\n";

    private static String run(String script) {
        return Runner.run("data data/voucher.json\ndata data/voucher-dates.json\n" + script);
    }

    @Test
    void aCopyMovesIntoTheCurrentPeriodWithCurrentAccountsAndAsksForNewRates() {
        String out = run(UPDATE_RATE + "open gl_voucher 903\nop copy\nopen gl_voucher\nanswer Yes\nshow\n"
            + "open gl_voucher 904\nop copy\n"
            + "sql UPDATE t_gl_voucher SET fperiodid = NULL WHERE fid = 903\nopen gl_voucher 903\nop copy\nopen gl_voucher\n");
        // booked in January, before the current period: the copy is booked on the current period's last day
        assertTrue(out.contains("> open gl_voucher\nconfirm (YesNo): 是否根据最新日期更新汇率？\n"), out);
        assertTrue(out.contains("  id = 0\n  billno = \n  billstatus = A\n  org = HQ #1\n  booktype = MAIN #11\n  period = 202402 #102\n"
            + "  bookeddate = 2024-02-29\n  bizdate = 2024-02-29\n"), out);
        assertTrue(out.contains("  attachment = 0\n"), out);
        assertTrue(out.contains("  submitter = alice #1\n"), out);
        // Yes: the USD row takes February's rate, its local amount follows; the platform flag is dropped; the account's old version gives way to the
        // current one, an account without a current version is cleared
        assertTrue(out.contains("edescription=Old rate, businessnum=, comassist1=, comassist2=, comassist3=, localrate=7.1, oriamount=100,"), out);
        assertTrue(out.contains("[0] id=0, seq=1, account=1001 #101, assgrp=, debitlocal=710, creditlocal=0,"), out);
        assertTrue(out.contains("ratetype=0, isdap=false,"), out);
        // without the flag the copied row's account and amounts are editable again
        assertTrue(out.contains("  account[0] enabled\n") && out.contains("  debitlocal[0] enabled\n"), out);
        assertTrue(out.contains("[1] id=0, seq=2, account=1122 #105,"), out);
        assertTrue(out.contains("[2] id=0, seq=3, account=, assgrp=, debitlocal=0, creditlocal=100,"), out);
        // a balance carry-over voucher is not copied; a copy that lost its period stops with a tip
        assertTrue(out.contains("> op copy\ntip: 复制失败，余额结转的凭证不能进行复制操作。\noperation copy cancelled\n"), out);
        assertTrue(out.endsWith("> open gl_voucher\ntip: 凭证复制，期间数据已丢失，请检查数据是否异常。\n"), out);
    }

    @Test
    void datesMoveThePeriodAndItsVersionsWithTheirChecks() {
        String out = run(UPDATE_RATE + "open gl_voucher\nset account 101 0\nset currency 22 0\nset oriamount 100 0\nset debitlocal 710 0\n"
            + "set account 102 1\nset creditlocal 710 1\nset bookeddate 2024-03-05\nanswer Yes\nshow\nf7 period\n"
            + "set bookeddate 2024-01-20\nset bookeddate null\nshow\n"
            + "open gl_voucher 903\nset bookeddate 2024-02-05\nshow\n"
            + "sql INSERT INTO t_bos_sysparam VALUES ('83bfebc8000017ac', 1, 'cashflowlocalset', '\"2024-03-01\"')\nset bookeddate 2024-03-05\nshow\n"
            + "sql UPDATE t_gl_voucher SET fsourcetype = '1' WHERE fid = 901\nopen gl_voucher 901\nset bookeddate 2024-03-05\n"
            + "sql UPDATE t_gl_voucher SET fbookid = NULL WHERE fid = 903\nopen gl_voucher 903\nset bookeddate 2024-02-05\n");
        // March: its period, and on Yes the USD row takes March's rate and its local amount follows
        assertTrue(out.contains("> set bookeddate 2024-03-05\nconfirm (YesNo): 日期已修改，是否按新日期更新外币分录的汇率？\n"), out);
        assertTrue(out.contains("[0] id=0, seq=1, account=1001 #101, assgrp=, debitlocal=720,"), out);
        assertTrue(out.contains("  period = 202403 #103\n  bookeddate = 2024-03-05\n"), out);
        assertTrue(out.contains("localrate=7.2, oriamount=100,"), out);
        assertTrue(out.contains("f7 period list bd_period filters [id in [103]]\n"), out);
        // January is closed: told, yet the period follows; a cleared date comes back
        assertTrue(out.contains("> set bookeddate 2024-01-20\nerror: 不能新增已结账期间凭证。\n"), out);
        assertTrue(out.contains("> set bookeddate null\ntip: 记账日期不允许清空。\n> show\n"), out);
        assertTrue(out.contains("  period = 202401 #101\n  bookeddate = 2024-01-20\n"), out);
        // a January voucher moved to February takes February's period, and its accounts and cash-flow items their February versions
        assertTrue(out.contains("  period = 202402 #102\n  bookeddate = 2024-02-05\n"), out);
        assertTrue(out.contains("[0] id=9031, seq=1, account=1001 #101, assgrp=, debitlocal=700, creditlocal=0, maincfitem=CF01 #302,"), out);
        assertTrue(out.contains("[1] id=9032, seq=2, account=1122 #105,"), out);
        assertTrue(out.contains("[2] id=9033, seq=3, account=, "), out);
        // into March, where the org assigns cash flow on its own side: the cash flow entered is cleared
        assertTrue(out.contains("[0] id=9031, seq=1, account=1001 #101, assgrp=, debitlocal=700, creditlocal=0, maincfitem=, maincfamount=0,"), out);
        // a period-end voucher keeps its period; without a book no period is found
        assertTrue(out.contains("tip: 来源类型为“期末处理”的对应凭证，记账日期不支持跨期间变更，请检查配置。\n"), out);
        assertTrue(out.contains("> set bookeddate 2024-02-05\nerror: 核算主体默认主账簿为空。\n"), out);
    }

    @Test
    void businessDatesAskForTheRatesOfTheirForeignRows() {
        String out = run(UPDATE_RATE + "sql INSERT INTO t_gl_voucherargconfig SELECT MAX(fid) + 1, 1, 1, 'ratebybizdate', 'true' FROM t_gl_voucherargconfig\n"
            + "sql INSERT INTO t_bd_billparam VALUES ('83bfebc8000017ac', 'fi.gl.voucher.entrybizdate', 'true')\n"
            + "open gl_voucher\nset account 101 0\nset currency 22 0\nset oriamount 100 0\nset debitlocal 710 0\nset account 102 1\n"
            + "set creditlocal 710 1\nset bookeddate 2024-03-05\nset bizdate 2024-03-10\nanswer Yes\nshow\n"
            + "set ebizdate 2024-03-12 0\nanswer Yes\nset ebizdate 2024-03-12 1\nshow\n");
        // the voucher's business date asks; the rows keep their own business dates (February's rate)
        assertTrue(out.contains("> set bookeddate 2024-03-05\n> set bizdate 2024-03-10\nconfirm (YesNo): 日期已修改，是否按新日期更新外币分录的汇率？\n"), out);
        assertTrue(out.contains("localrate=7.1, oriamount=100,"), out);
        assertTrue(out.contains("ebizdate=2024-02-29"), out);
        // the USD row's own date moves to March: asked, it takes March's rate
        assertTrue(out.contains("> set ebizdate 2024-03-12 0\nconfirm (YesNo): 日期已修改，是否按新日期更新外币分录的汇率？\n"), out);
        assertTrue(out.substring(out.lastIndexOf("> show")).contains("localrate=7.2, oriamount=100,"), out);
        // the local-currency row has no rate to ask about
        assertTrue(out.contains("> set ebizdate 2024-03-12 1\n> show\n"), out);
    }

    @Test
    void pickersOfferWhatTheVoucherAllows() {
        String out = run("open gl_voucher\nset account 107 0\nf7 currency 0\nf7 measureunit 0\nf7 currency 1\nf7 period\nf7 booktype\n"
            + "f7 org\nf7 maincf\nf7 suppcf\nset org null\nf7 booktype\n");
        // the bank account's own currencies and the local one; its unit group
        assertTrue(out.contains("f7 currency list bd_currency filters [id in [22, 21]]\n"), out);
        assertTrue(out.contains("f7 measureunit list bd_measureunits filters [group.id = 81]\n  kg #91 Kilogram\n> "), out);
        // a row without an account: every currency
        assertTrue(out.contains("f7 currency list bd_currency filters []\n"), out);
        assertTrue(out.contains("f7 period list bd_period filters [id in [102]]\n"), out);
        assertTrue(out.contains("f7 booktype list bd_accountbookstype filters [id in [11, 12]]\n"), out);
        assertTrue(out.contains("f7 org list bos_org filters [id in [1]]\n"), out);
        assertTrue(out.contains("\n  CF01 #302 Sales receipts\n> f7 suppcf\nf7 suppcf list gl_cashflowitem filters [isleaf = 1 AND (isprefit = false)]\n"), out);
        assertTrue(!out.contains("S01 #303"), out);
        // without an org the book types are not narrowed
        assertTrue(out.endsWith("f7 booktype list bd_accountbookstype filters []\n  MAIN #11 Main book\n  SEC #12 Second book\n"), out);
    }

    @Test
    void anotherBookTypeTakesItsBookAndRestartsTheRows() {
        String out = run("open gl_voucher\nset account 101 0\nset debitlocal 300 0\naddrow entries\nset booktype 12\nshow\n"
            + "set booktype null\nshow\n");
        assertTrue(out.contains("  booktype = SEC #12\n  period = 202403 #103\n  bookeddate = 2024-03-31\n  bizdate = 2024-03-31\n"
            + "  creator = alice #1\n  localcur = USD #22\n  vouchertype = FZ #32\n"), out);
        assertTrue(out.contains("  book = HQ-SEC #62\n"), out);
        assertTrue(out.contains("  entries: 3 rows\n    [0] id=0, seq=1, account=, assgrp=, debitlocal=0,"), out);
        // the book type may not be cleared: it comes back
        assertTrue(out.contains("> set booktype null\ntip: 账簿不允许清空。\n"), out);
        assertTrue(out.substring(out.lastIndexOf("> show")).contains("  booktype = SEC #12\n"), out);
    }

    @Test
    void voucherOptionsOpenForTheOrgAndTheCreator() {
        // the stored voucher was made by bob
        String out = run("open gl_voucher 901\nitem vouchersetting\nset org null\nitem vouchersetting\n");
        assertTrue(out.contains("> item vouchersetting\nform shown: gl_voucheroptions (Modal) params {orgId=1, userId=2}\n"), out);
        assertTrue(out.endsWith("> item vouchersetting\ntip: 不存在已建立账簿的核算组织，请先建立账簿信息。\n"), out);
    }

    @Test
    void closingSkipsChangesOfFieldsWithoutAControl() {
        String out = run("open gl_voucher 901\nrow entries 1\nclose\nopen gl_voucher 901\nset edescription Changed 1\nclose\n");
        assertTrue(out.contains("> close\nclosed: gl_voucher (changes of fields without a control not checked)\n"), out);
        assertTrue(out.endsWith("> close\nconfirm (YesNoCancel): the data changed; save it before closing? "
            + "(changes of fields without a control not checked)\n"), out);
    }
}
