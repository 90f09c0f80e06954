/*
 * Opens the aging-detail report with page parameters for aging range, org, account, local
 * currency, day unit and subtotal flag, then checks the date checks, how rows get a voucher number
 * and period, and the voucher link. A third test opens the report with none of these parameters.
 */
package kd.fi.gl.report;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Runner;

class ReciprocalAgingDetailRptTest {

    private static final String REPORT = "data data/agingdetail.json\norg 101\nparamjson agingrange {\"0-30\": [0, 30]}\n"
        + "param agingdetailorg 101\nparam accountFilter 1122\nparam currencylocal 1\nparam agingunit D\nparamjson issubtotal true\n"
        + "open gl_rpt_agingdetail kd.fi.gl.report.ReciprocalAgingDetailRpt\n";

    @Test
    void rowsGetTheirVoucherNumberAndPeriodAndOpenTheirVoucher() {
        // Two dimension rows are entered: type 31 with values 61 and 62, and type 32 with 63. Of
        // the four result rows, row 0 has voucher 9001, rows 1 and 2 are initial rows without
        // vouchers whose ids 701 and 702 name records, and row 3 is of type 5 with voucher 9002.
        String out = Runner.run(REPORT + "set bookeddate 2024-02-29\nset expiredate 2024-03-31\naddrow entryentity\nset fieldname 31 0\n"
            + "set value 61,62 0\naddrow entryentity\nset fieldname 32 1\nset value 63 1\nquery\nshow\nrptrows reportlistap [{\"id\": 1, \"voucherid\": 9001, \"rowtype\": \"1\", \"comassist1id\": 61}, "
            + "{\"id\": 701, \"voucherid\": 0, \"rowtype\": \"1\"}, {\"id\": 702, \"voucherid\": 0, \"rowtype\": \"1\"}, "
            + "{\"id\": 4, \"voucherid\": 9002, \"rowtype\": \"5\", \"comassist1id\": 62}]\nlink vouchernumber 0\nlink vouchernumber 1\n");
        // each dimension row takes its values from its own type's entity
        assertTrue(out.contains("  assgrptxt = Customer:Acme,Bolt;Supplier:Steel\n"), out);
        // initial rows take the period of their reciprocal record, else of the unwritten-off record; type 5 rows lose their dimension
        assertTrue(out.contains("  [0] voucherid=9001, vouchernumber=Memo 0001, period=2024-01 #2401, rowtype=1, comassist1id=C1 #61\n"
            + "  [1] voucherid=0, period=2023-12 #2312, rowtype=1\n  [2] voucherid=0, period=2024-01 #2401, rowtype=1\n"
            + "  [3] voucherid=9002, vouchernumber=Memo 0007, period=2024-02 #2402, rowtype=5\n"), out);
        // The voucher-number link opens voucher 9001 with no parameters.
        assertTrue(out.contains("> link vouchernumber 0\nform shown: gl_voucher (MainNewTabPage) params {} pk 9001\n"), out);
        // an initial row has no voucher to open
        assertTrue(out.endsWith("> link vouchernumber 1\n"), out);
    }

    @Test
    void theQueryNeedsBothDates() {
        // The first query has neither date and stops at the booked date; once that is set, the
        // expiry date is the next check.
        String out = Runner.run(REPORT + "query\nset bookeddate 2024-02-29\nquery\n");
        assertTrue(out.contains("tip: 请输入记账日期。\nreport query refused\n"), out);
        assertTrue(out.endsWith("tip: 请输入截止日期。\nreport query refused\n"), out);
    }

    @Test
    void opensWithoutTheSubtotalParameter() {
        // With no page parameters at all, the query still runs and returns zero rows.
        String out = Runner.run("data data/agingdetail.json\norg 101\nopen gl_rpt_agingdetail kd.fi.gl.report.ReciprocalAgingDetailRpt\n"
            + "set bookeddate 2024-02-29\nset expiredate 2024-03-31\nquery\n");
        assertTrue(out.endsWith("report rows: 0\n"), out);
    }
}
