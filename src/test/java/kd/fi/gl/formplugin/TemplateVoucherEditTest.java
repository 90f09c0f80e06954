/*
 * Covers the template voucher edit plugin on data/templatevoucher.json, running as user 1. The
 * tests create templates inside a group, open stored template 401 or a copy, and edit its entry
 * rows. A group id passed as tree_parent_id fixes the org, which resolves the book type, book,
 * local currency and voucher type. The row account decides the pickers and columns that apply, and
 * currency, rate, quantity, price and direction recompute the amounts. Submit checks that number
 * and name are unique within the org, and the heart button stores at most one like per user.
 */
package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Runner;

class TemplateVoucherEditTest {

    /**
     * Plugin class appended to each open or copy command so it names both the form and its plugin.
     */
    private static final String PLUGIN = " kd.fi.gl.formplugin.TemplateVoucherEdit\n";

    private static final String NEW = "open gl_templatevoucher" + PLUGIN;

    private static final String T01 = "open gl_templatevoucher 401" + PLUGIN;

    /**
     * Every script runs with the template data loaded and user 1 current; a later "user" command
     * switches the user partway through.
     */
    private static String run(String script) {
        return Runner.run("data data/templatevoucher.json\nuser 1\n" + script);
    }

    @Test
    void newTemplateOfAGroupTakesItsOrgBookAndCreator() {
        String out = run("param tree_parent_id {\"value\":\"301\"}\n" + NEW + "show\nf7 group\n");
        // Group 301 belongs to org HQ, whose book, local currency and voucher type are filled in;
        // the group field itself shows empty, and the creator is user 1.
        assertTrue(out.contains("  org = HQ #1\n  group = \n  applytype = 1\n  bookstype = MAIN #11\n  book = HQ-MAIN #61\n"
            + "  localcur = CNY #21\n  vouchertype = JZ #31\n  creator = alice #1\n"), out);
        // Applytype 1 shows the combined local columns and hides the plain debit and credit ones.
        assertTrue(out.contains("  creditlocal hidden\n  creditlocalcomb visible\n  currency hidden\n  debitlocal hidden\n  debitlocalcomb visible\n"), out);
        // not liked yet: the heart keeps its picture
        assertTrue(out.contains("  creatorstrv: \"Alice\"\n  heartcount: \"0\"\n"
            + "  orgv: \"Finance dept\"\n  telv: \"555-0101\"\n"), out);
        // The group picker is limited to the form's org.
        assertTrue(out.endsWith("f7 group list gl_templatevouchergroup filters [org = 1]\n  G1 #301 Sales\n"), out);
    }

    @Test
    void manualTypeShowsThePlainAmountsAndAnOrgWithoutBookCloses() {
        // Three new forms: applytype 0 with no group, then group 302 twice, whose org has no book.
        String out = run("param applytype 0\n" + NEW + "show\nparam tree_parent_id {\"value\":\"302\"}\n" + NEW
            + "show\nanswer OK\nparam tree_parent_id {\"value\":\"302\"}\n" + NEW + "answer Cancel\n");
        assertTrue(out.contains("  applytype = 0\n"), out);
        // Applytype 0 reverses the visibility: plain amounts are shown and the combined ones
        // hidden.
        assertTrue(out.contains("  creditlocal visible\n  creditlocalcomb hidden\n  currency hidden\n  debitlocal visible\n  debitlocalcomb hidden\n"), out);
        // For group 302 a confirmation naming org BR appears on open, and the form shows org BR
        // with an empty book until it is answered.
        assertTrue(out.contains("confirm (OK): 当前核算组织“Branch”，编码“BR”，未设置账簿信息。\n> show\n"), out);
        assertTrue(out.contains("\n> answer OK\nclosed: gl_templatevoucher\n"), out);
        assertTrue(out.contains("  org = BR #2\n  group = \n  applytype = 1\n  bookstype = MAIN #11\n  book = \n"), out);
        // Cancel closes the form just as OK does.
        assertTrue(out.endsWith("> answer Cancel\nclosed: gl_templatevoucher\n"), out);
    }

    @Test
    void storedTemplateShowsItsOriginalAmountsAndTheColumnsItsAccountsNeed() {
        String out = run(T01 + "show\n");
        // Row 0 keeps 100 USD at rate 7.1, and row 1 holds 710 CNY at rate 1, so 100 × 7.1 = 710
        // balances the two.
        assertTrue(out.contains("    [0] id=1000003, seq=1, edescription=Cash sale, account=1001 #101, assgrp=, entrydc=1, currency=USD #22, "
            + "localrate=7.1, amountfor=100,"), out);
        assertTrue(out.contains("    [1] id=1000004, seq=2, edescription=, account=6001 #102, assgrp=, entrydc=-1, currency=CNY #21, "
            + "localrate=1, amountfor=710,"), out);
        // Because the accounts need them, the original-amount, assist-group, quantity, price and
        // measure-unit columns are shown.
        assertTrue(out.contains("  amountfor visible\n  assgrp visible\n"), out);
        assertTrue(out.contains("  measureunit visible\n  price visible\n  quantity visible\n"), out);
        assertTrue(out.contains("  creatorstrv: \"Bob\"\n"), out);
        // Currency is editable on rows 0 and 2 but locked on row 1, with row 1's rate disabled
        // too; account 6001 refuses currency accounting, as the picker test shows.
        assertTrue(out.contains("  accountingtype disabled\n  currency[0] enabled\n  currency[1] disabled\n  currency[2] enabled\n  localrate[1] disabled\n"), out);
    }

    @Test
    void budgetBookDerivesTheAccountingTypeAndKeepsBudgetAccountsInThePicker() {
        // Marking every book as budget makes row 0's accounting type derive to 1 and the column
        // editable, and the account picker then lists budget account 8001.
        String out = run("sql UPDATE t_gl_accountbook SET fisbudget = '1'\n" + T01 + "show\nf7 account\n");
        assertTrue(out.contains("suppcforiamount=0, accountingtype=1, $$assgrp__f0001=, $$assgrp__f0002=\n    [1]"), out);
        assertFalse(out.contains("accountingtype disabled"), out);
        assertTrue(out.endsWith("f7 account list bd_accountview filters [accounttable = 51, ismanual = true]\n  1001 #101 Cash\n"
            + "  6001 #102 Revenue\n  1405 #103 Goods\n  8001 #104 Budget income\n"), out);
    }

    @Test
    void copyKeepsTheRowsAndResolvesTheBookAgain() {
        // A copy resets the header and row ids to 0, keeps number T01 and its rows, and resolves
        // the book and currency again.
        String out = run("copy gl_templatevoucher 401" + PLUGIN + "show\n");
        assertTrue(out.contains("  id = 0\n  number = T01\n"), out);
        assertTrue(out.contains("  book = HQ-MAIN #61\n  localcur = CNY #21\n  vouchertype = JZ #31\n"), out);
        assertTrue(out.contains("    [0] id=0, seq=1, edescription=Cash sale, account=1001 #101, assgrp=, entrydc=1, currency=USD #22, "
            + "localrate=7.1, amountfor=100,"), out);
        assertTrue(out.contains("  cfdc = 2\n"), out);
    }

    @Test
    void groupOfAnOrgWithoutBookIsRefused() {
        // Moving template 401 into group 302 is refused, because that group's org has no book.
        String out = run(T01 + "set group 302\n");
        assertTrue(out.endsWith("> set group 302\nexception: KDBizException: 当前核算组织“Branch”，编码“BR”，未设置账簿信息。\n"), out);
    }

    @Test
    void pickersFollowTheBookAndTheRowAccount() {
        // A manual template in group 301 gets one new row. The script tries the currency picker
        // before any account, then the account, cash-flow and measure-unit pickers, then
        // currencies under accounts 102 and 101.
        String out = run("param applytype 0\nparam tree_parent_id {\"value\":\"301\"}\n" + NEW + "addrow voucherentity\nrow voucherentity 0\n"
            + "f7 currency\nf7 account\nf7 suppcf\nset account 103\nf7 measureunit\nshow\nset account 102\nf7 currency\n"
            + "set account 101\nf7 currency\n");
        // The currency picker needs an account on the row first.
        assertTrue(out.contains("> f7 currency\nexception: KDBizException: 请选择科目。\n"), out);
        // This manual template's account picker excludes account types 8, 9 and A; the budget
        // test's picker has no such clause and lists 8001.
        assertTrue(out.contains("f7 account list bd_accountview filters [accounttable = 51, ismanual = true, accounttype.accounttype not in [8, 9, A]]\n"
            + "  1001 #101 Cash\n  6001 #102 Revenue\n  1405 #103 Goods\n> "), out);
        // The supplementary cash-flow picker offers only leaf items with isprefit false.
        assertTrue(out.contains("f7 suppcf list gl_cashflowitem filters [isleaf = 1 AND (isprefit = false)]\n  CF01 #201 Sales receipts\n"
            + "  CF02 #202 Purchase payments\n  S02 #204 Depreciation\n  CF01 #205 Sales receipts (old)\n"), out);
        // Account 103 limits units to group 81, and kg is filled into the row by default.
        assertTrue(out.contains("f7 measureunit list bd_measureunits filters [group.id = 81]\n  kg #82 Kilogram\n"), out);
        assertTrue(out.contains("currency=CNY #21, localrate=1, amountfor=0, debitori=0, creditori=0, debitlocal=0, creditlocal=0, "
            + "debitlocalcomb=, creditlocalcomb=, quantity=0, price=0, measureunit=kg #82,"), out);
        assertTrue(out.contains("> set account 102\n> f7 currency\nexception: KDBizException: 本科目不参与币种核算。\n"), out);
        // Account 101 offers USD and the local CNY.
        assertTrue(out.endsWith("f7 currency list bd_currency filters [id in [22, 21]]\n  CNY #21 Yuan\n  USD #22 Dollar\n"), out);
    }

    @Test
    void accountPickerWithoutBookAndElectronicDefaultAmount() {
        String out = run("param tree_parent_id {\"value\":\"302\"}\n" + NEW + "answer OK\naddrow voucherentity\nf7 account\n"
            + "param tree_parent_id {\"value\":\"301\"}\n" + NEW + "addrow voucherentity\nrow voucherentity 0\nset entrydc 1\n"
            + "set account 102\nshow\n");
        // The first account picker runs for group 302's org, which has no book, and raises an
        // exception.
        assertTrue(out.contains("> f7 account\nexception: KDBizException: 未找到相应的账簿。\n"), out);
        // With applytype 1 and a debit direction, setting the account sets the combined debit to 0
        // and leaves the credit empty.
        assertTrue(out.contains("debitlocalcomb=0, creditlocalcomb=,"), out);
    }

    @Test
    void amountsFollowTheRateQuantityPriceAndDirection() {
        String out = run(T01 + "row voucherentity 2\nset price 12.5\nset quantity 3\nshow\nset entrydc -1\nshow\n"
            + "row voucherentity 0\nset currency 21\nshow\nset currency 22\nshow\nset book null\nset currency 21\nset currency 22\nshow\n");
        // Row 2: 12.5 × 3 = 37.5, both original and local at rate 1.
        assertTrue(out.contains("account=1405 #103, assgrp=C1 #91, entrydc=1, currency=CNY #21, localrate=1, amountfor=37.5, debitori=37.5, "
            + "creditori=0, debitlocal=37.5, creditlocal=0,"), out);
        // Direction -1 moves the same 37.5 to the credit columns.
        assertTrue(out.contains("account=1405 #103, assgrp=C1 #91, entrydc=-1, currency=CNY #21, localrate=1, amountfor=37.5, debitori=0, "
            + "creditori=37.5, debitlocal=0, creditlocal=37.5,"), out);
        assertTrue(out.contains("entrydc=1, currency=CNY #21, localrate=1, amountfor=100, debitori=100, creditori=0, debitlocal=100,"), out);
        // Switching row 0 back to USD restores rate 7.1, so 100 becomes 710 local.
        assertTrue(out.contains("entrydc=1, currency=USD #22, localrate=7.1, amountfor=100, debitori=100, creditori=0, debitlocal=710,"), out);
        // With the book cleared no rate can be found: a tip appears and the rate stays 0.
        assertTrue(out.contains("> set currency 22\ntip: 请填写核算组织所在核算体系中的账簿。\n"), out);
        assertTrue(out.contains("entrydc=1, currency=USD #22, localrate=0, amountfor=100, debitori=100, creditori=0, debitlocal=100,"), out);
    }

    @Test
    void cashFlowIsPresetMovedWithTheItemsDirectionAndFixedOnRowDelete() {
        // Row 0 debits 100 USD on account 101 (710 local) and row 1 credits 710 on account 102.
        // The cash-flow items are preset, then the main item is changed, then row 1 is deleted.
        String out = run("param applytype 0\nparam tree_parent_id {\"value\":\"301\"}\n" + NEW
            + "addrow voucherentity\nrow voucherentity 0\nset entrydc 1\nset account 101\nset currency 22\nset amountfor 100\n"
            + "addrow voucherentity\nrow voucherentity 1\nset account 102\nset entrydc -1\nset amountfor 710\nshow\n"
            + "set maincf 202\nshow\ndelrow voucherentity 1\nshow\n");
        String[] shows = out.split("> show\n");
        // The preset main item CF01 gets 710 and the supplementary S02 gets -710, and both totals
        // are fully used.
        assertTrue(shows[1].contains("  maincf = CF01 #201\n  maincfamt = 710\n  mcfassgrp = \n  suppcf = S02 #204\n  suppcfamt = -710\n"
            + "  cashtotal = 710\n  cashunused = 0\n  pltotal = -710\n  plunused = 0\n"), out);
        assertTrue(shows[1].contains("maincfitem=CF01 #201, maincfamount=710, maincfassgrp=, suppcfitem=S02 #204, suppcfamount=-710,"), out);
        // Choosing CF02 flips the main amount to -710, while the cash total stays 710.
        assertTrue(shows[2].contains("  maincf = CF02 #202\n  maincfamt = -710\n"), out);
        assertTrue(shows[2].contains("  cashtotal = 710\n  cashunused = 0\n"), out);
        assertTrue(shows[2].contains("maincfitem=CF02 #202, maincfamount=-710,"), out);
        // After row 1 is deleted the cash total of 710 is entirely unused, and pltotal falls to 0.
        assertTrue(shows[3].contains("  cashtotal = 710\n  cashunused = 710\n  pltotal = 0\n  plunused = 0\n"), out);
        assertTrue(shows[3].contains("  voucherentity: 1 rows\n"), out);
    }

    @Test
    void assistedItemTakesTheRowAssistGroup() {
        // Row 2 has assist group C1, so main item CF01 copies it into mcfassgrp and shows that
        // field.
        String out = run(T01 + "row voucherentity 2\nset maincf 201\nshow\n");
        assertTrue(out.contains("  maincf = CF01 #201\n  maincfamt = 0\n  mcfassgrp = C1 #91\n"), out);
        assertTrue(out.contains("maincfitem=CF01 #201, maincfamount=0, maincfassgrp=C1 #91,"), out);
        assertTrue(out.contains("  mcfassgrp visible\n"), out);
    }

    @Test
    void assistValueFillsTheRelatedEmptyDimension() {
        // Setting the first dimension to 96 builds a new assist group and also fills the empty
        // second dimension with CG1; clearing both empties the group.
        String out = run(T01 + "row voucherentity 2\nset $$assgrp__f0001 96\nshow\nset $$assgrp__f0002 null\nset $$assgrp__f0001 null\nshow\n");
        assertTrue(out.contains("assgrp=#1000006, entrydc=1,"), out);
        assertTrue(out.contains("accountingtype=, $$assgrp__f0001=CU1 #96, $$assgrp__f0002=CG1 #95\n"), out);
        assertTrue(out.contains("account=1405 #103, assgrp=, "), out);
        assertTrue(out.contains("accountingtype=, $$assgrp__f0001=, $$assgrp__f0002=\n  amountfor visible"), out);
    }

    @Test
    void rowClickCopiesThePreviousDescriptionOnlyIntoAnEmptyOne() {
        // Clicking row 2 copies row 1's description into row 2's empty one, while row 0 keeps its
        // own text.
        String out = run(T01 + "row voucherentity 1\nset edescription Revenue\nrow voucherentity 2\nrow voucherentity 0\nshow\n");
        assertTrue(out.contains("[0] id=1000003, seq=1, edescription=Cash sale,"), out);
        assertTrue(out.contains("[1] id=1000004, seq=2, edescription=Revenue,"), out);
        assertTrue(out.contains("[2] id=1000005, seq=3, edescription=Revenue,"), out);
    }

    @Test
    void submitStampsTheCreatorAndRefusesANumberOrNameTakenInTheOrg() {
        // Submit first stamps the creator. The number T02, the pair T02 with Purchases, and the
        // name Purchases under T09 each clash within the org; the name Other passes.
        String out = run(T01 + "item bar_submit\nshow\nset number T02\nop submit\nset name Purchases\nop submit\n"
            + "set number T09\nop submit\nset name Other\nop submit\nuser 9\nitem bar_submit\n");
        assertTrue(out.contains("  creator = alice #1\n"), out);
        assertTrue(out.contains("  creatorstrv: \"Alice\"\n"), out);
        assertTrue(out.contains("> op submit\ntip: 该组织下的“编码”已存在，请修改。\noperation submit cancelled\n"), out);
        assertTrue(out.contains("> op submit\ntip: 该组织下的“编码”和“名称”已存在，请修改。\noperation submit cancelled\n"), out);
        assertTrue(out.contains("> op submit\ntip: 该组织下的“名称”已存在，请修改。\noperation submit cancelled\n"), out);
        assertTrue(out.contains("> set name Other\n> op submit\noperation submit on gl_templatevoucher ids [401] options {}\n"), out);
        // For user 9 the creator cannot be loaded, so submit shows an error and throws.
        assertTrue(out.endsWith("error message (错误): 无法加载凭证制单人。\nexception: KDBizException: 无法加载凭证制单人。\n"), out);
    }

    @Test
    void eachUserLikesATemplateOnceAndATemplateWithoutCreatorIsNotLiked() {
        // Two clicks by user 1 count once, and after the creator is cleared a click adds no row,
        // so two likes remain.
        String out = run(T01 + "click heartphoto\nclick heartphoto\nshow\nuser 2\nclick heartphoto\nshow\nuser 3\nclick heartphoto\nshow\n"
            + "set creator null\nclick heartphoto\nsql SELECT COUNT(*) AS likes FROM t_gl_fabulous\n");
        String[] shows = out.split("> show\n");
        assertTrue(shows[1].contains("  heartcount: \"1\"\n  heartphoto url /icons/pc/state/praised.png\n"), out);
        // bob made the template: he may not like it himself
        assertTrue(shows[2].contains("  heartcount: \"1\"\n"), out);
        assertTrue(shows[3].contains("  heartcount: \"2\"\n"), out);
        assertTrue(out.endsWith("likes=2\n"), out);
    }

    @Test
    void editedTemplateClosesWithoutAskingToSave() {
        // Closing right after changing the number closes at once, with no save prompt.
        String out = run(T01 + "set number T05\nclose\n");
        assertTrue(out.endsWith("> set number T05\n> close\nclosed: gl_templatevoucher\n"), out);
    }
}
