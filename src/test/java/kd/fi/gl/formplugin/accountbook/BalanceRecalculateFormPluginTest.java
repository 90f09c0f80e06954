/*
 * Drives the balance recalculation form through host.Runner scripts and checks the printed form
 * state, the progress-bar ticks and the SQL rows left behind. OPEN loads the ledger and
 * recalculation data, passes book 502 as a parameter and opens the form. BALANCES is appended
 * after a run to dump every stored account balance row in period and account order. Each test runs
 * its own script, so its assertions depend only on that script's output and the data files it
 * loads.
 */
package kd.fi.gl.formplugin.accountbook;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Runner;

class BalanceRecalculateFormPluginTest {

    /**
     * Book 502 is the book whose calculating marker the tests expect back at 0; the clear-lock
     * test swaps it for 501.
     */
    private static final String OPEN = "data data/ledger.json\ndata data/recal.json\nparamlist bookid 502\n"
        + "open gl_balancerecalculate kd.fi.gl.formplugin.accountbook.BalanceRecalculateFormPlugin\n";

    private static final String BALANCES = "sql SELECT fperiod, faccount, fbeginlocal, fdebitlocal, fcreditlocal, fendlocal "
        + "FROM t_gl_acctbalance ORDER BY fperiod, faccount\n";

    /**
     * The recalall click recalculates period 2401 and every later period. Account 1001 begins at
     * 1000 and takes a 500 debit, ending at 1500. That becomes the 2402 beginning, and a 300
     * credit leaves 1200. Period 2403 has no vouchers and carries the 1200 forward.
     */
    @Test
    void recalculatesThePeriodAndLaterOnesFromTheVouchersWithProgress() {
        String out = Runner.run(OPEN + "show\nf7 period\nclick recalall\nshow\ntick progressbarap\nshow\ntick progressbarap\n" + BALANCES
            + "sql SELECT fperiod, faccount, fassgrp, fyeardebitlocal, fendlocal FROM t_gl_balance WHERE fperiod = 2402 AND faccount = 6401\n"
            + "sql SELECT fperiod, fcfitem, famountlocal, fyearamountlocal FROM t_gl_cashflow ORDER BY fperiod, fcfitem\n"
            + "sql SELECT COUNT(*) FROM t_gl_balance_log\nsql SELECT fid, fcalculatingperiod FROM t_gl_accountbook WHERE fid = 502\n"
            + "sql SELECT forg, fopkey, fopname, fopdescription FROM t_log_operation\n");
        // The org, book type and periods are filled in on show, before any click.
        assertTrue(out.contains("  org = N #101\n  booktype = MAIN #11\n  period = 2024-01 #2401\n  startperiod = 2024-01 #2401\n  curperiod = 2024-02 #2402\n"), out);
        assertTrue(out.contains("f7 period list bd_period filters [id >= 2401 AND (periodtype = 1)]\n  2024-01 #2401"), out);
        // The first tick after the click shows 5% running, and the next tick reports 100%. A tick
        // after completion reports that the bar is no longer running.
        assertTrue(out.contains("  labelap: \"calculating... 5 %\"\n  progressbarap: 5% running\n> tick progressbarap\n"
            + "progress progressbarap 100%\n"), out);
        assertTrue(out.contains("  labelap: \"calculate complete\"\n  progressbarap: 100%\n> tick progressbarap\nprogress progressbarap not running\n"), out);
        assertTrue(out.contains("fperiod=2401, faccount=1001, fbeginlocal=1000, fdebitlocal=500, fcreditlocal=0, fendlocal=1500\n"
            + "fperiod=2401, faccount=2202, fbeginlocal=-1000, fdebitlocal=0, fcreditlocal=200, fendlocal=-1200\n"
            + "fperiod=2401, faccount=6001, fbeginlocal=0, fdebitlocal=0, fcreditlocal=500, fendlocal=-500\n"
            + "fperiod=2401, faccount=6401, fbeginlocal=0, fdebitlocal=200, fcreditlocal=0, fendlocal=200\n"
            + "fperiod=2402, faccount=1001, fbeginlocal=1500, fdebitlocal=0, fcreditlocal=300, fendlocal=1200\n"
            + "fperiod=2402, faccount=2202, fbeginlocal=-1200, fdebitlocal=300, fcreditlocal=0, fendlocal=-900\n"), out);
        assertTrue(out.contains("fperiod=2403, faccount=1001, fbeginlocal=1200, fdebitlocal=0, fcreditlocal=0, fendlocal=1200\n"), out);
        // The assistant group rows of account 6401 split its year debit: 120 + 80 = 200, the
        // amount debited in 2401.
        assertTrue(out.contains("fperiod=2402, faccount=6401, fassgrp=71, fyeardebitlocal=120, fendlocal=120\n"
            + "fperiod=2402, faccount=6401, fassgrp=72, fyeardebitlocal=80, fendlocal=80\n"), out);
        // Cash flow year amounts accumulate: item 31 has 500 in 2401 and nothing later, so 2402
        // and 2403 keep a year amount of 500.
        assertTrue(out.contains("fperiod=2401, fcfitem=31, famountlocal=500, fyearamountlocal=500\n"
            + "fperiod=2402, fcfitem=31, famountlocal=0, fyearamountlocal=500\nfperiod=2402, fcfitem=32, famountlocal=-300, fyearamountlocal=-300\n"
            + "fperiod=2403, fcfitem=31, famountlocal=0, fyearamountlocal=500\n"), out);
        // After the run the balance log is empty and the book's calculating marker is back at 0.
        assertTrue(out.contains("count(*)=0\n") && out.contains("fid=502, fcalculatingperiod=0\n"), out);
        assertTrue(out.contains("forg=101, fopkey=recal_start, fopname=重算期间及后期开始。, fopdescription=余额重算成功。重算条件：101 | 11 | 2401 | 2402。\n"
            + "forg=101, fopkey=recalall_end, fopname=重算期间及后期结束。, fopdescription=组织【North】余额重算成功。重算条件：【101 | 11 | 2401 | 2402】。\n"), out);
    }

    /**
     * Recalculating 2402 alone leaves the stored 2401 row (end 1099) untouched and begins 2402
     * from it: 1099 - 300 = 799. The "> sql" right after the 2402 rows shows that no 2403 row
     * follows.
     */
    @Test
    void oneSubsequentPeriodStartsFromTheStoredBalancesOfThePeriodBefore() {
        String out = Runner.run(OPEN + "set period 2402\nclick recal\ntick progressbarap\n" + BALANCES
            + "sql SELECT fopkey, fkeyword FROM t_log_operation\n");
        assertTrue(out.contains("fperiod=2401, faccount=1001, fbeginlocal=0, fdebitlocal=0, fcreditlocal=0, fendlocal=1099\n"
            + "fperiod=2402, faccount=1001, fbeginlocal=1099, fdebitlocal=0, fcreditlocal=300, fendlocal=799\n"
            + "fperiod=2402, faccount=2202, fbeginlocal=0, fdebitlocal=300, fcreditlocal=0, fendlocal=300\n> sql"), out);
        // The single-period run logs the keyword 101 | 11 | 2402 at the start and appends | 0 at
        // the end.
        assertTrue(out.contains("fopkey=recal_start, fkeyword=101 | 11 | 2402\nfopkey=recal_end, fkeyword=101 | 11 | 2402 | 0\n"), out);
    }

    /**
     * Without the recalculation data and the book parameter, the run fails after its first tick.
     * The label then reads failed and the bar stays at 5%.
     */
    @Test
    void aRunThatFailsStopsTheBarAsFailed() {
        String out = Runner.run("data data/ledger.json\nopen gl_balancerecalculate kd.fi.gl.formplugin.accountbook.BalanceRecalculateFormPlugin\n"
            + "click recal\ntick progressbarap\nshow\n");
        assertTrue(out.contains("progress progressbarap 5%\n") && out.contains("  labelap: \"calculate failed\"\n  progressbarap: 5%\n"), out);
    }

    /**
     * A second run after clearing the period restarts at 5% rather than continuing from 100%. The
     * log then ends with a third recal_start that has no matching end.
     */
    @Test
    void aSecondRunStartsFromTheFirstProgressAgain() {
        String out = Runner.run(OPEN + "click recal\ntick progressbarap\nset period null\nclick recal\ntick progressbarap\n"
            + "sql SELECT fopkey FROM t_log_operation\n");
        assertTrue(out.contains("> set period null\n> click recal\n> tick progressbarap\nprogress progressbarap 5%\n"), out);
        assertTrue(out.endsWith("fopkey=recal_start\nfopkey=recal_end\nfopkey=recal_start\n"), out);
    }

    @Test
    void clearLockResetsTheCalculatingMarkerOfTheBook() {
        // Swapping 502 for 501 points the form at book 501. Clearing the lock resets only that
        // book's marker, while book 502 keeps 7.
        String out = Runner.run(OPEN.replace("502", "501") + "click clearlock\nsql SELECT fid, fcalculatingperiod FROM t_gl_accountbook\n");
        assertTrue(out.contains("success: clear success. \n") && out.contains("fid=501, fcalculatingperiod=0\nfid=502, fcalculatingperiod=7\n"), out);
    }
}
