package kd.fi.gl.formplugin.voucher;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Runner;

/**
 * The source-voucher picker (gl_voucherf7, MainVoucherListF7) converting into 总部's main book (org 101, book type 1): 总部's
 * book type 2 has another common dimension (供应商, not 客户); 分部's 记-0002 is already converted into the target book.
 */
class MainVoucherListF7Test {

    private static final String LIST = "list gl_voucherf7 kd.fi.gl.formplugin.voucher.MainVoucherListF7\n";

    @Test
    void picksAVoucherNotYetConvertedWithTheSameDimensions() {
        String out = Runner.run("data data/voucherlist.json\nparam org 101\nparam booktype 1\n" + LIST + "filterf7 booktype.id\nselect 0\n"
            + "item btnok\nfilter org.id 102\nfilter booktype.id 1\nsearch\nfilterf7 booktype.id\nselect 0\nitem btnok\n" + LIST);
        // the target org by default, without the target book type; synchronized (source type 1) vouchers left out
        assertTrue(out.contains("booktype.name (booktype.name) items [副账簿=2] default [2]]\n"), out);
        assertTrue(out.contains("filters [org.id in [101], booktype.id in [2], org.id = 101, sourcetype not in [1, 2], id not in []]\n"
            + "  [0] billno=副-0001, org.number=HQ, booktype.number=02, period.number=202402\n>"), out);
        assertTrue(out.contains("filter f7 booktype.id list bd_accountbookstype filters [id in [2]]\n  02 #2 副账簿\n"), out);
        assertTrue(out.contains("> item btnok\ntip: 科目表的公共维度不一致时不支持折算。\n"), out);
        // another org: all its book types; the voucher already converted is left out; the picked one goes back
        assertTrue(out.contains("filters [org.id in [102], booktype.id in [1], org.id = 102, sourcetype not in [1, 2], id not in [9004]]\n"
            + "  [0] billno=记-0001, org.number=BR, booktype.number=01, period.number=202401\n>"), out);
        assertTrue(out.contains("filter f7 booktype.id list bd_accountbookstype filters [id in [1]]\n"), out);
        assertTrue(out.contains("> item btnok\nreturned to parent: 9003\nclosed: gl_voucher\n"), out);
        // opened without its target
        assertTrue(out.endsWith("exception: NullPointerException: Cannot invoke \"Object.toString()\" because the return value of "
            + "\"java.util.Map.get(Object)\" is null\n"), out);
    }
}
