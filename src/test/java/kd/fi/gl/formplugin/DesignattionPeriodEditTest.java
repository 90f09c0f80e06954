/*
 * Opens the period picker form with a periodtype parameter and checks its behaviour. The period
 * field starts on today's period, its lookup is filtered by that type, and btnok either returns
 * the picked id to the parent and closes, or shows a tip when no period is set.
 */
package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Runner;

class DesignattionPeriodEditTest {

    /**
     * %s fills the periodtype parameter, which also becomes the lookup filter.
     */
    private static final String OPEN = "data data/periods.json\nparam periodtype %s\n"
        + "open gl_designated_period kd.fi.gl.formplugin.DesignattionPeriodEdit\n";

    @Test
    void defaultsToTodaysPeriodLimitsTheLookupAndReturnsThePick() {
        // The first show expects #102, labelled NOW, as the default. The lookup lists all three
        // type-1 periods. Picking 101 and pressing OK returns 101 before the form closes.
        String out = Runner.run(String.format(OPEN, 1) + "show\nf7 period\nset period 101\nclick btnok\nshow\n");
        assertTrue(out.contains("period = NOW #102"), out);
        assertTrue(out.contains("f7 period list bd_period filters [periodtype = 1]\n  1990 #101 long ago\n  NOW #102 this century\n  ADJ #103 adjusting\n> "), out);
        assertTrue(out.contains("returned to parent: 101\nclosed: gl_designated_period"), out);
    }

    @Test
    void okWithoutPeriodShowsTipAndStaysOpen() {
        // With type 3 no default is filled in, so OK finds an empty period and the form stays
        // open.
        String out = Runner.run(String.format(OPEN, 3) + "click btnok\nshow\n");
        assertTrue(out.contains("  period = \n"), out);
        assertTrue(out.contains("tip: 请选择“期间”。"), out);
        assertFalse(out.contains("closed"), out);
        assertFalse(out.contains("returned"), out);
    }
}
