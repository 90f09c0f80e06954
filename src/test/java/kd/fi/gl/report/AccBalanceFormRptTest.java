/*
 * Tests the AccBalanceFormRpt plugin on the accbal data. The level combos react to the account
 * table, the chosen accounts, the levels and a loaded scheme. Rows fed in through rptrows get
 * names, local amounts, prices and units filled in. The export gives a workbook with an assist
 * detail column. Drills to the dimension balance, subledger and subsidiary ledger carry filters
 * built from the clicked row.
 */
package kd.fi.gl.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import host.Runner;

class AccBalanceFormRptTest {

    private static final String OPEN = "data data/accbal.json\nopen gl_rpt_accountbalance kd.fi.gl.report.AccBalanceFormRpt\n";

    /**
     * Three raw rows: org 101 with a local currency, org 102 with none and a dimension group of 5,
     * and a total row named 合计.
     */
    private static final String ROWS = "rptrows reportlistap [{\"orgid\": 101, \"currencyid\": 1, \"curfor\": 1, \"currencylocalid\": 1, \"number\": 1405,"
        + " \"accountnumber\": 1405, \"name\": \"x\", \"measureunit\": 31, \"debitqty\": 4, \"debitlocal\": 100, \"debitfor\": 10},"
        + " {\"orgid\": 102, \"currencyid\": 2, \"curfor\": 2, \"number\": 1406, \"accountnumber\": 1406, \"measureunit\": 31, \"debitqty\": 2,"
        + " \"debitlocal\": 50, \"debitfor\": 8, \"assgrp\": 5}, {\"name\": \"合计\", \"debitlocal\": 150}]\n";

    @Test
    void levelCombosFollowTheTableTheAccountsAndASchemeAndTheOrgTreeLocksTheOrgColumn() {
        // Levels are set against table 9 and then the accounts; a scheme is loaded; the org tree
        // is turned on before the query.
        String out = Runner.run(OPEN + "set accounttable 9\nset accountlevel 2\nset accountbeginlevel 3\nset account 1406,1407\n"
            + "set accountlevel 1\nshow\nscheme {\"accountbeginlevel\": \"1\", \"account\": [{\"fbasedataid\": 1407}]}\n"
            + "set showtreeorg 1\nset orgs 101,102\nquery\nshow\n");
        // Table 9 has three levels, so the begin-level combo offers 1 to 3.
        assertTrue(out.contains("> set accounttable 9\ncombo accountbeginlevel items [1 1, 2 2, 3 3]\n"), out);
        // begin level 3 raises the end level; accounts of levels 2 and 3 leave levels 2 and 3 and begin at 2; end level 1 lowers the begin
        assertTrue(out.contains("> set account 1406,1407\ncombo accountbeginlevel items [2 2, 3 3]\ncombo accountlevel items [2 2, 3 3]\n"), out);
        // Setting the end level to 1 pulls the begin level down to 1.
        assertTrue(out.contains("  accountbeginlevel = 1\n  accountlevel = 1\n"), out);
        // After the scheme, whose only account 1407 is of level 3, both combos offer just level 3.
        assertTrue(out.contains("combo accountbeginlevel items [3 3]\ncombo accountlevel items [3 3]\n> set showtreeorg 1"), out);
        // the scheme's accounts are the filter's
        assertTrue(out.contains("  account = [14050101 #1407]\n"), out);
        // The org tree shows the list as a tree that expands on the org name.
        assertTrue(out.contains("report list shown as a tree\nreport tree expands on orgname\n"), out);
        assertTrue(out.contains("report filter text: 核算组织：Org A; orgs: [A #101, B #102]; "), out);
        // The org tree forces showorg on and disables it.
        assertTrue(out.contains("  showorg = true\n") && out.contains("  showorg disabled\n"), out);
    }

    @Test
    void rowsGetNamesLocalAmountsPricesAndUnitsAndExportsShapeThemAgain() throws Exception {
        // Quantities and prices are shown, then the fed rows are exported and the assist detail
        // export is run.
        String out = Runner.run(OPEN + "set orgs 101,102\nset showqty true\nset showprice true\nquery\n" + ROWS
            + "item exportexcel\nop exportexcel\nitem exportassistdetail\n");
        // the account's name replaces the row's; no local currency: no local amounts; price: original amount / quantity
        assertTrue(out.contains("[0] org=A #101, accountnumber=1405 #1405, currencyid=CNY #1, orgid=A #101, number=1405 #1405, orglevel=0,"
            + " islink=false, name=Goods, curfor=CNY #1, measureunit=kg #31, debitqty=4, debitlocal=100, debitfor=10, debitprice=2.5,"), out);
        // Row 1 has no local currency, so its debitlocal of 50 is dropped; its price is 8 / 2 = 4,
        // and row 0's is 10 / 4 = 2.5.
        assertTrue(out.contains("[1] org=B #102, assgrp=G5 #5, accountnumber=140501 #1406, currencyid=USD #2, orgid=B #102, number=140501 #1406,"
            + " orglevel=0, islink=false, name=Raw goods, curfor=USD #2, measureunit=kg #31, debitqty=2, debitfor=8, debitprice=4,"), out);
        // the total keeps its name and takes the query's one unit
        assertTrue(out.contains("[2] orglevel=0, islink=false, name=合计, measureunit=kg #31, debitqty=0,"), out);
        assertTrue(out.contains("report exported: 3 rows\n") && out.contains("progress progressbarap 100%\n"), out);
        // The transcript gives the URL of the exported file, which is read back with Apache POI.
        Matcher url = Pattern.compile("url opened: (\\S+)").matcher(out);
        assertTrue(url.find(), out);
        try (InputStream in = new URL(url.group(1)).openStream(); XSSFWorkbook book = new XSSFWorkbook(in)) {
            Sheet sheet = book.getSheetAt(0);
            // One header row plus the three report rows.
            assertEquals(4, sheet.getPhysicalNumberOfRows());
            // The header's last cell names the assist detail column.
            int detail = sheet.getRow(0).getLastCellNum() - 1;
            assertEquals("assgrpdetail", sheet.getRow(0).getCell(detail).getStringCellValue());
            // Sheet row 2 is report row 1, the row with dimension group 5, and it gets that
            // group's detail text.
            assertEquals("Customer: Acme", sheet.getRow(2).getCell(detail).getStringCellValue());
        }
    }

    @Test
    void drillsToTheDimensionBalanceAndTheSubledgerRefusingNoRowsSummaryRowsAndVirtualOrgs() {
        // The dimension drill is tried with no row, the total row and then row 1; links follow on
        // the number, org and currency; the org column is turned on before the dimension link; the
        // org tree then tests virtual and business-unit rows.
        String out = Runner.run(OPEN + "set orgs 101,102\nset booktype 1\nset accounttable 9\nset endperiod 2403\nset showqty true\nquery\n" + ROWS
            + "item navassistbal\nselectrows reportlistap 2\nitem navassistbal\nselectrows reportlistap 1\nitem navassistbal\n"
            + "link number 0\nlink orgname 1\nlink currencyid 1\nset showorg true\nquery\nlink assgrp 0\n"
            + "set showtreeorg 1\nquery\n" + ROWS + "selectrows reportlistap 1\nitem navassistbal\nselectrows reportlistap 0\nitem navassistbal\n");
        assertTrue(out.contains("tip: 请选中一行联查核算维度余额表。"), out);
        assertTrue(out.contains("tip: 请选中明细行。"), out);
        // The drill from row 1 carries its org, account, dimension group, currency and unit.
        assertTrue(out.contains("form shown: gl_rpt_assistbalance (MainNewTabPage) params {} filter {orgs=[102], booktype=1, startperiod=0,"
            + " endperiod=2403, accounttable=9, account=1406, assgrp=5, currency=2, measureunits=[31]}"), out);
        // The number link on row 0 keeps both queried orgs in the subledger filter.
        assertTrue(out.contains("form shown: gl_rpt_subledger (MainNewTabPage) params {} filter {orgs=[101, 102], booktype=1, startperiod=0,"
            + " endperiod=2403, accounttable=9, account=1405, orgview=0}"), out);
        assertTrue(out.contains("filter {orgs=[102], booktype=1, startperiod=0, endperiod=2403, accounttable=9, account=1406, currency=2, orgview=0}"), out);
        assertTrue(out.contains("filter {orgs=[101], booktype=1, startperiod=0, endperiod=2403, accounttable=9, account=1406, currency=2}"), out);
        // with the org column, the dimension link goes to the first leaf dimension account under the row's account
        assertTrue(out.contains("form shown: gl_rpt_subsidiaryledger (MainNewTabPage) params {} filter {orgs=[101], booktype=1, startperiod=0,"
            + " endperiod=2403, accounttable=9, account=1406, assgrp=0, currency=1, measureunits=[31]}"), out);
        // tree by org: a virtual org's row does not drill, a business unit's does
        assertTrue(out.contains("tip: 虚体组织不支持联查核算维度余额表。"), out);
        assertTrue(out.contains("filter {orgs=[101], booktype=1, startperiod=0, endperiod=2403, accounttable=9, account=1405, assgrp=0,"
            + " currency=1, measureunits=[31]}"), out);
        // None of the steps may raise an exception.
        assertFalse(out.contains("exception"), out);
    }
}
