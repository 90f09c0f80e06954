/*
 * Drives the multi-column scheme list plugin through scripted sessions and checks the transcript
 * that Runner.run returns. The scripts cover creating a scheme, opening one by hyperlink, deleting
 * and returning the selection to a caller. Each script loads the two JSON data files before it
 * opens the list. Assertions match exact transcript text, so echoed commands ("> ...") and output
 * lines must keep their order and spacing.
 */
package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Runner;

class MultColSchemeListPluginTest {

    /**
     * Shared prefix for tests that need no form parameters; the first test spells out the same
     * data lines itself because its param lines must come before the list command.
     */
    private static final String LIST = "data data/multcol.json\ndata data/multcol-schemes.json\n"
        + "list gl_multcol_scheme kd.fi.gl.formplugin.MultColSchemeListPlugin\n";

    @Test
    void newSchemeOpensInTheListsContextAndTheListRefreshesAfterwards() {
        String out = Runner.run("data data/multcol.json\ndata data/multcol-schemes.json\nparam org 101\nparam booktype 12\nparam accounttable 21\n"
            + "list gl_multcol_scheme kd.fi.gl.formplugin.MultColSchemeListPlugin\nclick new\nreturn null\n");
        // Params set before the list is opened reach the new form, which opens modally with org,
        // booktype and accounttable.
        assertTrue(out.contains("> click new\nform shown: gl_multcol_scheme (Modal) params {org=101, booktype=12, accounttable=21}\n"), out);
        // Closing the child with "return null" hands back an empty value, yet the list still
        // refreshes and shows both seeded schemes.
        assertTrue(out.endsWith("closed: gl_multcol_scheme returning \nlist refreshed: 2 rows\n"), out);
    }

    @Test
    void hyperlinkOpensTheSchemeWithItsAssistDimension() {
        String out = Runner.run(LIST + "link number 0\nopen gl_multcol_scheme 801 kd.fi.gl.formplugin.MultColSchemeEditPlugin\nentitytype\nshow\n");
        // Row 0 opens scheme 801 with assist dimension 32, while row 1 (pk 802) carries an empty
        // assgrptypeid, as the second run checks.
        assertTrue(out.contains("> link number 0\nform shown: gl_multcol_scheme (Modal) params {assgrptypeid=32} pk 801\n> "), out);
        // the form's value field points at the dimension's source from the start, so the stored value loads
        assertTrue(out.contains("  value -> bos_assistantdata_detail\n"), out);
        assertTrue(out.contains("    [0] id=") && out.contains(", seq=1, accountnum=, value=P1.1 #52, dc=1\n"), out);
        String refreshed = Runner.run(LIST + "link number 1\nreturn null\n");
        assertTrue(refreshed.contains("params {assgrptypeid=} pk 802\n"), refreshed);
        assertTrue(refreshed.endsWith("list refreshed: 2 rows\n"), refreshed);
    }

    @Test
    void deleteNeedsASelectionAndRemovesTheSchemesWithTheirColumns() {
        String out = Runner.run(LIST + "click delete\nselect 0 1\nclick delete\nsql select count(*) n from t_gl_multcol_scheme_entryentity\n");
        // The first delete runs with nothing selected and raises a business exception; only the
        // second, after rows 0 and 1 are selected, deletes.
        assertTrue(out.contains("> click delete\nexception: KDBizException: 请先选择要删除的数据。\n"), out);
        // The SQL count proves that the entry rows of the deleted schemes go too, not only the
        // headers.
        assertTrue(out.endsWith("> click delete\nlist refreshed: 0 rows\nlist selection cleared\n"
            + "> sql select count(*) n from t_gl_multcol_scheme_entryentity\nn=0\n"), out);
    }

    @Test
    void returnHandsTheSelectionToTheCaller() {
        String out = Runner.run(LIST + "item btnreturndata\nselect 1\nitem btnreturndata\n");
        assertTrue(out.contains("> item btnreturndata\ntip: 没有选中行。\n"), out);
        // The first return has no selection and only shows a tip; after row 1 is selected, a list
        // holding just #802 goes back and the form closes.
        assertTrue(out.endsWith("> item btnreturndata\nreturned to parent: [#802]\nclosed: gl_multcol_scheme\n"), out);
    }
}
