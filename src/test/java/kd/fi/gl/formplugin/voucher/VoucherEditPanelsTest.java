package kd.fi.gl.formplugin.voucher;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Runner;

class VoucherEditPanelsTest {

    private static String run(String script) {
        return Runner.run("data data/voucher.json\ndata data/voucher-panels.json\n" + script);
    }

    private static String after(String out, String command) {
        return out.substring(out.lastIndexOf("> " + command + "\n"));
    }

    @Test
    void attachmentsKeepTheirCountAndStayOnVouchersOfClosedPeriods() {
        String out = run("open gl_voucher\nupload attachmentpanel /files/a.pdf /files/b.pdf\nclick dealattach\nshow\nclick dealattach\nshow\n"
            + "open gl_voucher 901\nupload attachmentpanel /files/c.pdf\nremove attachmentpanel /files/a.pdf /files/c.pdf\n"
            + "sql SELECT fattachments FROM t_gl_voucher WHERE fid = 901\n"
            + "sql UPDATE t_gl_voucher SET fispost = 1 WHERE fid = 902\nopen gl_voucher 902\nremove attachmentpanel /files/x.pdf\n");
        // two files on a new voucher; the label toggles the panel
        String[] shows = out.split("> show\n");
        assertTrue(shows[1].contains("  attachment = 2\n") && shows[1].contains("  attachmentpanel visible\n"), out);
        assertTrue(shows[1].contains("  dealattach: \"隐藏附件\"\n"), out);
        assertTrue(shows[2].contains("  attachmentpanel hidden\n") && shows[2].contains("  dealattach: \"管理附件\"\n"), out);
        // a saved voucher: 1 + 1 - 2 files, the count written to the voucher at once
        assertTrue(out.contains("removed 2 file(s) on attachmentpanel\n> sql SELECT fattachments FROM t_gl_voucher WHERE fid = 901\nfattachments=0\n"), out);
        // posted in period 2024-01 while the book is in 2024-02: the file stays
        assertTrue(out.endsWith("tip: 该凭证已结账，不允许删除附件。\nremoval cancelled 1 file(s) on attachmentpanel\n"), out);
    }

    private static final String PICK = "list gl_voucher_biznumber\nselect 0 1\nok\n";

    @Test
    void businessNumbersFillTheRowAndInsertOneRowForEachFurtherRecord() {
        String out = run("open gl_voucher\nclick businessnum\nset account 101 0\nset edescription Settle 0\nclick businessnum\n"
            + PICK + "show\nrow entries 1\nclick businessnum\n" + PICK + "show\n"
            + "sql INSERT INTO t_bd_billparam VALUES ('83bfebc8000017ac', 'fi.gl.voucher.biznumlimit', '1')\n"
            + "row entries 0\nclick businessnum\n" + PICK);
        assertTrue(out.contains("> click businessnum\ntip: 请先录入科目\n"), out);
        // open records of the account up to the period's end in the row's currency; written-off (803) and later (804) ones left out
        assertTrue(out.contains("  list gl_voucher_biznumber filters [org = 1, booktype = 11, account = 101, bookeddate <= Thu Feb 29 00:00:00 UTC 2024, "
            + "currency = 21, status != 2] multi\n"), out);
        // the list (VoucherBizNumberList) offers the records; the two picked go back to the voucher form
        assertTrue(out.contains("  [0] biznum=BN-1, amountbal=300\n  [1] biznum=BN-2, amountbal=-120\n> select 0 1\n> ok\n"
            + "returned to parent: [#801, #802]\nclosed: gl_voucher_biznumber\n"), out);
        // a debit balance is settled on the credit side and a credit balance on the debit side; the second row copies the first
        assertTrue(out.contains("[0] id=0, seq=1, account=1001 #101, assgrp=, debitlocal=0, creditlocal=300,"), out);
        assertTrue(out.contains("edescription=Settle, businessnum=BN-1, comassist1=, comassist2=, comassist3=, localrate=1, oriamount=300,"), out);
        assertTrue(out.contains("[1] id=0, seq=2, account=1001 #101, assgrp=, debitlocal=120, creditlocal=0,"), out);
        assertTrue(out.contains("edescription=Settle, businessnum=BN-2, comassist1=, comassist2=, comassist3=, localrate=1, oriamount=120,"), out);
        assertTrue(out.contains("biznumrecord=802,"), out);
        // filled again from the second row (its 120 kept, 120 inserted): the account's debit total counts each row once
        assertTrue(out.contains("  curbal: \"240.00\"\n  curlab: \"当前科目借方合计：\"\n"), out);
        assertTrue(out.endsWith("error: “业务编号”选择严禁超过1条，请缩小范围后重试。\n"), out);
    }

    @Test
    void documentImagesReceiptsAndTheRelationTabOpenOnDemand() {
        String out = run("open gl_voucher 901\nop voucherimage\nop showelecreceipt\ntab itemtabap relationtab\nop save\ntab itemtabap relationtab\n"
            + "set booktype 12\ntab itemtabap relationtab\nopen gl_voucher 902\nop voucherimage\n");
        assertTrue(out.contains("url opened: http://images/901-a.png\nurl opened: http://images/901-b.png\n"), out);
        assertTrue(out.contains("form shown: gl_elecreceipt (MainNewTabPage) params {voucherid=901}\n"), out);
        // the relation view is built on the first selection only, also after an operation; a book-type change releases
        // the page cache the voucher edit keeps, and the view is built again
        assertTrue(out.contains("> tab itemtabap relationtab\nform shown: gl_voucherrelationview (InContainer in relationtab) params {voucherid=901, orgid=1}\n"
            + "> op save\nsaved: gl_voucher [901]\n> tab itemtabap relationtab\n> set booktype 12\n> tab itemtabap relationtab\nform shown: gl_voucherrelationview"), out);
        assertTrue(out.endsWith("message: 该凭证没有对应的单据影像。\n"), out);
    }

    @Test
    void userPanelsShowNamesAndLikes() {
        String out = run("open gl_voucher 901\nshow\nclick creatorheart\nclick creatorheart\nclick auditorheart\nshow\nop audit\nshow\n");
        String opened = after(out, "open gl_voucher 901");
        assertTrue(opened.contains("  auditorarea hidden\n") && opened.contains("  creatorarea visible\n"), out);
        assertTrue(opened.contains("  creatorcount: \"0\"\n  creatorname: \"Bob\"\n"), out);
        // alice likes bob once; the second click and the empty auditor do nothing
        String liked = after(out, "click auditorheart");
        assertTrue(liked.contains("  creatorcount: \"1\"\n  creatorheart url /icons/pc/state/praised.png\n  creatorname: \"Bob\"\n"), out);
        // the audit fills the auditor's panel; the submitter's count follows after it
        String audited = after(out, "op audit");
        assertTrue(audited.contains("  auditorarea visible\n") && audited.contains("  auditorcount: \"0\"\n  auditorname: \"Alice\"\n"), out);
    }

    @Test
    void theNoticePanelIsHiddenAndIgnoredForGood() {
        String out = run("open gl_voucher 901\nshow\nclick hide\nshow\nrow entries 1\nrow entries 0\nshow\nclick ignore\nrow entries 0\nshow\n");
        String[] shows = out.split("> show\n");
        assertTrue(shows[1].contains("  notifyflexpanel visible\n"), out);
        assertTrue(shows[2].contains("  notifyflexpanel hidden\n"), out);
        assertTrue(shows[3].contains("  notifyflexpanel visible\n"), out);
        assertTrue(shows[4].contains("  notifyflexpanel hidden\n"), out);
    }

    @Test
    void toolbarOpensPrintSettingsAndDefaultsAndShowsTheRowBalance() {
        String out = run("open gl_voucher\nselectrows entries\nitem showbal\nopen gl_voucher 901\nitem printsetting\nitem assgrpdefval\nselectrows entries 1\nitem showbal\nshow\n"
            + "selectrows entries 0\nitem showbal\nshow\nset localcur null\nitem showbal\nshow\n");
        assertTrue(out.contains("> item showbal\ntip: 请选中一行再进行操作。\n"), out);
        assertTrue(out.contains("form shown: gl_voucherprintsetting (Modal) params {}\n"), out);
        assertTrue(out.contains("form shown: gl_assgrpdefval (Modal) params {orgId=1}\n"), out);
        // revenue (a credit account) ends the period at -2300: shown as 2,300.00; without a local currency no decimals
        assertTrue(out.contains("  ballab: \"第2行科目余额：\"\n"), out);
        assertTrue(out.contains("  endbal: \"2,300.00\t\"\n"), out);
        // the USD cash row: the cash account's USD balance only
        assertTrue(out.contains("  ballab: \"第1行科目余额：\"\n") && out.contains("  endbal: \"710.00\t\"\n"), out);
        assertTrue(out.contains("  endbal: \"710\t\"\n"), out);
    }

    @Test
    void cashFlowAnalysisDesignatesThePresetItems() {
        String out = run("open gl_voucher\nset account 101 0\nset debitlocal 5 0\nset account 101 1\nset creditlocal 5 1\nitem analyzecash\n"
            + "open gl_voucher 901\nitem analyzecash\nshow\n");
        // no rule presets cash rows
        assertTrue(out.contains("> item analyzecash\nsuccess: 已为0行分录指定现金流量。\n> open gl_voucher 901"), out);
        assertTrue(out.contains("success: 已为1行分录指定现金流量。\n"), out);
        // the revenue credit of 710: main item inflow 710, the P&L supplementary item debit minus credit; all of it used
        assertTrue(out.contains("creditlocal=710, maincfitem=CF01 #841, maincfamount=710,"), out);
        assertTrue(out.contains("suppcfitem=S01 #842, suppcfamount=-710,"), out);
        assertTrue(out.contains("  cashunused = 0\n  pltotal = -710\n  plunused = 0\n"), out);
    }

    @Test
    void foreignRowsTakeTheRateOfTheBookedBusinessOrRowDate() {
        String out = run("sql INSERT INTO t_gl_voucherargconfig SELECT MAX(fid) + 1, 1, 1, 'updaterate', 'true' FROM t_gl_voucherargconfig\n"
            + "open gl_voucher\nset account 101 0\nset currency 23 0\nset account 101 1\nset currency 22 1\nshow\nset bizdate 2024-02-10\n"
            + "sql INSERT INTO t_gl_voucherargconfig SELECT MAX(fid) + 1, 1, 1, 'ratebybizdate', 'true' FROM t_gl_voucherargconfig\nset bizdate 2024-02-11\nanswer Yes\nshow\n"
            + "sql INSERT INTO t_bd_billparam VALUES ('83bfebc8000017ac', 'fi.gl.voucher.entrybizdate', 'true')\nset ebizdate 2024-02-20 0\nanswer Yes\nshow\n");
        String[] shows = out.split("> show\n");
        // the booked date (2024-02-29) picks the euro rate from 2024-02-15; the business date, once the option says so, the
        // earlier one; a row's own business date its own
        assertTrue(shows[1].contains("currency=EUR #23,") && shows[1].contains("localrate=7.9,"), out);
        assertFalse(after(out, "set bizdate 2024-02-10").startsWith("> set bizdate 2024-02-10\nconfirm"), out);
        assertTrue(shows[2].contains("localrate=7.8,") && shows[2].contains("localrate=7.1,"), out);
        assertTrue(shows[3].contains("localrate=7.9,") && shows[3].contains("ebizdate=2024-02-20"), out);
    }
}
