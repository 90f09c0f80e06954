/*
 * Drives the common-dimension picker form through the script runner and checks its printed state:
 * how a "commonassist" parameter is replayed into rows, where the member pickers open and what
 * they list, what confirm returns to the parent, and which missing inputs it stops with a tip.
 */
package kd.fi.gl.formplugin.acctformula;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Runner;

class CommonAssistF7PluginTest {

    /**
     * Loads the account-formula data and puts the parameter lines before the open line, so the
     * form already sees them when it opens; the script runs after that.
     */
    private static String run(String params, String script) {
        return Runner.run("data data/acctformula.json\n" + params
            + "open gl_commonassistf7 kd.fi.gl.formplugin.acctformula.CommonAssistF7Plugin\n" + script);
    }

    @Test
    void replaysTheDimensionsPassedAndReturnsThePicks() {
        // In the parameter, dimension keys and members alternate after "|": a plain comma list
        // gives a row with selecttype 2 and the list in comassistmember, while a bracketed pair
        // gives selecttype 1 with its start and end members.
        String out = run("param org 1\nparam accountbookstype 11\nparam commonassist comassist1|C01,C02|comassist2|[R01,R03]\n",
            "show\nrow commonassistentity 0\nclick comassistmember\nreturn 61,62\nrow commonassistentity 1\n"
            + "click ecomassistmember\nreturn 42\nclick confirm\n");
        assertTrue(out.contains("commonassistentity: 2 rows\n"
            + "    [0] id=0, seq=1, isselect=true, comassist=客户, selecttype=2, comassistmember=C01,C02, scomassistmember=, ecomassistmember=\n"
            + "    [1] id=0, seq=2, isselect=true, comassist=地区, selecttype=1, comassistmember=, scomassistmember=R01, ecomassistmember=R03\n"
            + "  comassistmember[0] enabled\n  comassistmember[1] disabled\n  ecomassistmember[0] disabled\n  ecomassistmember[1] enabled\n"), out);
        // The customer row's picker lists the enabled customers of org 1 and allows several picks;
        // ids 61 and 62 come back as C01 and C02.
        assertTrue(out.contains("list bd_customer filters [enable = 1, createorg = 1] multi\n    C01 #61 甲公司\n    C02 #62 乙公司\n"), out);
        assertTrue(out.contains("list bos_assistantdata_detail filters [group = 31] single\n"), out);
        // Picking id 42 as the region row's end member replaces R03, so the returned range reads
        // [R01,R02] and the form closes.
        assertTrue(out.contains("returned to parent: comassist1|C01,C02|comassist2|[R01,R02]\nclosed: gl_commonassistf7"), out);
    }

    @Test
    void defaultsToTheLoginOrgAndMainBookAndReloadsForAnotherBookType() {
        // With no parameters, the org and book type fall back to ORG1 and type 01, which gives two
        // dimension rows; type 02 gives none.
        String out = run("", "show\nset accountbookstype 12\nshow\n");
        assertTrue(out.contains("org = ORG1 #1\n  accountbookstype = 01 #11\n  commonassistentity: 2 rows\n"), out);
        assertTrue(out.contains("accountbookstype = 02 #12\n  commonassistentity: 0 rows\n"), out);
    }

    @Test
    void switchingTheSelectTypeClearsTheOtherMembers() {
        String out = run("param commonassist comassist1|C01|comassist2|[R01,R03]\n",
            "row commonassistentity 0\nset selecttype 1\nrow commonassistentity 1\nset selecttype 0\nshow\nclick confirm\n");
        assertTrue(out.contains("[0] id=0, seq=1, isselect=true, comassist=客户, selecttype=1, comassistmember=,"), out);
        assertTrue(out.contains("[1] id=0, seq=2, isselect=true, comassist=地区, selecttype=0, comassistmember=, scomassistmember=, ecomassistmember=\n"), out);
        assertTrue(out.contains("comassistmember[1] disabled\n  ecomassistmember[0] enabled\n  ecomassistmember[1] disabled\n"), out);
        // Each switch empties the members of the mode left behind, so confirm returns both keys
        // with empty member parts.
        assertTrue(out.contains("returned to parent: comassist1||comassist2|\n"), out);
    }

    @Test
    void refusesAHalfRangeOrAMissingOrgOrBookType() {
        // Every confirm here is expected to stop at a tip: first the half range, then the missing
        // org (also when the start picker is clicked), then the missing book type.
        String out = run("param commonassist comassist2|[R01,R03]\n", "row commonassistentity 1\nset ecomassistmember null\n"
            + "click confirm\nset org null\nclick scomassistmember\nclick confirm\nset accountbookstype null\nset org 1\nclick confirm\n");
        assertTrue(out.contains("tip: 选择方式为连续时，开始成员和结束成员必须同时有值。\n"), out);
        assertTrue(out.contains("tip: 请选择核算组织。\n"), out);
        assertTrue(out.contains("tip: 核算组织不能为空。\n"), out);
        assertTrue(out.contains("tip: 账簿类型不能为空。\n"), out);
        assertFalse(out.contains("returned"), out);
    }

    @Test
    void checksEverySelectedRowAndListsTheValuesOfTheRowsOwnDimension() {
        String out = run("param commonassist comassist1|C01|comassist2|[R01,R03]\n", "row commonassistentity 1\nset ecomassistmember null\n"
            + "row commonassistentity 0\nclick confirm\n");
        // Confirm checks row 1 even though row 0 is the current row, and the half-range tip is the
        // last thing printed.
        assertTrue(out.endsWith("> click confirm\ntip: 选择方式为连续时，开始成员和结束成员必须同时有值。\n"), out);
        // the customer dimension has no name: the only row is the region dimension (comassist2)
        out = run("sql UPDATE t_bd_asstacttype SET fname = '' WHERE fid = 71\nparam commonassist comassist2|R01\n",
            "row commonassistentity 0\nclick comassistmember\nreturn 42\nclick confirm\n");
        assertTrue(out.contains("list bos_assistantdata_detail filters [group = 31] multi\n"), out);
        assertTrue(out.contains("returned to parent: comassist2|R02\n"), out);
    }
}
