/*
 * Runs the list plugin over the gl_adjustexchangerate list and checks its log. The selected rows'
 * scheme ids and the shared period type of their books decide the gl_designated_period picker. The
 * picked period then drives glcreatevoucher, or glmergevoucher for the merge item, with ismerge
 * carried into the progress parameters.
 */
package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Runner;

class DesignPeriodGenVoucherListTest {

    /**
     * Loads the fixture data and opens the list. Row 0 holds scheme 501, row 1 holds 502 and row 3
     * holds 504, as the expected ids show.
     */
    private static final String LIST = "data data/final-processing.json\n"
        + "list gl_adjustexchangerate kd.fi.gl.formplugin.DesignPeriodGenVoucherList\n";

    /**
     * Answers the modal picker with period 102, so the options below read designperiod=102.
     */
    private static final String PICK_102 = "open gl_designated_period kd.fi.gl.formplugin.DesignattionPeriodEdit\n"
        + "set period 102\nclick btnok\n";

    @Test
    void generatesVouchersOfTheSelectedSchemesForThePickedPeriod() {
        // Selecting rows 0 and 1 sends both ids, in row order, as [501, 502].
        String out = Runner.run(LIST + "select 0 1\nitem designgenvch\n" + PICK_102);
        assertTrue(out.contains("form shown: gl_designated_period (Modal) params {periodtype=1}"), out);
        assertTrue(out.contains("operation glcreatevoucher on gl_adjustexchangerate ids [501, 502] options {designperiod=102}"), out);
        assertTrue(out.contains("params {entity=gl_adjustexchangerate, schemeids=[501, 502], ismerge=false, option={designperiod=102}}"), out);
    }

    @Test
    void mergeButtonRunsTheMergeOperation() {
        String out = Runner.run(LIST + "select 0 1\nitem designmergegenvch\n" + PICK_102);
        assertTrue(out.contains("operation glmergevoucher on gl_adjustexchangerate ids [501, 502] options {designperiod=102}"), out);
        assertTrue(out.contains("ismerge=true, option={designperiod=102}"), out);
        assertFalse(out.contains("operation glcreatevoucher"), out);
    }

    @Test
    void refusesNoSelectionAndMixedPeriodTypesAndDoesNothingWhenThePickerClosesEmpty() {
        // Three cases in one script: with no selection the item gives a tip; rows 1 and 2 raise an
        // exception for mixed period types; rows 0 and 1 reach the picker, which closes with null.
        String out = Runner.run(LIST + "item designgenvch\nselect 1 2\nitem designgenvch\n"
            + "select 0 1\nitem designgenvch\nreturn null\n");
        assertTrue(out.contains("> item designgenvch\ntip: 请选择要执行的数据。\n> select 1 2"), out);
        assertTrue(out.contains("> item designgenvch\nexception: KDBizException: 所选方案“期间类型”不一致，请重新选择。\n"), out);
        assertTrue(out.contains("closed: gl_designated_period returning \n"), out);
        // No operation of any kind may appear, so the empty picker result stops the flow.
        assertFalse(out.contains("operation gl"), out);
    }

    @Test
    void onlyTheBooksOfTheSelectedSchemesDecideThePeriodType() {
        // Only the selected rows' books are compared. After book 204 is set to period type 1, rows
        // 0 and 3 open the picker with type 1 instead of being refused.
        String out = Runner.run(LIST + "sql UPDATE t_gl_accountbook SET fperiodtypeid = 1 WHERE fid = 204\nselect 0 3\nitem designgenvch\n");
        assertTrue(out.contains("form shown: gl_designated_period (Modal) params {periodtype=1}"), out);
    }
}
