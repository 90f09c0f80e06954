/*
 * Exercises the checks AgingScheduleAssistPlugin runs before an aging schedule query, and the
 * dimension filter it passes on. Scripts open the form for org 11 with period type 1, add the
 * booked and expiry dates, and query. A refused query prints a tip followed by "report query
 * refused", while an accepted one prints its dimension filter and custom params.
 */
package kd.fi.gl.report;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Runner;

class AgingScheduleAssistPluginTest {

    private static final String OPEN = "data data/aging.json\nopen gl_rpt_agingschedule kd.fi.gl.report.AgingScheduleAssistPlugin\n"
        + "set org 11\nset periodtype 1\n";

    private static final String DATES = "set bookeddate 2026-01-20\nset expiredate 2026-01-31\n";

    @Test
    void queryWithSchemeCoveredAccountPassesTheSelectedDimensions() {
        // Account 1122 has a scheme, so selecting its first dimension row puts that flex field
        // both in the filter and in the flexfields param.
        String out = Runner.run(OPEN + DATES + "set account 1122\nselectrows entryentity 0\nquery\n");
        assertTrue(out.contains("report dimension filter: [f0001 in ]\nreport query: custom params {flexfields=[f0001]}"), out);
    }

    @Test
    void bookedDateItsPeriodAndExpiryDateAreCheckedInTurn() {
        // The three queries have no booked date, then a booked date whose period is missing, then
        // a cleared expiry date, and each is refused with its own tip in that order.
        String out = Runner.run(OPEN + "query\nset expiredate 2026-01-31\nset bookeddate 2025-06-30\nquery\n"
            + "set expiredate null\nset bookeddate 2026-01-20\nquery\n");
        String[] queries = out.split("> query\n");
        assertTrue(queries[1].contains("tip: 请选择记账日期。\nreport query refused"), out);
        assertTrue(queries[2].contains("tip: 记账日期对应的期间不存在。\nreport query refused"), out);
        assertTrue(queries[3].contains("tip: 请选择截止日期。\nreport query refused"), out);
    }

    @Test
    void accountsWithoutSchemeAreNamedAndWithoutAccountsSomeSchemeMustExist() {
        // Choosing the accounts fills one entry row per dimension; 2202 has no scheme, so the
        // query tip names it.
        String out = Runner.run(OPEN + DATES + "set account 1122,2202\nshow\nquery\n");
        assertTrue(out.contains("[0] id=0, seq=1, fieldname=CUS #1\n    [1] id=0, seq=2, fieldname=SUP #2\n"
            + "    [2] id=0, seq=3, fieldname=DEP #3\n"), out);
        assertTrue(out.contains("tip: 当前选择的会计科目“2202”不存在核销方案，请先前往往来核销方案列表进行设置。\nreport query refused"), out);
        // Deleting every scheme row before the form opens makes a query without accounts fail.
        String none = Runner.run(OPEN.replace("open", "sql DELETE FROM t_gl_rcpscheme\nopen") + DATES + "query\n");
        assertTrue(none.contains("tip: 没有可以使用的核销方案，请前往“往来核销方案列表”进行设置。\nreport query refused"), none);
    }

    @Test
    void dimensionLimitOfTheBillParameterIsInclusive() {
        // With the limit at 2 for org 12, two selected rows pass and three are refused, so the
        // limit is inclusive.
        String script = "sql INSERT INTO t_bd_billparam VALUES ('83bfebc8000017ac', 'fi.gl.rpt.assistfilterlimit', '2')\n"
            + OPEN + "set org 12\n" + DATES + "set account 1122,2202\nselectrows entryentity 0 1\nquery\nselectrows entryentity 0 1 2\nquery\n";
        String out = Runner.run(script);
        String[] queries = out.split("> query\n");
        assertTrue(queries[1].contains("report dimension filter: [f0001 in , f0002 in ]"), out);
        assertTrue(queries[2].contains("tip: “核算维度”类型组合最多“2”个。\nreport query refused"), out);
    }
}
