package kd.fi.gl.formplugin.voucher.ipt;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Runner;

class VoucherImportHandlerTest {

    private static final String IMPORT = "importbill gl_voucher data/voucher-import-files.json#%s\n";

    /** The voucher data, the accounts and dimensions of this test's data file, then the imports of these files. */
    private static String run(String... files) {
        StringBuilder script = new StringBuilder("data data/voucher.json\ndata data/voucher-import.json\n"
            + "sql INSERT INTO t_bos_sysparam VALUES ('83bfebc8000017ac', 1, 'expiredateoption', '1')\n");
        for (String file : files) {
            script.append(String.format(IMPORT, file));
        }
        String out = Runner.run(script.toString());
        assertTrue(!out.contains("exception:"), out);
        return out;
    }

    @Test
    void importedVouchersAreResolvedCheckedAndSavedWithTheirSourceDefaults() {
        String out = run("good", "badorg", "manual");
        // a new bill (A); by booked date into February; the base currency's rate is 1; the dimension by number; the due date from the business date
        assertTrue(out.contains("import row 1 saved:\nform gl_voucher\n  id = 1000002\n  billno = \n  billstatus = A\n  org = HQ #1\n"
            + "  booktype = MAIN #11\n  period = 202402 #102\n"), out);
        assertTrue(out.contains("account=1001 #101, assgrp=, debitlocal=710, creditlocal=, maincfitem=CF01 #94, maincfamount=710, currency=USD #22,"), out);
        assertTrue(out.contains("account=1122 #104, assgrp=#1000001, debitlocal=290, creditlocal=, maincfitem=, maincfamount=, currency=CNY #21,"), out);
        assertTrue(out.contains("edescription=Sale, businessnum=, comassist1=, comassist2=, comassist3=, localrate=1, oriamount=, quantity=, price=,"
            + " measureunit=, expiredate=2024-02-14,"), out);
        assertTrue(out.contains("account=6001 #102, assgrp=, debitlocal=, creditlocal=1000, maincfitem=, maincfamount=, currency=CNY #21,"), out);
        // an earlier period by number, opened again; a source type not kept on import becomes 8, the other source fields their defaults
        assertTrue(out.contains("  period = 202401 #101\n  bookeddate = 2024-01-31\n"), out);
        assertTrue(out.contains("  sourcebilltype = gl_voucher #gl_voucher\n  sourcebill = 0\n  mainstatus = \n  suppstatus = \n  sourcetype = 8\n"
            + "  book = HQ-MAIN #61\n  sourcesys = 83bfebc8000017ac\n"), out);
        // refusals name what was not found: the org, then in one message each row's account, cash-flow item and dimensions
        assertTrue(out.contains("import row 1 refused: 找不到编码为：XX的组织，或者该组织没有凭证的查看权限。\n"
            + "找不到组织：XX,账簿类型：MAIN对应的实体账簿，请前往基础资料维护账簿。\nimport row 2 saved:\n"), out);
        assertTrue(out.contains("import row 1 refused: 第1行根据科目编码：2202找不到可以使用的明细科目，或者该科目不支持手工录入。\n"
            + "第1行根据主表项目编码“CF99”找不到可以使用的明细主表项目。\n第2行核算维度“f0009”，无匹配的核算维度类型。\n"
            + "第2行Customer根据编码C77找不到可以使用的值，请检查数据状态是否可用。\nimport row 2 refused: 记账日期不在期间的范围内。\n"), out);
    }

    @Test
    void aBookTypeGivenAsTextIsItsNumber() {
        String out = run("typetext");
        assertTrue(out.contains("import row 1 saved:\n") && out.contains("  booktype = MAIN #11\n"), out);
        assertTrue(out.contains("import row 2 refused: 找不到编码为：SUB的账簿类型。\n"), out);
    }

    @Test
    void carryOverVouchersTakeTheAccountVersionOfTheirDimensionsAndNeedTheExternalSource() {
        String out = run("carryover", "noeas");
        // 2241 with a customer: the version that had that dimension; without: the version without any
        assertTrue(out.contains("seq=1, account=2241 #111, assgrp=#1000001, debitlocal=, creditlocal=50,"), out);
        assertTrue(out.contains("seq=2, account=2241 #112, assgrp=, debitlocal=, creditlocal=20,"), out);
        assertTrue(out.contains("  sourcetype = c\n"), out);
        assertTrue(out.endsWith("> " + String.format(IMPORT, "noeas") + "import refused: 未指定来源系统，无法导入余额结转凭证。\n"), out);
    }
}
