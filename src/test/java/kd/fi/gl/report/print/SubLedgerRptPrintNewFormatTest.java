/*
 * Runs the subsidiary ledger report with a fixed filter and four list rows, then prints it through
 * SubLedgerRptPrintNewFormat. The tests check how rows are split into pages, which head each page
 * prints with, and which fields the printed rows carry. The two tests differ only in the
 * showsumcomassist and showopaccount switches.
 */
package kd.fi.gl.report.print;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Runner;

class SubLedgerRptPrintNewFormatTest {

    private static final String REPORT = "data data/subledgerprint.json\nopen gl_rpt_subsidiaryledger\nset org 101\nset booktype 1\n"
        + "set startperiod 2401\nset endperiod 2401\nset datebegin 2024-01-01\nset dateend 2024-01-31\nset mulcur LocalCurrency\n"
        + "set commonassisttype 201\n";

    /**
     * Rows 1 and 2 share account 1122 and dimension 501, and row 3 has the same account with
     * dimension 502. Row 4, the total, has no account.
     */
    private static final String PRINT = "query\nrptrows reportlistap [{\"fseq\": 1, \"account\": 1122, \"assgrp\": 5, \"comassist1id\": 501,"
        + " \"voucherno\": \"V-1\", \"desc\": \"sale\", \"debitlocal\": 100, \"opaccount\": 6001, \"orgname\": 101}, {\"fseq\": 2, \"account\": 1122,"
        + " \"assgrp\": 5, \"comassist1id\": 501, \"voucherno\": \"V-2\", \"debitlocal\": 50}, {\"fseq\": 3, \"account\": 1122, \"assgrp\": 5,"
        + " \"comassist1id\": 502, \"voucherno\": \"V-3\", \"creditlocal\": 20}, {\"fseq\": 4, \"desc\": \"total\", \"debitlocal\": 150}]\n"
        + "print gl_prt_subledger_new kd.fi.gl.report.print.SubLedgerRptPrintNewFormat\n";

    @Test
    void eachAccountAndDimensionKeyPrintsOnAPageOfItsOwnWithItsHeadAndRowsNumberedAgain() {
        String out = Runner.run(REPORT + "set showsumcomassist true\nset showopaccount true\n" + PRINT);
        // With the common dimension summed, two pages print, with ids 1 and 3. The page for
        // dimension 502 numbers its single row V-3 again from fseq 1.
        assertTrue(out.contains("print data gl_rpt_subsidiaryledger: {id=1}\nprint data gl_rpt_subsidiaryledger: {id=3}\n"), out);
        assertTrue(out.contains("print data reporthead: [{account.number=1122, account.name=Receivables, assgrp.name=Project: P1,"
            + " comassist1id.name=Customer 1, org=Org A, booktype=Main, startperiod=Jan 2024, endperiod=Jan 2024, mulcur=Local currency,"
            + " datebegin=2024-01-01, dateend=2024-01-31, currency=}]\nprint data reportlist: [{fseq=1, voucherno=V-1, desc=sale, debitlocal=100,"
            + " creditlocal=0, comassist1id.name=Customer 1, opaccount=6001 Revenue, org=101}, {fseq=2, voucherno=V-2,"), out);
        assertTrue(out.contains("comassist1id.name=Customer 2, org=Org A,") && out.contains("print data reportlist: [{fseq=1, voucherno=V-3,"), out);
        // the total row has no account: no page
        assertFalse(out.substring(out.indexOf("> print")).contains("desc=total"), out);
    }

    @Test
    void withoutCommonDimensionSumsTheAccountKeepsOnePageAndTheOppositeAccountIsNotJoined() {
        String out = Runner.run(REPORT + PRINT);
        // Without the switch, the page with id 1 carries the account's head with no
        // common-dimension name. Row 3 stays on that page with fseq 3 and prints org as 0.
        assertTrue(out.contains("print data gl_rpt_subsidiaryledger: {id=1}\nprint data reporthead: [{account.number=1122,"
            + " account.name=Receivables, assgrp.name=Project: P1, org=Org A,"), out);
        assertTrue(out.contains("{fseq=3, voucherno=V-3, desc=, debitlocal=0, creditlocal=20, comassist1id.name=Customer 2, org=0}]"), out);
        // With showopaccount off, no printed row after the print command has an opaccount value.
        assertFalse(out.substring(out.indexOf("> print")).contains("opaccount="), out);
    }
}
