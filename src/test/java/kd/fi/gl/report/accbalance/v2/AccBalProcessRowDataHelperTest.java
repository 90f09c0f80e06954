/*
 * Checks the new account balance row processing, switched on by a bill parameter and observed
 * through the report plugin. Names, org names, units and prices are filled according to each row's
 * type. Subtotal keys are hidden on screen but kept in an export. A query that goes past the
 * display limit warns exactly once.
 */
package kd.fi.gl.report.accbalance.v2;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Runner;

/** The account balance rows of the new version, through the report's plugin (AccBalanceFormRpt) with the bill parameter that turns it on. */
class AccBalProcessRowDataHelperTest {

    /**
     * Enables the new version before opening the report, with orgs 101 and 102.
     */
    private static final String OPEN = "data data/accbalv2.json\n"
        + "sql INSERT INTO t_bd_billparam VALUES ('83bfebc8000017ac', 'fi.gl.rpt.accbal.enablenewversion', 'true')\n"
        + "open gl_rpt_accountbalance kd.fi.gl.report.AccBalanceFormRpt\nset orgs 101,102\n";

    /**
     * Four rows of account 1405 in org 101, all in unit 31: a detail row, a detail subtotal, an
     * org subtotal and the total.
     */
    private static final String GOODS = "rptrows reportlistap [{\"rowtype\": \"DEFAULT\", \"orgid\": 101, \"currencyid\": 1, \"number\": 1405,"
        + " \"orglevel\": 1, \"islink\": true, \"measureunit\": 31, \"debitqty\": 3, \"debitlocal\": 100, \"creditlocal\": 5},"
        + " {\"rowtype\": \"DETAIL_SUMMARY\", \"orgid\": 101, \"currencyid\": 1, \"number\": 1405, \"orglevel\": 1, \"measureunit\": 31,"
        + " \"debitqty\": 3, \"debitlocal\": 100},"
        + " {\"rowtype\": \"ORG_SUMMARY\", \"orgid\": 101, \"currencyid\": 1, \"number\": 1405, \"islink\": true, \"debitqty\": 3, \"debitlocal\": 100},"
        + " {\"rowtype\": \"TOTAL\", \"debitqty\": 3, \"debitlocal\": 100}]\n";

    /**
     * Account 1002 rows in org 102 with unit 32, so a query holding both GOODS and CASH has two
     * units.
     */
    private static final String CASH = "rptrows reportlistap [{\"rowtype\": \"DEFAULT\", \"orgid\": 102, \"currencyid\": 1, \"number\": 1002,"
        + " \"orglevel\": 2, \"measureunit\": 32, \"debitqty\": 4, \"debitlocal\": 10},"
        + " {\"rowtype\": \"CURR_SUMMARY\", \"orgid\": 102, \"currencyid\": 1, \"number\": 1002, \"orglevel\": 2}, {\"rowtype\": \"TOTAL\"}]\n";

    @Test
    void fillsNamesPricesAndUnitsOfTheRowsByTheirTypeAndWarnsWhenTheQueryWentOverTheDisplayLimit() {
        // The display limit of 3 is set between the two queries, so only the second query can go
        // over it.
        String out = Runner.run(OPEN + "set showqty true\nset showprice true\nset showorgtree true\nquery\n" + GOODS
            + "sql INSERT INTO t_bd_billparam VALUES ('83bfebc8000017ac', 'fi.gl.rpt.accbal.displaylimit', '3')\nquery\n" + GOODS + CASH);
        // The detail row's debit price is local amount over quantity, 100 / 3 = 33.3333333333 at
        // ten places; the credit side has no quantity and prices at 0.
        assertTrue(out.contains("[0] org=A #101, accountnumber=1405 #1405, currencyid=CNY #1, rowtype=DEFAULT, orgid=A #101, number=1405 #1405,"
            + " orglevel=1, islink=true, curfor=CNY #1, measureunit=kg #31, debitqty=3, debitlocal=100, debitfor=0,"
            + " debitprice=33.3333333333, creditqty=0, creditlocal=5, creditfor=0, creditprice=0, yearbdebitqty=0, yearbcreditqty=0, begindebitqty=0,"
            + " begincreditqty=0, enddebitqty=0, endcreditqty=0, yeardebitqty=0, yearcreditqty=0, measureunitname=Kilogram\n"), out);
        // A detail subtotal loses its link and shows its org name marked as not linked.
        assertTrue(out.contains("rowtype=DETAIL_SUMMARY, orgid=A #101, number=1405 #1405, orglevel=1, islink=false, name=Goods,"
            + " orgname=<nolink>Org A,"), out);
        // the other subtotals price at 0 and take the one unit of the query
        assertTrue(out.contains("rowtype=ORG_SUMMARY, orgid=A #101, number=1405 #1405, orglevel=0, islink=true, name=Goods, orgname=Org A,"
            + " curfor=CNY #1, measureunit=kg #31, debitqty=3, debitlocal=100, debitfor=0, debitprice=0,"), out);
        // The total row takes the query's single unit, kg #31, and the total caption as its name.
        assertTrue(out.contains("[3] rowtype=TOTAL, orglevel=0, islink=false, name=合计, orgname=<nolink>, measureunit=kg #31,"), out);
        // four rows over a limit of three: the batched query is marked and the total row warns once (not the next query's three)
        assertTrue(out.contains("#outoflimit\ntip: 查询范围的显示行数超出限制，仅展示前3行数据。如需显示全部数据，请使用引出功能。\nreportlistap: 4 rows\n"), out);
        // There is only one tip in the whole transcript, so the first query raises no warning.
        assertTrue(out.indexOf("tip:") == out.lastIndexOf("tip:"), out);
    }

    @Test
    void onScreenSubtotalsHideTheirKeysAndAnExportIndentsOrgsAndNamesEveryRow() {
        // The second query turns on the org tree and shows only CASH rows before the export
        // operation runs.
        String out = Runner.run(OPEN + "set showqty true\nquery\n" + GOODS + CASH + "set showorgtree true\nquery\n" + CASH + "item exportexcel\nop exportexcel\n");
        // on screen without the org tree a detail subtotal hides its number, currency and org, and no price is computed
        assertTrue(out.contains("[1] org=A #101, accountnumber=1405 #1405, rowtype=DETAIL_SUMMARY, orglevel=1, islink=false, curfor=CNY #1,"
            + " measureunit=kg #31, debitqty=3, debitlocal=100, debitfor=0, debitprice=0,"), out);
        // two units in the query: a subtotal takes none
        assertTrue(out.contains("[1] org=B #102, accountnumber=1001 #1002, currencyid=CNY #1, rowtype=CURR_SUMMARY, orglevel=2,"
            + " islink=false, curfor=CNY #1, debitqty=0"), out);
        // Only the text from the export onward is checked, so on-screen rows cannot satisfy these
        // assertions.
        String export = out.substring(out.indexOf("report exported"));
        // In the export the level-2 org name is indented by four spaces and the account name is
        // filled.
        assertTrue(export.contains("rowtype=DEFAULT, orgid=B #102, number=1001 #1002, orglevel=2, islink=false, name=Cash, orgname=    Org B,"), export);
        assertTrue(export.contains("rowtype=CURR_SUMMARY, orgid=B #102, number=1001 #1002, orglevel=2, islink=false, name=Cash, orgname=    Org B,"), export);
        // Neither query in this session reaches a display limit.
        assertFalse(out.contains("tip:"), out);
    }

    @Test
    void aQueryInAllCurrenciesPricesByTheOriginalAmounts() {
        // The currency option queries all currencies, with quantity and price shown.
        String out = Runner.run(OPEN + "set showqty true\nset showprice true\nset querycurrency true\nquery\n"
            + "rptrows reportlistap [{\"rowtype\": \"DEFAULT\", \"orgid\": 101, \"currencyid\": 1, \"number\": 1405, \"measureunit\": 31,"
            + " \"debitqty\": 3, \"debitfor\": 90, \"debitlocal\": 100, \"creditqty\": 4, \"creditfor\": 10, \"creditlocal\": 5}]\n");
        // Prices divide the original amounts: 90 / 3 = 30 on the debit side and 10 / 4 = 2.5 on
        // the credit side.
        assertTrue(out.contains("debitqty=3, debitlocal=100, debitfor=90, debitprice=30, creditqty=4, creditlocal=5, creditfor=10, creditprice=2.5,"), out);
    }
}
