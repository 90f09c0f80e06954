package kd.fi.gl.report;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Runner;

class ReciprocalAcctFormRptTest {

    private static final String FORM = "data data/recilog.json\nopen gl_rpt_reciprocal kd.fi.gl.report.ReciprocalAcctFormRpt\n";
    private static final String BOOK = "set org 101\nset accounttable 21\nset booktype 11\n";

    @Test
    void periodsDefaultToTheCurrentPeriodOnceInitializationEndedAndPickersFollow() {
        String out = Runner.run(FORM + BOOK + "show\nf7 startperiod\nf7 account\nset account 1001\naddrow entryentity\nf7 fieldname 0\n");
        assertTrue(out.contains("  currency items [综合本位币=basecurrency, Yuan=1, Dollar=2]\n"), out);
        // the book's current period (March) is after the first ended initialization (February)
        assertTrue(out.contains("  startperiod = 2024-03 #2403\n  endperiod = 2024-03 #2403\n"), out);
        assertTrue(out.contains("f7 startperiod list bd_period filters [id >= 2402]\n"), out);
        assertTrue(out.contains("f7 account list bd_accountview filters [masterid in [1001, 2202], isleaf = true AND (accheck = true)]\n"
            + "  1122 #1001 Receivables\n  1122 #1011 Receivables (new)\n"), out);
        assertTrue(out.endsWith("f7 fieldname list bd_asstacttype filters [id in [31]]\n  CUS #31 Customer\n"), out);
    }

    @Test
    void theAccountPickerNeedsAnEndPeriodAndTheLogNeedsOneRow() {
        String out = Runner.run(FORM + "f7 account\n" + BOOK + "set account 1001\nset endperiod 2402\nshow\nitem navlog\n");
        assertTrue(out.contains("> f7 account\ntip: 结束期间不能为空。\nf7 account cancelled\n"), out);
        // a different end period takes the account version in force then
        assertTrue(out.contains("  endperiod = 2024-02 #2402\n  account = [1122 #1011]\n"), out);
        assertTrue(out.endsWith("> item navlog\ntip: 请选择一行联查核销日志。\n"), out);
    }
}
