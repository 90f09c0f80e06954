/*
 * Opens the general-ledger parameter form for an org and checks the rules behind each switch.
 * Values are stored as JSON in t_bos_sysparam and read back when the form opens. Changes that a
 * check refuses end with a tip or an exception, and the post-back is cancelled so the old value
 * stays. Some changes ask for OK/Cancel first, and the save operation queues an upgrade task once
 * cash-flow original currency is enabled.
 */
package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Runner;

class GLParamPluginTest {

    /**
     * %s is the orgid parameter, 10 or 11 in these tests.
     */
    private static final String OPEN = "data data/gl-param.json\nparam orgid %s\nopen gl_param kd.fi.gl.formplugin.GLParamPlugin\n";

    /**
     * Stores a parameter value for org and key as JSON text, under a fixed first column shared by
     * every row.
     */
    private static String param(long org, String key, String json) {
        return "sql INSERT INTO t_bos_sysparam VALUES ('83bfebc8000017ac', " + org + ", '" + key + "', '" + json + "')\n";
    }

    @Test
    void businessVoucherSwitchShowsTheStartDateAndAsksBeforeTurningOff() {
        // Switching on shows the start date. Switching off asks first: Cancel keeps it on, while
        // OK turns it off and hides the date.
        String out = Runner.run(String.format(OPEN, 11) + "show\nset isbizvoucher true\nshow\n"
            + "set isbizvoucher false\nanswer Cancel\nshow\nset isbizvoucher false\nanswer OK\nshow\n");
        String[] shows = out.split("> show\n");
        assertTrue(shows[1].contains("bizvoucherdate hidden"), out);
        // The start date is the current time, so only its format is matched.
        assertTrue(shows[2].matches("(?s).*bizvoucherdate = \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\n.*bizvoucherdate visible.*"), out);
        assertTrue(shows[3].contains("confirm (OKCancel): 禁用操作会导致历史数据不可查看，是否继续禁用？"), out);
        assertTrue(shows[3].contains("isbizvoucher = true") && shows[3].contains("bizvoucherdate visible"), out);
        assertTrue(shows[4].contains("isbizvoucher = false") && shows[4].contains("bizvoucherdate hidden"), out);
    }

    @Test
    void earlierNoticeNodeListsReciprocalVouchersWithoutNoticeAndCancelRestoresTheSavedNode() {
        // The stored node is C. Moving to A lists both unsent vouchers and Cancel restores C.
        String out = Runner.run(param(11, "timetosend", "\"C\"") + String.format(OPEN, 11)
            + "set timetosend A\nanswer Cancel\nshow\nset timetosend B\n");
        assertTrue(out.contains("message (Default): 存在状态未通过当前发送节点（保存、提交）且未发送通知单的往来凭证，"
            + "请检查发送后再修改发送通知单节点：[V-001 V-002]\n> answer Cancel"), out);
        assertTrue(out.contains("timetosend = C\n"), out);
        // Moving to B checks only the submit status, so only V-002 is listed.
        assertTrue(out.contains("message (Default): 存在状态未通过当前发送节点（提交）且未发送通知单的往来凭证，"
            + "请检查发送后再修改发送通知单节点：[V-002]"), out);
    }

    @Test
    void noticeNodeCheckRunsOnlyForAnEarlierNodeAndNeedsTheOrg() {
        // C raises no message. The second form opens without an orgid, so setting A fails to find
        // the org.
        String out = Runner.run(String.format(OPEN, 11) + "set timetosend C\n" + "open gl_param kd.fi.gl.formplugin.GLParamPlugin\n"
            + "set timetosend A\n");
        assertFalse(out.contains("message"), out);
        assertTrue(out.contains("> set timetosend A\nexception: KDBizException: org not found"), out);
    }

    @Test
    void startYearIsAcceptedWhenStoredOrWithoutLaterCashFlowOfTheOrg() {
        // The stored year is 2025. 2024 is refused because cash flow exists from 2024 on, and the
        // value reverts. 2025 passes because it is the stored value, and 2026 passes because no
        // cash flow is later.
        String out = Runner.run(param(11, "cforicurstartyear", "\"2025-01-01 00:00:00\"") + String.format(OPEN, 11)
            + "set cforicurstartyear 2024-01-01\nset cforicurstartyear 2025-01-01\nset cforicurstartyear 2026-01-01\nshow\n");
        assertTrue(out.contains("> set cforicurstartyear 2024-01-01\ntip: 组织：Subsidiary，2024年（参数启用的年度）及以后，"
            + "已有现金流量数据，不允许修改当前参数。\npost-back of cforicurstartyear cancelled\n> set cforicurstartyear 2025-01-01\n> "), out);
        assertTrue(out.contains("cforicurstartyear = 2026-01-01"), out);
    }

    @Test
    void enablingNeedsConfirmationClearsTheStartYearAndQueuesTheIndexUpgradeOnSave() {
        // Cancel on the confirm leaves the state off, and the save queues nothing (n=0). OK turns
        // it on, clears the start year, and the next save queues the index upgrade class.
        String out = Runner.run(String.format(OPEN, 11) + "set cforicurstartyear 2026-01-01\n"
            + "set cforicurenablestate true\nanswer Cancel\nop donothing\nsql SELECT COUNT(*) n FROM t_bd_dataupgradetask\n"
            + "set cforicurenablestate true\nanswer OK\nshow\nop donothing\nsql SELECT fclass FROM t_bd_dataupgradetask\n");
        assertTrue(out.contains("confirm (OKCancel): 若启用现金流量原币核算，系统将强制校验原币平衡，请确认是否启用？\n"
            + "post-back of cforicurenablestate cancelled"), out);
        assertTrue(out.contains("n=0"), out);
        assertTrue(out.contains("cforicurenablestate = true\n") && out.contains("cforicurstartyear = \n"), out);
        assertTrue(out.contains("fclass=kd.fi.bd.business.service.dataupgrade.impl.CashFlowCurrencyIndexUpgradeServiceImpl"), out);
    }

    @Test
    void disablingIsBlockedByCashFlowFromTheStartYear() {
        // With start year 2025, disabling is blocked by that year's cash flow. After moving the
        // year to 2026 it passes and clears the year.
        String out = Runner.run(param(11, "cforicurstartyear", "\"2025-01-01 00:00:00\"") + String.format(OPEN, 11)
            + "set cforicurenablestate true\nanswer OK\nset cforicurstartyear 2025-01-01\nset cforicurenablestate false\n"
            + "set cforicurstartyear 2026-01-01\nset cforicurenablestate false\nshow\n");
        assertTrue(out.contains("> set cforicurenablestate false\ntip: 组织：Subsidiary，2025年（参数启用的年度）及以后，"
            + "已有现金流量数据，不允许修改当前参数。\npost-back of cforicurenablestate cancelled"), out);
        assertTrue(out.contains("cforicurenablestate = false\n") && out.contains("cforicurstartyear = \n"), out);
    }

    @Test
    void commonDimensionSettingIsHiddenUnlicensedAndSubsidiariesTakeTheRootValue() {
        // Org 11 first shows mode 1 from the fixture. After root org 10 stores 2, org 11 reopens
        // with 2 but may not change it. The third open has no orgid and fails.
        String out = Runner.run(String.format(OPEN, 11) + "show\n" + param(10, "comassist", "\"2\"")
            + "param orgid 11\nopen gl_param kd.fi.gl.formplugin.GLParamPlugin\nshow\nset comassist 1\n"
            + "open gl_param kd.fi.gl.formplugin.GLParamPlugin\n");
        String[] shows = out.split("> show\n");
        // The manager field is hidden in both dumps.
        assertTrue(shows[1].contains("comassist = 1\n") && shows[1].contains("comasstmanager hidden"), out);
        assertTrue(shows[2].contains("comassist = 2\n") && shows[2].contains("comasstmanager hidden"), out);
        assertTrue(shows[2].contains("tip: 仅根组织允许设置公共维度管理参数，请切换组织为根组织后再配置。\npost-back of comassist cancelled"), out);
        assertTrue(out.endsWith("exception: KDBizException: 获取“核算组织”失败，请尝试重新打开页面。\n"), out);
    }

    @Test
    void rootChangesTheModeOnlyWhileNoBookOrAccountTableHoldsCommonDimensions() {
        // On root org 10, the change to 2 and back to 1 passes. Then a book gets a
        // common-dimension row, and later the account-table rows are deleted.
        String out = Runner.run(String.format(OPEN, 10) + "set comassist 2\nset comassist 1\nshow\n"
            + "sql INSERT INTO T_BD_ACCOUNTBOOKS_CAE (fid, fentryid, fseq) VALUES (201, 1, 1)\nset comassist 2\n"
            + "sql DELETE FROM t_bd_comassistentry\nset comassist 2\nset comassist 1\nshow\n");
        // The refusal names the account table TA-01, and the value reverts.
        assertTrue(out.contains("> set comassist 2\ntip: 科目表“TA-01”已设置公共维度信息，不允许变更参数值。\npost-back of comassist cancelled"), out);
        assertTrue(out.contains("> set comassist 1\n> show\n"), out);
        // With the account-table rows gone, 2 is accepted, but going back to 1 is refused because
        // of book HQ-MAIN's row.
        assertTrue(out.contains("> set comassist 1\ntip: 会计账簿“HQ-MAIN”已设置公共维度信息，不允许变更参数值。\npost-back of comassist cancelled"), out);
        // The form ends on mode 2 with the manager field hidden.
        assertTrue(out.endsWith("comassist = 2\n  bizvoucherdate hidden\n  comasstmanager hidden\n"), out);
    }

    @Test
    void aFailingCheckQueryRefusesTheModeChange() {
        // When the check query fails, the change is refused and 2 is not kept.
        String out = Runner.run(String.format(OPEN, 10) + "sql DROP TABLE t_bd_comassistentry\nset comassist 2\nshow\n");
        assertTrue(out.contains("exception: KDBizException: 查询公共维度数据失败，不允许变更参数值。\n") && !out.contains("comassist = 2\n"), out);
    }
}
