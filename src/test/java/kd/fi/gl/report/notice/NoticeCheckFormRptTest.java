/*
 * Drives the notice check report with NoticeCheckTestPlugin wired to its check buttons. It checks
 * query validation, the totals of selected rows, voucher links, and the manual, automatic and
 * cancel check operations, both in the foreground and behind a job form. Every script opens the
 * form on the same data file; most append ROWS, which sets org and currency and loads the send and
 * receive lists that later commands select from.
 */
package kd.fi.gl.report.notice;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Runner;

class NoticeCheckFormRptTest {

    private static final String OPEN = "data data/noticecheck.json\n"
        + "open gl_rpt_noticecheck kd.fi.gl.report.notice.NoticeCheckFormRpt kd.fi.gl.report.notice.NoticeCheckTestPlugin\n";

    /**
     * Send rows 11 and 12 have rowtype 1: row 11 is a debit of 100 and row 12 a credit (entrydc
     * -1) of 30. Row 13 has rowtype 2. The single receive row 21 is a debit of -100, so rows 11
     * and 21 cancel out.
     */
    private static final String ROWS = "set org 101\nset currencyfield 1\n"
        + "rptrows send [{\"sendid\": 11, \"sendrowtype\": \"1\", \"sendorg\": 101, \"receiveorg\": 102, \"sendamount\": 100,"
        + " \"sendvoucherid\": 9001, \"rowtype\": \"1\", \"entrydc\": \"1\", \"amount\": 100},"
        + " {\"sendid\": 12, \"sendrowtype\": \"1\", \"sendorg\": 101, \"receiveorg\": 103, \"sendamount\": 30, \"sendvoucherid\": 9009,"
        + " \"rowtype\": \"1\", \"entrydc\": \"-1\", \"amount\": 30},"
        + " {\"sendid\": 13, \"sendrowtype\": \"2\", \"sendorg\": 101, \"receiveorg\": 103, \"sendamount\": 5, \"rowtype\": \"2\", \"entrydc\": \"1\", \"amount\": 5}]\n"
        + "rptrows receive [{\"receiveid\": 21, \"receiverowtype\": \"1\", \"sendorg\": 102, \"receiveorg\": 101, \"receiveamount\": -100,"
        + " \"rowtype\": \"1\", \"entrydc\": \"1\", \"amount\": -100}]\n";

    @Test
    void queriesBothListsWithTheReportsFilterAndShowsTheirTotals() {
        // The first query has no org and is refused, and the second has the org but no currency.
        // Only the query after ROWS submits both lists.
        String out = Runner.run(OPEN + "show\nquery\nset org 101\nquery\n" + ROWS + "query\nshow\nclose\n");
        assertTrue(out.contains("> show\nform gl_rpt_noticecheck\n"), out);
        assertTrue(out.contains("  flexpanel hidden\n"), out);
        assertTrue(out.contains("> query\nreport columns: []\ntip: 请选择核算组织。\nreport query refused\n"), out);
        assertTrue(out.contains("> query\nreport columns: []\ntip: 请选择“币种”。\nreport query refused\n"), out);
        assertTrue(out.contains("report list send query submitted\nreport list receive query submitted\n"), out);
        assertTrue(out.contains("sendorg filter, receiveorg filter, sendamount filter, sendvoucherid, sendvoucherno filter, sendbookeddate sort,"), out);
        // With nothing selected the selected totals are 0, while sendalltotal adds the three
        // sendamount values: 100 + 30 + 5 = 135.
        assertTrue(out.contains("  sendtotal = 0\n  receivetotal = 0\n  sendalltotal = 135\n  receivealltotal = 0\n"), out);
        assertTrue(out.contains("  flexpanel visible\n  receive visible\n  send visible\n"), out);
        assertTrue(out.contains("  send asynquery false\n  send defaultselectrow false\n"), out);
        // a report closes without asking to save; its page release closes both lists
        assertTrue(out.endsWith("> close\nclosed: gl_rpt_noticecheck\nreport list send closed\nreport list receive closed\n"), out);
    }

    @Test
    void selectedRowsAddDebitsAndSubtractCreditsSkippingSummaryRows() {
        String out = Runner.run(OPEN + ROWS + "selectrows send 0 1 2\nshow\nselectrows send\nselectrows receive 0\nshow\n");
        // Selecting all three send rows gives 100 - 30 = 70: the debit adds, the credit subtracts
        // and the rowtype 2 row adds nothing.
        assertTrue(out.contains("  sendtotal = 70\n"), out);
        // An empty selectrows clears the send selection, leaving only the receive debit of -100.
        assertTrue(out.contains("  sendtotal = 0\n  receivetotal = -100\n"), out);
    }

    @Test
    void aVoucherNumberLinkOpensTheVoucherInItsOrg() {
        // Only the voucher-number link on row 0 opens anything. The voucher opens with org 102 and
        // the row's sendvoucherid 9001 as its key. The amount link and row 1's voucher link print
        // nothing.
        String out = Runner.run(OPEN + ROWS + "rptlink send sendvoucherno 0\nrptlink send sendamount 0\nrptlink send sendvoucherno 1\n");
        assertTrue(out.contains("> rptlink send sendvoucherno 0\nform shown: gl_voucher (MainNewTabPage) params {org=102, hasright=true} pk 9001\n"
            + "> rptlink send sendamount 0\n> rptlink send sendvoucherno 1\n"), out);
    }

    @Test
    void checksTheSelectedNoticesWhenOrgsMatchAndAmountsCancel() {
        // The first manualcheck has no selection, and the second has send rows 11 and 12, which go
        // to different receive orgs; both give the same-org tip. Forcing sendtotal to 90 against
        // -100 gives the amount tip. Reselecting row 11 alone lets the check run on 11 and 21.
        String out = Runner.run(OPEN + ROWS + "item manualcheck\nselectrows send 0 1\nselectrows receive 0\nitem manualcheck\n"
            + "selectrows send 0\nset sendtotal 90\nitem manualcheck\nselectrows send 0\nitem manualcheck\n");
        assertTrue(out.contains("> item manualcheck\ntip: 请选择相同的接收、发送组织。\n> selectrows send 0 1\n"), out);
        assertTrue(out.contains("> item manualcheck\ntip: 请选择相同的接收、发送组织。\n> selectrows send 0\n"), out);
        assertTrue(out.contains("> item manualcheck\ntip: 发送通知单的金额不等于接收通知单的金额。\n"), out);
        // The operation gets the two selected ids, the manual check type and the report's org 101.
        assertTrue(out.contains("operation checkstatus on gl_acnotice ids [11, 21] options {checktype=checktype_manual, check_org=101}\n"
            + "success: 操作成功2条“通知单”。"), out);
    }

    @Test
    void autoCheckTakesEveryDetailRowWithoutASelectionAndCancelNeedsOne() {
        // autocheck with nothing selected takes rows 11, 12 and 21 but not row 13, which has
        // rowtype 2. cancelcheck first refuses with no selection, then cancels only the selected
        // row 12 with no options. After the receive list is emptied and the send selection
        // cleared, the last autocheck prints nothing.
        String out = Runner.run(OPEN + ROWS + "item autocheck\nitem cancelcheck\nselectrows send 1\nitem cancelcheck\n"
            + "rptrows receive []\nselectrows send\nitem autocheck\n");
        assertTrue(out.contains("operation checkstatus on gl_acnotice ids [11, 12, 21] options {checktype=checktype_auto, check_org=101}"), out);
        assertTrue(out.contains("> item cancelcheck\ntip: 请选择数据进行操作。\n"), out);
        assertTrue(out.contains("operation cancelcheck on gl_acnotice ids [12] options {}"), out);
        assertTrue(out.endsWith("> item autocheck\n"), out);
    }

    @Test
    void inTheBackgroundTheCheckRunsBehindAJobFormAndTheReportRefreshes() {
        // With the asyncop bill parameter set to true, the same manual check runs behind a job
        // form. The job form reports progress, runs the operation, closes, and the report
        // refreshes before the success message.
        String out = Runner.run(OPEN + ROWS + "sql insert into t_bd_billparam (fappid, fkey, fvalue) values"
            + " ('83bfebc8000017ac', 'fi.gl.notice.asyncop', 'true')\nselectrows send 0\nselectrows receive 0\nitem manualcheck\n");
        assertTrue(out.contains("form shown: bos_jobform (MainNewTabPage, caption 往来通知单核对) params {app=gl, canbackground=false, canstop=false}\n"
            + "job progress 50: 正在执行“核对”。\n"
            + "operation checkstatus on gl_acnotice ids [11, 21] options {checktype=checktype_manual, check_org=101}\n"
            + "job progress 100: 操作成功2条“通知单”。\nclosed: bos_jobform\nreport refreshed\nsuccess: 操作成功2条“通知单”。\n"), out);
        assertFalse(out.contains("exception"), out);
    }
}
