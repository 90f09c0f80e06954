/*
 * Drives the edit-form voucher plugin through the scripted Runner host and checks the log it
 * prints. The designgenvch item opens the gl_designated_period picker as a modal, passing the
 * period type of the scheme's book. The period picked there comes back as the designperiod option
 * of a glcreatevoucher operation and of the progress form's parameters.
 */
package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Runner;

class DesignPeriodGenVoucherEditPluginTest {

    /**
     * %s is the scheme id to open. Each test then scripts what happens in the picker.
     */
    private static final String OPEN = "data data/final-processing.json\n"
        + "open gl_adjustexchangerate %s kd.fi.gl.formplugin.DesignPeriodGenVoucherEditPlugin\nitem designgenvch\n";

    @Test
    void generatesTheSchemesVouchersForThePickedPeriodOfItsBook() {
        String out = Runner.run(String.format(OPEN, 503)
            + "open gl_designated_period kd.fi.gl.formplugin.DesignattionPeriodEdit\nset period 103\nclick btnok\n");
        assertTrue(out.contains("form shown: gl_designated_period (Modal) params {periodtype=2}"), out);
        assertTrue(out.contains("operation glcreatevoucher on gl_adjustexchangerate ids [503] options {designperiod=103}"), out);
        assertTrue(out.contains("schemeids=[503], ismerge=false, option={designperiod=103}"), out);
    }

    @Test
    void bookWithoutPeriodTypeOrPickerClosedEmptyDoNothing() {
        // Scheme 504 is opened first, and the next command must follow its item directly, so
        // nothing is shown for it. Scheme 501's picker then closes with null, which returns an
        // empty value, so no operation runs.
        String out = Runner.run(String.format(OPEN, 504)
            + "open gl_adjustexchangerate 501 kd.fi.gl.formplugin.DesignPeriodGenVoucherEditPlugin\nitem designgenvch\nreturn null\n");
        assertTrue(out.contains("> item designgenvch\n> open gl_adjustexchangerate 501"), out);
        assertTrue(out.contains("closed: gl_designated_period returning \n"), out);
        assertFalse(out.contains("operation"), out);
    }
}
