/*
 * Exercises the two cash-flow print plugins against data/rptprint.json: the head data set, which
 * carries org and book type plus either the period or the date range, the rethrow of a failure
 * while reading the filter, and how report rows become print rows. Each test sets the filter and
 * queries, then issues print commands naming a print template and plugin, and asserts on the
 * "print data" lines the host writes.
 */
package kd.fi.gl.report;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Runner;

class CashFlowFormRptPrintTest {

    private static final String REPORT = "data data/rptprint.json\nopen gl_rpt_cashflow\n";

    @Test
    void headPrintsOrgBookAndPeriodOrTheDateRange() {
        // The first print queries by period 2401; the script then switches to a date range and
        // prints with the other plugin, so one head of each kind is produced.
        String out = Runner.run(REPORT + "set parentOrg 101\nset booktype 11\nset isquerybyperiod true\nset startperiod 2401\nquery\n"
            + "print gl_prt_cashflow kd.fi.gl.report.CashFlowFormRptPrint\n"
            + "set isquerybyperiod false\nset datebegin 2024-01-01\nset dateend 2024-01-31\n"
            + "print gl_prt_cashflow_new kd.fi.gl.report.CashFlowFormRptPrintNew\n");
        // The report's own data set prints as a single empty row, while head carries the org, book
        // type and period names.
        assertTrue(out.contains("print data gl_rpt_cashflow: [{}]\nprint data head: [{org=North, booktype=Main, period=Jan 2024}]\n"), out);
        // The date-range head also carries a sign field, here "~".
        assertTrue(out.contains("print data head: [{org=North, booktype=Main, begindate=2024-01-01, enddate=2024-01-31, sign=~}]\n"), out);
    }

    @Test
    void aFailureWhileReadingTheFilterIsRethrownWrapped() {
        // Without a book type or a query, reading the filter raises a NullPointerException, which
        // must surface wrapped in a BOSException.
        String out = Runner.run(REPORT + "set parentOrg 101\nprint gl_prt_cashflow_new kd.fi.gl.report.CashFlowFormRptPrintNew\n");
        assertTrue(out.contains("exception: BOSException: java.lang.NullPointerException"), out);
    }

    @Test
    void rowsAreNumberedFormattedInTheirCurrencyAndDroppedWhenShownByOrgOrDimension() {
        // Four rows: one with a tab, one with an org, one with a dimension group, and one with a
        // negative amount and a foreign amount. The first print has showorg and showassist on and
        // drops the org and dimension rows; the second, with showorg off, keeps "By org" but still
        // drops "By customer". Row numbers restart after dropping, and amounts print with "¥" and
        // thousands separators, e.g. 1234.5 as ¥1,234.50, while zero amounts are omitted.
        String out = Runner.run(REPORT + "set parentOrg 101\nset booktype 11\nset showorg true\nset showassist true\nquery\n"
            + "rptrows reportlistap [{\"name\": \"Operating\\tcash\", \"amount\": 1234.5, \"yearamount\": 0, \"currencylocalid\": 1}, "
            + "{\"name\": \"By org\", \"amount\": 7, \"yearamount\": 7, \"currencylocalid\": 1, \"orgid\": 101}, "
            + "{\"name\": \"By customer\", \"amount\": 8, \"yearamount\": 8, \"currencylocalid\": 1, \"assgrp\": 31}, "
            + "{\"name\": \"Investing\", \"amount\": -20, \"yearamount\": 55, \"amountfor\": 3, \"yearamountfor\": 0, \"currencylocalid\": 1}]\n"
            + "print gl_prt_cashflow kd.fi.gl.report.CashFlowFormRptPrint\n"
            + "set showorg false\nset isenableoriginalcurrency true\nset currency 2\n"
            + "print gl_prt_cashflow_new kd.fi.gl.report.CashFlowFormRptPrintNew\n");
        // a tab shows as three spaces, a zero amount stays blank, rows with an org or a dimension are left out
        assertTrue(out.contains("print data gl_rpt_cashflow_prt: [{rownumber=1, name=Operating   cash, amount=¥1,234.50}, "
            + "{rownumber=2, name=Investing, amount=-¥20.00, yearamount=¥55.00}]\n"), out);
        // original currency: the chosen currency's sign and precision
        assertTrue(out.contains("print data gl_rpt_cf_prt: [{rownumber=1, name=Operating   cash, amount=¥1,234.50}, "
            + "{rownumber=2, name=By org, amount=¥7.00, yearamount=¥7.00}, "
            + "{rownumber=3, name=Investing, amount=-¥20.00, yearamount=¥55.00, amountfor=$3.000}]\n"), out);
    }
}
