package kd.fi.gl.formplugin.voucher;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Runner;

/** The business-number picker (gl_voucher_biznumber, VoucherBizNumberList) as the voucher form opens it. */
class VoucherBizNumberListTest {

    @Test
    void offersRecordsWithTheRowsDimensionValuesAndCapsTheSelection() {
        // the book's account table has the customer as common dimension; 1002 open USD records of 1122, one of no customer
        String out = Runner.run("data data/voucher.json\ndata data/voucher-rows.json\n"
            + "sql INSERT INTO t_bd_comassistentry (fid, fentryid, fseq, fasstacttypeid) VALUES (51, 5101, 1, 87)\n"
            + "sql INSERT INTO t_gl_acccurrent (fid, forgid, fbooktypeid, faccountid, fbiznum, fcurrencyid, famountbal, famountbalfor, "
            + "fstatus, fbookeddate, fcomassist1id) SELECT X + 10000, 1, 11, 104, 'R' || X, 22, X, X, '0', DATE '2024-01-10', "
            + "CASE WHEN X = 2 THEN 0 ELSE 86 END FROM SYSTEM_RANGE(1, 1002)\n"
            + "sql INSERT INTO t_bd_billparam VALUES ('83bfebc8000017ac', 'fi.gl.voucher.biznumlimit', '1')\n"
            + "open gl_voucher\nset account 104 0\nclick businessnum\nlist gl_voucher_biznumber\nshow\n"
            + "select 0..1000\nok\nselect 0..999\nok\n");
        // the table's dimension titles its column, the other hides; records of the row's customer (C01 #86 of dimension C01 #88)
        assertTrue(out.contains("column comassist1.number (Customer) visible 1\ncolumn comassist2.number (comassist2.number) visible 0\n"), out);
        assertTrue(out.contains("currency = 22, status != 2, comassist1 in [86]]\n"
            + "  [0] biznum=R1, amountbal=1, comassist1.number=C01\n  [1] biznum=R3, amountbal=3, comassist1.number=C01\n"), out);
        assertTrue(out.contains("  [1000] biznum=R1002,") && out.contains("  f7selectedlistap hidden\n"), out);
        // at most a thousand picked rows; a thousand go back to the voucher form
        assertTrue(out.contains("\ntip: 勾选不能超过一千条数据。\nclose of gl_voucher_biznumber cancelled\n> select 0..999\n"), out);
        assertTrue(out.contains("\nclosed: gl_voucher_biznumber\nerror: “业务编号”选择严禁超过1条，请缩小范围后重试。\n"), out);
    }
}
