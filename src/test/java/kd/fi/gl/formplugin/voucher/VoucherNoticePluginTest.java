package kd.fi.gl.formplugin.voucher;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Runner;

/** The send/receive notices of a voucher (gl_vouchernotice, VoucherNoticePlugin). */
class VoucherNoticePluginTest {

    private static final String OPEN = "open gl_vouchernotice kd.fi.gl.formplugin.voucher.VoucherNoticePlugin\n";

    @Test
    void listsTheNoticesByTypeAndClosesWithoutThem() {
        String out = Runner.run("data data/voucherlist.json\nparam notice_entity gl_notice\nparamlist noticeids 61 62 63\n" + OPEN + "show\n"
            + "param notice_entity gl_notice\n" + OPEN + "paramlist noticeids 61\n" + OPEN);
        // by notice type, descending: the received (2) before the sent (1)
        assertTrue(out.contains("  entries: 3 rows\n    [0] id=0, seq=1, creator=admin #1, amount=100, noticetype=接收单, billno=TZ-61, currency=CNY #1\n"
            + "    [1] id=0, seq=2, creator=wang #2, amount=30, noticetype=发送单, billno=TZ-62, currency=CNY #1\n"
            + "    [2] id=0, seq=3, creator=wang #2, amount=5, noticetype=发送单, billno=TZ-63, currency=CNY #1\n"), out);
        // no ids, or no entity: the panel closes
        assertTrue(out.endsWith(OPEN.trim() + "\nclosed: gl_vouchernotice\n> paramlist noticeids 61\n> " + OPEN + "closed: gl_vouchernotice\n"), out);
    }
}
