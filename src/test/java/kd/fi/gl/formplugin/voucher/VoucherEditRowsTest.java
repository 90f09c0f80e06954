package kd.fi.gl.formplugin.voucher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Runner;

class VoucherEditRowsTest {

    /** A voucher option of alice on HQ. */
    private static final String OPTION = "sql INSERT INTO t_gl_voucherargconfig SELECT MAX(fid) + 1, 1, 1, '%s', '%s' FROM t_gl_voucherargconfig\n";

    /** The voucher data, rows of this test's data file, then the script; what it printed, cut at each show. */
    private static String[] run(String script) {
        String out = Runner.run("data data/voucher.json\ndata data/voucher-rows.json\n" + script);
        assertTrue(!out.contains("exception:"), out);
        return out.split("> show\n");
    }

    private static String option(String key, String value) {
        return String.format(OPTION, key, value);
    }

    @Test
    void accountPickedOnARowSetsItsCurrencyUnitAssistAndMovesTheRowAmount() {
        String[] out = run(option("carry_currency", "true") + "open gl_voucher\nset debitlocal 300 0\nset account 101 0\nset currency 22 0\n"
            + "set creditlocal 40 1\nset account 101 1\nshow\nset account 104 1\nshow\nset account 105 1\nshow\nset account null 1\nshow\n");
        // any currency: the row above's USD is carried (both rows' amounts at its rate); the row's credit counts for the cash account
        assertTrue(out[1].contains("[1] id=0, seq=2, account=1001 #101, assgrp=, debitlocal=0, creditlocal=284,"
            + " maincfitem=, maincfamount=0, currency=USD #22,"), out[1]);
        assertTrue(out[1].contains("  cashtotal = 1846\n") && out[1].contains("  curbal: \"284.00\"\n  curlab: \"当前科目贷方合计：\"\n"), out[1]);
        // listed currencies: USD stays; the user's default dimension, dimension and expiry date editable; the credit moves to 1122
        assertTrue(out[2].contains("account=1122 #104, assgrp=C01 #88, debitlocal=0, creditlocal=284, maincfitem=, maincfamount=0, currency=USD #22,"), out[2]);
        assertTrue(out[2].contains("expiredate=2024-02-29,") && out[2].contains("  assgrp[1] enabled\n"), out[2]);
        assertTrue(out[2].contains("  cashtotal = 2130\n") && out[2].contains("  curbal: \"284.00\"\n"), out[2]);
        // no currency: the local one; a quantity account brings its unit and the quantity columns; no check items lock the dimension
        assertTrue(out[3].contains("account=1403 #105, assgrp=, debitlocal=0, creditlocal=40, maincfitem=, maincfamount=0, currency=CNY #21,"), out[3]);
        assertTrue(out[3].contains("measureunit=KG #83, expiredate=,") && out[3].contains("  quantity visible\n"), out[3]);
        assertTrue(out[3].contains("  assgrp[1] disabled\n") && out[3].contains("  currency[1] disabled\n"), out[3]);
        // cleared: the currency stays, the unit goes, the labels are cleared
        assertTrue(out[4].contains("[1] id=0, seq=2, account=, assgrp=, debitlocal=0, creditlocal=40, maincfitem=, maincfamount=0, currency=CNY #21,"), out[4]);
        assertTrue(out[4].contains("measureunit=, expiredate=,") && out[4].contains("  curbal: \"\"\n  curlab: \"\"\n"), out[4]);
    }

    @Test
    void autoBalanceWritesTheDifferenceOnTheRowJustGivenAnAccount() {
        String rows = "open gl_voucher\nset debitlocal 300 0\nset creditlocal 100 1\naddrow entries\nset account 101 2\nshow\n";
        String[] out = run(rows + option("isautobalance", "true") + rows + "addrow entries\nset creditlocal 600 3\naddrow entries\nset account 102 4\nshow\n");
        // option off: the row keeps no amount
        assertTrue(out[1].contains("[2] id=0, seq=3, account=1001 #101, assgrp=, debitlocal=0, creditlocal=0,"), out[1]);
        // on: the others hold 300 Dr / 100 Cr, so 200 goes to the credit side
        assertTrue(out[2].contains("[2] id=0, seq=3, account=1001 #101, assgrp=, debitlocal=0, creditlocal=200,"), out[2]);
        // others 300 Dr / 900 Cr: the difference goes to the debit side
        assertTrue(out[3].contains("[4] id=0, seq=5, account=6001 #102, assgrp=, debitlocal=600, creditlocal=0,"), out[3]);
    }

    @Test
    void anOptionWrittenAsTheScriptsFirstStepHolds() {
        String out = Runner.run("sql INSERT INTO t_gl_voucherargconfig VALUES (9, 1, 1, 'isautobalance', 'true')\n"
            + "data data/voucher.json\ndata data/voucher-rows.json\nopen gl_voucher\nset debitlocal 300 0\nset account 101 1\nshow\n");
        assertTrue(out.contains("[1] id=0, seq=2, account=1001 #101, assgrp=, debitlocal=0, creditlocal=300,"), out);
    }

    @Test
    void assistDimensionsPresetCashFlowAgainFillRelatedValuesAndTheDescriptionSuite() {
        String[] out = run("open gl_voucher\nset account 101 0\nset debitlocal 100 0\nset account 106 1\nset creditlocal 100 1\nshow\n"
            + "set maincf 95\nset assgrp 88 1\nshow\n" + "sql INSERT INTO t_bos_sysparam VALUES ('83bfebc8000017ac', 1, 'updatecfitem', 'false')\n"
            + "set maincf 95\nset assgrp null 1\nset $$assgrp__f0001 86 1\nset descflexes 90 1\nshow\nset $$assgrp__f0001 86 0\nop submit\n");
        // the preset rule of 1221 on the credit side gives the row its main cash-flow item
        assertTrue(out[1].contains("account=1221 #106, assgrp=, debitlocal=0, creditlocal=100, maincfitem=CF01 #94, maincfamount=100,"), out[1]);
        // a new dimension presets again over the item the user chose
        assertTrue(out[2].contains("account=1221 #106, assgrp=C01 #88, debitlocal=0, creditlocal=100, maincfitem=CF01 #94,"), out[2]);
        // the customer entered in its flex cell fills its group's cell: the row's dimension group holds both; with updatecfitem off a
        // row that has an item keeps it; the suite enables its dimension
        assertTrue(out[3].contains("account=1221 #106, assgrp=C01G1 #89, debitlocal=0, creditlocal=100, maincfitem=CF02 #95,"), out[3]);
        assertTrue(out[3].contains("$$assgrp__f0001=C01 #86, $$assgrp__f0002=G1 #96,"), out[3]);
        assertTrue(out[3].contains("descflexes=DF #90,") && out[3].contains("  descassgrp[1] enabled\n"), out[3]);
        // the cash row has no dimensions: its cell is locked with its flex field; the voucher submits with both dimensions
        assertTrue(out[3].contains("$$assgrp__f0001[0] is locked: not changed\n> op submit\noperation submit on gl_voucher"), out[3]);
    }

    @Test
    void flexCellsShowTheRowsGroupAndOnlyTheDimensionsOfItsAccount() {
        String[] out = run("open gl_voucher\nset account 101 0\nset debitlocal 100 0\nset account 106 1\nset $$assgrp__f0001 86 1\n"
            + "set account 104 1\nshow\nset $$assgrp__f0001 null 1\nshow\nset $$assgrp__f0001 86 1\nset creditlocal 100 1\nop submit\nshow\n");
        // 1122 checks the customer alone: the cleared group's cells empty, the default group's customer shown
        assertTrue(out[1].contains("account=1122 #104, assgrp=C01 #88,") && out[1].contains("$$assgrp__f0001=C01 #86, $$assgrp__f0002=,"), out[1]);
        assertTrue(out[2].contains("account=1122 #104, assgrp=,") && out[2].contains("$$assgrp__f0001=, $$assgrp__f0002=,"), out[2]);
        // the customer typed fills no group cell by relation: the stored group of the customer alone, and the voucher submits
        assertTrue(out[3].contains("account=1122 #104, assgrp=C01 #88,") && out[3].contains("$$assgrp__f0001=C01 #86, $$assgrp__f0002=,"), out[3]);
        assertTrue(out[2].contains("> op submit\noperation submit on gl_voucher") && out[3].contains("  billstatus = B\n"), out[2] + out[3]);
    }

    @Test
    void rowClickShowsTheAccountTotalOfTheRowSide() {
        String[] out = run("open gl_voucher\nset account 101 0\nset debitlocal 300 0\nset account 102 1\nset creditlocal 500 1\naddrow entries\n"
            + "set account 101 2\nset debitlocal 200 2\nrow entries 0\nshow\nrow entries 1\nshow\naddrow entries\nrow entries 3\nshow\n");
        assertTrue(out[1].contains("  curbal: \"500.00\"\n  curlab: \"当前科目借方合计：\"\n"), out[1]);
        assertTrue(out[2].contains("  curbal: \"500.00\"\n  curlab: \"当前科目贷方合计：\"\n"), out[2]);
        // the cash row of row 0 takes no cash flow here, the revenue row does
        assertTrue(out[1].contains("  maincf hidden\n") && out[2].contains("  maincf visible\n"), out[2]);
        // a row without an account clears the labels
        assertTrue(out[3].contains("  curbal: \"\"\n  curlab: \"\"\n"), out[3]);
    }

    @Test
    void rowClickCarriesEmptyCellsDownFromTheRowAbove() {
        String[] out = run(option("carry_edescription", "true") + option("carry_account", "true") + option("carry_quantity", "true")
            + option("carry_price", "true") + "open gl_voucher\nrow entries 1\nset edescription Stock 0\nset account 105 0\nset quantity 5 0\n"
            + "set price 10 0\nrow entries 1\nshow\nset edescription Other 2\nrow entries 2\nshow\n");
        // description, account (with its unit), quantity and price come down; a carried account adds a row at the end
        assertTrue(out[1].contains("[1] id=0, seq=2, account=1403 #105,") && out[1].contains("edescription=Stock, businessnum=,"), out[1]);
        assertTrue(out[1].contains("quantity=5, price=10, measureunit=KG #83,") && out[1].contains("  entries: 3 rows\n"), out[1]);
        // a filled description is kept; the account still comes down
        assertTrue(out[2].contains("[2] id=0, seq=3, account=1403 #105,") && out[2].contains("edescription=Other,"), out[2]);
    }

    @Test
    void aCarriedRateSkipsARowWithoutCurrency() {
        String[] out = run(option("carry_localrate", "true") + "open gl_voucher\nset account 101 0\nset currency 22 0\nrow entries 1\n"
            + "set account 101 1\nset currency null 1\nrow entries 1\nshow\n");
        assertTrue(out[1].contains("[1] id=0, seq=2, account=1001 #101, assgrp=, debitlocal=0, creditlocal=0, maincfitem=, maincfamount=0, currency=,"), out[1]);
    }

    @Test
    void doubleClickSwapsAnAmountToTheEmptySideUnlessTheRowIsWrittenOff() {
        String[] out = run("open gl_voucher\nset account 101 0\nset creditlocal 100 0\nset account 102 1\nset creditlocal 50 1\n"
            + "dblclick entries 0 debitlocal\ndblclick entries 1 creditlocal\ndblclick entries 1 edescription\nshow\n"
            + "open gl_voucher 903\ndblclick entries 1 creditlocal\ndblclick entries 2 debitlocal\nshow\n");
        assertTrue(out[1].contains("[0] id=0, seq=1, account=1001 #101, assgrp=, debitlocal=100, creditlocal=0,"), out[1]);
        // the clicked side holds the amount already: no change
        assertTrue(out[1].contains("[1] id=0, seq=2, account=6001 #102, assgrp=, debitlocal=0, creditlocal=50,"), out[1]);
        // submitted voucher: the written-off row is locked and keeps its side, the other row swaps
        assertTrue(out[2].contains("account=1122 #104, assgrp=C01 #88, debitlocal=71, creditlocal=0,") && out[2].contains("  creditlocal[1] disabled\n"), out[2]);
        assertTrue(out[2].contains("[2] id=3000000000000000003, seq=3, account=6001 #102, assgrp=, debitlocal=21, creditlocal=0,"), out[2]);
    }

    @Test
    void descriptionFromTheAbstractListAndTheDebitTotalInWords() {
        String[] out = run("open gl_voucher\nset debitlocal 1234.5 0\nset debitlocal 0.06 1\nrow entries 1\nclick edescription\nreturn 91\n"
            + "show\nset debitlocal 0 0\nset debitlocal 0 1\nshow\nset org null\nclick edescription\n");
        assertTrue(out[0].contains("> click edescription\nform shown: gl_voucherabstract_list (Modal) params {orgid=1}\n"), out[0]);
        assertTrue(out[1].contains("[1] id=0, seq=2,") && out[1].contains("edescription=Office rent,"), out[1]);
        assertTrue(out[1].contains("  entries footer {edescription=壹仟贰佰叁拾肆元伍角陆分}\n"), out[1]);
        // no debit: the footer is blank; no org: no list
        assertTrue(out[2].contains("  entries footer {edescription=}\n"), out[2]);
        assertTrue(out[2].endsWith("> click edescription\ntip: 请选择核算主体。\n"), out[2]);
    }

    @Test
    void copiedRowsFollowTheSelectionAndCountInTheCashFlowTotals() {
        String[] out = run("open gl_voucher\nselectrows entries\nitem copyline\nset account 101 0\nset debitlocal 300 0\nset account 102 1\n"
            + "set creditlocal 300 1\nselectrows entries 0 1\nitem copyline\nshow\n");
        assertTrue(out[0].contains("> item copyline\ntip: 请选中一行再进行操作。\n"), out[0]);
        assertTrue(out[1].contains("[2] id=0, seq=3, account=1001 #101, assgrp=, debitlocal=300,")
            && out[1].contains("[3] id=0, seq=4, account=6001 #102, assgrp=, debitlocal=0, creditlocal=300,"), out[1]);
        assertTrue(out[1].contains("  cashtotal = 600\n") && out[1].contains("  pltotal = -600\n"), out[1]);
        // the last copy is focused: its account's credit total; the footer counts the copies
        assertTrue(out[1].contains("  curbal: \"600.00\"\n  curlab: \"当前科目贷方合计：\"\n"), out[1]);
        assertTrue(out[1].contains("  entries footer {edescription=陆佰元整}\n"), out[1]);
    }

    @Test
    void deletingAWrittenOffRowIsRefusedOthersLeaveTheTotals() {
        String[] out = run("open gl_voucher 903\ndelrow entries 1\ndelrow entries 2\nitem entrydel\nshow\n");
        assertTrue(out[0].contains("> delrow entries 1\nerror: 第2行分录已核销，不可删除。\ndelete of entries row 1 cancelled\n"), out[0]);
        assertTrue(out[0].contains("> delrow entries 2\nentries row 2 deleted\n"), out[0]);
        assertTrue(out[1].contains("  entries: 2 rows\n"), out[1]);
        // row 0 is clicked again: 6001's credit without the deleted 21
        assertTrue(out[1].contains("  curbal: \"50.00\"\n  curlab: \"当前科目贷方合计：\"\n"), out[1]);
        assertTrue(out[1].contains("  entries footer {edescription=柒拾壹元整}\n") && out[1].contains("  quantity hidden\n"), out[1]);
    }

    @Test
    void batchFillIsOfferedOnDescriptionAndDateCellsAndSkipsLockedCells() {
        String[] out = run("open gl_voucher 903\ncell entries 0 account\nshow\ncell entries 0 ebizdate\nshow\nset ebizdate 2024-02-12 0\n"
            + "fill entries 0 ebizdate\nfill entries 0 edescription\nshow\n");
        assertTrue(out[1].contains("  fillentry disabled\n"), out[1]);
        assertTrue(out[2].contains("  fillentry enabled\n"), out[2]);
        // the written-off row's date is locked: it is left out
        assertTrue(out[2].contains("> fill entries 0 ebizdate\nfilled entries.ebizdate rows [2]\n"), out[2]);
        assertTrue(out[2].contains("> fill entries 0 edescription\nfilled entries.edescription rows [1, 2]\n"), out[2]);
        assertEquals(3, out[3].split("edescription=Fee,", -1).length - 1, out[3]);
    }
}
