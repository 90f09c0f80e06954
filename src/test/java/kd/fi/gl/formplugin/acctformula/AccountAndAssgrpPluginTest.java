/*
 * Exercises the account and assistant-group picker form that edits an account formula expression,
 * through host.Runner scripts against the acctformula data. The run helper loads the data, sets
 * org 1 and formula type acct, and optionally passes an account expression to restore. It then
 * opens the form and appends the test's script. A restored expression appears as field values and
 * grid rows on show, and confirm sends a rebuilt expression back to the parent and closes the
 * form. Other tests check the lookup filters, which grid rows survive account changes, and the
 * tips that block confirm.
 */
package kd.fi.gl.formplugin.acctformula;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Runner;

class AccountAndAssgrpPluginTest {

    private static final String OPEN = "open gl_accountassgrpf7 kd.fi.gl.formplugin.acctformula.AccountAndAssgrpPlugin\n";

    /**
     * A null account omits the parameter, so the form opens with nothing to restore.
     */
    private static String run(String account, String script) {
        return Runner.run("data data/acctformula.json\nparam org 1\nparam formulatype acct\n"
            + (account == null ? "" : "param account " + account + "\n") + OPEN + script);
    }

    /**
     * In "[1001,1002]|001|[C01,C02]|002|R01,R03" the bracketed account pair is a range
     * (ismultiaccount 1). A bracketed member pair becomes a type 1 row with start and end members,
     * and a comma list becomes a type 2 row filled through asstmember.
     */
    @Test
    void restoresAnExpressionAndReturnsItEdited() {
        String out = run("[1001,1002]|001|[C01,C02]|002|R01,R03",
            "show\nrow assgrpentity 1\nclick asstmember\nreturn 41,42\nclick confirm\n");
        assertTrue(out.contains("accounttable = T01 #21\n  ismultiaccount = 1\n  account = 1001 #101\n  endaccount = 1002 #102\n"), out);
        assertTrue(out.contains("isfilter=true, asstacttype=001 #71, asstnum=001, type=1, asstmember=, sasstmember=C01, easstmember=C02,"
            + " disproperty=, properties=, dispropertynumber=, documentfield="), out);
        assertTrue(out.contains("isfilter=true, asstacttype=002 #72, asstnum=002, type=2, asstmember=R01,R03, sasstmember=, easstmember=, disproperty=,"), out);
        // Type 1 rows disable asstmember, and type 2 rows disable the range end field.
        assertTrue(out.contains("asstmember[0] disabled\n  asstmember[1] enabled\n  easstmember[0] enabled\n  easstmember[1] disabled\n"), out);
        // The picker preselects 41 and 43, the ids standing for R01 and R03. Returning 41,42 turns
        // the row into R01,R02 in the returned expression.
        assertTrue(out.contains("list bos_assistantdata_detail filters [group = 31] multi selected [41, 43]"), out);
        assertTrue(out.contains("returned to parent: {level=1, returnData=[1001,1002]|001|[C01,C02]|002|R01,R02, endaccount=1002,"
            + " accounttable=21}\nclosed: gl_accountassgrpf7"), out);
    }

    /**
     * Accounts without brackets restore as a multi-account list (ismultiaccount 2). "group:G1,G2"
     * restores as a property filter on customer group, with properties G1,G2.
     */
    @Test
    void restoresAListOfAccountsWithAPropertyFilter() {
        String out = run("1001,1122|001|group:G1,G2", "show\n");
        assertTrue(out.contains("multiaccount = [1001 #101, 1122 #103]"), out);
        assertTrue(out.contains("ismultiaccount = 2"), out);
        assertTrue(out.contains("[0] id=0, seq=1, isfilter=true, asstacttype=001 #71, asstnum=001, type=, asstmember=, sasstmember=, easstmember=,"
            + " disproperty=bd_customergroup&客户分组#group, properties=G1,G2, dispropertynumber=bd_customergroup, documentfield=group"), out);
        assertFalse(out.contains("disproperty hidden"), out);
    }

    /**
     * With no org parameter the org falls back to ORG1 #1. Without formula type acct, all four
     * property columns are hidden.
     */
    @Test
    void takesTheLoginOrgAndHidesThePropertyColumnsOutsideAccountFormulas() {
        String out = Runner.run("data data/acctformula.json\n" + OPEN + "show\n");
        assertTrue(out.contains("org = ORG1 #1\n  accounttable = T01 #21\n  ismultiaccount = \n  account = \n  endaccount = \n"), out);
        assertTrue(out.contains("displayproperty hidden\n  disproperty hidden\n  dispropertynumber hidden\n  properties hidden"), out);
    }

    /**
     * The account lookup is filtered by table 21 and org 1. The end account lookup adds a level =
     * 1 filter, so it lists 1001, 1002 and 1122 but not 100201.
     */
    @Test
    void keepsTheGridToTheTypesAllChosenAccountsCarry() {
        String out = run(null, "f7 account\nset account 101\nshow\nset endaccount 102\nf7 endaccount\nshow\n"
            + "set ismultiaccount 2\nset multiaccount 102,103\nshow\n");
        assertTrue(out.contains("filters [accounttable = 21 AND (createorg = 1), accounttable.id = 21, enddate = "), out);
        assertTrue(out.contains("  1001 #101 库存现金\n  1002 #102 银行存款\n  1122 #103 应收账款\n  100201 #104 工行\n> set account"), out);
        assertTrue(out.contains("endaccount = 1001 #101"), out);
        assertTrue(out.contains(", level = 1]\n  1001 #101 库存现金\n  1002 #102 银行存款\n  1122 #103 应收账款\n> show"), out);
        // The range 1001 to 1002 brings in the 002 type row.
        assertTrue(out.contains("asstacttype=002 #72"), out);
        assertTrue(out.contains("org = ORG1 #1\n  accounttable = T01 #21\n  ismultiaccount = 2\n  account = \n  endaccount = \n"
            + "  multiaccount = [1002 #102, 1122 #103]\n"), out);
        // With the list 1002 and 1122, only the 001 row remains, and it is unticked.
        assertTrue(out.contains("assgrpentity: 1 rows\n    [0] id=0, seq=1, isfilter=false, asstacttype=001 #71, asstnum=001, type=,"
            + " asstmember=, sasstmember=, easstmember=, disproperty=,"), out);
    }

    @Test
    void clearsTheAccountsWhenTheTableOrOrgChanges() {
        // Changing the table to 22 clears the account, end account, list and every grid row, while
        // ismultiaccount stays 1. The org change that follows is then taken.
        String out = run("[1001,1002]|001|C01", "set accounttable 22\nshow\nset org 2\nshow\n");
        assertTrue(out.contains("accounttable = T02 #22\n  ismultiaccount = 1\n  account = \n  endaccount = \n  multiaccount = []\n"
            + "  displayproperty = false\n  assgrpentity: 0 rows"), out);
        assertTrue(out.contains("org = ORG2 #2"), out);
    }

    @Test
    void asksForTheStartAccountBeforeTheEndAccountLookup() {
        // Opening the end account lookup with no start account shows a tip and cancels the lookup.
        String out = run(null, "f7 endaccount\n");
        assertTrue(out.contains("tip: 请选择起始科目。\nf7 endaccount cancelled"), out);
    }

    /**
     * Row 0, switched to type 2, opens the customer list filtered by status C and org 1 and
     * preselects 61 for C01. Returning 61,62 gives C01,C02.
     */
    @Test
    void picksCustomersVisibleToTheOrgAndNothingForTypedTypes() {
        String out = run("[1001,1002]|001|C01", "row assgrpentity 0\nset type 2\nclick asstmember\nreturn 61,62\nshow\n"
            + "set account 102\nrow assgrpentity 2\nclick asstmember\n");
        assertTrue(out.contains("list bd_customer filters [status = C, createorg = 1] multi selected [61]\n"
            + "    C01 #61 甲公司\n    C02 #62 乙公司\n"), out);
        assertTrue(out.contains("asstnum=001, type=2, asstmember=C01,C02, sasstmember=, easstmember=, disproperty=,"), out);
        // After the account changes to 102, clicking row 2's member field shows no form and throws
        // nothing.
        assertTrue(out.lastIndexOf("form shown") < out.indexOf("> set account 102"), out);
        assertFalse(out.contains("exception"), out);
    }

    /**
     * Ticking displayproperty shows a slow-query message. Clicking properties before a display
     * property is chosen shows a message that it cannot be empty. Once customer group is chosen
     * the list opens with no filter, id 51 comes back as G1, and confirm writes "group:G1".
     */
    @Test
    void filtersARowByAPropertyOfItsValueSource() {
        String out = run("[1001,1002]|001|C01", "set displayproperty true\nrow assgrpentity 0\nclick properties\n"
            + "set disproperty bd_customergroup&客户分组#group\nclick properties\nreturn 51\nshow\nclick confirm\n");
        assertTrue(out.contains("message: 按照属性汇总取数，查询速度可能较慢。"), out);
        assertTrue(out.contains("combo disproperty items [bos_org&createorg#createorg createorg, bd_customergroup&客户分组#group 客户分组]"), out);
        assertTrue(out.contains("message: 显示属性不能为空。"), out);
        assertTrue(out.contains("list bd_customergroup filters [] multi\n"), out);
        assertTrue(out.contains("isfilter=true, asstacttype=001 #71, asstnum=001, type=2, asstmember=, sasstmember=, easstmember=,"
            + " disproperty=bd_customergroup&客户分组#group, properties=G1, dispropertynumber=bd_customergroup, documentfield=group"), out);
        assertTrue(out.contains("returnData=[1001,1002]|001|group:G1,"), out);
    }

    @Test
    void propertyColumnsTickedBeforeAnyAccountShowWithTheRows() {
        // Property columns ticked before any account is chosen become visible once the account
        // fills the grid, except dispropertynumber.
        String out = run(null, "set displayproperty true\nset account 101\nshow\n");
        assertTrue(out.contains("  disproperty visible\n  dispropertynumber hidden\n  properties visible\n"), out);
    }

    @Test
    void turningPropertiesOffClearsThemInEveryRow() {
        // Unticking displayproperty empties disproperty, properties, dispropertynumber and
        // documentfield in the restored rows and hides the columns.
        String out = run("[1001,1002]|001|group:G1|002|group:G2", "set displayproperty false\nshow\n");
        assertTrue(out.contains("[0] id=0, seq=1, isfilter=true, asstacttype=001 #71, asstnum=001, type=, asstmember=, sasstmember=,"
            + " easstmember=, disproperty=, properties=, dispropertynumber=, documentfield=\n"), out);
        assertTrue(out.contains("disproperty hidden"), out);
    }

    /**
     * The script hits four tips in order: an empty account list, a missing range end, start 1001
     * and end 100201 at different levels, and a type 1 row with only a start member. None of them
     * returns anything to the parent.
     */
    @Test
    void refusesToConfirmWithoutAccountsOrWithUnevenRanges() {
        String out = run(null, "set ismultiaccount 2\nclick confirm\nset ismultiaccount 1\nclick confirm\n"
            + "set account 101\nset endaccount 104\nclick confirm\nset endaccount 102\nrow assgrpentity 0\nset isfilter true\n"
            + "set type 1\nset sasstmember C01\nclick confirm\n");
        assertTrue(out.contains("tip: 会计科目为空\n"), out);
        assertTrue(out.contains("tip: 起始或结束科目为空。\n"), out);
        assertTrue(out.contains("tip: 连续科目取数时，起始和结束科目的级次应保持一致。\n"), out);
        assertTrue(out.contains("tip: 开始或结束成员不能为空。\n"), out);
        assertFalse(out.contains("returned"), out);
    }
}
