/*
 * Runs the cross-tenant voucher check against two tenants, the default one and seg, each loaded
 * from its own data file. The plain check form is refused at its licence check, so the other tests
 * open it through CrossCheckBehindLicence instead. They trigger a sync, confirm it, let the
 * progress dialog tick, and then read the target rows in seg straight from t_gl_voucher. After
 * each successful sync, the refreshed grid shows one fewer differing pair.
 */
package kd.fi.gl.formplugin.voucher.crosscheck;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Runner;

class CrossCheckVoucherTest {

    private static final String DATA = "data data/crosstenant.json\ntenant seg data data/crosstenant-seg.json\n";

    private static final String BEHIND = "open gl_voucher_synccheck kd.fi.gl.formplugin.voucher.crosscheck.CrossCheckBehindLicence\n";

    /**
     * Opens the sync progress dialog and ticks its bar twice, after which the failure test finds
     * the progress at 100%.
     */
    private static final String PROGRESS = "open gl_syncvoucher kd.fi.gl.formplugin.voucher.crosscheck.SyncVoucherProgressPlugin\n"
        + "tick progressbar\ntick progressbar\n";

    /**
     * Runs in tenant seg, so it reads the target vouchers 902 and 903 rather than the sources 102
     * and 103.
     */
    private static final String SEG = "tenant seg sql SELECT fid, fbillno, fbillstatus, fischeck, fispost FROM t_gl_voucher WHERE fid IN (902, 903)\n";

    @Test
    void differingPairsOfTheOrgAndPeriodAreListed() {
        // Opened without CrossCheckBehindLicence, the form refuses the refresh and the grid stays
        // empty.
        String refused = Runner.run(DATA + "open gl_voucher_synccheck kd.fi.gl.formplugin.voucher.crosscheck.CrossCheckVoucher\n"
            + "click anomalyrefresh\nshow\n");
        assertTrue(refused.contains("> click anomalyrefresh\nerror: 没有许可，不允许使用该功能。\n") && refused.contains("entryentity: 0 rows"), refused);
        String out = Runner.run(DATA + BEHIND + "show\n");
        // 101 matches its target and 104 is not posted; 105 came from another tenant
        assertTrue(out.contains("  period = 202402 #2402\n  entryentity: 2 rows\n"
            + "    [0] id=, seq=, e_org=101 #1, e_period=202402 #2402, e_srcvoucherid=102, e_srcbillno=0002, e_srcbillstatus=C, e_srcispost=1,"
            + " e_tarorg=, e_tarvoucherid=902, e_tarbillno=0005, e_tarbillstatus=C, e_tarispost=1\n"
            + "    [1] id=, seq=, e_org=101 #1, e_period=202402 #2402, e_srcvoucherid=103, e_srcbillno=0003, e_srcbillstatus=C, e_srcispost=1,"
            + " e_tarorg=, e_tarvoucherid=903, e_tarbillno=0003, e_tarbillstatus=A, e_tarispost=0\n"), out);
    }

    @Test
    void voucherNumbersAreCopiedToTheOtherTenant() {
        String out = Runner.run(DATA + BEHIND + "click syncbillno\nanswer Yes\n" + PROGRESS + "show\n" + SEG);
        // all rows, of which only 102/902 differ in number
        assertTrue(out.contains("voucherInfos={902={e_srcvoucherid=102, e_tarvoucherid=902, e_tarbillno=0005, e_srcbillno=0002}}"), out);
        assertTrue(out.contains("fid=902, fbillno=0002, fbillstatus=C, fischeck=b, fispost=1\nfid=903, fbillno=0003, fbillstatus=A,"), out);
        // the dialog's close refreshes the list: 102 now matches its target
        assertTrue(out.contains("  entryentity: 1 rows\n    [0] id=, seq=, e_org=101 #1, e_period=202402 #2402, e_srcvoucherid=103,"), out);
    }

    @Test
    void aFailedSyncKeepsTheDialogOpenWithTheError() {
        // Deleting target 902 in seg before the sync makes the sync fail. The output then shows
        // the error, with gl_syncvoucher still open rather than the refreshed list.
        String out = Runner.run(DATA + BEHIND + "tenant seg sql DELETE FROM t_gl_voucher WHERE fid = 902\nclick syncbillno\nanswer Yes\n"
            + PROGRESS + "show\n");
        assertTrue(out.contains("error: 凭证同步失败，请查看日志。\nprogress progressbar 100%\n> show\nform gl_syncvoucher\n"), out);
    }

    @Test
    void statusesAreBroughtIntoLineOnTheOtherTenant() {
        // Only rows 0 and 1 are selected, and the status sync acts on 903 alone because 902
        // already matches 102.
        String out = Runner.run(DATA + BEHIND + "selectrows entryentity 0 1\nclick syncbillstatus\n" + PROGRESS + "show\n" + SEG);
        // of the two selected rows only 103/903 differs in status: the target, saved, goes through submit, audit, check and post
        assertTrue(out.contains("tenant seg api batchSubmit: {successIds=[903], failIds=[]}\ntenant seg api batchAudit: {successIds=[903], failIds=[]}\n"
            + "tenant seg api batchCheck: {successIds=[903], failIds=[]}\ntenant seg api batchPost: {successIds=[903], failIds=[]}\n"), out);
        assertTrue(out.contains("fid=902, fbillno=0005, fbillstatus=C, fischeck=b, fispost=1\nfid=903, fbillno=0003, fbillstatus=C, fischeck=c, fispost=1\n"), out);
        // the dialog's close refreshes the list: 103 now matches its target
        assertTrue(out.contains("  entryentity: 1 rows\n    [0] id=, seq=, e_org=101 #1, e_period=202402 #2402, e_srcvoucherid=102,"), out);
    }
}
