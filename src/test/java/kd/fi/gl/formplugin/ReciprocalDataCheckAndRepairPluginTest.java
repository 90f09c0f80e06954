/*
 * Exercises the reciprocal check-and-repair report form on data/reciprocal.json. Its filter
 * cascades from org to book type to account table, and a query passes a page id on to the report.
 * The repair actions ask for confirmation first, and the trans action carries balances forward for
 * each org. The org comes from the current org or a passed org parameter, and each set re-derives
 * the fields below it, so clearing the org empties all three.
 */
package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Runner;

class ReciprocalDataCheckAndRepairPluginTest {

    /**
     * Prefix for most tests: org 101 is the current org, which the form takes on open.
     */
    private static final String OPEN = "data data/reciprocal.json\norg 101\n"
        + "open gl_reciprocal_datarepair kd.fi.gl.formplugin.ReciprocalDataCheckAndRepairPlugin\n";

    @Test
    void filterCascadesOrgBookTypeAndVersionedAccountTables() {
        String out = Runner.run(OPEN + "show\nf7 org\nf7 accounttable\nset booktype 12\nf7 accounttable\nset org 102\nset booktype 12\nshow\n"
            + "f7 accounttable\nset booktype null\nf7 accounttable\nset org null\nshow\nf7 booktype\n");
        // The check-type combo offers two items, keyed 1 and 2.
        assertTrue(out.contains("combo checktype items [1 往来记录与凭证分录不一致, 2 科目表版本化往来单位记录未结转]\n"), out);
        assertTrue(out.contains("  org = N #101\n  booktype = MAIN #11\n  accounttable = T1 #21\n"), out);
        // The org picker offers both orgs 101 and 102.
        assertTrue(out.contains("f7 org list bos_org filters [id in [101, 102]]\n"), out);
        // the book's current period is the version's enable period: new and old table
        assertTrue(out.contains("> f7 accounttable\nf7 accounttable list bd_accounttable filters [id in [22, 21]]\n"), out);
        // current period before the version: the old table only
        assertTrue(out.contains("> set booktype 12\n> f7 accounttable\nf7 accounttable list bd_accounttable filters [id in [21]]\n"), out);
        // no version: the book's table, offered only when the org or a superior owns it
        assertTrue(out.contains("  org = S #102\n  booktype = MGMT #12\n  accounttable = T3 #23\n"), out);
        // For org 102 with book type 12 the field shows T3, yet the picker's id list is empty.
        assertTrue(out.contains("f7 accounttable list bd_accounttable filters [id in []]\n> "), out);
        // With no book type the filter becomes "id in null" rather than an empty list.
        assertTrue(out.contains("> set booktype null\n> f7 accounttable\nf7 accounttable list bd_accounttable filters [id in null]\n"), out);
        assertTrue(out.contains("  org = \n  booktype = \n  accounttable = \n"), out);
        assertTrue(out.endsWith("f7 booktype list bd_accountbookstype filters [id in null]\n"), out);
        // An org passed as a parameter is used on open, so org 102 gets book MAIN and table T1.
        String passed = Runner.run("data data/reciprocal.json\nparam org 102\n"
            + "open gl_reciprocal_datarepair kd.fi.gl.formplugin.ReciprocalDataCheckAndRepairPlugin\nshow\n");
        assertTrue(passed.contains("  org = S #102\n  booktype = MAIN #11\n  accounttable = T1 #21\n"), passed);
    }

    @Test
    void queryCarriesThePageAndRepairAllRunsAfterYesOnly() {
        String out = Runner.run(OPEN + "query\nitem repairselected\nset checktype 2\nitem repairall\nanswer No\nitem repairall\nanswer Yes\n"
            + "sql select fbizobj, fkeyword, fopkey, fopdescription from t_log_operation\n");
        // The page id generated by the query is captured so that the repair call can be checked
        // against it.
        java.util.regex.Matcher page = java.util.regex.Pattern.compile("report query: custom params \\{pageId=(page\\d+)}\n").matcher(out);
        assertTrue(page.find(), out);
        // Repair of selected rows is refused with a tip.
        assertTrue(out.contains("> item repairselected\ntip: 暂不支持单选修复，请修复全部。\n"), out);
        // Answering No does nothing. After Yes, the service gets check type 2 and the page id, and
        // a refresh follows.
        assertTrue(out.contains("> answer No\n> item repairall\nconfirm (YesNo): 确定修复查询条件下所有数据吗？\n> answer Yes\n"
            + "service fi/gl/ReciprocalDataRepairService.repairByCondition [2, {pageId=" + page.group(1) + "}]\n"
            + "operation refresh on gl_reciprocal_datarepair ids [] options {}\n"), out);
        // The operation log records repair-all, with the check type's name in its description.
        assertTrue(out.endsWith("fbizobj=gl_reciprocal_datarepair, fkeyword=reciprocalFixAll, fopkey=repairall, "
            + "fopdescription=全部修复-科目表版本化往来单位记录未结转\n"), out);
    }

    @Test
    void transDropsTheNonMasterRecordsOfEachEnabledBizUnitOrg() {
        String records = "sql select fid from t_gl_acccurrent order by fid\n";
        // Runs trans once for org 101 and once with the org cleared, listing the record ids after
        // each run.
        String out = Runner.run(OPEN + "item trans\n" + records + "set org null\nitem trans\n" + records);
        // The service receives the org, a start date and an account-table reference that carries
        // its master and table ids.
        assertTrue(out.contains("> item trans\nservice fi/gl/AcccurrentTransRecordService.enable [101, 2024-03-01, "
            + "AccountTableRef#901(master 900, table 22)]\nsuccess: 结转余额成功。\n"), out);
        // masters and the opening (1900-01-01) records stay; org 102's record is not this org's
        assertTrue(out.contains(records + "fid=3101\nfid=3102\nfid=3103\nfid=3203\nfid=3204\n"), out);
        // without an org every enabled org runs; org 103's reference is not enabled (B)
        assertTrue(out.contains("> item trans\nservice fi/gl/AcccurrentTransRecordService.enable [101, "), out);
        assertTrue(out.contains("service fi/gl/AcccurrentTransRecordService.enable [102, 2024-03-01, "), out);
        assertFalse(out.contains("enable [103"), out);
        // The run without an org also lets org 102 remove record 3204.
        assertTrue(out.endsWith(records + "fid=3101\nfid=3102\nfid=3103\nfid=3203\n"), out);
    }

    @Test
    void transFailureOfAnOrgIsShownAsAnError() {
        // Dropping the table makes the service fail; the form reports one error instead of
        // throwing.
        String out = Runner.run(OPEN + "sql drop table t_gl_acccurrent\nitem trans\n");
        assertTrue(out.endsWith("> item trans\nerror: 结转余额失败，请查看日志。\n"), out);
    }
}
