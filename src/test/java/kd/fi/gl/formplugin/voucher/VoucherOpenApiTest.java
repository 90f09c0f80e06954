/*
 * Drives the open-API host through Runner.run scripts against the vouchers of voucherlist.json and
 * checks the printed responses as text. QUERY is a paged entry-level query template, SAVE is a
 * prefix for a JSON batch of vouchers, and LIST is a prefix for a JSON request to
 * VoucherListQueryService. Each test appends its arguments and newline-separated commands to DATA.
 * Assertions match output fragments with contains or endsWith, so the order of commands in a
 * script decides the order of the expected lines.
 */
package kd.fi.gl.formplugin.voucher;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Runner;

/**
 * The open API on the vouchers of voucherlist.json: 总部 and 分部's main books share the common dimension 客户, their book
 * type 2 has 供应商. The runner plays the open-API host (apiquery, apisave, apilist).
 */
class VoucherOpenApiTest {

    private static final String DATA = "data data/voucherlist.json\n";

    /**
     * The %d slot takes the start row and 3 is the page size. Because the field list reaches into
     * entries, a page counts entry rows rather than vouchers, and the filter keeps only orgs 101
     * and 102.
     */
    private static final String QUERY = "apiquery gl_voucher "
        + "%d 3 billno,org.number,booktype.number,entries.id,entries.comassist1.number {\"property\":\"org\",\"cp\":\"in\",\"value\":[101,102]}\n";

    private static final String SAVE = "apisave gl_voucher ";

    private static final String LIST = "apilist kd.fi.gl.formplugin.voucher.service.VoucherListQueryService ";

    @Test
    void queriesPagesOfEntryRowsWithTheirDimensionNumbers() {
        // The two pages start at row 0 and row 3. The first page holds entries 90071, 90061 and
        // 90051. The second resumes at the fourth row, 90052, so 预-0001 is split across both
        // pages.
        String out = Runner.run(DATA + String.format(QUERY, 0) + String.format(QUERY, 3));
        // three entry rows a page, the latest vouchers first, each voucher's rows in sequence (a page may end inside one); the query's total
        assertTrue(out.contains("api response (application/json): {\"status\":true,\"errorCode\":\"0\",\"message\":null,\"data\":{\"rows\":["
            + "{\"billno\":\"副-0002\",\"org_number\":\"HQ\",\"booktype_number\":\"02\",\"entries\":[{\"id\":90071,\"comassist1_number\":\"S01\"}]},"
            + "{\"billno\":\"副-0001\",\"org_number\":\"HQ\",\"booktype_number\":\"02\",\"entries\":[{\"id\":90061,\"comassist1_number\":\"S01\"}]},"
            + "{\"billno\":\"预-0001\",\"org_number\":\"BR\",\"booktype_number\":\"02\",\"entries\":[{\"id\":90051,\"comassist1_number\":\"S01\"}]}],"), out);
        // The second page ends with the two rows of 记-0002, and its totalCount of 12 covers the
        // whole query, not just the two vouchers on this page.
        assertTrue(out.contains("\"rows\":[{\"billno\":\"预-0001\",\"org_number\":\"BR\",\"booktype_number\":\"02\",\"entries\":[{\"id\":90052,"
            + "\"comassist1_number\":\"S01\"}]},{\"billno\":\"记-0002\",\"org_number\":\"BR\",\"booktype_number\":\"01\",\"entries\":["
            + "{\"id\":90041,\"comassist1_number\":\"C01\"},{\"id\":90042,\"comassist1_number\":\"C02\"}]}],\"totalCount\":12}}\n"), out);
    }

    @Test
    void savesABatchOnlyWithOneCommonDimensionGroup() {
        // The first batch holds API-1 and API-2 with known orgs, and API-5 with the unknown org
        // XX. The second batch mixes HQ's book types 01 and 02, whose common dimensions differ, so
        // it is refused whole.
        String out = Runner.run(DATA + SAVE + "[{\"billno\":\"API-1\",\"org\":{\"number\":\"HQ\"},\"booktype\":{\"number\":\"01\"},"
            + "\"period\":{\"number\":\"202402\"},\"entries\":[{\"account\":{\"number\":\"1001\"},\"debitlocal\":5},"
            + "{\"account\":{\"number\":\"6001\"},\"creditlocal\":5,\"comassist1\":{\"number\":\"C01\"}}]},"
            + "{\"billno\":\"API-2\",\"org\":{\"number\":\"BR\"},\"booktype\":{\"number\":\"01\"}},"
            + "{\"billno\":\"API-5\",\"org\":{\"number\":\"XX\"},\"booktype\":{\"number\":\"01\"}}]\n"
            + SAVE + "[{\"billno\":\"API-3\",\"org\":{\"number\":\"HQ\"},\"booktype\":{\"number\":\"01\"}},"
            + "{\"billno\":\"API-4\",\"org\":{\"number\":\"HQ\"},\"booktype\":{\"number\":\"02\"}}]\n"
            + "sql SELECT fbillno, forgid FROM t_gl_voucher WHERE fbillno LIKE 'API%'\n"
            + "sql INSERT INTO t_bd_billparam VALUES ('83bfebc8000017ac', 'fi.gl.voucher.entryredundantfilter', 'true')\n" + String.format(QUERY, 0));
        assertTrue(out.contains("api saved gl_voucher [1000"), out);
        // The XX refusal is printed before the batch's save line, and API-1 and API-2 are still
        // stored, so one bad voucher does not stop the rest of its batch from being saved.
        assertTrue(out.contains("api refused: 字段“org”的number“XX”不存在。\napi saved gl_voucher [1000"), out);
        assertTrue(out.contains("api refused: 本批次导入数据的公共维度不一致。\n"), out);
        // The SQL lists API-1 with org 101 followed by API-2 with org 102.
        assertTrue(out.contains("fbillno=API-1, forgid=101\nfbillno=API-2, forgid=102\n"), out);
        // the saved rows carry the header's org and period and the common dimension found by number; an empty one reads as none
        assertTrue(out.contains("\"rows\":[{\"billno\":\"API-1\",\"org_number\":\"HQ\",\"booktype_number\":\"01\",\"entries\":["
            + "{\"id\":1000015,\"comassist1_number\":null},{\"id\":1000016,\"comassist1_number\":\"C01\"}]}],"), out);
    }

    @Test
    void countsAndPagesVouchersAsNestedMaps() {
        // There are four requests: the full one with a limit of 1, one with an empty bookTypeIds,
        // one without selectFields, and one spanning book types 1 and 2, whose charts have
        // different common dimensions. Each of the last three draws a distinct error code.
        String out = Runner.run(DATA + LIST + "{\"orgIds\":[101,102],\"bookTypeIds\":[1],\"periodIds\":[202401,202402],"
            + "\"selectFields\":{\"billno\":\"\",\"org\":{\"number\":\"\"},\"entries\":{\"debitlocal\":\"\",\"edescription\":\"\",\"account\":{\"number\":\"\"}}},"
            + "\"filters\":[{\"property\":\"billstatus\",\"cp\":\"in\",\"value\":[\"B\",\"C\"]}],\"orderBy\":\"billno asc\",\"start\":0,\"limit\":1}\n"
            + LIST + "{\"orgIds\":[101],\"bookTypeIds\":[],\"periodIds\":[202401],\"selectFields\":{\"billno\":\"\"}}\n"
            + LIST + "{\"orgIds\":[101],\"bookTypeIds\":[1],\"periodIds\":[202401]}\n"
            + LIST + "{\"orgIds\":[101,102],\"bookTypeIds\":[1,2],\"periodIds\":[202401],\"selectFields\":{\"billno\":\"\"}}\n");
        // submitted and audited: 总部's 记-0001, 分部's 记-0001 and 记-0002; one entry row a page, by number, with its account
        assertTrue(out.contains("api count: 6, bills: 3\napi rows: [{\"billno\":\"记-0001\",\"org\":{\"number\":\"HQ\"},\"entries\":{\"edescription\":\"收到货款\","
            + "\"debitlocal\":100,\"account\":{\"number\":\"1001\"}}}]\n"), out);
        assertTrue(out.contains("api refused: VOUCHER_LIST_ERR_002 Book type cannot be empty. \n"), out);
        assertTrue(out.contains("api refused: VOUCHER_LIST_ERR_004 Select fields cannot be empty. \n"), out);
        assertTrue(out.endsWith("api refused: VOUCHER_LIST_ERR_005 The common dimensions of the chart of accounts corresponding to the selected "
            + "organization and ledger are inconsistent. Please re-filter.\n"), out);
    }
}
