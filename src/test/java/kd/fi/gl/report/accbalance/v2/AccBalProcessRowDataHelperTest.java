package kd.fi.gl.report.accbalance.v2;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Runner;

class AccBalProcessRowDataHelperTest {

    private static final String OPEN = "data data/accbalv2.json\n"
        + "open gl_rpt_accountbalance kd.fi.gl.report.accbalance.v2.AccBalV2TestPlugin\nset orgs 101,102\n";

    private static final String GOODS = "rptrows reportlistap [{\"rowtype\": \"DEFAULT\", \"orgid\": 101, \"currencyid\": 1, \"number\": 1405,"
        + " \"orglevel\": 1, \"islink\": true, \"measureunit\": 31, \"debitqty\": 3, \"debitlocal\": 100, \"creditlocal\": 5},"
        + " {\"rowtype\": \"DETAIL_SUMMARY\", \"orgid\": 101, \"currencyid\": 1, \"number\": 1405, \"orglevel\": 1, \"measureunit\": 31,"
        + " \"debitqty\": 3, \"debitlocal\": 100},"
        + " {\"rowtype\": \"ORG_SUMMARY\", \"orgid\": 101, \"currencyid\": 1, \"number\": 1405, \"islink\": true, \"debitqty\": 3, \"debitlocal\": 100},"
        + " {\"rowtype\": \"TOTAL\", \"debitqty\": 3, \"debitlocal\": 100}]\n";

    private static final String CASH = "rptrows reportlistap [{\"rowtype\": \"DEFAULT\", \"orgid\": 102, \"currencyid\": 1, \"number\": 1002,"
        + " \"orglevel\": 2, \"measureunit\": 32, \"debitqty\": 4, \"debitlocal\": 10},"
        + " {\"rowtype\": \"CURR_SUMMARY\", \"orgid\": 102, \"currencyid\": 1, \"number\": 1002, \"orglevel\": 2}, {\"rowtype\": \"TOTAL\"}]\n";

    @Test
    void fillsNamesPricesAndUnitsOfTheRowsByTheirType() {
        String out = Runner.run(OPEN + "set showqty true\nset showprice true\nset showorgtree true\n" + GOODS);
        assertTrue(out.contains("[0] org=A #101, accountnumber=1405 #1405, currencyid=CNY #1, rowtype=DEFAULT, orgid=A #101, number=1405 #1405,"
            + " orglevel=1, islink=true, curfor=CNY #1, measureunit=kg #31, debitqty=3, debitlocal=100, debitfor=0,"
            + " debitprice=33.3333333333, creditqty=0, creditlocal=5, creditprice=0, measureunitname=Kilogram\n"), out);
        assertTrue(out.contains("rowtype=DETAIL_SUMMARY, orgid=A #101, number=1405 #1405, orglevel=1, islink=false, name=Goods,"
            + " orgname=<nolink>Org A,"), out);
        assertTrue(out.contains("debitprice=33.3333333333, creditqty=0, creditlocal=0, creditprice=0, measureunitname=Kilogram\n  [2]"), out);
        // the other subtotals price at 0 and take the one unit of the query
        assertTrue(out.contains("rowtype=ORG_SUMMARY, orgid=A #101, number=1405 #1405, orglevel=0, islink=true, name=Goods, orgname=Org A,"
            + " curfor=CNY #1, measureunit=kg #31, debitqty=3, debitlocal=100, debitfor=0, debitprice=0,"), out);
        assertTrue(out.contains("[3] rowtype=TOTAL, orglevel=0, islink=false, name=合计, orgname=<nolink>, measureunit=kg #31,"), out);
        assertFalse(out.contains("tip:"), out);
    }

    @Test
    void onScreenSubtotalsHideTheirKeysAndAnExportIndentsOrgsAndNamesEveryRow() {
        String out = Runner.run(OPEN + "set showqty true\n" + GOODS + CASH + "item exportexcel\nset showorgtree true\n" + CASH);
        // on screen without the org tree a detail subtotal hides its number, currency and org, and no price is computed
        assertTrue(out.contains("[1] org=A #101, accountnumber=1405 #1405, rowtype=DETAIL_SUMMARY, orglevel=1, islink=false, curfor=CNY #1,"
            + " measureunit=kg #31, debitqty=3, debitlocal=100, debitfor=0, debitprice=0,"), out);
        assertTrue(out.contains("[1] org=B #102, accountnumber=1001 #1002, currencyid=CNY #1, rowtype=CURR_SUMMARY, orglevel=2,"
            + " islink=false, curfor=CNY #1, debitqty=0"), out);
        // two units in the query: a subtotal takes none
        assertFalse(out.contains("rowtype=CURR_SUMMARY, orgid=B #102, number=1001 #1002, orglevel=2, islink=false, name=Cash,"
            + " orgname=    Org B, curfor=CNY #1, measureunit"), out);
        assertTrue(out.contains("rowtype=DEFAULT, orgid=B #102, number=1001 #1002, orglevel=2, islink=false, name=Cash, orgname=    Org B,"), out);
        assertTrue(out.contains("rowtype=CURR_SUMMARY, orgid=B #102, number=1001 #1002, orglevel=2, islink=false, name=Cash, orgname=    Org B,"), out);
    }
}
