package kd.fi.gl.govt.formplugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Runner;

class DiffRecordDataUpFormPluginTest {

    private static final String OPEN = "data data/govdiff.json\n"
        + "open gl_govdiffrecord_up kd.fi.gl.govt.formplugin.DiffRecordDataUpFormPlugin\n";

    @Test
    void upgradesTheSubmittedVouchersOfBudgetBooksInTheRange() {
        String out = Runner.run(OPEN + "f7 org\nset org 101,102\nset booktype 11,12\nset bookeddate_begindate 2024-01-01\n"
            + "set bookeddate_enddate 2024-01-31\nclick btnok\n" + GovDiffScripts.RECORDS);
        assertTrue(out.contains("f7 org list bos_org filters [id in [101, 102]]"), out);
        assertTrue(out.contains("success: 差异明细数据升级成功。"), out);
        // only 总部's budget book: 记-001 and 记-002 (the saved 记-003 and February's 记-005 are out), a row per income line
        assertTrue(out.endsWith("fbillno=记-001, fvchentry=90012, fmatchamt=0, fdiffstatus=0, fislock=0\n"
            + "fbillno=记-002, fvchentry=90022, fmatchamt=0, fdiffstatus=0, fislock=0\n"
            + "fbillno=记-002, fvchentry=90024, fmatchamt=0, fdiffstatus=0, fislock=0\n"), out);
    }

    @Test
    void checksEveryInputAndTellsWhenNoBudgetBookHasData() {
        String out = Runner.run(OPEN + "click btnok\nset org 102\nset booktype 11,12\nset bookeddate_begindate 2024-01-01\n"
            + "set bookeddate_enddate 2025-01-01\nclick btnok\nset bookeddate_enddate 2024-12-31\nclick btnok\n");
        assertTrue(out.contains("> click btnok\ntip: 请选择“核算组织”。\ntip: 请选择“账簿类型”。\ntip: 请选择“记账日期.开始”。\n"
            + "tip: 请选择“记账日期.结束”。\n"), out);
        assertTrue(out.contains("> click btnok\ntip: 记账日期范围必须在一年内。\n"), out);
        // 分部's book is not a budget book and it has no book of type 12: nothing to upgrade
        assertTrue(out.endsWith("> click btnok\ntip: 没有需要升级的数据。\n"), out);
    }
}
