/*
 * Checks that the reciprocal report filter passes the dimensions checked on the account into the
 * query as flex fields. Once a bill parameter caps the dimension count at zero, the query is
 * refused with a tip.
 */
package kd.fi.gl.report;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Runner;

class ReciprocalRptFilterPluginTest {

    @Test
    void checkedDimensionsOfTheAccountPassIntoTheQueryUpToTheLimit() {
        String out = Runner.run("data data/recilog.json\nopen gl_rpt_reciprocal kd.fi.gl.report.ReciprocalRptFilterPlugin\n"
            + "set account 1001\nshow\nselectrows entryentity 0\nquery\n"
            + "sql INSERT INTO t_bd_billparam VALUES ('83bfebc8000017ac', 'fi.gl.rpt.assistfilterlimit', '0')\nquery\n");
        assertTrue(out.contains("  entryentity: 1 rows\n    [0] id=0, seq=1, fieldname=CUS #31\n"), out);
        assertTrue(out.contains("report dimension filter: [f0001 in ]\nreport query: custom params {flexfields=[f0001]}\n"), out);
        // The second query runs after the SQL insert sets the limit to 0, so the one selected
        // dimension exceeds it and the query is refused.
        assertTrue(out.endsWith("> query\nreport columns: []\ntip: “核算维度”类型组合最多“0”个。\nreport query refused\n"), out);
    }
}
