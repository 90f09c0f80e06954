/*
 * Tests the account formula editor, which splits an =acct(...) formula into form fields and opens
 * the account and common-assist pickers with the current values. It then validates the fields and
 * returns the rebuilt formula. The run helper loads the acctformula data, sets formula type acct
 * and optionally passes a formula, then opens the editor before appending the test's script.
 */
package kd.fi.gl.formplugin.acctformula;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Runner;

class AcctFormulaEditPluginTest {

    private static final String OPEN = "open gl_acctformulaedit kd.fi.gl.formplugin.acctformula.AcctFormulaEditPlugin\n";

    private static String run(String formula, String script) {
        return Runner.run("data data/acctformula.json\nparam accttype acct\n"
            + (formula == null ? "" : "param formula " + formula + "\n") + OPEN + script);
    }

    /**
     * Arguments map by position to account, currency, fetch type, year, period, common assist, org
     * and book type. Confirm writes them back in that order, using the picked account, the picked
     * common assist and the year range.
     */
    @Test
    void fillsTheFieldsFromTheFormulaAndReturnsItRebuilt() {
        String out = run("=acct(\"1001,1002\",\"CNY\",\"BY\",\"2025\",\"9T\",\"comassist1|C01\",\"ORG1\",\"01\")",
            "show\nclick account\nreturn {\"returnData\":\"[1001,1002]|001|C01\"}\nclick commonassist\nreturn comassist2|R01\n"
            + "set fy [2024,2025]\nclick btn_confirm\n");
        assertTrue(out.contains("account = 1001,1002\n  commonassist = comassist1|C01\n  currency = CNY #91\n  fetchtype = BY\n"
            + "  fy = 2025\n  period = 9T\n  org = ORG1 #1\n  accountbookstype = 01 #11\n"), out);
        // Each picker receives the org and book type ids along with its current value.
        assertTrue(out.contains("form shown: gl_accountassgrpf7 (Modal) params {org=1, accountbookstype=11, account=1001,1002, formulatype=acct}"), out);
        assertTrue(out.contains("form shown: gl_commonassistf7 (Modal) params {org=1, accountbookstype=11, commonassist=comassist1|C01}"), out);
        assertTrue(out.contains("returned to parent: =acct(\"[1001,1002]|001|C01\",\"CNY\",\"BY\",\"[2024,2025]\",\"9T\","
            + "\"comassist2|R01\",\"ORG1\",\"01\")\nclosed: gl_acctformulaedit"), out);
    }

    /**
     * Only the prefix up to QC is checked, so items after it can change without failing the test.
     */
    @Test
    void offersTheFetchTypesOfTheEnabledLocalCurrencies() {
        String out = run(null, "");
        assertTrue(out.contains("combo fetchtype items [C 原币期初余额, JF 原币借方发生额, DF 原币贷方发生额, Y 原币期末余额, BC 本位币期初余额,"
            + " BJF 本位币借方发生额, BDF 本位币贷方发生额, BY 本位币期末余额, GC 集团本位币期初余额, GJF 集团本位币借方发生额,"
            + " GDF 集团本位币贷方发生额, GY 集团本位币期末余额, TC 第三本位币期初余额, TJF 第三本位币借方发生额, TDF 第三本位币贷方发生额,"
            + " TY 第三本位币期末余额, QC 期初数量,"), out);
    }

    @Test
    void pairsValuesByPositionAndLeavesEmptyOnesUnset() {
        // The empty first argument leaves account unset, and missing trailing arguments leave
        // their fields empty. A formula that is not acct fills nothing.
        String out = run("=acct(\"\",\"USD\",\"Y\")", "show\n");
        assertTrue(out.contains("account = \n  commonassist = \n  currency = USD #92\n  fetchtype = Y\n  fy = \n  period = \n  org = \n  accountbookstype = \n"), out);
        out = run("=sum(1)", "show\n");
        assertTrue(out.contains("currency = \n  fetchtype = \n"), out);
    }

    /**
     * A bad fetch type XX gives the same tip as a missing one. A descending year range is refused,
     * as are the periods [0,3] and T, while [6T,12] passes. Unset fields are written back as empty
     * strings.
     */
    @Test
    void refusesMissingFieldsAndMalformedYearsOrPeriods() {
        String out = run(null, "click btn_confirm\nset account 1001\nclick btn_confirm\nset fetchtype XX\nclick btn_confirm\n"
            + "set fetchtype Y\nset fy [2026,2025]\nclick btn_confirm\nset fy 2025\nset period [0,3]\nclick btn_confirm\n"
            + "set period T\nclick btn_confirm\nset period [6T,12]\nclick btn_confirm\n");
        assertTrue(out.contains("> click btn_confirm\ntip: “会计科目”不能为空。\n"), out);
        assertTrue(out.contains("> set account 1001\n> click btn_confirm\ntip: “取数类型”不能为空。\n"), out);
        assertTrue(out.contains("> set fetchtype XX\n> click btn_confirm\ntip: “取数类型”不能为空。\n"), out);
        assertTrue(out.contains("tip: 会计年度格式不正确，请设置为单年（如2025）或范围年（如[2025,2026]）。\n"), out);
        assertTrue(out.contains("[0,3]\n> click btn_confirm\ntip: 会计期间格式不正确，请设置为单期（如9）或范围期（如[6,12]）。\n"), out);
        assertTrue(out.contains("> set period T\n> click btn_confirm\ntip: 会计期间格式不正确"), out);
        assertTrue(out.contains("returned to parent: =acct(\"1001\",\"\",\"Y\",\"2025\",\"[6T,12]\",\"\",\"\",\"\")"), out);
    }

    @Test
    void leavesTheFieldsAloneWhenThePickersCloseEmpty() {
        // Pickers that close with null leave the account and common assist as they were.
        String out = run("=acct(\"1001\")", "click account\nreturn null\nclick commonassist\nreturn null\nshow\n");
        assertTrue(out.contains("commonassist = \n") && out.contains("account = 1001\n"), out);
        assertFalse(out.contains("exception"), out);
    }
}
