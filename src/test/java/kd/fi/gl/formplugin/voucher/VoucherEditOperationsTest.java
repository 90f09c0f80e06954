package kd.fi.gl.formplugin.voucher;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Runner;

/** The voucher form's drills and its checks and refreshes around operations (submit, save, audit, unaudit, reversal, budget...). */
class VoucherEditOperationsTest {

    private static String run(String script) {
        return Runner.run("data data/voucher.json\ndata data/voucher-ops.json\n" + script);
    }

    /** A voucher option of a user on HQ. */
    private static String option(String key, long user) {
        return "sql INSERT INTO t_gl_voucherargconfig SELECT MAX(fid) + 1, 1, " + user + ", '" + key + "', 'true' FROM t_gl_voucherargconfig\n";
    }

    private static String param(String key) {
        return "sql INSERT INTO t_bos_sysparam VALUES ('83bfebc8000017ac', 1, '" + key + "', 'true')\n";
    }

    @Test
    void rowsOfAnAuditedVoucherDrillToTheirLedgers() {
        String out = run("open gl_voucher 903\nlink account 1\nlink assgrp 0\nrow entries 1\nitem querysubsidiaryledger\n"
            + "pagerow entries 1\nopen gl_voucher 903\nrow entries 1\nclick curbal\nopen gl_voucher 901\nlink account 0\nopen gl_voucher\ndelrow entries 1\ndelrow entries 0\nclick curbal\nclick endbal\n"
            + "item querysubsidiaryledger\n");
        String ledger = "form shown: gl_rpt_subledger (MainNewTabPage) params {} filter {orgs=[1], booktype=11, startperiod=102, endperiod=102,"
            + " accounttable=51, ";
        assertTrue(out.contains("> link account 1\n" + ledger + "account=102, currency=21}\n"), out);
        // a row with dimensions opens the dimension ledger, with quantities when the row has one
        assertTrue(out.contains("> link assgrp 0\nform shown: gl_rpt_subsidiaryledger (MainNewTabPage) params {} filter {orgs=[1], booktype=11,"
            + " startperiod=102, endperiod=102, accounttable=51, account=104, currency=21, assgrp=95, showqty=true}\n"), out);
        assertTrue(out.contains("> item querysubsidiaryledger\n" + ledger + "account=102, currency=21}\n"), out);
        // one row loaded: the row off the page cannot be clicked, the label drills from the focused row
        assertTrue(out.contains("> row entries 1\nrow 1 of entries is not shown: not clicked\n> click curbal\n" + ledger
            + "account=104, currency=21}\n"), out);
        // a submitted voucher's accounts are no links; without a current row the labels ask for one and the toolbar does nothing
        assertTrue(out.contains("> link account 0\n> open gl_voucher\n"), out);
        String tip = "tip: 当前选中行数据不存在，请重新选择分录行后再继续联查。\n";
        assertTrue(out.endsWith("> click curbal\n" + tip + "> click endbal\n" + tip + "> item querysubsidiaryledger\n"), out);
    }

    @Test
    void submitChecksAvailabilityDimensionsQuantitiesRatesAndReconciledNotices() {
        String out = run(param("ignoreqpaconsistent") + "open gl_voucher\nset account 106 0\nset debitlocal 100 0\nset account 104 1\n"
            + "set creditlocal 100 1\nop submit\nset account 105 0\nset quantity 3 0\nset price 10 0\nset debitlocal 100 0\nset assgrp 95 1\n"
            + "op submit\nanswer No\nset account 101 0\nset currency 22 0\nset ratetype 1 0\nset oriamount 100 0\nset debitlocal 700 0\n"
            + "set localrate 0 0\nset creditlocal 700 1\nop submit\nset book null\nop submit\nopen gl_voucher 904\nset edescription Changed 1\nop submit\n");
        // errors of all rows at once: an account of another org, a missing dimension
        assertTrue(out.contains("> op submit\nerror: 第1行分录的科目当前组织不可用。第2行分录的科目1122未录入核算维度“Customer”。\n"
            + "operation submit cancelled\n"), out);
        // 3 x 10 is not 100 (the parameter makes it a warning); an indirect USD row whose rate is cleared
        assertTrue(out.contains("> op submit\nconfirm (YesNo): 第1条分录数量*单价不等于原币金额。\noperation submit cancelled\n"), out);
        assertTrue(out.contains("> op submit\nconfirm (YesNo): 第1条分录借贷方发生额*汇率不等于原币。\noperation submit cancelled\n"), out);
        assertTrue(out.contains("> set book null\n> op submit\ntip: 请检查组织账簿信息，凭证不存在账簿信息。\noperation submit cancelled\n"), out);
        // a changed row whose receivable notice is reconciled
        assertTrue(out.endsWith("> op submit\ntip: 第2行，科目1001：该行分录生成的往来通知单已被勾稽，请反勾稽往来通知单后再修改凭证。\n"
            + "operation submit cancelled\n"), out);
    }

    @Test
    void saveChecksTheBookAssistGroupsAndAvailableAccounts() {
        String out = run("sql UPDATE t_bd_account SET fisassist = '0' WHERE fid = 104\nopen gl_voucher 903\nset book null\nop save\n"
            + "open gl_voucher\nset account 106 0\nset debitlocal 100 0\nset account 102 1\nset creditlocal 100 1\nop save\n");
        // without a book the checks go on: a dimension group kept on an account that lost its dimensions stops the save outright
        assertTrue(out.contains("> op save\ntip: 请检查组织账簿信息，凭证不存在账簿信息。\n"
            + "exception: KDBizException: 第1行存在核算维度错误数据，请联系系统管理员。\n"), out);
        assertTrue(out.endsWith("> op save\nerror: 第1行分录的科目当前组织不可用。\noperation save cancelled\n"), out);
    }

    @Test
    void auditWantsChangesSubmittedAndUnauditConfirmsACollaborationRelation() {
        String out = run("open gl_voucher 901\naddrow entries\nop audit\nshow\nop submit\nop vouchercheck\nopen gl_voucher 902\nop unaudit\n"
            + "answer Cancel\nop unaudit\nanswer OK\n" + param("syndel") + "open gl_voucher 902\nop unaudit\n");
        // the empty row is dropped, the changed submitted voucher is not audited
        assertTrue(out.contains("> op audit\ntip: 当前凭证数据已修改，请先提交。\noperation audit cancelled\n"), out);
        assertTrue(out.contains("  entries: 2 rows\n"), out);
        assertTrue(out.contains("> op vouchercheck\noperation vouchercheck on gl_voucher ids [901] options {edit_action=true}\n"), out);
        // 902 is the source of a collaboration relation: confirm first, cancel leaves it audited
        String confirm = "> op unaudit\nconfirm (OKCancel): 存在“凭证协同关系”，执行“反审核”操作会保留目标凭证，是否继续？\noperation unaudit cancelled\n";
        assertTrue(out.contains(confirm + "> answer Cancel\n" + confirm + "> answer OK\noperation unaudit on gl_voucher ids [902] options"
            + " {unaudit_confirm=unaudit_confirm_yes, edit_action=true, unaudit_syndel_confirm_yes=true}\n"), out);
        // with cascading deletion of collaborative vouchers there is nothing to confirm
        assertTrue(out.endsWith("> op unaudit\noperation unaudit on gl_voucher ids [902] options {edit_action=true, unaudit_syndel_confirm_yes=true}\n"), out);
    }

    @Test
    void operationsRefreshTheToolbarPanelsAndLocks() {
        String out = run(option("isautomovedown", 1) + "open gl_voucher\nset account 101 0\nset debitlocal 300 0\nset account 102 1\n"
            + "set creditlocal 300 1\nop save\nshow\nop submit\nshow\nop audit\nshow\nop unaudit\nshow\n"
            + "sql UPDATE t_gl_voucher SET fbillstatus = 'A', fischeck = 'c' WHERE fid = 901\nopen gl_voucher 901\nopresult submit fail\n"
            + "op submit\nshow\nset account 101 0\nset debitlocal 60 0\nset account 102 1\nset creditlocal 60 1\nop saveandnew\nshow\n");
        String[] shown = out.split("> show\n");
        // saved: the invoice button, auto-save may start; submitted: mark-error, the progress bar stops, the cashier check (new: unchecked)
        assertTrue(shown[1].contains("  viewinvoice visible\n") && shown[1].contains("  progressbarap: 0% running\n"), shown[1]);
        assertTrue(shown[2].contains("  markerror visible\n") && shown[2].contains("  progressbarap: 0%\n") && shown[2].contains("  bar_check visible\n"), shown[2]);
        // audited: moves on to the next voucher; unaudit and the auditor shown, rows and dimensions locked away
        assertTrue(shown[2].endsWith("> op audit\noperation audit on gl_voucher ids [1000001] options {edit_action=true}\n"
            + "operation next on gl_voucher ids [1000001] options {edit_action=true}\n"), shown[2]);
        assertTrue(shown[3].contains("  assgrp hidden\n  auditorarea visible\n  bar_audit hidden\n") && shown[3].contains("  bar_unaudit visible\n")
            && shown[3].contains("  entryadd hidden\n  entrydel hidden\n") && shown[3].contains("  auditorname: \"Alice\"\n"), shown[3]);
        assertTrue(shown[4].contains("  assgrp visible\n  auditorarea hidden\n  bar_audit visible\n") && shown[4].contains("  bar_unaudit hidden\n"), shown[4]);
        // a refused submit of a saved voucher the cashier had checked takes the check back
        assertTrue(shown[4].contains("> op submit\noperation submit on gl_voucher refused\n"), shown[4]);
        assertTrue(shown[5].contains("  billstatus = A\n") && shown[5].contains("  ischeck = b\n"), shown[5]);
        // save and new: the voucher is saved, then a new one starts
        assertTrue(shown[5].endsWith("> op saveandnew\nsaved: gl_voucher [901]\n"), shown[5]);
        assertTrue(shown[6].contains("  id = 0\n") && shown[6].contains("    [0] id=0, seq=1, account=, assgrp=, debitlocal=0,"), shown[6]);
    }

    @Test
    void reversalOpensItsVouchersAndTheCompareShowsTheLinkedVoucher() {
        String out = run("open gl_voucher 902\nopresult voucheragainst 903\nop voucheragainst\nopresult bluewriteoff 903 904\nop bluewriteoff\n"
            + "opresult voucheragainst fail\nop voucheragainst\nop comparevch\nshow\nopen gl_voucher 901\nop comparevch\n");
        assertTrue(out.contains("> op voucheragainst\noperation voucheragainst on gl_voucher produced ids [903]\n"
            + "form shown: gl_voucher (MainNewTabPage) params {} pk 903\n"), out);
        assertTrue(out.contains("operation bluewriteoff on gl_voucher produced ids [903, 904]\nform shown: bos_list (MainNewTabPage) params {}\n"
            + "  list gl_voucher filters [id in [903, 904]] single\n"), out);
        assertTrue(out.contains("> op voucheragainst\noperation voucheragainst on gl_voucher refused\n> op comparevch\n"), out);
        // the heterogeneous-system voucher of 902 in the right panel; 901 has none
        assertTrue(out.contains("  htmlap content <iframe src='https://imr.example.com/voucher/A-902' ></iframe >\n"), out);
        assertTrue(out.contains("  splitcontainerap1 right panel shown\n"), out);
        assertTrue(out.endsWith("> op comparevch\noperation comparevch on gl_voucher ids [901] options {edit_action=true}\n"
            + "error: 无法找到对应的异构系统凭证，请维护关联关系。\n"), out);
    }

    @Test
    void budgetEntriesAreGeneratedOnceUnlessConfirmed() {
        String out = run("sql UPDATE t_gl_accountbook SET fisbudget = '1'\nopen gl_voucher 904\nop generatebudget\nop generatebudget\nanswer No\n"
            + "show\n");
        // the office expense row names budget account 7201: a budget row with its amounts, also in the book's group currency
        assertTrue(out.contains("> op generatebudget\noperation generatebudget on gl_voucher ids [904] options {edit_action=true}\n"
            + "success: “执行”成功。\n"), out);
        assertTrue(out.contains("> op generatebudget\noperation generatebudget on gl_voucher ids [904] options {edit_action=true}\n"
            + "confirm (YesNo): 凭证已有预算会计分录，是否继续生成？\n> answer No\n> show\n"), out);
        assertTrue(out.contains("  entries: 3 rows\n"), out);
        assertTrue(out.contains("    [2] id=, seq=, account=7201 #107, assgrp=, debitlocal=80, creditlocal=0,"), out);
        assertTrue(out.contains("edescription=Stationery, businessnum=, comassist1=, comassist2=, comassist3=, localrate=1, oriamount=, quantity=, price=,"
            + " measureunit=, expiredate=, biznumrecord=, ratetype=, isdap=, accountingtype=2,"), out);
        assertTrue(out.contains("$$assgrp__f0002=, debitgrp=80, creditgrp=0, exrategrp=1,"), out);
        assertTrue(out.contains("  generatebudget visible\n"), out);
    }

    @Test
    void autoSaveSavesOnProgressTicksOnceSavedWithTheOptionOn() {
        String script = "open gl_voucher\nset account 101 0\nset debitlocal 300 0\ntick progressbarap\nset account 102 1\nset creditlocal 300 1\n"
            + "op save\ntick progressbarap\n";
        String on = run(option("autosave", 1) + script);
        assertTrue(on.contains("> tick progressbarap\nprogress progressbarap 0%\n"), on);
        assertTrue(on.endsWith("> tick progressbarap\nsaved: gl_voucher [1000001]\nprogress progressbarap 0%\n"), on);
        // bob's auto-save (voucher.json) is not alice's
        String off = run(script);
        assertTrue(off.endsWith("> tick progressbarap\nprogress progressbarap 0%\n"), off);
    }

    @Test
    void collaborativeVouchersAreLinkedUpAndDownWithMultiTenancy() {
        String out = run("open gl_voucher 903\nshow\nsql INSERT INTO t_bd_billparam VALUES ('83bfebc8000017ac', 'fi.gl.multenant.open', 'true')\n"
            + "open gl_voucher 903\nshow\nop uplinkbill\nop downlinkbill\n");
        String[] shown = out.split("> show\n");
        assertTrue(shown[1].contains("  downlinkbill hidden\n") && shown[2].contains("  downlinkbill visible\n"), out);
        // 903 is the target of 902
        assertTrue(out.contains("> op uplinkbill\nform shown: bos_list (MainNewTabPage) params {}\n  list gl_voucher filters [id in [902]] single\n"), out);
        assertTrue(out.contains("> op downlinkbill\ntip: 没有协同凭证。\n"), out);
    }
}
