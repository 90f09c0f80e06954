/*
 * Tests for the voucher list, each written as one script for the scripted host: Runner.run loads
 * the voucher data, applies SQL-inserted parameters and permissions, opens the list and runs
 * filters, searches, pages, selections and operations, then returns the whole printed transcript.
 * Each test checks that transcript with contains or endsWith assertions. The data load must come
 * first, and each parameter insert only affects the commands after it in the script. Opening the
 * list again after changing the user or caller parameters reloads it under the new conditions, so
 * one script can compare several cases.
 */
package kd.fi.gl.formplugin.voucher;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Runner;

/**
 * The voucher list (gl_voucherlist, VoucherList) on voucherlist.json: 总部 (101) has 记-0001 (audited, 2024-01) and 记-0002
 * (draft, 2024-02) in its main book, 副-0001/副-0002 in book type 2; 分部 (102) has 记-0001 (a balance carry-over) and 记-0002
 * (submitted) in its main book and 预-0001 (budget account 8001) in its disabled book of type 2.
 */
class VoucherListTest {

    /**
     * Every test starts its script with this line, so the orgs, books and vouchers named in the
     * class comment exist before the list is opened.
     */
    private static final String DATA = "data data/voucherlist.json\n";

    /**
     * Repeating this command later in a script opens the list again under the user and parameters
     * set by the commands before it.
     */
    private static final String LIST = "list gl_voucherlist\n";

    /**
     * Format with the parameter key and its value. The insert is itself a script command, so it
     * only applies to the commands that follow it.
     */
    private static final String PARAM = "sql INSERT INTO t_bd_billparam VALUES ('83bfebc8000017ac', '%s', '%s')\n";

    /**
     * Without the batch-size parameter, rows come in voucher-id order (9001 HQ 记-0001, 9002 HQ
     * 记-0002, 9003 BR 记-0001, 9004 BR 记-0002). With a batch size of one, 分部 comes first and the
     * latest voucher leads: 9004, 9003, 9002, 9001.
     */
    @Test
    void searchesPagesAndTotalsOverTwoOrgs() {
        // Commands take the form "page N size". Two page sizes are used on the same search to show
        // that paging does not carry over between sizes, and select all and export run after
        // paging to show they ignore the current page.
        String out = Runner.run(DATA + String.format(PARAM, "fi.gl.voucher.list.multiorgquery.batchsize", "1") + LIST
            + "filter org.id 101 102\nsearch\npage 1 3\ncount\ntotals\npage 2 3\npage 2 4\npage 3 3\nselect all\nop uplinkbill\nexport\n"
            + String.format(PARAM, "fi.gl.voucher.list.withoutentryorder", "true") + "sort entries.debitlocal asc\n"
            + String.format(PARAM, "fi.gl.voucher.list.enhanceorder", "true") + String.format(PARAM, "fi.gl.voucher.sort.orglimit", "1")
            + "sort billno desc\n");
        // the panel defaults to the user's org, its main book type and this month; the query keeps to the orgs and book types
        assertTrue(out.contains("filter panel: [org.name (org.name) items [总部=101, 分部=102] default [101], booktype.name (booktype.name) "
            + "items [主账簿=1, 副账簿=2] default [1], bookeddate (bookeddate) default [865760366578131968], billstatus (billstatus)]"), out);
        // The search adds an entries.comassist1 condition whose values depend on the orgs: 101 and
        // 102 give [501, 502], 101 alone gives [501], and 102 alone gives [502], as the later
        // tests show.
        assertTrue(out.contains("filters [org.id in [101, 102], booktype.id in [1], entries.comassist1 in [501, 502]]\n  [0] billno=记-0001, org.number=HQ"), out);
        // pages of entry rows over two orgs in batches of one org: 分部 first (orgs descending), the latest vouchers first,
        // page 2 resumes inside 分部 where page 1 ended
        assertTrue(out.contains("page 1 of 3 rows\nquery gl_voucher fields [billno, org.number, period.number, entries.edescription, "
            + "entries.account.number, entries.debitlocal, entries.creditlocal] filters [org.id in [101, 102], booktype.id in [1], "
            + "entries.comassist1 in [501, 502]]\n  [0] billno=记-0002, org.number=BR, period.number=202402, entries.edescription=销售收入, entries.account.number=1001, "
            + "entries.debitlocal=70, entries.creditlocal=0\n  [1] billno=记-0002, org.number=BR, period.number=202402, "
            + "entries.edescription=销售收入, entries.account.number=6001, entries.debitlocal=0, entries.creditlocal=70\n"
            + "  [2] billno=记-0001, org.number=BR, period.number=202401"), out);
        // Four main-book vouchers with two rows each give 8 rows and 4 bills. The debits are 100 +
        // 50 + 70 + 30 = 250, and the credits match.
        assertTrue(out.contains("> count\ncount: 8 rows, 4 bills\n> totals\ntotals: [entries.debitlocal=250, entries.creditlocal=250]\n"), out);
        // Page 2 with size 3 holds rows 4 to 6. Row 4 is the second row of BR 记-0001, the credit
        // of 30, and rows 5 and 6 start the first HQ voucher.
        assertTrue(out.contains("page 2 of 3 rows\nquery gl_voucher fields [billno, org.number, period.number, entries.edescription, "
            + "entries.account.number, entries.debitlocal, entries.creditlocal] filters [org.id in [101, 102], booktype.id in [1], "
            + "entries.comassist1 in [501, 502]]\n  [0] billno=记-0001, org.number=BR, period.number=202401, entries.edescription=余额结转, "
            + "entries.account.number=6001, entries.debitlocal=0, entries.creditlocal=30\n  [1] billno=记-0002, org.number=HQ"), out);
        // another page size resumes from none of these pages: its page 2 holds rows 5 to 8
        assertTrue(out.contains("page 2 of 4 rows\nquery gl_voucher fields [billno, org.number, period.number, entries.edescription, "
            + "entries.account.number, entries.debitlocal, entries.creditlocal] filters [org.id in [101, 102], booktype.id in [1], "
            + "entries.comassist1 in [501, 502]]\n  [0] billno=记-0002, org.number=HQ, period.number=202402, entries.edescription=零星收入, "
            + "entries.account.number=1001"), out);
        // Page 3 with size 3 holds only rows 7 and 8, the two rows of HQ 记-0001, because 8 rows do
        // not fill a third page of three.
        assertTrue(out.contains("page 3 of 3 rows\nquery gl_voucher fields [billno, org.number, period.number, entries.edescription, "
            + "entries.account.number, entries.debitlocal, entries.creditlocal] filters [org.id in [101, 102], booktype.id in [1], "
            + "entries.comassist1 in [501, 502]]\n  [0] billno=记-0001, org.number=HQ, period.number=202401, entries.edescription=收到货款, "
            + "entries.account.number=1001"), out);
        // select all and export take every row of the search, not the page's
        assertTrue(out.contains("selected all: 8 rows\n> op uplinkbill\ntip: 没有协同凭证。\noperation uplinkbill on gl_voucher ids "
            + "[9004, 9004, 9003, 9003, 9002, 9002, 9001, 9001] options {}\n"), out);
        // The export starts with the same BR row as page 1, so it keeps the search order rather
        // than the order of the last page shown.
        assertTrue(out.contains("exported 8 rows\n  [0] billno=记-0002, org.number=BR"), out);
        // an entry field sorted in memory (entry sorts left out of the query): each voucher's rows by it
        assertTrue(out.contains("sorted by entries.debitlocal asc\nquery gl_voucher fields [billno, org.number, period.number, entries.edescription, "
            + "entries.account.number, entries.debitlocal, entries.creditlocal] filters [org.id in [101, 102], booktype.id in [1], "
            + "entries.comassist1 in [501, 502]]\n  [0] billno=记-0001, org.number=HQ, period.number=202401, entries.edescription=收到货款, "
            + "entries.account.number=6001, entries.debitlocal=0"), out);
        // sorting by number over more orgs than the parameter allows is refused
        assertTrue(out.endsWith("sorted by billno desc\nexception: KDBizException: 凭证排序的组织数量不能超过1个，期间数量不能超过12个。\n"), out);
    }

    /**
     * With one org there are no batches, and entry rows come in voucher-id order.
     */
    @Test
    void pagesEntryRowsOfOneOrgWithItsEntryFilter() {
        // Account 1001 matches one row per voucher, so with a page size of 1, page 2 is the 1001
        // row of the second voucher, 记-0002.
        String out = Runner.run(DATA + LIST + "filter entries.account.number 1001\nsearch\npage 2 1\n");
        // one org (vouchers by id): a page of one entry row, only rows of the account
        assertTrue(out.endsWith("page 2 of 1 rows\nquery gl_voucher fields [billno, org.number, period.number, entries.edescription, "
            + "entries.account.number, entries.debitlocal, entries.creditlocal] filters [org.id in [101], booktype.id in [1], "
            + "entries.account.number in [1001], entries.comassist1 in [501]]\n  [0] billno=记-0002, org.number=HQ, period.number=202402, entries.edescription=零星收入, "
            + "entries.account.number=1001, entries.debitlocal=50, entries.creditlocal=0\n"), out);
    }

    /**
     * The required fields (org, book type, booked date) are the only ones rejected when joined by
     * OR. Switching the orquery parameter off makes the same scheme pass, because its rows are
     * then joined with AND.
     */
    @Test
    void refusesOrSearchesOnRequiredFieldsAndNarrowsPickers() {
        // Scheme rows are written as field, value, logic, left bracket, right bracket, with "-"
        // meaning none. The second scheme opens a bracket on the account row and closes it on the
        // description row.
        String out = Runner.run(DATA + LIST + "schemerow org.id 101 or - -\nschemerow vouchertype.id 5 and - -\nsearch\n"
            + "schemerow org.id 101 and - -\nschemerow account.id 1001 or ( -\nschemerow entries.edescription x and - )\nsearch\n"
            + "filter org.id 102\nfilterf7 booktype.id\nfilter org.name 总部\nfilter booktype.name 主账簿\nfilterf7 account.number\n"
            + "filterf7 period.number\nfilterf7 org.number\n" + String.format(PARAM, "fi.gl.voucher.list.orquery", "false")
            + "schemerow org.id 101 or - -\nschemerow vouchertype.id 5 and - -\nsearch\n");
        // This exception comes from the first scheme, where the org row is joined by OR to the
        // voucher-type row.
        assertTrue(out.contains("> search\nexception: KDBizException: “核算组织”、“账簿类型”、“记账日期”作为必录条件不能与其他条件使用或者组合。\n"), out);
        // an OR among other fields passes; account values lose their ids
        assertTrue(out.contains("scheme values: [{FieldName=[org.id], Compare=[67], Value=[101], Id=[101], Logic=[0], Left=[], Right=[]}, "
            + "{FieldName=[account.id], Compare=[67], Value=[1001], Logic=[1], Left=[(], Right=[]}"), out);
        // an org chosen by name: accounts of its book's account table, periods of its book's period type; orgs it may see
        assertTrue(out.contains("filter f7 account.number list bd_accountview filters [createorg = 101, accounttable = 301]\n"
            + "  1001 #1001 库存现金\n  6001 #6001 主营业务收入\n>"), out);
        // With 总部 chosen by name, the period picker is limited to the period type of that org's
        // book.
        assertTrue(out.contains("filter f7 period.number list bd_period filters [periodtype = 1]\n  202401"), out);
        // The org picker lists only orgs the user may see, here both 101 and 102.
        assertTrue(out.contains("filter f7 org.number list bos_org filters [id in [101, 102]]"), out);
        // The book-type picker was opened while org 102 was filtered and still lists both types,
        // including the type of 分部's disabled book.
        assertTrue(out.contains("filter f7 booktype.id list bd_accountbookstype filters [id in [1, 2]]\n  01 #1 主账簿\n  02 #2 副账簿\n"), out);
        // "or" closed by the parameter: the rows are joined with "and", so the search passes
        assertTrue(out.contains("> search\nquery by or closed\nsearch values: ") && out.contains("Value=[101], Id=[101], Logic=[0]"), out);
    }

    /**
     * Callers that pass source GLUtil supply the defaults and the first-load filter. The same
     * script then compares users with and without an org permission.
     */
    @Test
    void callersOpenItWithTheirDefaultsAndFilter() {
        // The same caller parameters are used twice, before and after the permission insert, so
        // the permission row is the only difference between the two results.
        String caller = "param source GLUtil\nparam org 0\nparam filter {\"property\":\"billno\",\"cp\":\"=\",\"value\":\"记-0001\"}\n";
        // The parameters before the first LIST give org 102, book type 1, status C and a January
        // date range. These should become the panel defaults checked below.
        String out = Runner.run(DATA + "param source GLUtil\nparam org 102\nparam booktype 1\nparam status C\n"
            + "paramjson bookeddate [\"2024-01-01\",\"2024-01-31\"]\nparam filter {\"property\":\"billno\",\"cp\":\"=\",\"value\":\"记-0001\"}\n"
            + LIST + "filter billno 记-0001\nsearch\nparam org 0\n" + LIST + "user 2\n" + LIST + caller + LIST
            + "sql INSERT INTO t_perm_userorg VALUES (1, 2, 101, 'gl_voucher', '47150e89000000ac')\n" + caller + LIST);
        // The caller's date pair and status become panel defaults as given, and book type 1 is the
        // default for the org it names.
        assertTrue(out.contains("default [102], booktype.name (booktype.name) items [主账簿=1, 副账簿=2] default [1], "
            + "bookeddate (bookeddate) default [2024-01-01, 2024-01-31], billstatus (billstatus) default [C]]"), out);
        // the caller's filter on first load; once the user filters a column, the panel's with the column's
        assertTrue(out.contains("filters [billno = 记-0001, entries.comassist1 in [502]]\n  [0] billno=记-0001, org.number=HQ"), out);
        // After the user filters the billno column, the query carries every panel condition plus
        // billno. The comassist1 condition follows org 102 and is [502].
        assertTrue(out.contains("> filter billno 记-0001\nquery gl_voucher fields [billno, org.number, period.number, entries.edescription, "
            + "entries.account.number, entries.debitlocal, entries.creditlocal] filters [org.id in [102], booktype.id in [1], "
            + "bookeddate >= 2024-01-01, bookeddate <= 2024-01-31, billstatus = C, billno = 记-0001, entries.comassist1 in [502]]\n"
            + "  [0] billno=记-0001, org.number=BR"), out);
        // org "0" is no org: no default org, so no default book type
        assertTrue(out.contains("filter panel: [org.name (org.name) items [总部=101, 分部=102], booktype.name (booktype.name), bookeddate"), out);
        // a user who may see no org sees no voucher, nor on the caller's path; one who may see HQ sees HQ's
        assertTrue(out.contains("filters [org in [], booktype in []]\n> param source GLUtil\n"), out);
        // Even with the caller's billno filter, a user with no visible org gets an empty org list,
        // so no voucher can match.
        assertTrue(out.contains("filters [billno = 记-0001, org in []]\n> sql INSERT"), out);
        // After the permission insert, user 2 sees only org 101, so only HQ 记-0001 is returned,
        // with both of its rows.
        assertTrue(out.endsWith("filters [billno = 记-0001, org in [101]]\n"
            + "  [0] billno=记-0001, org.number=HQ, period.number=202401, entries.accountingtype=1, entries.edescription=收到货款,"
            + " entries.account.number=1001, entries.debitlocal=100, entries.creditlocal=0\n"
            + "  [1] billno=记-0001, org.number=HQ, period.number=202401, entries.accountingtype=1, entries.edescription=收到货款,"
            + " entries.account.number=6001, entries.debitlocal=0, entries.creditlocal=100\n"), out);
    }

    /**
     * The guards checked are a disabled book for new and copy, selecting more than one voucher for
     * copy, a balance carry-over for copy, and the view fallback when the user lacks the edit
     * right.
     */
    @Test
    void guardsNewCopyAndEdit() {
        // Filtering org 102 with book type 2 reaches 预-0001 in the disabled book. Switching to
        // book type 1 gives 9003 (rows 0–1) and 9004 (rows 2–3).
        String out = Runner.run(DATA + LIST + "filter org.id 102\nfilter booktype.id 2\nsearch\nop new\nselect 0\nop copy\n"
            + "filter booktype.id 1\nsearch\nop new\nselect 0 2\nop copy\nselect 2\nop copy\nselect 0\nop copy\n"
            + "param IgnoreViewPermission true\nlinkquery 9001 9004\nuser 2\n" + LIST + "select 0\nop modify\nop view\n");
        // The new-voucher check uses the filtered org and book type, before any row is selected.
        assertTrue(out.contains("> op new\nerror: 当前选择的组织和账簿类型的账簿已经禁用，不能新增凭证。\nopening gl_voucher cancelled\n"), out);
        assertTrue(out.contains("> op copy\nerror: 当前选择凭证的账簿已经禁用，不能复制。\nopening gl_voucher cancelled\n"), out);
        // After switching to the enabled main book, the new form receives the filtered book type.
        assertTrue(out.contains("> op new\nform shown: gl_voucher (MainNewTabPage) params {booktype=1}\n"), out);
        // Rows 0 and 2 belong to two different vouchers, so copy is refused even though both are
        // in the enabled book.
        assertTrue(out.contains("tip: 只能选择一张凭证进行复制。\noperation copy cancelled\n"), out);
        assertTrue(out.contains("> op copy\ntip: 复制失败，余额结转的凭证不能进行复制操作。\nopening gl_voucher cancelled\n"), out);
        // A copy opens the voucher form on the source voucher's key together with the book type,
        // and the form then builds a new voucher from it.
        assertTrue(out.contains("> op copy\nform shown: gl_voucher (MainNewTabPage) params {booktype=1} pk 9004\n"), out);
        // a link query that ignores view permission: the org and book limits stay off; without the right the bill opens to view
        assertTrue(out.contains("filters [id in [9001, 9004]]\n"), out);
        // User 2 has no modify right, so the modify command opens the voucher in view status
        // instead of refusing it.
        assertTrue(out.contains("> op modify\nform shown: gl_voucher (MainNewTabPage) params {} pk 9001\n  bill status VIEW\n"), out);
        // The view operation is passed the right flag before the form opens.
        assertTrue(out.endsWith("> op view\noperation view on gl_voucher ids [9001] options {ishasright=true}\n"
            + "form shown: gl_voucher (MainNewTabPage) params {} pk 9001\n"), out);
    }

    /**
     * Each command in the script checks its own precondition: reversal needs a single row of a
     * suitable voucher, unaudit may need a confirmation, and attachment management needs a single
     * audited, unarchived voucher plus an org parameter.
     */
    @Test
    void reversesUnauditsAndManagesAttachments() {
        // The attachment parameter is inserted for 102 first and for 101 later. This way the
        // archived 9003 is rejected for archiving alone, and 9001 is first rejected for the
        // missing parameter and then accepted.
        String out = Runner.run(DATA + LIST + "filter org.id 101 102\nsearch\nitem tblreverse\nselect 2\nitem tblreverse\nselect 0\n"
            + "item tblreverse\nop voucheragainst\nop unaudit\nselect 6\nop unaudit\nanswer Yes\nop manageattach\nselect 0 2\n"
            + "op manageattach\nselect 2\nop manageattach\nselect 0\nop manageattach\n"
            + "sql INSERT INTO t_bos_sysparam VALUES ('83bfebc8000017ac', 102, 'addattachtovoucher', 'true')\nselect 4\nop manageattach\n"
            + "sql INSERT INTO t_bos_sysparam VALUES ('83bfebc8000017ac', 101, 'addattachtovoucher', 'true')\nselect 0\n"
            + "op manageattach\nreturn success\n");
        // With no row selected, the first command asks for one row. Row 2 belongs to the draft
        // 9002, which is refused.
        assertTrue(out.contains("> item tblreverse\nmessage: 需选择一行。\n> select 2\n> item tblreverse\nmessage: 记账凭证才允许冲销。\n"), out);
        // Row 0 is the audited 9001, so reversal opens the voucher form with a caption and the id
        // and reverse flag as parameters.
        assertTrue(out.contains("form shown: gl_voucher (MainNewTabPage, caption 凭证-冲销) params {id=9001, isreverse=true}\n"), out);
        assertTrue(out.contains("operation voucheragainst on gl_voucher ids [9001] options {}\nform shown: gl_voucher (MainNewTabPage) params {} pk 9001\n"), out);
        // 9004 is the source of a synchronized voucher: asked first, then unaudited on yes
        assertTrue(out.contains("ids [9001] options {unaudit_syndel_confirm_yes=true}\n"), out);
        // The first unaudit of 9004 is cancelled after the question is shown. The Yes answer then
        // runs the operation with both confirmation options set.
        assertTrue(out.contains("confirm (OKCancel): 存在“凭证协同关系”，执行“反审核”操作会保留目标凭证，是否继续？\noperation unaudit cancelled\n> answer Yes\n"
            + "operation unaudit on gl_voucher ids [9004] options {unaudit_confirm=unaudit_confirm_yes, unaudit_syndel_confirm_yes=true}\n"), out);
        // This tip comes from selecting 9001 before the parameter exists for org 101.
        assertTrue(out.contains("tip: 当前组织未勾选‘已审核凭证允许补充附件’参数，请检查参数配置。\n"), out);
        // The first tip is for rows 0 and 2 (two vouchers), the second for row 2 (draft 9002).
        assertTrue(out.contains("tip: 仅支持单张凭证附件管理。\n") && out.contains("tip: 仅支持审核后的凭证进行附件上传。\n"), out);
        // Row 4 is 9003, which is archived. The parameter was already set for its org 102, so the
        // archive check is what rejects it.
        assertTrue(out.contains("tip: 当前凭证已归档，不允许变更附件信息。\n"), out);
        // The form receives a JSON parameter that carries the voucher's form, attachment panel,
        // status, number, org and id.
        assertTrue(out.contains("form shown: gl_manageattach (Modal) params {params={\"formId\":\"gl_voucher\",\"attachKey\":\"attachmentpanel\","
            + "\"billStatus\":\"C\",\"billNumber\":\"记-0001\",\"org\":101,\"voucherId\":9001}}\n"), out);
        // Closing the attachment form with "success" produces the save message.
        assertTrue(out.endsWith("closed: gl_manageattach returning success\nsuccess: 保存成功。\n"), out);
    }

    /**
     * Viewing invoices needs exactly one non-draft voucher. Several rows of the same voucher count
     * as one, which is why rows 0 and 1 (both 9001) succeed.
     */
    @Test
    void opensSingleVoucherViewsTracesAndLedgers() {
        // The brokennumbercheck and tracebizvoucher commands are run before and after enabling the
        // event library parameter for 101, so both the refusal and the list are checked.
        String out = Runner.run(DATA + LIST + "filter org.id 101 102\nsearch\nitem viewinvoice\nselect 0 4\nitem viewinvoice\nselect 2\n"
            + "item viewinvoice\nselect 0 1\nitem viewinvoice\nop imagereview\nop traceimageview\nop showelecreceipt\nitem tracebizvoucher\n"
            + "sql INSERT INTO t_bos_sysparam VALUES ('83bfebc8000017ac', 101, 'enablebizvoucher', 'true')\nitem tracebizvoucher\n"
            + "item brokennumbercheck\nlink account_number 0\nlink account_number 3\nitem printsetting\nop printpreview\nop uplinkbill\n"
            + "select 4\nop traceimageview\nsearch\nitem viewinvoice\n");
        // No row is selected yet at this point.
        assertTrue(out.contains("> item viewinvoice\ntip: 请选择要执行的数据。\n"), out);
        // The first tip is for rows 0 and 4 (9001 and 9003), the second for row 2 (draft 9002).
        assertTrue(out.contains("tip: 仅支持单张凭证查看“发票”。\n") && out.contains("tip: 暂存凭证不支持查看“发票”。\n"), out);
        // two bills with invoices: a navigation page over both
        assertTrue(out.contains("tip: 应收单AR-81:单据没有关联发票。\nform shown: gl_invoicecloudpage (MainNewTabPage) params {invoiceNavParam=invoiceNav_9001}\n"), out);
        // Both selected rows belong to 9001, so the id is passed once per row.
        assertTrue(out.contains("operation imagereview on gl_voucher ids [9001, 9001]"), out);
        // 9001 is not archived, so the archived-image view is cancelled.
        assertTrue(out.contains("tip: 凭证暂未归档，无法查看归档影像。\noperation traceimageview cancelled\n"), out);
        assertTrue(out.contains("form shown: gl_elecreceipt (MainNewTabPage) params {voucherid=9001}\n"), out);
        // This is printed before the enable parameter exists for org 101.
        assertTrue(out.contains("message: 存在未打开事件库的组织，无法联查。\n"), out);
        // With the parameter on, the business vouchers are listed by the selected voucher's id.
        assertTrue(out.contains("form shown: bos_list (MainNewTabPage) params {}\n  list ai_bizvoucher filters [glvoucher in [9001]] single\n"), out);
        // The broken-number check gets one org, book type and period entry per searched org, plus
        // each org's book.
        assertTrue(out.contains("form shown: gl_vouchernolist (MainNewTabPage) params {check_broken_origin_form=origin_form_vch_list, "
            + "orgBookTypePeriodList=[{\"org\":101,\"booktype\":1,\"period\":202402},{\"org\":102,\"booktype\":1,\"period\":202402}], "
            + "orgAndBooksForPointList=[{\"org\":101,\"book\":401},{\"org\":102,\"book\":402}]}\n"), out);
        // a row's link selects it and drills into the ledger of its entry
        assertTrue(out.contains("form shown: gl_rpt_subledger (MainNewTabPage) params {} filter {orgs=[101], booktype=1, startperiod=202401, "
            + "endperiod=202401, accounttable=301, account=1001, currency=1}\n"), out);
        // Row 3 is the second row of 9002, so the drill uses that voucher's period and its account
        // 6001.
        assertTrue(out.contains("> link account_number 3\nform shown: gl_rpt_subledger (MainNewTabPage) params {} filter {orgs=[101], "
            + "booktype=1, startperiod=202402, endperiod=202402, accounttable=301, account=6001, currency=1}\n"), out);
        // The print-setting item opens its own modal form with no parameters.
        assertTrue(out.contains("form shown: gl_voucherprintsetting (Modal) params {}\n"), out);
        // Print preview asks the operation to calculate the total page count.
        assertTrue(out.contains("options {calculateTotalPage=true}\n"), out);
        // The last link selected row 3, so the command acts on 9002.
        assertTrue(out.contains("> op uplinkbill\ntip: 没有协同凭证。\noperation uplinkbill on gl_voucher ids [9002] options {}\n"), out);
        // an archived voucher shows its archived image; a new search clears the selection
        assertTrue(out.contains("> op traceimageview\noperation traceimageview on gl_voucher ids [9003] options {}\n"), out);
        // The new search clears the row left selected by the earlier select command.
        assertTrue(out.endsWith("> item viewinvoice\ntip: 请选择要执行的数据。\n"), out);
    }

    /**
     * Deleting the receivable's row makes the failure tip lose the bill number, yet the navigation
     * page still opens for 9001's other bill.
     */
    @Test
    void aFailedBillWhoseRowIsGoneStillLetsTheOthersInvoicesOpen() {
        // The receivable is deleted after the search, so the list rows are unchanged and only the
        // invoice lookup is affected.
        String out = Runner.run(DATA + LIST + "filter org.id 101 102\nsearch\nsql DELETE FROM t_ar_receivable WHERE fid = 81\nselect 0 1\nitem viewinvoice\n");
        // Compared with the earlier test, the tip no longer contains the bill number.
        assertTrue(out.endsWith("tip: 应收单:单据没有关联发票。\nform shown: gl_invoicecloudpage (MainNewTabPage) params {invoiceNavParam=invoiceNav_9001}\n"), out);
    }

    /**
     * The script shows columns, buttons, compare types and shortcuts under the multi-tenant, order
     * and compare-type parameters. It then reopens the list on 分部's type-2 book after clearing one
     * entry's account.
     */
    @Test
    void presentsColumnsButtonsAndTheParameterShortcut() {
        // The SQL update clears the account of the second row of 预-0001, which gives the empty
        // accounting type checked below.
        String out = Runner.run(DATA + String.format(PARAM, "fi.gl.multenant.open", "true") + String.format(PARAM, "fi.gl.multenant.main", "false")
            + String.format(PARAM, "fi.gl.voucher.list.enhanceorder", "true") + String.format(PARAM, "fi.gl.list.limitcomparetype", "true")
            + LIST + "show\ncomparetypes bookeddate 67 gl_thismonth 105\n"
            + "comparetypes billno 67 include startwith 105\ncustom shortCuts [18,16,77]\ncustom shortCuts [17,83]\n"
            + "sql UPDATE t_gl_voucherentry SET faccountid = 0 WHERE fentryid = 90052\nparam org 102\nparam booktype 2\n" + LIST);
        // The shortcut is shown here once, as it reaches the client.
        assertTrue(out.contains("  client shortcuts [alt+shift+m]\n"), out);
        // without a budget book the accounting-type column goes; only the number sorts
        assertTrue(out.contains("column billno (billno) visible 1\ncolumn org.number (org.number) visible 1 unsorted\ncolumn period.number"), out);
        // The first list opens on the user's default org, whose book has no budget account, so the
        // transcript before show never mentions the accounting type.
        assertFalse(out.substring(0, out.indexOf("> show")).contains("accountingtype"), out);
        // The column appears here with an empty key.
        assertTrue(out.contains("column accountingtype () visible 1 unsorted\n"), out);
        // filled from the row's account: 8001 is a budget account; a row without an account has none
        assertTrue(out.endsWith("  [0] billno=预-0001, org.number=BR, period.number=202402, entries.accountingtype=2, entries.edescription=预算收入, "
            + "entries.account.number=8001, entries.debitlocal=20, entries.creditlocal=0\n"
            + "  [1] billno=预-0001, org.number=BR, period.number=202402, entries.accountingtype=, entries.edescription=预算收入, "
            + "entries.account.number=, entries.debitlocal=0, entries.creditlocal=20\n"), out);
        // This is the button layout of the first list.
        assertTrue(out.contains("  downlinkbill visible\n  tblantipost hidden\n  tblaudit hidden\n"), out);
        // With limitcomparetype on, both fields end up with the same two compare types, whatever
        // was offered for them.
        assertTrue(out.contains("compare types bookeddate: [67, 105]\n") && out.contains("compare types billno: [67, 105]\n"), out);
        // The first shortcut opens the parameter form in a modal. The second one leaves no output
        // before the next command.
        assertTrue(out.contains("form shown: fa_billparam (Modal) params {} pk 2129863589010703360\n> custom shortCuts [17,83]\n> sql"), out);
    }
}
