/*
 * Runs the common-dimension report form under the plain and the reciprocal plugins and checks how
 * org and book type decide the offered dimension groups, the default group, the captions and
 * visibility of the assist fields and the group combo, and which columns a query shows.
 */
package kd.fi.gl.formplugin.comassist;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Runner;

class ComAssistReportFormPluginTest {

    private static final String DATA = "data data/comassist.json\n";

    /**
     * Every script starts with book type 1 set right after the form opens.
     */
    private static String open(String plugin) {
        return DATA + "open gl_rpt_comassist kd.fi.gl.formplugin.comassist." + plugin + "\nset booktype 1\n";
    }

    @Test
    void shapesTheFilterToTheGroupsOfTheOrgAndItsChildOrgsBooks() {
        String out = Runner.run(open("ComAssistReportFormPlugin") + "set org 101\nshow\nset commonassisttype 201,203\nshow\n");
        // HQ's own book (T1) comes first and gives the default; BJ (T1) and SH (T2) add a second group
        assertTrue(out.contains("  commonassisttype = 201,202\n"), out);
        assertTrue(out.contains("  commonassisttype visible\n  comassist1 caption 客户\n  comassist2 caption 供应商\n"
            + "  commonassisttype items [客户/供应商=201,202, 客户/项目类别=201,203]\n"), out);
        // Both groups have two dimensions, so the third assist field stays hidden.
        assertTrue(out.contains("  comassist3 hidden\n"), out);
        // Choosing 201,203 renames the second assist field after that group's second dimension.
        assertTrue(out.contains("  comassist2 caption 项目类别\n"), out);
    }

    @Test
    void aSingleBusinessUnitBookGivesItsGroupWithoutChoiceAndNoBookClearsTheType() {
        // Org 103 alone has one group, so the group is set and the combo hidden; switching to book
        // type 2 then clears it.
        String out = Runner.run(open("ComAssistReportFormPlugin") + "set org 103\nshow\nset booktype 2\nshow\n");
        assertTrue(out.contains("  commonassisttype = 201,203\n"), out);
        assertTrue(out.contains("  commonassisttype hidden\n  comassist1 caption 客户\n  comassist2 caption 项目类别\n"
            + "  commonassisttype items [客户/项目类别=201,203]\n"), out);
        // SH has no book of type 2: no type, every assist field hidden
        String last = out.substring(out.lastIndexOf("> show"));
        assertTrue(last.contains("  commonassisttype = \n") && last.contains("  comassist1 hidden\n  comassist2 hidden\n"), last);
    }

    @Test
    void anEmptyTypeParameterOffersTheGroupsButChoosesNone() {
        // The parameter line passes commonassisttype with no value before the form opens.
        String out = Runner.run(DATA + "param commonassisttype\nopen gl_rpt_comassist kd.fi.gl.formplugin.comassist.ComAssistReportFormPlugin\n"
            + "set booktype 1\nset org 101\nshow\n");
        assertTrue(out.contains("  commonassisttype = \n"), out);
        assertTrue(out.contains("  commonassisttype visible\n"), out);
        assertTrue(out.contains("items [客户/供应商=201,202, 客户/项目类别=201,203]"), out);
    }

    @Test
    void restoresTypeAndValuesFromASchemeAndHidesAssistColumnsWhenNotShown() {
        // The first query runs without showcomassist and hides both assist columns; the scheme
        // then restores the group, the flag and customer 501 (C01), and the second query shows
        // both columns.
        String out = Runner.run(open("ComAssistReportFormPlugin") + "set org 101\nset commonassisttype 201,203\nquery\n"
            + "scheme {\"commonassisttype\":\"201,202\",\"showcomassist\":true,\"comassist1\":[{\"fbasedataid\":501}]}\nshow\nquery\n");
        assertTrue(out.contains("report columns: [billno, comassist1 hidden, comassist2 hidden, amount]"), out);
        assertTrue(out.contains("  commonassisttype = 201,202\n  showcomassist = true\n  comassist1 = [C01 #501]\n"), out);
        assertTrue(out.contains("  comassist2 caption 供应商\n"), out);
        assertTrue(out.contains("report columns: [billno, comassist1, comassist2, amount]"), out);
    }

    @Test
    void reciprocalReportKeepsOnlyTheReciprocalDimensions() {
        // Of HQ's dimensions only the customer (201) is kept, which gives one group, a hidden
        // combo and a single visible assist field.
        String out = Runner.run(open("ReciprocalComAssistReportFormPlugin") + "set org 101\nshow\n");
        assertTrue(out.contains("  commonassisttype = 201\n"), out);
        assertTrue(out.contains("  comassist1 visible\n  comassist2 hidden\n"), out);
        assertTrue(out.contains("  commonassisttype hidden\n  comassist1 caption 客户\n  commonassisttype items [客户=201]\n"), out);
        assertFalse(out.contains("exception"), out);
    }
}
