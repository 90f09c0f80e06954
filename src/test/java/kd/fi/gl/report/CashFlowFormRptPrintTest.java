package kd.fi.gl.report;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Runner;

class CashFlowFormRptPrintTest {

    private static final String REPORT = "data data/rptprint.json\nopen gl_rpt_cashflow\n";

    @Test
    void headPrintsOrgBookAndPeriodOrTheDateRange() {
        String out = Runner.run(REPORT + "set parentOrg 101\nset booktype 11\nset isquerybyperiod true\nset startperiod 2401\nquery\n"
            + "print gl_prt_cashflow kd.fi.gl.report.CashFlowFormRptPrint\n"
            + "set isquerybyperiod false\nset datebegin 2024-01-01\nset dateend 2024-01-31\n"
            + "print gl_prt_cashflow_new kd.fi.gl.report.CashFlowFormRptPrintNew\n");
        assertTrue(out.contains("print data gl_rpt_cashflow: [{}]\nprint data head: [{org=North, booktype=Main, period=Jan 2024}]\n"), out);
        assertTrue(out.contains("print data head: [{org=North, booktype=Main, begindate=2024-01-01, enddate=2024-01-31, sign=~}]\n"), out);
    }

    @Test
    void aFailureWhileReadingTheFilterIsRethrownWrapped() {
        String out = Runner.run(REPORT + "set parentOrg 101\nprint gl_prt_cashflow_new kd.fi.gl.report.CashFlowFormRptPrintNew\n");
        assertTrue(out.contains("exception: BOSException: java.lang.NullPointerException"), out);
    }
}
