/*
 * Checks AssistActBalanceReport on four points: which version of a dimension value the rows show,
 * which columns hide for the currency and quantity settings, when the text input column appears,
 * and the subledger link from a row. OPEN fills in org, book, table, periods 202601 to 202602 and
 * base currency, then selects one dimension row of type 1. PERSONAL adds a bill parameter, and
 * only with it do rows show the period's dimension version.
 */
package kd.fi.gl.report;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Runner;

class AssistActBalanceReportTest {

    /**
     * Without this parameter, no dimension name containing Project appears at all.
     */
    private static final String PERSONAL = "sql INSERT INTO t_bd_billparam VALUES ('83bfebc8000017ac', 'fi.gl.rpt.flexpersonal', 'true')\n";

    private static final String OPEN = "open gl_rpt_assistactbalance kd.fi.gl.report.AssistActBalanceReport\n"
        + "set org 11\nset booktype 1\nset accounttable 1\nset startperiod 202601\nset endperiod 202602\nset currency basecurrency\n"
        + "addrow entryentity\nset fieldname 1 0\nselectrows entryentity 0\n";

    private static final String DATA = "data data/assistactbal.json\n";

    @Test
    void dimensionValuesShowTheVersionValidAtEachPeriodEnd() {
        // Dimension 701 is the version valid at January's end and 702 the one valid at February's
        // end, both under number P1.
        String out = Runner.run(DATA + PERSONAL + OPEN + "query\n");
        assertTrue(out.contains("period=202601 #202601, flexfield=f0001, assid=701, assvalnumber=P1, assvalname=Project old,"), out);
        assertTrue(out.contains("period=202602 #202602, flexfield=f0001, assid=702, assvalnumber=P1, assvalname=Project new,"), out);
        String plain = Runner.run(DATA + OPEN + "query\n");
        assertFalse(plain.contains("Project"), plain);
    }

    @Test
    void baseCurrencyHidesForeignColumnsAndQuantitiesFollowShowQty() {
        // The three queries use base currency, then currency 1, then currency 2 with quantities
        // shown.
        String out = Runner.run(DATA + OPEN + "query\nset currency 1\nquery\nset currency 2\nset showqty true\nquery\n");
        String[] queries = out.split("> query\n");
        assertTrue(queries[1].startsWith("report columns: [accountnumber, currencyid hidden, debitfor hidden, debitlocal, endqty hidden, measureunit hidden]"), out);
        // the book's base currency by id counts as base currency
        assertTrue(queries[2].startsWith("report columns: [accountnumber, currencyid hidden, debitfor hidden,"), out);
        // A foreign currency with showqty on shows every column.
        assertTrue(queries[3].startsWith("report columns: [accountnumber, currencyid, debitfor, debitlocal, endqty, measureunit]"), out);
    }

    @Test
    void textInputColumnOnlyForATextDimension() {
        // The column is hidden for dimension 1 and shown once row 0 is a text dimension; per row,
        // it is enabled only where that row is text.
        String out = Runner.run(DATA + OPEN + "show\nset fieldname 2 0\nshow\naddrow entryentity\nset fieldname 2 1\nset fieldname 1 1\nshow\n");
        String[] shows = out.split("> show\n");
        assertTrue(shows[1].contains("textinput hidden"), out);
        assertTrue(shows[2].contains("textinput visible") && shows[2].contains("textinput[0] enabled"), out);
        assertTrue(shows[3].contains("textinput[0] enabled") && shows[3].contains("textinput[1] disabled"), out);
    }

    @Test
    void accountLinkOpensTheSubledgerForTheRowsPeriodDimensionAndCurrency() {
        // Adds a text dimension row, queries and links rows 1 to 3, then clears the account table,
        // queries again and links row 0.
        String out = Runner.run(DATA + OPEN + "addrow entryentity\nset fieldname 2 1\nquery\nlink accountnumber 1\nlink accountnumber 2\n"
            + "link accountnumber 3\nset accounttable null\nquery\nlink accountnumber 0\n");
        // Splitting on the link prompt puts each link's output at indexes 1 to 4.
        String[] links = out.split("> link accountnumber ");
        // Row 1 links for February only, with currency 2 and its own dimension 701.
        assertTrue(links[1].contains("form shown: gl_rpt_subsidiaryledger (MainNewTabPage) params {accounttable=1, commonassisttype=} filter "
            + "{org=S, booktype=MAIN, accounttable=T1, startperiod=202602, endperiod=202602, currency=2, showqty=false, commonassisttype=null, "
            + "account=1122, measureunits=[]} dimensions [f0001 in [701]]"), out);
        assertTrue(links[2].contains("currency=1, showqty=false, commonassisttype=null, account=1122, measureunits=[]} dimensions [f0002 in [memo]]"), out);
        // Row 3's dimensions do not match the filter's, so no subledger opens.
        assertTrue(links[3].contains("tip: 当前行维度与过滤条件维度不匹配，无法进行联查。"), out);
        // Once the account table is cleared, the link is refused with the table tip.
        assertTrue(links[4].contains("tip: 科目表不能为空。"), out);
    }
}
