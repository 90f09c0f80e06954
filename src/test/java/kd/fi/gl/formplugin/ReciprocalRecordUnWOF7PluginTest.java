/*
 * Tests the picker of reciprocal records that are not yet written off, in two modes chosen by
 * parameters. Write-off mode passes the record ids with checked amounts, and reversal mode passes
 * record ids mapped to writers. The picker lists voucher-backed rows before records without a
 * voucher and totals the selected rows against the checked amounts. On OK it applies the maker or
 * writer rule before returning the chosen ids.
 */
package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Runner;

class ReciprocalRecordUnWOF7PluginTest {

    /**
     * Each session ends by opening this picker, so all parameters must come before it.
     */
    private static final String PICKER = "open gl_reciprocalrecord_f7 kd.fi.gl.formplugin.ReciprocalRecordUnWOF7Plugin\n";

    /** Write-off: the records as a list, with the amounts already checked. */
    private static final String WRITE_OFF = "data data/reciprocal.json\nparam orgid 101\nparamjson booktypeid 11\nparamjson accounttable 21\n"
        + "param reciprocalType writeOff\nparamlist recordIds 3101 3102 3103\nparamjson writeOffAmt {\"amountbalfor\": -9.04, \"amountbal\": -100}\n"
        + PICKER;

    /** Reversal: the records with their writers (from the write-off log). */
    private static final String REVERSAL = "data data/reciprocal.json\nparam orgid 101\nparamjson booktypeid 11\nparamjson accounttable 21\n"
        + "param type 1\nparamjson recordIds {\"3101\": \"3\", \"3103\": \"2\"}\n" + PICKER;

    @Test
    void loadsVoucherRowsThenRecordsWithoutVoucher() {
        String out = Runner.run(WRITE_OFF + "show\n");
        // The header takes the checked amounts from writeOffAmt and shows the foreign and local
        // currencies.
        assertTrue(out.contains("  checkedwriteoffamount = -9.04\n  localwriteofffamount = -100\n  currencyfield = USD #2\n"
            + "  localcurrencyfield = CNY #1\n  entryentity: 3 rows\n"), out);
        // Record 3101 is a debit of 100 local, 15 original, with 9.04 (60 local) still not written
        // off.
        assertTrue(out.contains("    [0] id=3101, seq=1, biznum=B1, bizdate=2024-02-10, expiredate=, description=, bookeddate=2024-02-10, period=2024-02, "
            + "vouchertype=Journal, billno=V-001, debitlocal=100, creditlocal=0, debitOrCreditori=15, currency=CNY #1, oricurrency=USD #2, "
            + "unwriteoffamount=9.04, unwriteofflocalamount=60, comassist1=C1 #61, comassist2=, creator=clerk #2, writer=\n"), out);
        // Record 3103 is a credit of 30 local, 4.5 original.
        assertTrue(out.contains("    [1] id=3103, seq=2, biznum=B2, ") && out.contains("debitlocal=0, creditlocal=30, debitOrCreditori=4.5, "), out);
        // no voucher: the credit column, since amount -50 times the account's direction 1 is negative
        assertTrue(out.contains("    [2] id=3102, seq=3, biznum=B0, bizdate=2023-12-31, expiredate=, description=, bookeddate=, period=, vouchertype=, "
            + "billno=, debitlocal=0, creditlocal=50, debitOrCreditori=-7, "), out);
        // Only the first assist column is shown and captioned, and the writer column is hidden.
        // The differences start from the checked amounts at currency precision, so -9.04 shows as
        // -9.0 and -100 as -100.00.
        assertTrue(out.contains("  comassist1 visible\n  comassist2 hidden\n  writer hidden\n  comassist1 caption Customer\n"
            + "  comassist1 mustinput false\n  comassist2 mustinput false\n  diffamtfor: \"-9.0\"\n  diffamtlocal: \"-100.00\"\n"), out);
    }

    @Test
    void reversalShowsTheWritersAndNeedsTheAccountTable() {
        String out = Runner.run(REVERSAL + "show\n");
        // Reversal fills the writer column from recordIds: record 3101 has writer 3 and record
        // 3103 has writer 2.
        assertTrue(out.contains("creator=clerk #2, writer=checker #3\n") && out.contains("creator=clerk #2, writer=clerk #2\n"), out);
        assertTrue(out.contains("  flexpanelap3 hidden\n"), out);
        // Without the accounttable parameter, opening in reversal mode fails with a business
        // exception.
        String missing = Runner.run("data data/reciprocal.json\nparam orgid 101\nparamjson booktypeid 11\nparam type 1\n"
            + "paramjson recordIds {\"3101\": \"3\"}\n" + PICKER);
        assertTrue(missing.endsWith("exception: KDBizException: 获取不到“科目表”。\n"), missing);
    }

    @Test
    void selectedRowsAreTotalledAtTheCurrencyPrecision() {
        String out = Runner.run(WRITE_OFF + "selectrows entryentity 0 1\nshow\nselectrows entryentity 0\nshow\n");
        String[] shows = out.split("> show\n");
        assertTrue(shows[1].contains("  checkedunwriteoffamount: \"4.5\"\n") && shows[1].contains("  localunwriteofffamount: \"30.00\"\n")
            && shows[1].contains("  diffamtfor: \"-4.5\"\n  diffamtlocal: \"-70.00\"\n"), shows[1]);
        // With row 0 alone, its 9.0 and 60 set against -9.0 and -100 leave 0 and -40.00. Adding
        // row 1 gives totals of 4.5 and 30, so row 1 adds -4.5 and -30.
        assertTrue(shows[2].contains("  checkedunwriteoffamount: \"9.0\"\n") && shows[2].contains("  localunwriteofffamount: \"60.00\"\n")
            && shows[2].contains("  diffamtfor: \"0\"\n  diffamtlocal: \"-40.00\"\n"), shows[2]);
    }

    @Test
    void confirmNeedsRowsAndTheMakersOwnRecordsUnderTheMakerRule() {
        // As user 2: OK with no rows gives a tip, rows 0 and 2 break the maker rule, and rows 0
        // and 1 pass.
        String out = Runner.run("user 2\n" + WRITE_OFF + "click btnok\nselectrows entryentity 0 2\nclick btnok\nselectrows entryentity 0 1\nclick btnok\n");
        assertTrue(out.contains("> click btnok\ntip: 请选择数据行。\n"), out);
        assertTrue(out.contains("> click btnok\ntip: 不满足特殊数据权限项：制单人和核销人不为同一人。\n"), out);
        assertTrue(out.endsWith("> click btnok\nreturned to parent: [3101, 3103]\nclosed: gl_reciprocalrecord_f7\n"), out);
    }

    @Test
    void reversalTakesTheLoggedWritersAndRefusesOtherWritersAndVersionedAccounts() {
        // User 3 is refused on row 1 (record 3103), and the SQL shows both writers unchanged. User
        // 1 with the same row is refused because the account is versioned, and row 0 alone is
        // returned.
        String out = Runner.run("user 3\n" + REVERSAL + "selectrows entryentity 1\nclick btnok\n"
            + "sql select fid, fwriteoffpersonid from t_gl_acccurrent where fid in (3101, 3103)\nuser 1\nclick btnok\n"
            + "selectrows entryentity 0\nclick btnok\n");
        assertTrue(out.contains("> click btnok\ntip: 不满足特殊数据权限项：反核销人和核销人不为同一人。\n"
            + "> sql select fid, fwriteoffpersonid from t_gl_acccurrent where fid in (3101, 3103)\nfid=3101, fwriteoffpersonid=3\n"
            + "fid=3103, fwriteoffpersonid=2\n"), out);
        assertTrue(out.contains("> user 1\n> click btnok\ntip: 科目1122.01存在版本化，不允许反核销。\n"), out);
        assertTrue(out.endsWith("> click btnok\nreturned to parent: [3101]\nclosed: gl_reciprocalrecord_f7\n"), out);
    }
}
