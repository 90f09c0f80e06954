package kd.fi.gl.formplugin.voucher;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Runner;

class VoucherEditTest {

    private static String run(String script) {
        return Runner.run("data data/voucher.json\n" + script);
    }

    @Test
    void newVoucherTakesTheBookOfAPermittedOrgAndItsCurrentPeriod() {
        String out = run("open gl_voucher\nshow\nf7 period\nuser 2\nopen gl_voucher\nshow\n");
        // the book's current period (2024-02) does not hold today: booked on its last day; the period cannot move
        assertTrue(out.contains("  billstatus = A\n  org = HQ #1\n  booktype = MAIN #11\n  period = 202402 #102\n  bookeddate = 2024-02-29\n"
            + "  bizdate = 2024-02-29\n  creator = alice #1\n  localcur = CNY #21\n  vouchertype = JZ #31\n"
            + "  sourcebilltype = gl_voucher #gl_voucher\n"), out);
        assertTrue(out.contains("  sourcetype = 0\n  book = HQ-MAIN #61\n  sourcesys = 83bfebc8000017ac\n"), out);
        assertTrue(out.contains("  bookeddate min 2024-01-01\n"), out);
        assertTrue(out.contains("  period disabled\n"), out);
        assertTrue(out.contains("f7 period list bd_period filters [id in [102]]\n"), out);
        // a single main book hides the book type; currency columns stay hidden while no row needs them
        assertTrue(out.contains("  booktype hidden\n"), out);
        assertTrue(out.contains("  currency hidden\n"), out);
        // a user without a permitted accounting org gets an empty, locked voucher
        assertTrue(out.contains("> open gl_voucher\ntip: 不存在已建立账簿的核算组织，请先建立账簿信息。\n"), out);
        assertTrue(out.endsWith("  vpanel disabled\n"), out);
    }
}
