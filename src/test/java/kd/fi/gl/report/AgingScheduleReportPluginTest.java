/*
 * Runs AgingScheduleAssistPlugin together with AgingScheduleReportPlugin on the aging schedule
 * form. It checks the agingentity bands, the default values, the pickers, the query, the drill
 * links and the exports. OPEN loads the fixture, runs under org 11 and fills in org, period type,
 * booked date and book type. QUERY builds on it with an expiry date, account 1122 and a dimension
 * row holding two values, then queries. Tests split the transcript on command prompts and check
 * each slice.
 */
package kd.fi.gl.report;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Runner;

class AgingScheduleReportPluginTest {

    /**
     * The org command runs before the form opens, so the form starts under org 11.
     */
    private static final String OPEN = "data data/agingsched.json\norg 11\n"
        + "open gl_rpt_agingschedule kd.fi.gl.report.AgingScheduleAssistPlugin kd.fi.gl.report.AgingScheduleReportPlugin\n"
        + "set org 11\nset periodtype 1\nset bookeddate 2026-01-20\nset booktype 1\n";

    /**
     * Row 0 gets dimension 1 with values 501 and 502 and is selected, so the query carries two
     * customers.
     */
    private static final String QUERY = OPEN + "set expiredate 2026-01-31\nset account 1122\naddrow entryentity\nset fieldname 1 0\n"
        + "set value 501,502 0\nselectrows entryentity 0\nquery\n";

    @Test
    void bandsAreRelabelledAsDaysAreEditedDeletedOrTheUnitChangesAndBadDaysRollBack() {
        // Row 1 is set to 45. It is then set to 20, which is not above the previous row, to 95,
        // which is not below the next, and to -1; each of these three rolls back to 45 with its
        // own tip. Row 3 then gets 120, row 1 is deleted and the unit changes to 2.
        String out = Runner.run(OPEN + "row agingentity 1\nset overdueday 45 1\nset overdueday 20 1\nset overdueday 95 1\n"
            + "set overdueday -1 1\nset undueday 45 1\nrow agingentity 3\nset overdueday 120 3\nshow\ndelrow agingentity 1\nshow\n"
            + "set agingunit 2\nshow\n");
        assertTrue(out.contains("tip: 本行设置的天数应大于上一行设置的天数。\n"), out);
        assertTrue(out.contains("tip: 本行设置的天数应小于下一行设置的天数。\n"), out);
        assertTrue(out.contains("tip: 天数不能为负数，请重新设置。\n"), out);
        // Undue labels start at the negated days of the row before and end one day short of the
        // row's own negated days, so 45 after 30 reads -30 - -44.
        String[] shows = out.split("> show\n");
        // 45 splits 31-60/61-90 into 31-45/46-90; the last row's 120 opens a new band after it
        assertTrue(shows[1].contains("[1] id=0, seq=2, overdueday=45, overdueage=31 - 45, undueday=45, undueage=-30 - -44\n"
            + "    [2] id=0, seq=3, overdueday=90, overdueage=46 - 90, undueday=90, undueage=-45 - -89\n"
            + "    [3] id=0, seq=4, overdueday=120, overdueage=91 - 120, undueday=0, undueage=-90 - 不设置\n"
            + "    [4] id=0, seq=5, overdueday=0, overdueage=121 - 不设置, undueday=0, undueage=\n"), out);
        // The open-ended last band cannot be edited, and under the day unit the column header is
        // 天数.
        assertTrue(shows[1].contains("overdueage[4] disabled") && shows[1].contains("overdueday header 天数"), out);
        // Once row 1 is deleted, the 90 row follows 30 directly, so its labels become 31 - 90 and
        // -30 - -89.
        assertTrue(shows[2].contains("[1] id=0, seq=2, overdueday=90, overdueage=31 - 90, undueday=90, undueage=-30 - -89\n"), out);
        // Under unit 2 the first row holds 1, labelled 1 - 1, and the header becomes 年数.
        assertTrue(shows[3].contains("[0] id=0, seq=1, overdueday=1, overdueage=1 - 1, undueday=1, undueage=0 - -1\n")
            && shows[3].contains("overdueday header 年数"), out);
    }

    @Test
    void deletingTheBandBeforeTheOpenOneKeepsItsUndueStartNegative() {
        // Deleting row 2 leaves the open band after 60, and its undue label starts at -60 instead
        // of going blank.
        String out = Runner.run(OPEN + "delrow agingentity 2\nshow\n");
        assertTrue(out.contains("[2] id=0, seq=3, overdueday=0, overdueage=61 - 不设置, undueday=0, undueage=-60 - 不设置\n"), out);
    }

    @Test
    void datesTableAndPeriodsDefaultPickersFollowTheBooksAndASchemeRestoresTheBands() {
        // The script shows the defaults and opens the account picker. It then opens the dimension
        // picker with and without an account and applies a scheme with its own booked date and one
        // band. Last, it queries and opens the account picker for a booked date that has no
        // period.
        String out = Runner.run(OPEN + "show\nf7 account\nset account 1122\nf7 fieldname\nset account null\nf7 fieldname\n"
            + "scheme {\"bookeddate\": \"2026-01-25\", \"agingentity\": [{\"overdueday\": 10, \"overdueage\": \"1 - 10\", \"undueday\": 0,"
            + " \"undueage\": \"0 - 不设置\"}]}\nshow\nset expiredate 2026-01-31\nquery\nset bookeddate 2025-06-30\nf7 account\n");
        // Index 1 holds the defaults and index 2 the state after the scheme.
        String[] shows = out.split("> show\n");
        // the booked date's period and the book's table; the start period ends before today: the booked date moves to its end
        assertTrue(shows[1].contains("  startperiod = 202601 #202601\n  endperiod = 202601 #202601\n  accounttable = STD #9\n")
            && shows[1].contains("  bookeddate = 2026-01-31\n") && shows[1].contains("  bookeddate min 2026-01-01\n"), out);
        // accounts with an ended reciprocal initialization; dimensions of the chosen accounts, else of the table
        assertTrue(out.contains("f7 account list bd_accountview filters [isleaf = true, accheck = 1, masterid in [1122],"
            + " enddate >= Sat Jan 31 00:00:00 UTC 2026]\n  1122 #1122 Receivable\n"), out);
        // With account 1122 chosen, only its dimension 1 is offered; with no account, both
        // dimensions of the table are.
        assertTrue(out.contains("f7 fieldname list bd_asstacttype filters [id in [1]]\n"), out);
        assertTrue(out.contains("f7 fieldname list bd_asstacttype filters [id in [1, 2]]\n"), out);
        // The scheme's booked date and single band replace the defaults.
        assertTrue(shows[2].contains("  bookeddate = 2026-01-25\n") && shows[2].contains("agingentity: 1 rows\n"
            + "    [0] id=0, seq=1, overdueday=10, overdueage=1 - 10, undueday=0, undueage=0 - 不设置\n"), out);
        assertTrue(out.contains("report filter text: 核算组织：Subsidiary; "), out);
        // The query params carry the one overdue limit, 10, and no undue limits.
        assertTrue(out.contains("OVERDUERANGE = [10], UNDUERANGE = [], QUERY_TYPE = 0]"), out);
        // Opening the account picker for a booked date outside every period ends in a
        // KDBizException.
        assertTrue(out.contains("exception: KDBizException: 对应的期间不存在。"), out);
    }

    @Test
    void rowsDrillToTheAgingDetailByBandAndExportsNeedTheTreeAndThePermission() {
        // The script exports before and after a left-tree account is picked and drills on two
        // cells. It then tries export-all as the first user, closing the dialog with null, and
        // again as user 2.
        String out = Runner.run(QUERY + "op exportexcel\ntree [{\"id\": \"1122\", \"parentid\": \"0\", \"text\": \"Receivable\"}]\n"
            + "treeselect 1122\nlink overdue0 0\nlink baltotal 2\nop exportexcel\nop exportallaccountexcel\nreturn null\nuser 2\n"
            + "op exportallaccountexcel\n");
        // The query hides the account number and name columns; the export later shows them.
        assertTrue(out.contains("report columns: [accountnum hidden, accountname hidden shows name, accountid]"), out);
        assertTrue(out.contains("{rowtype=1, orgname=11, currencyid=USD #2, currencylocal=1, currencyname=Dollar, accountid=1122 #1122,"
            + " accountnum=1122 #1122, f0001=501,"), out);
        assertTrue(out.contains("{rowtype=2, orgname=11, currencyid=, currencylocal=, currencyname=小计, accountid=, accountnum=,"), out);
        // Exporting before a tree account is picked gives both tips and cancels the operation.
        assertTrue(out.contains("tip: 科目数据为空，不能导出。\ntip: 请选择左树科目查询后导出。\noperation exportexcel cancelled"), out);
        // the selected tree account stands for the rows without one
        assertTrue(out.contains("{rowtype=2, orgname=11, currencyid=, currencylocal=, currencyname=小计, accountid=, accountnum=1122 #1122,"), out);
        // Drilling on row 0's first overdue cell opens the detail for the single band 1 to 30 and
        // the row's one customer.
        assertTrue(out.contains("form shown: gl_rpt_agingdetail (MainNewTabPage) params {issubtotal=false, agingunit=0, accountFilter=[1122],"
            + " accounttable=9, currencylocal=1, agingrange={true=[Tuple{item1=1, item2=30}]}}"), out);
        assertTrue(out.contains("org=11, orgs=[S], currency=2, account=1122} dimensions [f0001 in [501]]"), out);
        // a subtotal takes every band and every customer chosen
        assertTrue(out.contains("params {issubtotal=true, agingunit=0, accountFilter=[1122], accounttable=9, currencylocal=0, agingrange={false="
            + "[Tuple{item1=0, item2=-29}, Tuple{item1=-30, item2=-59}, Tuple{item1=-60, item2=-89}, Tuple{item1=-90, item2=0}], true="), out);
        // The subtotal drill on row 2 uses currency 0 and both customers.
        assertTrue(out.contains("currency=0, account=1122} dimensions [f0001 in [501, 502]]"), out);
        // The exported columns lose their hidden flag, and all three rows go out.
        assertTrue(out.contains("report columns: [accountnum, accountname shows name, accountid]\nreport exported: 3 rows\n"), out);
        assertTrue(out.contains("form shown: gl_reportexportall (Modal) params {entitynumber=gl_rpt_agingschedule, entityname=账龄分析表, queryparam="), out);
        // User 2 lacks the export permission, so export-all is cancelled.
        assertTrue(out.contains("error: 无“账龄分析表”的“导出”权限，请联系管理员。\noperation exportallaccountexcel cancelled"), out);
        // No step of the script may raise an exception.
        assertFalse(out.contains("exception"), out);
    }
}
