/*
 * Runs the reciprocal log filter plugin together with GLRptRecilogPlugin, with the acccurrent page
 * parameter naming the record whose log is wanted. The shared script loads data, passes record
 * 5001, opens the form and picks org, account table and book type, and each test then queries.
 */
package kd.fi.gl.report;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Runner;

class GLRptRecilogPluginTest {

    private static final String LOG = "data data/recilog.json\nparam acccurrent 5001\n"
        + "open gl_rpt_reciprocal_log kd.fi.gl.report.ReciprocalLogRptFilterPlugin kd.fi.gl.report.GLRptRecilogPlugin\n"
        + "set org 101\nset accounttable 21\nset booktype 11\n";

    @Test
    void theFirstQueryLimitsTheLogToTheRecordPassedIn() {
        // The first query turns the record into a common filter matching it as buyer or write-off
        // entry, and the selected dimension row into a flex-field filter.
        String out = Runner.run(LOG + "set account 1001,2202\nshow\nselectrows entryentity 0\nquery\nquery\n");
        // the dimension rows: the checked dimensions of the chosen accounts (Department is not checked, Payables has none)
        assertTrue(out.contains("  entryentity: 1 rows\n    [0] id=0, seq=1, fieldname=CUS #31\n"), out);
        assertTrue(out.contains("report dimension filter: [f0001 in ]\nreport query: custom params {flexfields=[f0001]}\n"
            + "report common filters: {acccurrent=buyerentry = 5001 OR (writeoffentry = 5001)}\n"), out);
        // only the first query of the page takes the record
        String second = out.substring(out.lastIndexOf("> query"));
        // Only the output from the last query on is checked, so the second query must carry no
        // acccurrent filter.
        assertFalse(second.contains("acccurrent"), second);
    }

    @Test
    void theQueryNeedsAnAccountAndAtMostTheDimensionLimit() {
        // The first query has no account; the second follows a selected dimension row and a limit
        // parameter set to 0, so one row already exceeds it.
        String out = Runner.run(LOG + "query\nset account 1001\nselectrows entryentity 0\n"
            + "sql INSERT INTO t_bd_billparam VALUES ('83bfebc8000017ac', 'fi.gl.rpt.assistfilterlimit', '0')\nquery\n");
        assertTrue(out.contains("> query\nreport columns: []\ntip: 请选择科目。\nreport query refused\n"), out);
        assertTrue(out.endsWith("> query\nreport columns: []\ntip: “核算维度”类型组合最多“0”个。\nreport query refused\n"), out);
    }
}
