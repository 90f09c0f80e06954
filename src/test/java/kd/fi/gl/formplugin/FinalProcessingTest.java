/*
 * Runs the list's glcreatevoucher and glmergevoucher operations, which hand off to
 * FinalProcessing, and checks how the progress form's result is shown. A book with opened periods
 * forces a bos_listf7 period pick first. Success opens the generated vouchers. Failure shows
 * either the serialized text or the serialized OperationResult, and in both cases the list is
 * refreshed.
 */
package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Runner;

class FinalProcessingTest {

    /**
     * Same fixture and list as the designated-period list tests.
     */
    private static final String LIST = "data data/final-processing.json\n"
        + "list gl_adjustexchangerate kd.fi.gl.formplugin.DesignPeriodGenVoucherList\n";

    /** Base64 of the Java-serialized text "FX-SUB: nothing to adjust". */
    private static final String TEXT = "rO0ABXQAGUZYLVNVQjogbm90aGluZyB0byBhZGp1c3Q=";

    /** Base64 of a Java-serialized failed OperationResult with message "FX-HQ: period closed". */
    private static final String RESULT = "rO0ABXNyACxrZC5ib3MuZW50aXR5Lm9wZXJhdGUucmVzdWx0Lk9wZXJhdGlvblJlc3VsdAAAAAAAAAABAgADWgAHc3VjY2Vz"
        + "c0wAB21lc3NhZ2V0ABJMamF2YS9sYW5nL1N0cmluZztMAAxzdWNjZXNzUGtJZHN0ABBMamF2YS91dGlsL0xpc3Q7eHAAdAAU"
        + "RlgtSFE6IHBlcmlvZCBjbG9zZWRzcgATamF2YS51dGlsLkFycmF5TGlzdHiB0h2Zx2GdAwABSQAEc2l6ZXhwAAAAAHcEAAAA"
        + "AHg=";

    @Test
    void generatesAtOnceWithoutOpenedPeriodsAndInThePickedOpenedPeriodOtherwise() {
        // Scheme 501 (row 0) goes straight to the progress form with an empty option. Scheme 502
        // (row 1) first gets a lookup restricted to its opened period 101. The script picks 101,
        // which becomes specifiedperiod=101.
        String out = Runner.run(LIST + "select 0\nop glcreatevoucher\nselect 1\nop glcreatevoucher\nreturn rows 101\n");
        assertTrue(out.contains("runs kd.fi.gl.formplugin.FinalProcessing\nform shown: gl_genvoucher_progress (Modal) params "
            + "{entity=gl_adjustexchangerate, schemeids=[501], ismerge=false, option={}}"), out);
        assertTrue(out.contains("form shown: bos_listf7 (Modal) params {}\n  list bd_period filters [id in [101]]"), out);
        assertTrue(out.contains("schemeids=[502], ismerge=false, option={specifiedperiod=101}}"), out);
    }

    @Test
    void refusesSeveralSchemesWhenAnyBookHasOpenedPeriodsButMergesThem() {
        // Rows 1 and 3 (schemes 502 and 504) are refused for a separate create, but merging them
        // goes on with no period option.
        String out = Runner.run(LIST + "select 1 3\nop glcreatevoucher\nop glmergevoucher\n");
        assertTrue(out.contains("tip: 当前选择多个方案对应的账簿中有历史打开期间，请重新单独选择生成凭证。"), out);
        // The regex accepts either id order, so the test does not fix the order in which the ids
        // are collected.
        assertTrue(out.matches("(?s).*schemeids=\\[(502, 504|504, 502)\\], ismerge=true, option=\\{}}.*"), out);
    }

    @Test
    void successShowsTheGeneratedVouchersAndRefreshesTheList() {
        // The progress form returns a map of string values. FinalProcessingVouchers lists the ids
        // to open as a gl_voucher list.
        String out = Runner.run(LIST + "select 0\nop glcreatevoucher\n"
            + "return {\"success\":\"true\",\"message\":\"2 vouchers\",\"ismerge\":\"false\",\"FinalProcessingVouchers\":\"[9001,9002]\"}\n");
        // After opening the vouchers, the list refreshes with all 4 rows and keeps 501 selected.
        assertTrue(out.contains("success: 2 vouchers\nform shown: bos_list (MainNewTabPage) params {}\n"
            + "  list gl_voucher filters [id in [9001, 9002]] single\nlist refreshed: 4 rows, selected [501]"), out);
    }

    @Test
    void failureShowsTheTextOrTheResultTitledByKindAndNothingWithoutMessage() {
        // Four failing results: serialized text, then a serialized OperationResult for merge, the
        // same for create, and finally an empty message.
        String out = Runner.run(LIST + "select 0\nop glcreatevoucher\n"
            + "return {\"success\":\"false\",\"message\":\"" + TEXT + "\",\"ismerge\":\"false\"}\n"
            + "op glmergevoucher\nreturn {\"success\":\"false\",\"message\":\"" + RESULT + "\",\"ismerge\":\"true\"}\n"
            + "op glcreatevoucher\nreturn {\"success\":\"false\",\"message\":\"" + RESULT + "\",\"ismerge\":\"false\"}\n"
            + "op glcreatevoucher\nreturn {\"success\":\"false\",\"message\":\"\",\"ismerge\":\"false\"}\n");
        assertTrue(out.contains("error: FX-SUB: nothing to adjust\nlist refreshed"), out);
        // The title comes from ismerge: true gives the merge caption, false gives the create
        // caption.
        assertTrue(out.contains("operation result (合并生成凭证): failed: FX-HQ: period closed\nlist refreshed"), out);
        assertTrue(out.contains("operation result (生成凭证): failed: FX-HQ: period closed\nlist refreshed"), out);
        // An empty message adds nothing after the echoed result, so the log ends there.
        assertTrue(out.endsWith("message=}\n"), out);
        assertFalse(out.contains("success:"), out);
    }
}
