/*
 * Drives the cash-flow report filter through a scripted form host and checks the original-currency
 * flag the handler sets, reading it back from each "show" dump. Both tests share one opening
 * script that loads data, stores the org's original-currency parameters and opens the form with
 * CashFlowCurrencyTestPlugin, so the handler's three event hooks fire as the script sets fields.
 */
package kd.fi.gl.report;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Runner;

class CashFlowFormRptCurrencyHandlerTest {

    /**
     * Both system parameters are stored for org 11 only; switching to org 12 later is expected to
     * give false.
     */
    private static final String OPEN = "data data/cashflow-currency.json\n"
        + "sql INSERT INTO t_bos_sysparam VALUES ('83bfebc8000017ac', 11, 'cforicurenablestate', 'true')\n"
        + "sql INSERT INTO t_bos_sysparam VALUES ('83bfebc8000017ac', 11, 'cforicurstartyear', '\"2025-01-01 00:00:00\"')\n"
        + "open gl_rpt_cashflow kd.fi.gl.report.CashFlowCurrencyTestPlugin\n";

    /**
     * Keeps only the word after "isenableoriginalcurrency = "; (?s) lets .* span lines, so a dump
     * holding "isenableoriginalcurrency = true" yields "true". If the text is missing, the whole
     * dump comes back and the equality check fails with the dump as its message.
     */
    private static String flag(String show) {
        return show.replaceAll("(?s).*isenableoriginalcurrency = (\\w+).*", "$1");
    }

    @Test
    void flagFollowsTheStartPeriodOrTheEndDateAgainstTheStartYear() {
        // Splitting on "> show\n" leaves the output before the first show at index 0, so shows[1]
        // follows startperiod 201, shows[2] startperiod 202, and so on.
        String[] shows = Runner.run(OPEN + "set org 11\nset isquerybyperiod true\nset startperiod 201\nshow\nset startperiod 202\nshow\n"
            + "set isquerybyperiod false\nshow\nset dateend 2024-06-30\nshow\nset dateend 2025-06-30\nshow\nset org 12\nshow\n")
            .split("> show\n");
        // The two start periods give opposite flags, so the start period alone decides it while
        // querying by period.
        assertTrue("false".equals(flag(shows[1])), shows[1]);
        assertTrue("true".equals(flag(shows[2])), shows[2]);
        // by date with no end date yet: the org's own state
        assertTrue("true".equals(flag(shows[3])), shows[3]);
        // An end date in 2024 lies before the 2025 start year and gives false, one in 2025 gives
        // true, and org 12 without the parameters gives false.
        assertTrue("false".equals(flag(shows[4])), shows[4]);
        assertTrue("true".equals(flag(shows[5])), shows[5]);
        assertTrue("false".equals(flag(shows[6])), shows[6]);
    }

    @Test
    void schemeLoadRecomputesTheFlagWithTheQueryModeNowSet() {
        // By date with a 2024 end date the flag is false; switching to query by period with period
        // 202 gives true; loading an empty scheme recomputes it and it stays true.
        String out = Runner.run(OPEN + "set org 11\nset startperiod 202\nset dateend 2024-06-30\nshow\nset isquerybyperiod true\nshow\nscheme {}\nshow\n");
        String[] shows = out.split("> show\n");
        assertTrue("false".equals(flag(shows[1])) && "true".equals(flag(shows[2])) && "true".equals(flag(shows[3])), out);
    }
}
