package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Runner;

/**
 * The cash-flow list (gl_cashflowitemlist, a list of gl_voucher) on the vouchers of cashflowedit.json and
 * cashflowlist.json: org 1 (总部) has V1 (submitted, main status 1) and V2 (audited, 3/c) in book type 1, V4 (audited)
 * in book type 2, whose account table has the common dimension 客户; org 2 (分部) has V5, its book without a cash-flow
 * start period. V6 is a draft and V7 comes from source type 1.
 */
class CashFlowItemListTest {

    private static final String DATA = "data data/cashflowedit.json\ndata data/cashflowlist.json\n";

    private static final String LIST = "list gl_cashflowitemlist kd.fi.gl.formplugin.CashFlowItemList\n";

    private static final String SYSPARAM = "sql INSERT INTO t_bos_sysparam VALUES ('83bfebc8000017ac', 1, '%s', 'true')\n";

    @Test
    void browsesEntriesByCashFlowStatusAndBookedPeriod() {
        String out = Runner.run(DATA + LIST + "filter mainstatus 6\nsearch\nfilter mainstatus 7\nfilter suppstatus 4\nsearch\n"
            + "filter mainstatus\nfilter suppstatus\nfilter bookeddate 2024-01-01 2024-01-31\nsearch\n");
        // submitted and audited vouchers with some cash flow, not drafts or source type 1, a row per entry
        assertTrue(out.contains("filters [org.id in [1], booktype.id in [1], billstatus in [B, C], "
            + "mainstatus not in [0, a] OR (suppstatus not in [0, a]), sourcetype != 1]\n"
            + "  [0] billno=V1, entries.account.number=1002, entries.maincfitem.number=, entries.suppcfitem.number=\n"), out);
        assertTrue(out.contains("  [5] billno=V2, entries.account.number=8001") && !out.contains("billno=V6") && !out.contains("billno=V7"), out);
        // status 6: main or supplementary in progress; 7 with supplementary 4: main done
        assertTrue(out.contains("mainstatus in [1, 2, b] OR (suppstatus in [1, 2, b]), sourcetype != 1]\n  [0] billno=V1"), out);
        assertTrue(out.contains("billstatus in [B, C], mainstatus = 3, sourcetype != 1]\n  [0] billno=V2"), out);
        // statuses cleared: the default condition again (not the codes of the last status search); dates give periods
        assertTrue(out.contains("mainstatus not in [0, a] OR (suppstatus not in [0, a]), period.id in [202401], sourcetype != 1]"), out);
    }

    @Test
    void statusCombinationsBecomeOneCondition() {
        String out = Runner.run(DATA + LIST + "filter mainstatus 6\nfilter suppstatus 4\nsearch\nfilter suppstatus 5\nsearch\n"
            + "filter mainstatus 7\nsearch\nfilter mainstatus\nsearch\nfilter suppstatus 4\nsearch\n");
        assertTrue(out.contains("billstatus in [B, C], mainstatus in [1, 2], sourcetype"), out);
        assertTrue(out.contains("billstatus in [B, C], suppstatus in [1, 2, b], sourcetype"), out);
        assertTrue(out.contains("billstatus in [B, C], suppstatus in [3, c], sourcetype"), out);
        assertTrue(out.contains("billstatus in [B, C], suppstatus not in [0, a], sourcetype"), out);
        assertTrue(out.contains("billstatus in [B, C], mainstatus != 0, sourcetype"), out);
    }

    @Test
    void drillsThroughFromDesignationOnFirstLoadOnly() {
        String out = Runner.run(DATA + "param source CashFlowDesignate\nparamjson ids [1,4,5]\nparam num 1201\nparam type supp\n"
            + "param org 1\nparam booktype 2\n" + LIST + "search\n");
        // the passed vouchers with the item (all its versions) as supplementary item, no status limit; the panel takes the org and book type
        assertTrue(out.contains("filters [org.id in [1], booktype.id in [2], id in [1,4,5], entries.suppcfitem in [502], "
            + "mainstatus not in [0, a] OR (suppstatus not in [0, a]), sourcetype != 1]\n> search"), out);
        // a search drops them
        assertTrue(out.contains("filters [org.id in [1], booktype.id in [2], billstatus in [B, C], mainstatus"), out);
    }

    @Test
    void drillsThroughFromTheCashFlowReport() {
        String out = Runner.run(DATA + "param cfitemnumber 1101\nparamjson comassist {\"comassist1\": [9001]}\nparamjson periods [202402]\n"
            + "param cfitemlongnumber 11\nparamjson sublongnumber [\"11@1201\"]\nparam type 1\nparam cashflowcurrency 1\n"
            + "paramjson showinsidecf false\nparamjson intassgrp [801]\nparam org 1\nparam booktype 2\n"
            + "paramjson bookeddate [\"2024-02-01\", \"2024-02-29\"]\n" + LIST + "search\n");
        assertTrue(out.contains("bookeddate (bookeddate) default [2024-02-01, 2024-02-29]"), out);
        // the dimension values, periods, the item with its sub-items but the excluded one, currency, groups not internal
        assertTrue(out.contains("billstatus in [B, C], entries.comassist1 in [9001], period in [202402], entries.maincfitem in [500, 501, 507], "
            + "entries.maincfcurrency = 1, entries.maincfassgrp not in [801], mainstatus"), out);
        assertTrue(out.contains("  [0] billno=V4, entries.account.number=6001, entries.maincfitem.number=1101, entries.suppcfitem.number=S01\n> search"), out);
        // once searched, the report's conditions are gone and the booked dates give the period
        assertTrue(out.contains("billstatus in [B, C], mainstatus not in [0, a] OR (suppstatus not in [0, a]), period.id in [202402], sourcetype != 1"), out);
    }

    @Test
    void filterPanelOffersWhatTheUserMaySee() {
        String out = Runner.run(DATA + "user 2\n" + LIST + "filterf7 org.name\nfilter booktype.id 2\nsearch\nfilterf7 maincfitem.number\n"
            + "filter org.name 总部\nfilter booktype.name 主账簿\nfilterf7 account.number\n");
        // user 2 sees org 2 only; its only book type replaces book type 2
        assertTrue(out.contains("filter panel: [org.name (org.name) items [分部=2] default [2], booktype.name (booktype.name) items [主账簿=1] default [1]"), out);
        assertTrue(out.contains("filter f7 org.name list bos_org filters [id in [2], id in [2]]\n  BR #2 分部\n"), out);
        assertTrue(out.contains("search values: {org.id=[2], booktype.id=[1]}"), out);
        // accounts of the org named, in its book's account table; main items that are their own master
        assertTrue(out.endsWith("filter f7 account.number list bd_accountview filters [createorg = 1, accounttable = 302]\n  1001 #1001 库存现金\n  1122 #1122 应收账款\n"), out);
        assertTrue(out.contains("filter f7 maincfitem.number list gl_cashflowitem filters [masterid = id]\n  11 #500") && !out.contains("#507 销售收到的现金（旧版）"), out);
    }

    @Test
    void setsCashFlowOnOneVoucherThroughTheEditor() {
        String out = Runner.run(DATA + String.format(SYSPARAM, "mdifyhiscfitem") + LIST + "select 0\nitem barsetcashflow\n"
            + "open gl_voucher_cashflowedit 1 kd.fi.gl.formplugin.CashFlowItemEditPlugin\nrow entries 1\nset maincfitem 501\nop save\nclose\n"
            + "sql SELECT fpath FROM t_bos_mutex_node\n");
        assertTrue(out.contains("form shown: gl_voucher_cashflowedit (Modal, caption 设置现金流量) params {} pk 1\n"), out);
        assertTrue(out.contains("returned to parent: true\n> close\nclosed: gl_voucher_cashflowedit\noperation refresh on gl_voucher ids [1]"), out);
        // the lock taken for the editor is released when it closes
        assertTrue(out.endsWith("> sql SELECT fpath FROM t_bos_mutex_node\n"), out);
    }

    @Test
    void refusesVouchersItMayNotChange() {
        String out = Runner.run(DATA + LIST + "item barsetcashflow\nselect 0 3\nitem barsetcashflow\nselect 3\nitem barsetcashflow\n"
            + "select 0\nitem barsetcashflow\n" + String.format(SYSPARAM, "mdifyhiscfitem")
            + "sql INSERT INTO t_bos_mutex_node VALUES ('/MUTEX/DATA/gl_voucher/1', '2|modify')\nitem barsetcashflow\n"
            + "user 2\nfilter org.id 2\nsearch\nselect 0\nitem barsetcashflow\n");
        assertTrue(out.contains("> item barsetcashflow\ntip: 请选中一行再进行操作。\n"), out);
        assertTrue(out.contains("> select 0 3\n> item barsetcashflow\ntip: 只能选择一张凭证进行操作。\n"), out);
        assertTrue(out.contains("> select 3\n> item barsetcashflow\ntip: 已关闭“修改已审核凭证现金流量”参数。"), out);
        assertTrue(out.contains("> select 0\n> item barsetcashflow\ntip: 非当前期间现金流量，请开启系统参数:修改结账期间现金流量。\n"), out);
        assertTrue(out.contains("> item barsetcashflow\nerror: 数据正在被用户2操作（modify），请稍后再试。\n"), out);
        assertTrue(out.contains("tip: 账簿未设置现金流量启用期间，或现金流量启用期间大于凭证所属会计期间。"), out);
        assertFalse(out.contains("form shown"), out);
    }

    @Test
    void accountLinkOpensTheSubledgerOfTheEntry() {
        String out = Runner.run(DATA + LIST + "filter booktype.id 2\nsearch\nlink account_number 1\nlink billno 0\n"
            + "sql DELETE FROM t_gl_voucher WHERE fid = 4\nlink account_number 0\n");
        assertTrue(out.contains("form shown: gl_rpt_subledger (MainNewTabPage) params {commonassisttype=11} filter {booktype=2, orgs=[1], "
            + "orgview=null, periodtype=1, startperiod=202402, endperiod=202402, searchtype=1, currency=1, accounttable=301, accountlevel=2, "
            + "showleafaccount=true, account=6001, comassist1=9001, showcomassist=1, commonassisttype=11}\n"), out);
        assertTrue(out.contains("> link billno 0\nlist opens row 4\n"), out);
        // a voucher deleted meanwhile opens nothing
        assertTrue(out.endsWith("> link account_number 0\n"), out);
    }

    @Test
    void columnCompareTypesFollowTheVoucherList() {
        String types = "comparetypes billno 67 include notinclude isempty notempty startwith endwith\n";
        String out = Runner.run(DATA + LIST + types
            + "sql INSERT INTO t_bd_billparam VALUES ('83bfebc8000017ac', 'fi.gl.list.limitcomparetype', 'true')\n" + types);
        assertTrue(out.contains("compare types billno: [67, include, notinclude, isempty, notempty, startwith, endwith]\n"), out);
        assertTrue(out.endsWith("compare types billno: [67]\n"), out);
    }
}
