package kd.fi.gl.formplugin.voucher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class VoucherSearchAndReplacePluginTest {

    @Test
    void findNextReplaceAndReplaceAllWorkOnTheVoucherSummariesAndWantAText() {
        String[] out = ShortCutsPluginTest.run("open gl_voucher 961\ncustom shortCuts [18,71]\nopen gl_voucher_search\nitem searchnext\n"
            + "set searchtext ACME\nitem searchnext\nitem searchnext\nitem searchnext\nset searchtext Gamma\nitem searchnext\n"
            + "set searchtext rent\nset replacetext lease\nitem replace\nitem replace\nitem replace\non gl_voucher show\n"
            + "set searchtext ACME\nset replacetext Acme\nitem replaceall\nitem replaceall\nset searchtext\nitem replaceall\non gl_voucher show\n");
        // no text: refused; ACME after row 0 is on rows 1 and 3, then from the top again; Gamma nowhere
        assertTrue(out[0].contains("> item searchnext\ntip: 请先输入查找内容。\n> set searchtext ACME\n> item searchnext\n"
            + "sent to client: gl_voucher, focus entries row 1 edescription\n> item searchnext\nsent to client: gl_voucher, focus entries row 3 edescription\n"
            + "> item searchnext\nsent to client: gl_voucher, focus entries row 0 edescription\n> set searchtext Gamma\n> item searchnext\n"
            + "tip: 无法找到您所查找的内容。\n"), out[0]);
        // replace on row 0, focus to row 1; replace there (both), no match left to go to; then it only searches and finds none
        assertTrue(out[0].contains("> item replace\nsent to client: gl_voucher, focus entries row 1 edescription\n> item replace\n"
            + "sent to client: gl_voucher, focus entries row 1 edescription\n> item replace\ntip: 无法找到您所查找的内容。\n"), out[0]);
        assertEquals("[9611 500/0 Paid ACME lease, 9612 0/300 ACME lease March, ACME lease April, 9613 0/150 Beta fees, 9614 0/0 ACME deposit]",
            ShortCutsPluginTest.rows(out[1]).toString());
        // all: three rows changed, then none left; without a text it is refused
        assertTrue(out[1].contains("> item replaceall\nsent to client: gl_voucher, focus entries row 1 edescription\nsuccess: 全部完成，共替换3处。\n"
            + "> item replaceall\nsuccess: 全部完成，共替换0处。\n> set searchtext\n> item replaceall\ntip: 请先输入查找内容。\n"), out[1]);
        assertEquals("[9611 500/0 Paid Acme lease, 9612 0/300 Acme lease March, Acme lease April, 9613 0/150 Beta fees, 9614 0/0 Acme deposit]",
            ShortCutsPluginTest.rows(out[2]).toString());
    }
}
