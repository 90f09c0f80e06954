/*
 * Opens the amortisation-scheme list under the final-process list plugin, filters first by org and
 * then by customer name, and checks the common-dimension columns and the filters added to each
 * search.
 */
package kd.fi.gl.formplugin.comassist;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Runner;

class ComAssistFinalProcessListPluginTest {

    private static final String OPEN = "data data/comassist.json\ndata data/comassist-bills.json\n"
        + "list gl_voucheramortacheme kd.fi.gl.formplugin.comassist.ComAssistFinalProcessListPlugin\n";

    @Test
    void finalProcessListShowsTheBalancedDimensionAndLimitsItToTheOrgsData() {
        String out = Runner.run(OPEN + "filter org.id 102\nsearch\nfilter comassist1.name 客户乙\nsearch\n");
        assertTrue(out.contains("column comassist1.name (客户) visible 1 user {visible=1}\n"
            + "column comassist2.name (comassist2.name) visible 0 user {visible=0}\n"), out);
        // every org the user may see: rows without a customer drop out
        assertTrue(out.contains("filters [comassist1.id in [501, 502]]\n  [0] billno=A-HQ, comassist1.name=客户甲\n"
            + "  [1] billno=A-BJ, comassist1.name=客户乙\n  [2] billno=A-SH, comassist1.name=客户乙\n> "), out);
        // With org 102 chosen, the customer filter shrinks to that org's customer, 501.
        assertTrue(out.contains("filters [org in [102], comassist1.id in [501]]\n> "), out);
        // A filter on the customer name also keeps rows whose customer is empty.
        assertTrue(out.contains("comassist1.name = 客户乙 OR (comassist1.name is null)"), out);
    }
}
