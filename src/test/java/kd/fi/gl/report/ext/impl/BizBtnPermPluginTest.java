/*
 * Checks the button permission plugin for the balance analysis export. If any org lacks the export
 * permission, the answer is false with a message. Another analysis tag, a null filter or the user
 * 1 session each get true.
 */
package kd.fi.gl.report.ext.impl;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Runner;

class BizBtnPermPluginTest {

    /**
     * Command prefix, followed by the analysis tag, the form and the filter JSON.
     */
    private static final String ASK = "btnperm kd.fi.gl.report.ext.impl.BizBtnPermPlugin gl ";

    /**
     * Filter that names orgs 101 and 102.
     */
    private static final String BOTH_ORGS = " gl_rpt_accbalance_qing {\"orgs\": [{\"fbasedataid\": 101}, {\"fbasedataid\": 102}]}\n";

    @Test
    void refusesTheExportWhenAnOrgLacksThePermission() {
        String out = Runner.run("data data/btnperm.json\nuser 2\n"
            + ASK + "gl_rpt_accbalance_qing gl_rpt_accbalance_qing {\"orgs\": [{\"fbasedataid\": 101}]}\n"
            + ASK + "gl_rpt_accbalance_qing" + BOTH_ORGS);
        // With only org 101 in the filter, the export is allowed.
        assertTrue(out.contains("[{\"fbasedataid\": 101}]}\nbutton permission: true custom params {}\n"), out);
        assertTrue(out.contains("button permission: false custom params {noCustomPermMsg=存在组织没有“导出”权限，请联系管理员。}"), out);
    }

    @Test
    void allowsAnAdminAnotherAnalysisAndAMissingFilter() {
        String out = Runner.run("data data/btnperm.json\nuser 2\n"
            + ASK + "other_tag" + BOTH_ORGS
            + ASK + "gl_rpt_accbalance_qing gl_rpt_accbalance_qing null\n"
            + "user 1\n" + ASK + "gl_rpt_accbalance_qing" + BOTH_ORGS);
        assertTrue(!out.contains("false"), out);
        // Three asks, each granted with empty params, split the transcript into four pieces.
        assertTrue(out.split("button permission: true custom params \\{\\}").length == 4, out);
    }
}
