package kd.fi.gl.formplugin.voucher;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Runner;

class VoucherPrintNewTest {

    private static final String PRINT = "print gl_prt_voucher\n";

    @Test
    void entriesAreRoundedNumberedAndGetTheirDimensionsAndCommonDimensionsAndTheQueriesTheFieldsTheyNeed() {
        String out = Runner.run("data data/voucherprint.json\n"
            + "sql INSERT INTO t_bd_billparam VALUES ('83bfebc8000017ac', 'fi.gl.voucher.flexprintln', 'true')\nlist gl_voucher\n"
            + PRINT + "select 0 1\n" + PRINT + "param IgnoreViewPermission true\nlinkquery 1001\n"
            + "list gl_voucherlist kd.fi.gl.formplugin.voucher.VoucherList\nselect 0 1\n" + PRINT);
        // nothing selected: no voucher is printed
        assertTrue(out.contains("> print gl_prt_voucher\nprint exported"), out);
        // the voucher and its entries are queried with the local currency, the book type, the currencies, cash flow, units and directions
        assertTrue(out.contains("print data gl_voucher: {id=1001, billno=V-1, description=Sales, org.id=101, localcur.amtprecision=2,"
            + " localcur.number=CNY, localcur.sign=¥, booktype.id=1, entries=[{id=11, edescription=receipt,"), out);
        // local amounts at the local currency's precision, original amounts at the entry currency's, each with its sign and code
        assertTrue(out.contains("debitlocal=¥100.00 CNY, creditlocal=¥0.00 CNY, quantity=1, comassist1.number=, comassist1.name=,"
            + " maincfitem.number=null, measureunit.number=null, entrydc=1, creditori=$0.000 USD, debitori=$14.123 USD,"
            + " currency.amtprecision=3, currency.number=USD, currency.sign=$, oriamount=$14.123 USD, seq=1}"), out);
        // one dimension a line; the common dimension's value from the entry
        assertTrue(out.contains("comassist1.number=C1, comassist1.name=Customer 1,") && out.contains("creditori=¥150.00 CNY, debitori=¥0.00 CNY,"
            + " currency.amtprecision=2, currency.number=CNY, currency.sign=¥, oriamount=¥150.00 CNY, seq=3, assgrp=Customer: C1\nDept: D1,"
            + " descassgrp=Note: a\nRef: b}"), out);
        assertTrue(out.contains("id=1002, billno=V-2,") && out.contains("debitlocal=¥10.00 CNY,"), out);
        // two entry rows of V-1 selected on the voucher list: V-1 prints once
        String fromList = out.substring(out.lastIndexOf("> print"));
        assertTrue(fromList.indexOf("print data gl_voucher: {id=1001") >= 0
            && fromList.indexOf("print data gl_voucher:") == fromList.lastIndexOf("print data gl_voucher:"), out);
    }

    @Test
    void theUsersSettingMergesEntriesByAccountAndDropsZeroLines() {
        String out = Runner.run("data data/voucherprint.json\ndata data/voucherprint-setting.json\nlist gl_voucher\nselect 0\n" + PRINT);
        // the two receipts merge (amounts and quantities summed), the empty revenue line goes, the lines are numbered again
        assertTrue(out.contains("entries=[{id=11, edescription=receipt, account.id=1002, account.number=1002, assgrp.assgrp=null,"
            + " descassgrp.descassgrp=null, currency.id=2, maincfitem.id=null, measureunit.id=null, debitlocal=¥150.00 CNY, creditlocal=¥0.00 CNY,"
            + " quantity=3,"), out);
        assertTrue(out.contains("debitori=$21.123 USD,") && out.contains("oriamount=¥150.00 CNY, seq=2, descassgrp=Note: a; Ref: b}]}"), out);
        assertFalse(out.contains("edescription=nothing"), out);
    }
}
