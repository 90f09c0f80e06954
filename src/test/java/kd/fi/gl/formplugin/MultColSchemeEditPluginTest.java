/*
 * Drives the multi-column scheme form. Header choices cascade: org gives account table, book type
 * and currency, and the account decides the column type, the assist dimension and the level
 * choices. Row lookups and auto-arrange depend on those choices, and save checks the column rows.
 */
package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Runner;

class MultColSchemeEditPluginTest {

    /**
     * A new scheme opened with org 101 and account table 21 as caller context.
     */
    private static final String OPEN = "data data/multcol.json\nparam org 101\nparam accounttable 21\n"
        + "open gl_multcol_scheme kd.fi.gl.formplugin.MultColSchemeEditPlugin\n";

    /** The section of the output after a command line, up to the next command. */
    private static String after(String out, String command) {
        // Finds the first occurrence of the command.
        int start = out.indexOf("> " + command + "\n");
        assertTrue(start >= 0, out);
        // The search starts past the leading "> ", so a command with no output gives just its own
        // line.
        int end = out.indexOf("\n> ", start + 2);
        // The section keeps its closing newline. With no later command it runs to the end of the
        // log.
        return end < 0 ? out.substring(start) : out.substring(start, end + 1);
    }

    @Test
    void newSchemeTakesTheCallersContextAndCascadesOrgBookTypeCurrency() {
        String out = Runner.run(OPEN + "show\nf7 accounttable\nf7 booktype\nset booktype 12\nshow\nset account 1001\nset org 102\nshow\n");
        // Book type MAIN #11 and currency 1 are filled in from org 101's books.
        assertTrue(out.contains("  org = N #101\n  accounttable = T1 #21\n  booktype = MAIN #11\n  currency = 1\n"), out);
        // The currency list holds the books' currencies plus 0.
        assertTrue(out.contains("  booktype visible\n  currency items [Yuan=1, Dollar=2, 综合本位币=0]\n"), out);
        assertTrue(out.contains("f7 accounttable list bd_accounttable filters [id = 21]\n  T1 #21 Table 1\n"), out);
        // The book type lookup is limited to the org's types 12 and 11.
        assertTrue(out.contains("f7 booktype list bd_accountbookstype filters [id in [12, 11]]\n"), out);
        // Book type 12 brings currency 2.
        assertTrue(out.contains("  booktype = MGMT #12\n  currency = 2\n"), out);
        // Moving to org 102 keeps the table, resets the book type to MAIN #11, takes currency 2,
        // clears the account and hides the book type field.
        assertTrue(after(out, "show", 3).contains("  org = S #102\n  accounttable = T1 #21\n  booktype = MAIN #11\n  currency = 2\n  account = \n"), out);
        assertTrue(after(out, "show", 3).contains("  booktype hidden\n"), out);
    }

    /** The n-th section after a repeated command. */
    private static String after(String out, String command, int n) {
        // Splits on the command, so parts[n] is the text after its n-th occurrence; n = 1 is the
        // first.
        String[] parts = out.split("> " + command + "\n");
        assertTrue(parts.length > n, out);
        int end = parts[n].indexOf("\n> ");
        // The part is cut before the next command and keeps its newline.
        return end < 0 ? parts[n] : parts[n].substring(0, end + 1);
    }

    @Test
    void passedBookTypeOnlyWhenTheOrgHasItAndOrgPickerFollowsPermission() {
        // Org 102 and book type 12 are passed but the form keeps MAIN #11. User 2 then sees only
        // org 102 in the org lookup. The second form starts with no org.
        String out = Runner.run("data data/multcol.json\nparam org 102\nparam booktype 12\n"
            + "open gl_multcol_scheme kd.fi.gl.formplugin.MultColSchemeEditPlugin\nshow\nuser 2\nf7 org\n"
            + "open gl_multcol_scheme kd.fi.gl.formplugin.MultColSchemeEditPlugin\nset booktype 11\nshow\nset org 103\nshow\n");
        assertTrue(out.contains("  org = S #102\n  accounttable = \n  booktype = MAIN #11\n  currency = 2\n"), out);
        assertTrue(out.contains("f7 org list bos_org filters [id in [102]]\n  S #102 South\n"), out);
        // without an org a book type change is ignored
        assertTrue(after(out, "show", 2).contains("  org = \n  accounttable = \n  booktype = MAIN #11\n  currency = \n"), out);
        // an org without books leaves the rest as it was, with no message
        assertTrue(out.endsWith("> set org 103\n> show\nform gl_multcol_scheme\n  id = 0\n  number = \n  name = \n  org = E #103\n"
            + "  accounttable = \n  booktype = MAIN #11\n  currency = \n  account = \n  type = \n  fieldname = \n  leveltype = \n  accountlevel = \n"
            + "  entryentity: 0 rows\n  currency items [Yuan=1, Dollar=2, 综合本位币=0]\n"), out);
    }

    @Test
    void accountDecidesTheColumnModeLevelsAndAssistDimension() {
        // Exercises account 1001, then types 0 and 1, dimension PRJ #32, account 1002 and account
        // 1007.
        String out = Runner.run(OPEN + "f7 fieldname\nf7 account\nset account 1001\nshow\nf7 fieldname\nentitytype\n"
            + "set type 0\nshow\nset type 1\nshow\nset fieldname 32\nshow\nentitytype\nset account 1002\nshow\nset account 1007\nshow\n");
        // Before any account, the dimension lookup is filtered to id 0 and lists nothing.
        assertTrue(out.contains("f7 fieldname list bd_asstacttype filters [id = 0]\n> "), out);
        // The account lookup takes assisted leaves or any parent in table 21 that has not ended.
        assertTrue(after(out, "f7 account").contains("filters [isleaf = 1 AND (isassist = 1) OR (isleaf = 0), accounttable = 21, enddate >= "), out);
        assertTrue(after(out, "f7 account").endsWith("  1122 #1001 Receivables\n  1122.01 #1002 Trade\n  1122.02 #1003 Other\n"), out);
        String assistParent = after(out, "show", 1);
        // Account 1001's number and name become the scheme's.
        assertTrue(assistParent.contains("  number = 1122\n  name = Receivables\n"), out);
        // Type stays empty and CUS #31 is taken as the dimension.
        assertTrue(assistParent.contains("  type = \n  fieldname = CUS #31\n"), out);
        assertTrue(assistParent.contains("  type enabled\n"), out);
        // The dimension lookup offers only the account's dimensions, 31 and 32.
        assertTrue(out.contains("f7 fieldname list bd_asstacttype filters [id in [31, 32]]\n"), out);
        assertTrue(after(out, "entitytype", 1).contains("  value -> bd_customer\n"), out);
        // Type 0 sets account level 2 with choices 2 and 3, and the level becomes required.
        assertTrue(after(out, "show", 2).contains("  accountlevel = 2\n  entryentity: 0 rows\n  booktype visible\n  accountlevel items [2=2, 3=3]\n"
            + "  accountlevel mustinput true\n"), out);
        // Type 1 with CUS sets level type 0 and locks it.
        assertTrue(after(out, "show", 3).contains("  leveltype = 0\n"), out);
        assertTrue(after(out, "show", 3).contains("  leveltype disabled\n"), out);
        // PRJ brings level type 1 and level 2, with only 2 to choose from.
        assertTrue(after(out, "show", 4).contains("  fieldname = PRJ #32\n  leveltype = 1\n  accountlevel = 2\n"), out);
        assertTrue(after(out, "show", 4).contains("  accountlevel items [2=2]\n"), out);
        assertTrue(after(out, "show", 4).contains("  leveltype enabled\n"), out);
        assertTrue(after(out, "entitytype", 2).contains("  value -> bos_assistantdata_detail\n"), out);
        // Leaf account 1002 forces type 1 and locks the type.
        assertTrue(after(out, "show", 5).contains("  type = 1\n") && after(out, "show", 5).contains("  type disabled\n"), out);
        // Account 1007 resets the type to 0, clears the dimension and empties the levels.
        assertTrue(after(out, "show", 6).contains("  type = 0\n  fieldname = \n"), out);
        assertTrue(after(out, "show", 6).contains("  accountlevel = 0\n"), out);
        assertTrue(after(out, "show", 6).contains("  accountlevel items []\n"), out);
    }

    @Test
    void rowPickersNeedTheirHeaderChoicesAndSkipUsedRows() {
        // Tries both row lookups before the header is set, then fills rows and narrows the
        // lookups.
        String out = Runner.run(OPEN + "f7 accountnum\nf7 value\nset account 1001\nset type 0\naddrow entryentity\nset accountnum 1004 0\n"
            + "addrow entryentity\nset accountnum 1002 1\nf7 accountnum\nshow\nset type 1\nset fieldname 32\nentitytype\nset leveltype 0\n"
            + "addrow entryentity\nset value 52 0\nf7 value\nset leveltype 1\nset accountlevel null\nf7 value\n");
        assertTrue(out.contains("> f7 accountnum\ntip: 请先选择上级科目。\nf7 accountnum cancelled\n"), out);
        assertTrue(out.contains("> f7 value\ntip: 请先选择核算维度。\nf7 value cancelled\n"), out);
        // The lookup is limited to 1001's subtree up to level 2 and skips ids already used in
        // rows, 1004 and 1002.
        assertTrue(out.contains("f7 accountnum list bd_accountview filters [id in [1001, 1002, 1003, 1004], level <= 2, accounttable = 21, "
            + "id not in [1004, 1002]]\n  1122 #1001 Receivables\n  1122.02 #1003 Other\n"), out);
        // Each row takes its account's direction: 1004 gets 0 and 1002 gets 1.
        assertTrue(out.contains("    [0] id=0, seq=1, accountnum=1122.02.01 #1004, value=, dc=0\n"
            + "    [1] id=0, seq=2, accountnum=1122.01 #1002, value=, dc=1\n"), out);
        // The second value lookup skips used value 52 and keeps leaves of group 41.
        assertTrue(after(out, "f7 value", 2).contains("filters [isleaf = 1, id not in [52], group = 41]\n  P2 #53 Office\n"), out);
        // an empty level is told, but the picker still opens
        assertTrue(after(out, "f7 value", 3).contains("tip: 当前选择级次为空。\nf7 value list bos_assistantdata_detail filters []\n"), out);
    }

    @Test
    void autoArrangeFillsAccountsOrDimensionValues() {
        // Arranges before an account is set, then with level type 0, level 2, type 1, and account
        // 1007.
        String out = Runner.run(OPEN + "set type 0\nitem autoarrange\nset account 1001\nset leveltype 0\nitem autoarrange\nshow\n"
            + "set leveltype 1\nset accountlevel 2\nitem autoarrange\nshow\nset type 1\nentitytype\nitem autoarrange\nshow\n"
            + "set account 1007\nset leveltype 1\nitem autoarrange\n");
        assertTrue(out.contains("> item autoarrange\ntip: 请先选择科目。\n"), out);
        // Level type 0 fills the subtree's leaves, 1002 and 1004.
        assertTrue(after(out, "show", 1).contains("  entryentity: 2 rows\n    [0] id=0, seq=1, accountnum=1122.01 #1002, value=, dc=1\n"
            + "    [1] id=0, seq=2, accountnum=1122.02.01 #1004, value=, dc=0\n"), out);
        // Level 2 fills the level-2 accounts, 1002 and 1003.
        assertTrue(after(out, "show", 2).contains("  entryentity: 2 rows\n    [0] id=0, seq=1, accountnum=1122.01 #1002, value=, dc=1\n"
            + "    [1] id=0, seq=2, accountnum=1122.02 #1003, value=, dc=0\n"), out);
        // customers that are audited, enabled and the org's, all with the account's direction
        assertTrue(after(out, "show", 3).contains("  entryentity: 2 rows\n    [0] id=0, seq=1, accountnum=, value=C1 #61, dc=1\n"
            + "    [1] id=0, seq=2, accountnum=, value=C2 #62, dc=1\n"), out);
        // Account 1007 has no children at the chosen level.
        assertTrue(out.endsWith("> item autoarrange\ntip: 不存在当前级次下的科目下级。\n"), out);
    }

    @Test
    void autoArrangeStopsAtTheRowLimitAndKeepsRowsWhenNothingMatches() {
        // Inserts 241 level-3 accounts, ids 5001 to 5241, under account 1001, so auto-arrange
        // reaches the 240-row limit.
        String out = Runner.run("data data/multcol.json\nsql insert into t_bd_account (fid, fnumber, fname, flongnumber, flevel, fisleaf, "
            + "faccounttableid, fcreateorgid, fenddate) select x, x, 'n', '1122.09.' || x, 3, '1', 21, 101, timestamp '2999-12-31 00:00:00' "
            + "from system_range(5001, 5241)\nparam org 101\nparam accounttable 21\nopen gl_multcol_scheme kd.fi.gl.formplugin.MultColSchemeEditPlugin\n"
            + "set account 1001\nset type 0\nset leveltype 0\nitem autoarrange\nop save\naddrow entryentity\nop save\n"
            + "set type 1\nentitytype\nsql delete from t_bd_customer\nitem autoarrange\nshow\n");
        // Arranging stops at 240 rows with a tip, and 240 rows still save.
        assertTrue(out.contains("> item autoarrange\ntip: 自动编排加载前240行，达到报表允许上限。\n> op save\nsaved: gl_multcol_scheme"), out);
        // The 241st row makes the save refuse.
        assertTrue(out.contains("> op save\ntip: 报表栏目允许上限为240行，保存失败。\noperation save cancelled\n"), out);
        // With no customers left, auto-arrange only gives a tip.
        assertTrue(out.contains("> item autoarrange\ntip: 没有符合条件的核算维度值。\n"), out);
        assertTrue(after(out, "show").contains("  entryentity: 0 rows\n"), out);
    }

    @Test
    void saveChecksTheColumnsAndDefaultsAnEmptyLevel() {
        // Saves with no rows, then with two customer rows, then with an empty third row.
        String out = Runner.run(OPEN + "op save\nset account 1001\nset type 1\nentitytype\nitem autoarrange\nop save\nshow\n"
            + "addrow entryentity\nop save\n");
        assertTrue(out.contains("> op save\ntip: 报表栏目不允许为空，保存失败。\noperation save cancelled\n"), out);
        assertTrue(out.contains("> op save\ntip: 请填写第3行栏目的编码。\noperation save cancelled\n"), out);
        String saved = after(out, "show");
        // The saved scheme defaults level type and level to 0.
        assertTrue(saved.contains("  leveltype = 0\n  accountlevel = 0\n  entryentity: 2 rows\n"), out);
        assertFalse(out.contains("exception"), out);
        assertTrue(out.contains("saved: gl_multcol_scheme"), out);
    }

    @Test
    void anAccountSetOnAnotherRowTakesItsOwnDirection() {
        // Two rows are added before account 1002 is set on row 0, which takes that account's
        // direction 1.
        String out = Runner.run(OPEN + "set account 1001\nset type 0\naddrow entryentity\naddrow entryentity\nset accountnum 1002 0\nshow\n");
        assertTrue(out.contains("    [0] id=0, seq=1, accountnum=1122.01 #1002, value=, dc=1\n"), out);
    }
}
