/*
 * Drives the reciprocal account report form plugin: default periods and lookups once the book is
 * set, the account picker's need for an end period, how result rows get voucher, account and
 * write-off details, and the drills to vouchers, the subledger, the dimension balance and the
 * write-off log. FORM opens the form on data/recilog.json and BOOK picks org 101, account table 21
 * and book type 11; the row tests add data/recilogrows.json and set showfullname for org 101 to
 * choose full or plain account names.
 */
package kd.fi.gl.report;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Runner;

class ReciprocalAcctFormRptTest {

    private static final String FORM = "data data/recilog.json\nopen gl_rpt_reciprocal kd.fi.gl.report.ReciprocalAcctFormRpt\n";
    private static final String BOOK = "set org 101\nset accounttable 21\nset booktype 11\n";

    @Test
    void periodsDefaultToTheCurrentPeriodOnceInitializationEndedAndPickersFollow() {
        // After the book is set, the start-period lookup, the account lookup and the
        // dimension-type lookup of a new entry row are each opened.
        String out = Runner.run(FORM + BOOK + "show\nf7 startperiod\nf7 account\nset account 1001\naddrow entryentity\nf7 fieldname 0\n");
        // The currency list offers the combined base-currency item ahead of the currencies.
        assertTrue(out.contains("  currency items [综合本位币=basecurrency, Yuan=1, Dollar=2]\n"), out);
        // the book's current period (March) is after the first ended initialization (February)
        assertTrue(out.contains("  startperiod = 2024-03 #2403\n  endperiod = 2024-03 #2403\n"), out);
        // Start periods are limited to 2402 onward.
        assertTrue(out.contains("f7 startperiod list bd_period filters [id >= 2402]\n"), out);
        // The account lookup offers leaf accounts with reciprocal checking under masters 1001 and
        // 2202, listing each version of 1122.
        assertTrue(out.contains("f7 account list bd_accountview filters [masterid in [1001, 2202], isleaf = true AND (accheck = true)]\n"
            + "  1122 #1001 Receivables\n  1122 #1011 Receivables (new)\n  1122 #1021 Receivables (Feb-Mar)\n"), out);
        // The dimension-type lookup offers only type 31, the one account 1001 checks.
        assertTrue(out.endsWith("f7 fieldname list bd_asstacttype filters [id in [31]]\n  CUS #31 Customer\n"), out);
    }

    @Test
    void theAccountPickerNeedsAnEndPeriodAndTheLogNeedsOneRow() {
        // The account lookup is tried before any book is set; later account 1001 with end period
        // 2402 resolves to version 1021, and navlog is tried with no row selected.
        String out = Runner.run(FORM + "f7 account\n" + BOOK + "set account 1001\nset endperiod 2402\nshow\nitem navlog\n");
        assertTrue(out.contains("> f7 account\ntip: 结束期间不能为空。\nf7 account cancelled\n"), out);
        // a different end period takes the account version in force then
        assertTrue(out.contains("  endperiod = 2024-02 #2402\n  account = [1122 #1021]\n"), out);
        assertTrue(out.endsWith("> item navlog\ntip: 请选择一行联查核销日志。\n"), out);
    }

    @Test
    void rowsGetVoucherAccountAndWriteOffDetailsAndLinkToThem() {
        // Row 0 is partly written off (balance 70 of 100), row 1 fully written off, and row 2 an
        // opening row of account 1001 without a voucher. Row 0's account link opens the subledger
        // for period 2403 with account version 1011.
        String out = Runner.run("data data/recilog.json\ndata data/recilogrows.json\n"
            + "sql INSERT INTO t_bos_sysparam VALUES ('83bfebc8000017ac', 101, 'showfullname', 'true')\n"
            + "open gl_rpt_reciprocal kd.fi.gl.report.ReciprocalAcctFormRpt\n" + BOOK + "query\n"
            + "rptrows reportlistap [{\"entryid\": 801, \"voucherid\": 9001, \"voucherentry\": 90011, \"status\": \"1\", \"amountfor\": 100, "
            + "\"amountbalfor\": 70, \"amount\": 100, \"amountbal\": 70}, {\"entryid\": 802, \"voucherid\": 9002, \"voucherentry\": 90021, "
            + "\"status\": \"2\", \"amountfor\": -30, \"amountbalfor\": 0, \"amount\": -30, \"amountbal\": 0}, {\"entryid\": 804, \"voucherid\": 0, "
            + "\"voucherentry\": 0, \"accountno\": 1001, \"period\": 2401, \"status\": \"0\", \"amountfor\": 20, \"amountbalfor\": 20, "
            + "\"amount\": 20, \"amountbal\": 20}]\nlink voucherno 0\nlink writeoffvoucherno 0\nlink writeoffvoucherno 2\nlink accountno 0\n"
            + "link writeoffvoucherno 1\n");
        // with showfullname on, account full names
        assertTrue(out.contains("accountno=1122 #1011, accountname=Assets_Receivables (new), vouchertype=Memo, voucherno=0001, status=未完全核销, "
            + "writeoffvoucherno=0007, "), out);
        // Row 1 was written off by two vouchers, so their numbers are joined by a comma.
        assertTrue(out.contains("vouchertype=Memo, voucherno=0007, status=已核销, writeoffvoucherno=0001,0009, "), out);
        // an opening row of January takes the account version in force then
        assertTrue(out.contains("period=2024-01 #2401, accountno=1122 #1001, accountname=Assets_Receivables, status=未核销, amountfor=20"), out);
        // The voucher link opens the row's voucher 9001 with the org as a parameter.
        assertTrue(out.contains("> link voucherno 0\nform shown: gl_voucher (MainNewTabPage) params {org=101} pk 9001\n"), out);
        // the one write-off voucher opens directly; a row not written off opens nothing
        assertTrue(out.contains("> link writeoffvoucherno 0\nform shown: gl_voucher (MainNewTabPage) params {org=101} pk 9002\n"
            + "> link writeoffvoucherno 2\n> link accountno 0\nform shown: gl_rpt_subledger (MainNewTabPage) params {} filter {orgs=[101], "
            + "booktype=11, startperiod=2403, endperiod=2403, accounttable=21, account=1011}\n"), out);
        // several write-off vouchers: a voucher list of just those
        assertTrue(out.endsWith("  list gl_voucher filters [id in [9001, 9003]] single\n    #9001 null\n    #9003 null\n"), out);
    }

    @Test
    void theWriteOffLogOpensForOneDetailRowWithItsDimensions() {
        // Row 0 has voucher entry 90011 and dimension group 7001; row 1's entry 999 has no
        // reciprocal record. Selecting row 1 and asking for the log is refused, and its dimension
        // link opens nothing, before row 0 is tried.
        String out = Runner.run("data data/recilog.json\ndata data/recilogrows.json\n"
            + "sql INSERT INTO t_bos_sysparam VALUES ('83bfebc8000017ac', 101, 'showfullname', 'false')\n"
            + "open gl_rpt_reciprocal kd.fi.gl.report.ReciprocalAcctFormRpt\n" + BOOK + "set endperiod 2402\nquery\n"
            + "rptrows reportlistap [{\"entryid\": 801, \"voucherid\": 9001, \"voucherentry\": 90011, \"status\": \"1\", \"assgrp\": 7001}, "
            + "{\"entryid\": 999, \"voucherid\": 0, \"voucherentry\": 0, \"status\": \"0\"}]\n"
            + "selectrows reportlistap 1\nitem navlog\nlink assgrp 1\nlink assgrp 0\nselectrows reportlistap 0\nitem navlog\n");
        // a row without a reciprocal record is no detail row
        assertTrue(out.contains("> item navlog\ntip: 请选择明细行联查核销日志。\n> link assgrp 1\n> link assgrp 0\n"), out);
        // the dimension group drills into the dimension balance of the account version in force in February, its values as dimension
        // filter items
        assertTrue(out.contains("> link assgrp 0\nform shown: gl_rpt_assistbalance (MainNewTabPage) params {} filter {orgs=[101], booktype=11, ")
            && out.contains(", account=1021, assgrp=7001} dimensions [f0001 in [61], f0009 in note]\n> selectrows reportlistap 0\n"), out);
        // With row 0 selected the log opens with acccurrent set to the row's entry id 801 and the
        // account table, passing the row's dimension values as filters.
        assertTrue(out.endsWith("> item navlog\nform shown: gl_rpt_reciprocal_log (MainNewTabPage) params {acccurrent=801, accounttable=21} "
            + "filter {} dimensions [f0001 in [61], f0009 in [note]]\n"), out);
    }
}
