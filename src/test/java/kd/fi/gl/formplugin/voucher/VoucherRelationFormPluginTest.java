package kd.fi.gl.formplugin.voucher;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Runner;

/**
 * The related-bill panel (gl_vchrelation, VoucherRelationFormPlugin) of 总部's 记-0001: two payables (AP-71 generated it) and
 * a receivable; AP-72 also relates to 分部's 记-0001.
 */
class VoucherRelationFormPluginTest {

    private static final String PANEL = "param voucherid 9001\nparam orgid 101\nopen gl_vchrelation kd.fi.gl.formplugin.voucher.VoucherRelationFormPlugin\n";

    private static final String PARAM = "sql INSERT INTO t_bd_billparam VALUES ('83bfebc8000017ac', '%s', '%s')\n";

    @Test
    void groupsRelatedBillsByTypeAndOpensThem() {
        String out = Runner.run("data data/voucherlist.json\n" + PANEL + "show\nclick count\nclick more1\nlink billno 0\nlink vchno 1\nlink vchno1 0\n"
            + String.format(PARAM, "joinquerydisabledentities", "ar_receivable") + String.format(PARAM, "joinrelauth", "false")
            + PANEL + "show\nlink billno1 0\nclick count1\nlink billno 1\nclick count\n"
            + "sql INSERT INTO t_gl_voucherrelation (fid, fvoucher, fbillentity, fbillid) SELECT X, 9002, 'ap_payable', X FROM SYSTEM_RANGE(1, 11)\n"
            + "sql INSERT INTO t_gl_voucherrelation (fid, fvoucher, fbillentity, fbillid) VALUES (12, 9002, 'ar_receivable', 81)\n"
            + "param voucherid 9002\nopen gl_vchrelation kd.fi.gl.formplugin.voucher.VoucherRelationFormPlugin\nshow\n"
            + "sql INSERT INTO t_gl_voucherrelation (fid, fvoucher, fbillentity, fbillid) VALUES (13, 9004, 'xx_notinstalled', 5)\n"
            + "param voucherid 9004\nparam orgid 102\nopen gl_vchrelation kd.fi.gl.formplugin.voucher.VoucherRelationFormPlugin\nshow\n");
        assertTrue(out.contains("  entityid = ap_payable\n  entityid1 = ar_receivable\n"), out);
        assertTrue(out.contains("    [0] id=0, seq=1, creator=wang #2, billno=AP-71, billid=71, vchno=记-0001, vchid=9001\n"
            + "    [1] id=0, seq=2, creator=admin #1, billno=AP-72, billid=72, vchno=记-0001,记-0001, vchid=9001,9003\n"), out);
        assertTrue(out.contains("  direct visible\n") && out.contains("  billtype: \"应付单\"\n  billtype1: \"应收单\"\n  count: \"(2)\"\n  count1: \"(1)\"\n"), out);
        assertTrue(out.contains("  typeap collapsed false\n  typeap1 collapsed false\n") && out.contains("  typeap14 hidden\n"), out);
        // all bills of a type, a bill, several vouchers of a bill, one voucher
        assertTrue(out.contains("> click count\nform shown: bos_list (MainNewTabPage) params {org=101}\n  list ap_payable filters [id in [71, 72]] single\n    #71 null\n    #72 null\n"), out);
        assertTrue(out.contains("> link billno 0\nform shown: ap_payable (MainNewTabPage) params {isIgnoreLicense=true, checkSpecialDataRule=true} pk 71\n"), out);
        assertTrue(out.contains("> link vchno 1\nform shown: bos_list (MainNewTabPage) params {org=101}\n  list gl_voucher filters [id in [9001, 9003]] single\n    #9001 null\n    #9003 null\n"), out);
        assertTrue(out.contains("> link vchno1 0\nform shown: gl_voucher (MainNewTabPage) params {org=101} pk 9001\n"), out);
        // a type that may not be opened: its links greyed and nothing opens; without the auth check the rights are granted
        assertTrue(out.contains("  billno1 metadata {fc=#999999, ln=false}\n"), out);
        assertTrue(out.contains("> link billno1 0\n> click count1\n> link billno 1\nform shown: ap_payable (MainNewTabPage) params {isIgnoreLicense=true, hasright=true} pk 72\n"), out);
        assertTrue(out.contains("> click count\nform shown: bos_list (MainNewTabPage) params {org=101, isIgnoreLicense=true, hasright=true}\n"), out);
        // more than ten bills over two types: collapsed, ten rows and more shown
        assertTrue(out.contains("  count: \"(11)\"\n") && out.contains("  more visible\n") && out.contains("  typeap collapsed true\n"), out);
        assertTrue(out.contains("  entryentity: 10 rows\n") && out.contains("  typeap collapsed true\n  typeap1 collapsed true\n"), out);
        // a bill type not installed: its bills under the label unknow
        assertTrue(out.contains("    [0] id=0, seq=1, creator=, billno=, billid=5, vchno=记-0002, vchid=9004\n") && out.contains("  billtype: \"unknow\"\n"), out);
    }
}
