package kd.fi.gl.report;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Runner;

class AssistBalFormRptTest {

    private static final String OPEN = "data data/assistbal.json\n"
        + "open gl_rpt_assistbalance kd.fi.gl.report.AssistLevelFilterPlugin kd.fi.gl.report.AssistBalFormRpt\n"
        + "set orgs 101\nset booktype 1\nset periodtype 1\nset startperiod 2401\nset endperiod 2403\nset accounttable 9\n"
        + "addrow entryentity\nset fieldname 1 0\naddrow entryentity\nset fieldname 2 1\nset textinput memo 1\nselectrows entryentity 0 1\n";

    private static String param(String key, String value) {
        return "sql INSERT INTO t_bd_billparam VALUES ('83bfebc8000017ac', '" + key + "', '" + value + "')\n";
    }

    @Test
    void queriesOverTheShownSizeOrTheDimensionLimitWarnAndTheFilterTextNamesTheOrgAndLocalCurrency() {
        String out = Runner.run(OPEN + param("fi.gl.report.assistbalance.showsize", "4") + "show\nquery\n"
            + param("fi.gl.rpt.assistbal.batchlimit", "3") + "query\n");
        assertTrue(out.contains("  sumbyyear hidden\n"), out);
        String[] queries = out.split("> query\n");
        assertTrue(queries[1].contains("custom params {totalAmount=, maxRowLimit=4, AssistRptTxtFilterPlugin_param=, pageId="), out);
        // five rows over a shown size of four: the total row warns
        assertTrue(queries[1].contains(":overlimitshowsize\ntip: 抱歉，“查询范围”超出限制，仅支持展示“4”个核算维度数据。"
            + "如需全部数据，请使用“引出所有”功能。\nreport rows: 5\n"), out);
        // the org uses multi-local currency: the filter text names the chosen local currency
        assertTrue(queries[1].contains("report filter text: 核算组织：Org A; 本位币：Local; orgs: [A #101]; "), out);
        // rows over a limit of three: the query ends with the warning before its rows (and their total row) are shown
        assertTrue(queries[2].contains(":overlimit\n") && queries[2].contains(
            "\ntip: 抱歉，“查询范围”超出限制，仅支持展示“3”个核算维度数据。如需全部数据，请使用“引出所有”功能。\nreport rows: 5\n"), out);
    }

    @Test
    void rowsShowBalancesByAccountDirectionBlankRepeatsAndPriceButAnExportKeepsEveryCell() {
        String out = Runner.run(OPEN + "sql INSERT INTO t_bos_sysparam VALUES ('83bfebc8000017ac', 101, 'showbyaccountdc', 'true')\n"
            + "set showprice true\nquery\nop exportexcel\n");
        // a debit account nets its opening balance on the debit side, a credit account on the credit side; price = original / quantity
        assertTrue(out.contains("  {name=Receivables, account=1122, number=1122, acct=1122 #1122, accountnumber=1122 #1122, orgid=A #101,"
            + " currencyid=1, curfor=1, measureunit=31, assval=501, assval1=memo, treelevel=0, treeleaf=0, treenumber=, treename=, periodyear=0,"
            + " begindebitlocal=70, begincreditlocal=0, debitqty=2, debitfor=10, debitlocal=20, debitprice=5,"), out);
        // same account, org and currency: blanked; the name stays while the dimensions change, and goes when they repeat too
        assertTrue(out.contains("  {name=Receivables, account=1122, number=1122, acct=, accountnumber=1122 #1122, orgid=, currencyid=, curfor=1,"
            + " measureunit=, assval=502,"), out);
        assertTrue(out.contains("  {name=, account=1122, number=, acct=, accountnumber=1122 #1122, orgid=, currencyid=,"), out);
        assertTrue(out.contains("  {name=Payables, account=2202, number=2202, acct=2202 #2202, accountnumber=2202 #2202, orgid=, currencyid=,"
            + " curfor=1, measureunit=, assval=501, assval1=note, treelevel=0, treeleaf=0, treenumber=, treename=, periodyear=0,"
            + " begindebitlocal=0, begincreditlocal=60,"), out);
        String export = out.substring(out.indexOf("report exported: 5 rows"));
        assertTrue(export.contains("[2] name=Receivables, account=1122, number=1122, acct=1122 #1122, accountnumber=1122 #1122, orgid=A #101,"), export);
    }

    @Test
    void linksOpenTheSubledgerWithTheRowsDimensionsOrTheMultiOrgOneAndExportAllRows() {
        String out = Runner.run(OPEN + "query\nlink currencyid 3\nlink orgid 0\nlink orgid 1\nset orgtype 2\nquery\nlink number 0\nset mulcur GroupCurrency\n"
            + "query\nlink number 0\nitem syncexportall\n");
        // a link refused before does not refuse it; the book starts in February: the January start is raised to it
        assertTrue(out.contains("form shown: gl_rpt_subsidiaryledger (MainNewTabPage) params {accounttable=9, commonassisttype=} filter {org=101,"
            + " booktype=1, periodtype=1, startperiod=2402, endperiod=2403, accounttable=9, accountlevel=, account=[1122], currency=allcurrency,"
            + " showqty=false, showsumqty=false, nodisplayforzero=false, balancezero=false, measureunits=[], mulcur=LocalCurrency}"
            + " dimensions [f0001 in [501], f0002 in [memo]]"), out);
        // the second row links with its own dimensions
        assertTrue(out.contains("> link orgid 1\nform shown: gl_rpt_subsidiaryledger") && out.contains("dimensions [f0001 in [502], f0002 in [memo]]"), out);
        assertTrue(out.contains("form shown: t_rpt_aux_subledger (MainNewTabPage) params {openType=HyperClick, accounttable=9, commonassisttype=}"
            + " filter {booktype=1, periodtype=1, startperiod=2401,"), out);
        assertTrue(out.contains("tip: 暂不支持多本位币联查多组织辅助明细账。"), out);
        // the payables account has neither dimension of the query
        assertTrue(out.contains("> link currencyid 3\ntip: 该科目无当前核算维度类型，无法联查。"), out);
        assertTrue(out.contains("url opened: file:") && out.endsWith("gl_rpt_assistbalance.xlsx\n"), out);
        assertFalse(out.contains("exception"), out);
    }
}
