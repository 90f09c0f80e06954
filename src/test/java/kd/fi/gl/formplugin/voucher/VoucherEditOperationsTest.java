package kd.fi.gl.formplugin.voucher;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Runner;

/** The voucher form's drills and its checks and refreshes around operations (submit, save, audit, unaudit, reversal, budget...). */
class VoucherEditOperationsTest {

    private static String run(String script) {
        return Runner.run("data data/voucher.json\ndata data/voucher-ops.json\n" + script);
    }

    private static String param(String key) {
        return "sql INSERT INTO t_bos_sysparam VALUES ('83bfebc8000017ac', 1, '" + key + "', 'true')\n";
    }

    @Test
    void rowsOfAnAuditedVoucherDrillToTheirLedgers() {
        String out = run("open gl_voucher 903\nlink account 1\nlink assgrp 0\nrow entries 1\nitem querysubsidiaryledger\n"
            + "open gl_voucher 901\nlink account 0\nopen gl_voucher\ndelrow entries 1\ndelrow entries 0\nclick curbal\nclick endbal\n"
            + "item querysubsidiaryledger\n");
        String ledger = "form shown: gl_rpt_subledger (MainNewTabPage) params {} filter {orgs=[1], booktype=11, startperiod=102, endperiod=102,"
            + " accounttable=51, ";
        assertTrue(out.contains("> link account 1\n" + ledger + "account=102, currency=21}\n"), out);
        // a row with dimensions opens the dimension ledger, with quantities when the row has one
        assertTrue(out.contains("> link assgrp 0\nform shown: gl_rpt_subsidiaryledger (MainNewTabPage) params {} filter {orgs=[1], booktype=11,"
            + " startperiod=102, endperiod=102, accounttable=51, account=104, currency=21, assgrp=95, showqty=true}\n"), out);
        assertTrue(out.contains("> item querysubsidiaryledger\n" + ledger + "account=102, currency=21}\n"), out);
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
            + "set creditlocal 700 1\nop submit\nset book null\nop submit\nopen gl_voucher 904\nset edescription Changed 1\nop submit\n");
        // errors of all rows at once: an account of another org, a missing dimension
        assertTrue(out.contains("> op submit\nerror: 第1行分录的科目当前组织不可用。第2行分录的科目1122未录入核算维度“Customer”。\n"
            + "operation submit cancelled\n"), out);
        // 3 x 10 is not 100 (the parameter makes it a warning); an indirect USD rate: 700 x 7.1 is not 100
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
}
