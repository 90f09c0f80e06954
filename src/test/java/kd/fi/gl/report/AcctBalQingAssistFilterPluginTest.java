/*
 * Checks how AcctBalQingAssistFilterPlugin keeps each entryentity row's dimension and its picked
 * property fields in step with the form. OPEN loads the fixture, opens the form with showassist on
 * and sets row 0's dimension to 1. Each test appends commands and searches the transcript.
 */
package kd.fi.gl.report;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Runner;

class AcctBalQingAssistFilterPluginTest {

    private static final String OPEN = "data data/acctbalqing.json\n"
        + "open gl_rpt_acctbalqing kd.fi.gl.report.AcctBalQingAssistFilterPlugin\nset showassist true\nset fieldname 1 0\n";

    @Test
    void pickedPropertiesGoOnTheRowAndIntoTheQueryFilter() {
        // The first dialog returns a name for row 0. Row 1 is then given text dimension 2, so its
        // click shows a tip instead of a dialog.
        String out = Runner.run(OPEN + "click assistpropname\nreturn {\"name\": \"Name\"}\nclick assistpropname\n"
            + "addrow entryentity\nrow entryentity 1\nset fieldname 2 1\nclick assistpropname\nquery\n");
        assertTrue(out.contains("> click assistpropname\nform shown: gl_assist_prop_form (Modal) params {valuesource=bd_customer}\n"), out);
        // the second click hands the dialog the fields already chosen
        assertTrue(out.contains("params {valuesource=bd_customer, selectedfields=rO0"), out);
        assertTrue(out.contains("> click assistpropname\ntip: 文本类型不支持设置属性。\n> query"), out);
        // The query filter carries row 0's chosen name and field value, and blanks for the text
        // row.
        assertTrue(out.contains("report filter entry entryentity: [{assistpropname=Name, assistpropfield=rO0")
            && out.contains(", fieldname=CUS #1}, {assistpropname=, assistpropfield=, fieldname=TXT #2}]"), out);
    }

    @Test
    void typeChangeAndEmptiedNameClearTheRowAndShowAssistEmptiesTheEntry() {
        // Emptying row 0's name clears its field as well, while row 1's properties are cleared
        // when its type changes to 2 and then to null.
        String out = Runner.run(OPEN + "set assistpropname A 0\nset assistpropfield B 0\naddrow entryentity\nset fieldname 1 1\n"
            + "set assistpropname X 1\nset assistpropfield Y 1\nset assistpropname \"\" 0\nset fieldname 2 1\nset fieldname null 1\n"
            + "show\nset showassist false\nshow\n");
        assertTrue(out.contains("[0] id=0, seq=1, fieldname=CUS #1, assistpropname=, assistpropfield=\n"
            + "    [1] id=0, seq=2, fieldname=, assistpropname=, assistpropfield=\n"), out);
        // With showassist turned off, every row is dropped.
        assertTrue(out.endsWith("showassist = false\n  entryentity: 0 rows\n"), out);
    }

    @Test
    void schemeRowsReplaceTheEntryAndAnEmptySchemeKeepsIt() {
        String out = Runner.run(OPEN + "scheme {\"entryentity\": [{\"fieldname\": 2, \"assistpropname\": \"N\", \"assistpropfield\": \"F\"},"
            + " {\"fieldname\": 1}]}\nshow\nscheme {}\nshow\n");
        // Splitting on the show prompt puts the first show's output at index 1 and the second's at
        // index 2.
        String[] shows = out.split("> show\n");
        assertTrue(shows[1].contains("entryentity: 2 rows\n    [0] id=0, seq=1, fieldname=TXT #2, assistpropname=N, assistpropfield=F\n"
            + "    [1] id=0, seq=2, fieldname=CUS #1, assistpropname=, assistpropfield=\n"), out);
        // The empty scheme leaves in place the two rows the first scheme set.
        assertTrue(shows[2].contains("entryentity: 2 rows"), out);
    }
}
