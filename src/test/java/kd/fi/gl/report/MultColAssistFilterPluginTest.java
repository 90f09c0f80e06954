/*
 * Checks the dimension filter plugin of the multi-column report: a scheme's two text rows fill the
 * dimension entry, selected rows become flex-field filters in the query, and the showassist
 * control follows whether any row is selected.
 */
package kd.fi.gl.report;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Runner;

class MultColAssistFilterPluginTest {

    private static final String FILTER = "data data/multcol.json\nopen gl_rpt_multicolumn kd.fi.gl.report.MultColAssistFilterPlugin\n"
        + "scheme {\"entryentity\": [{\"textinput\": \"north\"}, {\"textinput\": \"south\"}]}\n";

    @Test
    void selectedDimensionRowsPassIntoTheQuery() {
        // Row 0 gets dimension type 31 with values 61 and 62 and is selected; row 1 gets type 33
        // but is not selected, so only f0001 reaches the query.
        String out = Runner.run(FILTER + "set fieldname 31 0\nset value 61,62 0\nset fieldname 33 1\nselectrows entryentity 0\nquery\n");
        assertTrue(out.contains("report dimension filter: [f0001 in [61, 62]]\nreport query: custom params {flexfields=[f0001]}\n"), out);
    }

    @Test
    void aSchemesRowsAreAllSelectedAndShowAssistNeedsASelectedRow() {
        String out = Runner.run(FILTER + "show\ndelrow entryentity 1\nshow\ndelrow entryentity 0\nshow\n");
        // the scheme's text of each row is copied and every row is selected
        assertTrue(out.contains("    [0] id=0, seq=1, fieldname=, textinput=north\n    [1] id=0, seq=2, fieldname=, textinput=south\n"
            + "  showassist enabled\n"), out);
        // Deleting row 1 leaves row 0 selected, so showassist stays enabled; deleting the last row
        // disables it.
        assertTrue(out.contains("  entryentity: 1 rows\n    [0] id=0, seq=1, fieldname=, textinput=north\n  showassist enabled\n"), out);
        assertTrue(out.contains("  entryentity: 0 rows\n") && out.endsWith("  showassist disabled\n"), out);
    }
}
