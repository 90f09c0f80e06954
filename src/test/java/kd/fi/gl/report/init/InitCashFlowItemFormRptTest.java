/*
 * Tests the cash-flow initialization report from its filter panel onward. A query finds the book,
 * and the book's state decides which buttons are enabled. The report opens the entry dialog for
 * new or edit, flags deletions, and ends or reverses initialization for one book or in batch. It
 * also imports and exports by template, with permission checks along the way.
 */
package kd.fi.gl.report.init;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import host.Runner;

class InitCashFlowItemFormRptTest {

    /**
     * Loads the data, selects org 101 and opens the report.
     */
    private static final String OPEN = "data data/initcashflowrpt.json\norg 101\n"
        + "open gl_initcashflowitem kd.fi.gl.report.init.InitCashFlowItemFormRpt\n";

    /**
     * Four rows: summary item 1100, item 1101 with a stored amount and supplier 611, and items
     * 1102 and 1104 without amounts.
     */
    private static final String ROWS = "rptrows reportlistap [{\"cfitemid\": 1100, \"number\": \"CF\", \"name\": \"x\", \"yearamount\": 47},"
        + " {\"cfitemid\": 1101, \"number\": \"CF01\", \"name\": \"x\", \"yearamount\": 40, \"yearamountfor\": 40, \"currencyid\": 1, \"comassist1\": 611},"
        + " {\"cfitemid\": 1102, \"number\": \"CF02\", \"name\": \"x\"}, {\"cfitemid\": 1104, \"number\": \"CF04\", \"name\": \"x\"}]\n";

    /**
     * Sets the filter org to the given id, queries, and shows the form.
     */
    private static String search(long org) {
        return "filter org.id " + org + "\nsearch\nshow\n";
    }

    @Test
    void theFilterOffersTheOrgsBooksAndBalancedCommonDimensionsAndAQueryFindsTheBookAndSetsTheButtons() {
        // New is clicked before any query, then three filter lookups run, followed by a query on
        // org 101 and queries on orgs 103, 102, 104 and 105.
        String out = Runner.run(OPEN + "item new\nfilterf7 org.id\nfilterf7 comassist1.id\nfilterf7 booktype.id\nsearch\nshow\n" + ROWS
            + search(103) + search(102) + search(104) + search(105));
        assertTrue(out.contains("filter panel: [org (org) items [Org A=101, Org B=102, Org C=103, Org D=104] default [101], booktype (booktype) items"
            + " [Main=11] default [11], comassist1 (Supplier) items [Parts=611, Tools=612]]"), out);
        // Before any query there is no filter to read, so new is refused.
        assertTrue(out.contains("> item new\ntip: 获取表头过滤失败，请检查过滤设置。"), out);
        assertTrue(out.contains("filter f7 org.id list bos_org filters [id in [101, 102, 103, 104]]"), out);
        assertTrue(out.contains("filter f7 comassist1.id list bd_supplier filters []\n  S1 #611 Parts\n  S2 #612 Tools"), out);
        // Splits the transcript on each show, so shows[1] is org 101, shows[2] is org 103 and
        // shows[3] is org 102.
        String[] shows = out.split("> show\n");
        // Org 101's book shows end init period 2402 and base currency with the currency field
        // hidden, and it enables new.
        assertTrue(shows[1].contains("  endinitperiod = 202402 #2402\n  currency = basecurrency\n") && shows[1].contains("currency hidden")
            && shows[1].contains("new enabled"), out);
        // item names as of the period, indented by level
        assertTrue(out.contains("[1] cfitemid=CF01 #1101, number=CF01, name=\u3000\u3000Sales, yearamount=40,"), out);
        // a first-period book offers only the end; an ended book nothing
        assertTrue(shows[2].contains("endinit enabled") && shows[2].contains("new disabled"), out);
        assertTrue(shows[3].contains("endinit disabled") && shows[3].contains("new disabled"), out);
        // Org 104's book has no cash-flow start period.
        assertTrue(out.contains("tip: 当前账簿未设置“现金流量启用期间”，请先到会计账簿上设置“现金流量启用期间”后再进行现金流量初始化。\nreport query refused"), out);
        // Org 105 has no book of the chosen book type.
        assertTrue(out.contains("tip: 核算组织和账簿类型对应的账簿找不到。\nreport query refused"), out);
    }

    @Test
    void newAndEditOpenTheEntryDialogWithTheItemOrTheRowButNotForSummaryInOutNetProfitItemsOrWithoutPermission() {
        // Turns the original-currency parameter on for org 101 and filters on supplier 612. It
        // then tries edit on summary row 0, new on rows 2, 3 and 1, and edit again after the
        // dialog closes. Sessions as users 2 and 3 check permissions.
        String out = Runner.run("sql INSERT INTO t_bos_sysparam VALUES ('83bfebc8000017ac', 101, 'cforicurenablestate', 'true')\n" + OPEN
            + "filter comassist1.id 612\nsearch\n" + ROWS + "row reportlistap 0\nitem edit\nrow reportlistap 2\nitem new\nrow reportlistap 3\nitem new\n"
            + "row reportlistap 1\nitem new\nopen gl_initcashflowassgrp kd.fi.gl.report.init.InitCashFlowAssgrpInfo\nclose\nitem edit\nuser 2\n"
            + search(103) + ROWS + "item new\nuser 3\nitem edit\n");
        // With original currencies on, the currency list offers all currencies and the base
        // currency before the single currencies.
        assertTrue(out.contains("combo currency items [allcurrency 所有币种, basecurrency 综合本位币, 1 Yuan, 2 Dollar]"), out);
        // Row 0 is a summary item.
        assertTrue(out.contains("tip: 非明细现金流量项目不支持录入初始化数据。"), out);
        // Row 2 (item 1102) flows both in and out.
        assertTrue(out.contains("tip: 现金流向为流入流出的现金流量项目不支持录入初始化数据。"), out);
        // Row 3 (item 1104) is the net profit item.
        assertTrue(out.contains("tip: 净利润现金流量项目不支持录入初始化数据。"), out);
        // new takes the dimension chosen in the filter, edit the row's
        assertTrue(out.contains("form shown: gl_initcashflowassgrp (Modal) params {itemDTO={\"orgId\":101,\"bookTypeId\":11,\"oriCurrencyId\":null,"
            + "\"localCurrencyId\":1,\"itemMasterId\":1101,\"assgrpId\":null,\"yearAmount\":null,\"yearAmountFor\":null,\"oriCurrencyEnabled\":true,"
            + "\"isModified\":false,\"commassistKeyValueMap\":{\"comassist1\":612}}}"), out);
        // Closing the dialog refreshes the report.
        assertTrue(out.contains("closed: gl_initcashflowassgrp\nreport refreshed"), out);
        // Edit passes row 1's currency, amounts and supplier 611, in edit mode.
        assertTrue(out.contains("\"oriCurrencyId\":1,\"localCurrencyId\":1,\"itemMasterId\":1101,\"assgrpId\":0,\"yearAmount\":40,\"yearAmountFor\":40,"
            + "\"oriCurrencyEnabled\":true,\"isModified\":true,\"commassistKeyValueMap\":{\"comassist1\":611}}}"), out);
        // User 2 lacks the new permission on org 103.
        assertTrue(out.contains("error: 您没有“现金流量初始化”的“新增”权限，请联系管理员。"), out);
        // User 3 lacks the adjustment permission that edit needs.
        assertTrue(out.contains("error: 很抱歉！您没有[现金流量项目列表]的操作[调整]的功能权限，请联系管理员。"), out);
    }

    @Test
    void deletesFlagTheSelectedRowsOrAllOnlyAfterTheConfirmationAndWithThePermission() {
        // Runs delete with nothing selected, then on row 1 cancelled and then confirmed, then on
        // rows 0 and 1 as user 2, and finally delete all as user 1.
        String out = Runner.run(OPEN + "search\n" + ROWS + "item delete\nselectrows reportlistap 1\nitem delete\nanswer Cancel\nitem delete\n"
            + "answer OK\nsql SELECT fid, ftabdelete FROM t_gl_initcashflow\nselectrows reportlistap 0 1\nitem delete\nuser 2\nanswer Yes\nuser 1\n"
            + "item deleteall\nanswer OK\nsql SELECT fid, ftabdelete FROM t_gl_initcashflow\n");
        assertTrue(out.contains("tip: 没有选中行。"), out);
        assertTrue(out.contains("confirm (OKCancel): 确认删除核算维度和本年累计。"), out);
        // only the selected row's dimension value of the item goes
        assertTrue(out.contains("fid=9001, ftabdelete=1\nfid=9002, ftabdelete=0\nfid=9003, ftabdelete=0"), out);
        // Selecting the summary row asks whether to delete every dimension value under that item.
        assertTrue(out.contains("confirm (YesNo): 选中现金流量项目点击删除，会删除该现金流量项目下所有核算维度的值，是否删除？"), out);
        // User 2 answers yes but lacks the delete permission.
        assertTrue(out.contains("error: 很抱歉！您没有[现金流量初始化]的操作[删除]的功能权限，请联系管理员。"), out);
        // Delete all also flags row 9002, while row 9003 stays unflagged.
        assertTrue(out.contains("fid=9001, ftabdelete=1\nfid=9002, ftabdelete=1\nfid=9003, ftabdelete=0"), out);
    }

    @Test
    void initializationEndsAndIsReversedForTheBookOrInBatchForTheOrgsPicked() {
        // Sets original currency on for org 101 and makes the end operation fail with an
        // imbalance. It then ends and reverses, batch-ends orgs 101 and 105, and batch-reverses
        // org 102. Finally it tries end and reverse as user 2.
        String out = Runner.run("sql INSERT INTO t_bos_sysparam VALUES ('83bfebc8000017ac', 101, 'cforicurenablestate', 'true')\n" + OPEN
            + "search\nopresult closeinitcashflow fail netIncreaseImbalance=true 净增加额不平衡。\nitem endinit\nsearch\n"
            + "item endinit\nitem reverseinit\nitem batchinit\nreturn rows 101 105\n"
            + "item batchreserveinit\nreturn rows 102\nuser 2\nitem endinit\nitem reverseinit\n");
        // an end refused for a net increase imbalance shows why, and the next query outputs the imbalance
        assertTrue(out.contains("refused\noperation result (null): failed: 净增加额不平衡。\nreport refreshed\n")
            && out.contains("custom params {outputflagvalue=true, oricurrency=basecurrency}"), out);
        // with original currencies no currency chosen queries the base currency
        assertTrue(out.contains("custom params {outputflagvalue=false, oricurrency=basecurrency}"), out);
        // After the refused end, the next end on book 501 succeeds.
        assertTrue(out.contains("operation closeinitcashflow on gl_endinit ids [501] options {}\nsuccess: 结束初始化成功。"), out);
        assertTrue(out.contains("operation anticloseinitcashflow on gl_endinit ids [501] options {}\nsuccess: 反初始化成功。"), out);
        // the end offers the books not ended that have a start period; the reverse the ended ones still in their start period
        assertTrue(out.contains("list bos_org filters [id in [101, 103]] multi"), out);
        assertTrue(out.contains("list bos_org filters [id in [102]] multi"), out);
        // In the batch, org 101 succeeds and Org E fails because it has no book.
        assertTrue(out.contains("message: 成功：1条，失败：1条。\nOrg E：没有该账簿类型的账簿。"), out);
        // The batch reverse on org 102 acts on book 502.
        assertTrue(out.contains("operation anticloseinitcashflow on gl_endinit ids [502] options {}\nsuccess: 反初始化成功。"), out);
        assertTrue(out.contains("error: 无“结束初始化”的功能权限，不能进行“现金流量初始化>结束初始化”操作，请联系管理员。"), out);
        assertTrue(out.contains("error: 无“反初始化”的功能权限，不能进行“现金流量初始化>反初始化”操作，请联系管理员。"), out);
    }

    @Test
    void importOpensTheImportFormsAndTheExportWritesTheTemplateLayoutOrSaysThereIsNothing() throws Exception {
        // Downloads the template, imports, exports for org 101 and then org 103, and repeats
        // import and export as user 2.
        String out = Runner.run(OPEN + "search\nitem template\nitem import\nitem exportexcelbytemplate\n" + search(103)
            + "item exportexcelbytemplate\nuser 2\nitem import\nitem exportexcelbytemplate\n");
        assertTrue(out.contains("form shown: bos_importtemplate (Modal) params {bindEntityId=gl_initcashflow}"), out);
        assertTrue(out.contains("form shown: bos_importstart (Modal) params {BillFormId=gl_initcashflow, ListName=现金流量初始化,"
            + " RealPermissionEntityId=gl_initcashflowitem, ImportPlugin=kd.fi.gl.formplugin.cashflow.CashFlowComAssistImportPlugin}"), out);
        // Org 103 has nothing to export.
        assertTrue(out.contains("message: 没有任何数据可导出。"), out);
        assertTrue(out.contains("error: 无“现金流量初始化”的操作“导入”的功能权限，请联系管理员。"), out);
        assertTrue(out.contains("error: 无“现金流量初始化”的“导出”权限，请联系管理员。\nitem exportexcelbytemplate cancelled"), out);
        // Reads the first export's download link and opens it as a workbook.
        Matcher url = Pattern.compile("url opened: (\\S+)").matcher(out);
        assertTrue(url.find(), out);
        try (InputStream in = new URL(url.group(1)).openStream(); XSSFWorkbook book = new XSSFWorkbook(in)) {
            Sheet sheet = book.getSheetAt(0);
            // captions, field keys, then a row a stored amount: org, book type, item, common dimension, 8 x 3 dimension cells, amount
            assertEquals(4, sheet.getPhysicalNumberOfRows());
            Row keys = sheet.getRow(1);
            // The fourth cell of the key row names the common-dimension field.
            assertEquals("comassist1.number", keys.getCell(3).getStringCellValue());
            Row first = sheet.getRow(2);
            // The first data row starts with A and has supplier number S1 in its fourth cell.
            assertEquals("A", first.getCell(0).getStringCellValue());
            assertEquals("S1", first.getCell(3).getStringCellValue());
            // at the book's currency precision, half to even
            assertEquals("40.12", first.getCell(first.getLastCellNum() - 1).getStringCellValue());
        }
        // No step of the import or export raises an exception.
        assertFalse(out.contains("exception"), out);
    }

    @Test
    void deleteAllNeedsTheDeletePermission() {
        // User 2 confirms delete all without holding the delete permission.
        String out = Runner.run(OPEN + "search\nuser 2\nitem deleteall\nanswer OK\nsql SELECT fid, ftabdelete FROM t_gl_initcashflow\n");
        // The transcript ends with the error and all three rows still unflagged.
        assertTrue(out.endsWith("error: 很抱歉！您没有[现金流量初始化]的操作[删除]的功能权限，请联系管理员。\n> sql SELECT fid, ftabdelete FROM t_gl_initcashflow\n"
            + "fid=9001, ftabdelete=0\nfid=9002, ftabdelete=0\nfid=9003, ftabdelete=0\n"), out);
    }
}
