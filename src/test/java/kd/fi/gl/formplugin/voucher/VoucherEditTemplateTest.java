package kd.fi.gl.formplugin.voucher;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Runner;

class VoucherEditTemplateTest {

    /** The voucher data, the templates of this test's data file, then the script; what it printed, cut at each show. */
    private static String[] run(String script) {
        String out = Runner.run("data data/voucher.json\ndata data/voucher-template.json\n" + script);
        assertTrue(!out.contains("exception:"), out);
        return out.split("> show\n");
    }

    @Test
    void aPickedOrSuggestedTemplateReplacesTheRowsWithTheCashFlowOfItsDirection() {
        String[] out = run("open gl_voucher\nitem addfromtemplate\nreturn null\nitem addfromtemplate\nreturn rows 501\nshow\n"
            + "open gl_voucher\nset edescription Rent 0\nset edescription \"Bank fee\" 0\n"
            + "open gl_voucher\nset edescription \"Bank fee\" 1\nset edescription \"Bank fee\" 0\nanswer Yes\nshow\n");
        // enabled manual templates of the voucher's org and book type; a list closed without a choice changes nothing
        assertTrue(out[0].contains("list gl_templatevoucher filters [enable = 1, applytype = 0, group.org = 1, bookstype = 11] single\n"
            + "    T01 #501 Daily sales\n    T02 #502 Bank fee\n> return null\nclosed: bos_listf7 returning \n> item addfromtemplate\n"), out[0]);
        assertTrue(out[1].contains("  attachment = 2\n  modifytime = \n  description = Daily sales\n"), out[1]);
        // both the template and the voucher set cash flow on the opposite side: the cash row drops its main item, revenue keeps both
        assertTrue(out[1].contains("[0] id=0, seq=1, account=1001 #101, assgrp=, debitlocal=710, creditlocal=0, maincfitem=, maincfamount=0,"
            + " currency=USD #22,"), out[1]);
        assertTrue(out[1].contains("[1] id=0, seq=2, account=6001 #102, assgrp=, debitlocal=0, creditlocal=1000, maincfitem=CF11 #701,"
            + " maincfamount=710, currency=CNY #21,"), out[1]);
        assertTrue(out[1].contains("suppcfitem=S11 #702, suppcfamount=1000,"), out[1]);
        // a receivable row gets the business date as its due date and brings the due-date columns
        assertTrue(out[1].contains("account=1131 #121,") && out[1].contains("expiredate=2024-02-29,"), out[1]);
        assertTrue(out[1].contains("  expiredate visible\n") && out[1].contains("  entries footer {edescription=壹仟元整}\n"), out[1]);
        // the electronic and the disabled "Rent" templates are not suggested, and a page asks once
        assertTrue(out[1].contains("> set edescription Rent 0\n> set edescription \"Bank fee\" 0\n> open gl_voucher\n"
            + "> set edescription \"Bank fee\" 1\n> set edescription \"Bank fee\" 0\nconfirm (YesNo): 检索到相同摘要的模式凭证，是否导入？\n"), out[1]);
        // a template of the other cash-flow side brings no cash flow
        assertTrue(out[2].contains("[0] id=0, seq=1, account=6001 #102, assgrp=, debitlocal=5, creditlocal=0, maincfitem=, maincfamount=0,"), out[2]);
        assertTrue(out[2].contains("[1] id=0, seq=2, account=1001 #101, assgrp=, debitlocal=0, creditlocal=5,"), out[2]);
    }

    @Test
    void saveAsTemplateShowsTheOutputFormWithTheRowsOrATipWithoutBook() {
        String out = run("open gl_voucher\nset account 101 0\nset debitlocal 100 0\nset account 102 1\nset creditlocal 100 1\n"
            + "set edescription Rent 1\nop outputtotemplate\nset book null\nop outputtotemplate\n")[0];
        String shown = out.substring(out.indexOf("form shown: gl_outputtotemplate (Modal) params {"), out.indexOf("> set book null"));
        assertTrue(shown.contains("creator=1, ") && shown.contains("org=1, book=61, booktype=11, ") && shown.contains("cfdc=2, localcur=21, "), shown);
        assertTrue(shown.contains("entrydc=1, ") && shown.contains("debitlocal=100, ") && shown.contains("account=101}, {"), shown);
        assertTrue(shown.contains("entrydc=-1, creditlocal=100, ") && shown.contains("edescription=Rent, localrate=1, account=102}]}"), shown);
        assertTrue(out.endsWith("> op outputtotemplate\noperation outputtotemplate on gl_voucher ids [] options {edit_action=true}\n"
            + "tip: 请检查组织账簿信息，凭证不存在账簿信息。\n"), out);
    }
}
