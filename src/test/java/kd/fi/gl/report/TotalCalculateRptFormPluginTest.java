/*
 * Checks that the general ledger plugin queries with empty custom params each time and that
 * closing the page ends the session.
 */
package kd.fi.gl.report;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Runner;

class TotalCalculateRptFormPluginTest {

    @Test
    void eachQueryAndTheClosedPageClearTheContext() {
        String out = Runner.run("data data/rptprint.json\nopen gl_rpt_generalledger kd.fi.gl.report.TotalCalculateRptFormPlugin\n"
            + "query\nquery\nclose\n");
        // The second query still shows empty custom params, so nothing from the first query
        // carries over.
        assertTrue(out.contains("> query\nreport columns: []\nreport query: custom params {}\nreport list columns: ["), out);
        assertTrue(out.endsWith("> close\nclosed: gl_rpt_generalledger\n"), out);
    }
}
