/*
 * Tests the common-dimension form of auto-transfer: the org and book-type parameters decide which
 * dimension fields show, their captions, and which values each field's lookup offers.
 */
package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Runner;

class AutoTransExpComAssistEditTest {

    private static final String OPEN = "open gl_autotrans_comassist kd.fi.gl.formplugin.AutoTransExpComAssistEdit\n";

    @Test
    void shapesTheFieldsToTheBooksDimensionsAndLimitsLookupsToTheOrg() {
        String out = Runner.run("data data/comassist.json\nparam org 102\nparam bookType 1\n" + OPEN
            + "show\nf7 comassist1\nf7 comassist2\n");
        assertTrue(out.contains("  comassist1 visible\n  comassist2 visible\n  comassist3 hidden\n"
            + "  comassist1 caption 客户\n  comassist1 mustinput false\n  comassist2 caption 供应商\n"
            + "  comassist2 mustinput false\n  comassist3 mustinput false\n"), out);
        // The trailing "> " shows the customer lookup lists only C01, the value allowed for org
        // 102.
        assertTrue(out.contains("f7 comassist1 list bd_customer filters [id in [501]]\n  C01 #501 客户甲\n> "), out);
        assertTrue(out.contains("f7 comassist2 list bd_supplier filters []\n  S01 #601 供应商甲\n"), out);
    }

    @Test
    void cannotOpenWithoutTheBookParameters() {
        // Opening without the data and the bookType parameter fails with a NullPointerException
        // instead of a message.
        String out = Runner.run("param org 102\n" + OPEN);
        assertTrue(out.contains("exception: NullPointerException"), out);
    }
}
