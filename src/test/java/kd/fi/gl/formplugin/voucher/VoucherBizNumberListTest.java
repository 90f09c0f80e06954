package kd.fi.gl.formplugin.voucher;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Runner;

/** The business-number picker (gl_voucherbiznumlist, VoucherBizNumberList) opened for an org and book type. */
class VoucherBizNumberListTest {

    private static final String LIST = "list gl_voucherbiznumlist kd.fi.gl.formplugin.voucher.VoucherBizNumberList\n";

    @Test
    void listsNumbersOfEntriesWithTheDimensionValuesAndCapsTheSelection() {
        String out = Runner.run("data data/voucherlist.json\nlistfilter org = 101\nlistfilter booktype = 1\n"
            + "param assgrpPropValues {\"comassist1\":[501,501],\"comassist2\":[7]}\n" + LIST + "show\nselect 0 1\nclose\n"
            + "listfilter org = 101\nlistfilter booktype = 2\n" + LIST
            + "sql INSERT INTO t_gl_voucher (fid, fbillno, forgid, fbooktypeid) SELECT X + 100000, 'N' || X, 101, 2 FROM SYSTEM_RANGE(1, 1001)\n"
            + "sql INSERT INTO t_gl_voucherentry (fid, fentryid, fseq, fbusinessnum) SELECT X + 100000, X + 200000, 1, 'B' || X FROM SYSTEM_RANGE(1, 1001)\n"
            + "search\nselect 0..1000\nclose\nselect 0..999\nclose\n");
        // the table's dimension (客户) titles its column, the others hide; entries with a number and the values asked for
        assertTrue(out.contains("column comassist1.number (客户) visible 1\ncolumn comassist2.number (comassist2.number) visible 0\n"), out);
        assertTrue(out.contains("filters [org = 101, booktype = 1, entries.businessnum != , entries.comassist1 in [501]]\n"
            + "  [0] billno=记-0001, entries.businessnum=BN-1, entries.comassist1.number=C01\n"
            + "  [1] billno=记-0002, entries.businessnum=BN-4, entries.comassist1.number=C01\n"), out);
        assertTrue(out.contains("  f7selectedlistap hidden\n") && out.contains("> select 0 1\n> close\nclosed: gl_voucher\n"), out);
        // book type 2 has another dimension: no column of the first
        assertTrue(out.contains("column comassist1.number (供应商) visible 1\n"), out);
        // at most a thousand picked rows
        assertTrue(out.contains("> select 0..1000\n> close\ntip: 勾选不能超过一千条数据。\nclose of gl_voucher cancelled\n> select 0..999\n> close\nclosed: gl_voucher\n"), out);
    }
}
