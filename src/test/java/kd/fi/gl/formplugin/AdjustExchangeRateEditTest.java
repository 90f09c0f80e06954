/*
 * Tests the exchange-rate adjustment scheme form by handing host.Runner a newline-separated
 * command script and asserting on the text transcript it returns. Each test builds its script from
 * the shared data file plus an open or copy line that names the plugin. The transcript echoes each
 * command as "> command". Field dumps from "show" appear as "name = value #id", and control states
 * appear as "name hidden" or "name disabled". Every assertion passes the whole transcript as its
 * failure message, so a failing test prints the full run.
 */
package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Metadata;
import host.Runner;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.property.EntryProp;

class AdjustExchangeRateEditTest {

    /**
     * Starts with a space and ends with a newline so it completes an open, copy or importbill
     * line; every such line in a script needs it appended, or the plugin under test is not
     * attached.
     */
    private static final String PLUGIN = " kd.fi.gl.formplugin.AdjustExchangeRateEdit\n";

    /**
     * Loads the shared data and opens a new scheme with no id.
     */
    private static final String NEW = "data data/adjust-exchange-rate.json\nopen gl_adjustexchangerate" + PLUGIN;

    /**
     * Loads the same data but opens stored scheme 501, which the tests below treat as a saved
     * scheme on book MAIN #1 with one USD to CNY rate row and account row 1002.
     */
    private static final String SAVED = "data data/adjust-exchange-rate.json\nopen gl_adjustexchangerate 501" + PLUGIN;

    @Test
    void newSchemeTakesTheDefaultBookOfTheAccountingOrg() {
        // One run opens the form twice, first with default parameters and then with bookstype 2
        // passed in, showing after each open so both field dumps land in one transcript.
        String out = Runner.run(NEW + "show\nparam bookstype 2\nopen gl_adjustexchangerate" + PLUGIN + "show\n");
        // The defaults for user ann come from her org HQ #10, its MAIN book and her department
        // SALES #12. The description and the flag fields take fixed starting values.
        assertTrue(out.contains("  org = HQ #10\n  bookstype = MAIN #1\n  billno = \n  creator = ann #1\n  dptnames = SALES #12\n"
            + "  voucherdesc = 期末调汇\n  voucherdatetype = 1\n  ismultiplebook = 1\n  vouchertypeid = J #601\n  exratetable = DAY #1\n"), out);
        // A new scheme has no id yet, so the generate-voucher button stays hidden, unlike after a
        // save.
        assertTrue(out.contains("  generatevoucher hidden\n"), out);
        assertTrue(out.contains("  asigneddateratepanel hidden\n"), out);
        // the book type passed in is taken; that book has no default voucher type
        assertTrue(out.contains("  bookstype = BUD #2\n  billno = \n  creator = ann #1\n  dptnames = SALES #12\n  voucherdesc = 期末调汇\n"
            + "  voucherdatetype = 1\n  ismultiplebook = 1\n  vouchertypeid = \n"), out);
    }

    @Test
    void newSchemeOfAUserWithoutRights() {
        // bob may create in HQ but view only the new branch: HQ is cleared; his job is part-time: no department
        String bob = Runner.run("data data/adjust-exchange-rate.json\nuser 2\nopen gl_adjustexchangerate" + PLUGIN + "show\n");
        assertTrue(bob.contains("  org = \n  bookstype = MAIN #1\n  billno = \n  creator = bob #2\n  dptnames = \n"), bob);
        // Bob's org is only cleared, so unlike cai no panel is locked.
        assertFalse(bob.contains("disabled"), bob);
        // cai may neither create nor view anywhere: no org, no book, the panels are locked
        String cai = Runner.run("data data/adjust-exchange-rate.json\nuser 3\nopen gl_adjustexchangerate" + PLUGIN + "show\n");
        // With no org there is no book, and the form reports it with this tip rather than an
        // exception.
        assertTrue(cai.contains("tip: 该核算体系下没有账簿，请添加账簿后重试。\n"), cai);
        assertTrue(cai.contains("  org = \n  bookstype = \n"), cai);
        // Without a book the multiple-book flag falls to 0 instead of the default 1.
        assertTrue(cai.contains("  ismultiplebook = 0\n"), cai);
        assertTrue(cai.contains("  contentpanelflex disabled\n") && cai.contains("  titlepanelflex disabled\n"), cai);
    }

    @Test
    void savedSchemeShowsItsDimensionsConfigsAndFillsTheAdjustType() {
        // The second open adds only the message asserted below, because the script issues no show
        // after it.
        String out = Runner.run(SAVED + "show\nopen gl_adjustexchangerate 502" + PLUGIN);
        // The stored dimension description lists each dimension as name:values, with the
        // dimensions joined by semicolons.
        assertTrue(out.contains("assgrpdesc=Customer:Acme,Globex;Note:due\n"), out);
        // Scheme 501's book offers both currency configs in the combo, while the budget book in
        // the switching test offers only the group one.
        assertTrue(out.contains("combo mulcuradjust items [GrpLocalCurrency Group currency, RptCurrency Report currency]\n"), out);
        // stored without an adjust type: its P/L account is a financial one
        assertTrue(out.contains("  adjusttype = 1\n"), out);
        assertTrue(out.contains("  placcountid caption 汇兑收益科目\n") && out.contains("  lossaccount mustinput true\n"), out);
        // style 2 with the group currency converted through the base currency: the group rate CNY->HKD at period end
        assertTrue(out.contains("  grpcurrencyrate = 1.085\n") && out.contains("  grpcurrencyrate visible\n"), out);
        assertTrue(out.contains("  adjusttype hidden\n") && out.contains("  useravatarfield user creator\n"), out);
        // the new branch's book has no chart of accounts
        assertTrue(out.contains("> open gl_adjustexchangerate 502" + PLUGIN + "message: 账簿没有设置科目表，请完善。\n"), out);
    }

    @Test
    void lookupsKeepToTheSchemesOrgAndBook() {
        String out = Runner.run(NEW + "f7 org\nf7 bookstype\nf7 vouchertypeid\nf7 placcountid\naddrow accountentry\nf7 accountid\n"
            + "addrow locentry\nf7 loccurrency\nset loccurrency 2\nf7 tarcur\nset adjusttype 2\nf7 lossaccount\n");
        // The org lookup is filtered to the org ids ann may use, 10 and 13.
        assertTrue(out.contains("f7 org list bos_org filters [id in [10, 13]]\n"), out);
        // The book-type lookup lists the two books of org 10 and registers changeBook as its close
        // callback, which drives the switching test.
        assertTrue(out.contains("f7 bookstype list bd_accountbookstype filters [id in [1, 2]]\n  MAIN #1 Main\n  BUD #2 Budget\n"
            + "f7 bookstype answers close callback changeBook\n"), out);
        // Each expected list ends with "\n>", the echo of the next command, which proves the
        // lookup listed exactly these rows and no more.
        assertTrue(out.contains("f7 vouchertypeid list gl_vouchertype filters [createorg = 10]\n  J #601 Journal\n>"), out);
        // The P/L account lookup keeps leaf accounts not flagged for adjustment, with financial
        // account types 1 to 7 under the default adjust type.
        assertTrue(out.contains("isleaf = true, ischangecurrency = 0 AND (accounttype.accounttype in [1, 2, 3, 4, 5, 6, 7])]\n"
            + "  6603 #403 FX gain\n  6604 #404 FX loss\n>"), out);
        // adjusted accounts: flagged for adjustment, parents allowed, the version in force
        assertTrue(out.contains("ischangecurrency = 1 AND (accounttype.accounttype in [1, 2, 3, 4, 5, 6, 7])]\n"
            + "  1002 #401 Bank\n  1122 #402 Receivables\n>"), out);
        // Source currencies exclude id 1, the base currency CNY, while the target lookup offers
        // only that currency.
        assertTrue(out.contains("f7 loccurrency list bd_currency filters [id not in [1]]\n"), out);
        assertTrue(out.contains("f7 tarcur list bd_currency filters [id in [1]]\n  CNY #1 Yuan\n>"), out);
        // a budget adjust type: budget accounts
        assertTrue(out.endsWith("isleaf = true, ischangecurrency = 0 AND (accounttype.accounttype in [8, 9, A])]\n  8101 #405 Budget FX\n"), out);
    }

    @Test
    void lookupsNeedAnOrgAndABookType() {
        String noOrg = Runner.run("data data/adjust-exchange-rate.json\nuser 2\nopen gl_adjustexchangerate" + PLUGIN + "f7 placcountid\nf7 bookstype\n");
        // With no org, each account and book lookup is cancelled after the tip and never opens.
        assertTrue(noOrg.contains("tip: 核算组织为空，请选择核算组织。\nf7 placcountid cancelled\n"), noOrg);
        assertTrue(noOrg.contains("tip: 核算组织为空，请选择核算组织。\nf7 bookstype cancelled\n"), noOrg);
        String noBook = Runner.run(NEW + "set bookstype null\nf7 placcountid\nset org null\nf7 lossaccount\n");
        // A missing book type is raised as a KDBizException, unlike the missing-org case, which
        // only tips and cancels.
        assertTrue(noBook.contains("exception: KDBizException: 请选择账簿类型。\n"), noBook);
        // Clearing the org after the book is already cleared yields the org tip, so the org is
        // checked before the book.
        assertTrue(noBook.contains("tip: 核算组织为空，请选择核算组织。\nf7 lossaccount cancelled\n"), noBook);
    }

    @Test
    void switchingTheBookAsksAndClearsTheScheme() {
        // The description is changed first so that the later show proves confirming the switch
        // reset it to the default.
        String out = Runner.run(NEW + "set voucherdesc Custom\nf7 bookstype\nreturn 1\nf7 bookstype\nreturn 2\nanswer Yes\nshow\n");
        // the same book again asks nothing
        assertTrue(out.contains("closed: bos_listf7 returning [MAIN #1]\n> f7 bookstype"), out);
        // Picking a different book asks a Yes/No question before anything is cleared.
        assertTrue(out.contains("closed: bos_listf7 returning [BUD #2]\nconfirm (YesNo): 账簿切换，将清除单据信息，是否确认切换？\n"), out);
        // After Yes the scheme starts again on BUD #2: the custom description is gone and there is
        // no default voucher type.
        assertTrue(out.contains("  org = HQ #10\n  bookstype = BUD #2\n  billno = \n  creator = ann #1\n  dptnames = SALES #12\n"
            + "  voucherdesc = 期末调汇\n  voucherdatetype = 1\n  ismultiplebook = 1\n  vouchertypeid = \n"), out);
        // the new scheme shows as one opened on the budget book: its account type, its one config
        assertTrue(out.contains("> answer Yes\ncombo mulcuradjust items [GrpLocalCurrency Group currency]\n")
            && out.contains("  adjusttype visible\n"), out);
        String typed = Runner.run(NEW + "set bookstype 2\nanswer No\nshow\n");
        // Typing the book directly, without the lookup, raises the same confirmation.
        assertTrue(typed.contains("> set bookstype 2\nconfirm (YesNo): 账簿切换，将清除单据信息，是否确认切换？\n"), typed);
        assertTrue(typed.contains("  adjusttype visible\n"), typed);
    }

    @Test
    void currencyRowsTakeRatesAtThePeriodEnd() {
        // Three rate rows are added: USD to CNY with a typed rate, EUR to USD typed through row
        // index 1, and HKD to CNY without a rate. Then both currency configs and a group rate are
        // set. The script then drops the report config, switches to style 3 and then to
        // setcuruencygroup 2, with a show after each step.
        String out = Runner.run(NEW + "set adjuststyle 2\naddrow locentry\nset loccurrency 2\nset tarcur 1\nset rate 7.12345\n"
            + "addrow locentry\nset loccurrency 3\nset tarcur 2\nset rate 1.1234567 1\naddrow locentry\nset loccurrency 4\nset tarcur 1\n"
            + "set mulcuradjust ,GrpLocalCurrency,RptCurrency,\nset grpcurrencyrate 1.08567\nshow\n"
            + "set mulcuradjust ,GrpLocalCurrency,\nshow\nset adjuststyle 3\nshow\nset setcuruencygroup 2\nshow\n");
        // the rate in force on 2026-11-30, a typed rate rounded to its precision (EUR to USD: 6, stored as 1.1); a config currency
        // target takes its own table
        // (HKD to CNY has none there: the decimal holds zero)
        assertTrue(out.contains("    [0] id=0, seq=1, loccurrency=USD #2, tarcur=CNY #1, rate=7.1235\n"
            + "    [1] id=0, seq=2, loccurrency=EUR #3, tarcur=USD #2, rate=1.123457\n    [2] id=0, seq=3, loccurrency=HKD #4, tarcur=CNY #1, rate=0\n"), out);
        // The typed group rate 1.08567 is kept to three decimals, 1.086.
        assertTrue(out.contains("  grpcurrencyrate = 1.086\n"), out);
        // the report currency dropped: rows targeting it go
        assertTrue(out.contains("  locentry: 2 rows\n    [0] id=0, seq=1, loccurrency=USD #2, tarcur=CNY #1, rate=7.1235\n"
            + "    [1] id=0, seq=3, loccurrency=HKD #4, tarcur=CNY #1, rate=0\n"), out);
        // assigned-date style: the panel shows, no group rate
        assertTrue(out.contains("  grpcurrencyrate = 0\n") && out.contains("  asigneddateratepanel visible\n"), out);
        // Searching only after the setcuruencygroup command makes the zero-row count come from the
        // last show, not an earlier one.
        assertTrue(out.substring(out.indexOf("> set setcuruencygroup 2")).contains("  locentry: 0 rows\n"), out);
    }

    @Test
    void groupRateIsOneWhenTheGroupCurrencyIsTheBase() {
        // Book type 2 is the book whose group currency is the base currency, so no conversion is
        // looked up for the group rate.
        String out = Runner.run("data data/adjust-exchange-rate.json\nparam bookstype 2\nopen gl_adjustexchangerate" + PLUGIN
            + "set adjuststyle 2\nset mulcuradjust ,GrpLocalCurrency,\nshow\nset adjuststyle 1\naddrow locentry\nset loccurrency 2\nshow\n");
        // The rate is fixed at 1 and the field locked so it cannot be typed over.
        assertTrue(out.contains("  grpcurrencyrate = 1\n") && out.contains("  grpcurrencyrate disabled\n"), out);
        // another style: hidden, 0, enabled again; no rate is looked up
        assertTrue(out.contains("  grpcurrencyrate = 0\n") && out.contains("  grpcurrencyrate enabled\n"), out);
        // Under style 1 a new row gets no target currency and a zero rate.
        assertTrue(out.contains("loccurrency=USD #2, tarcur=, rate=0\n"), out);
    }

    @Test
    void styleChangeDropsConfigTargetsAndKeepsABaseSourceRow() {
        // A row with the base currency CNY as source and HKD as target is added before switching
        // scheme 501 to style 1.
        String out = Runner.run(SAVED + "addrow locentry\nset loccurrency 1\nset tarcur 4\nset adjuststyle 1\nshow\n");
        // The stored row keeps its CNY target. The added row keeps its CNY source but loses its
        // target and rate, and id and seq show blank.
        assertTrue(out.contains(", seq=1, loccurrency=USD #2, tarcur=CNY #1, rate=7.1234\n    [1] id=, seq=, loccurrency=CNY #1, tarcur=, rate=\n"), out);
    }

    @Test
    void accountsFollowTheGainLossOptionAndTheAdjustType() {
        // The script turns the separate gain/loss option off and on, sets row 0's account to 402,
        // then switches to the budget adjust type, with a show after each step.
        String out = Runner.run(SAVED + "set bypl false\nshow\nset bypl true\nset accountid 402 0\nshow\nset adjusttype 2\nshow\n");
        // With gains and losses together the loss account is emptied, and the P/L field is
        // captioned as a combined gain-and-loss account.
        assertTrue(out.contains("  placcountid = 6603 #403\n  lossaccount = \n"), out);
        assertTrue(out.contains("  placcountid caption 汇兑损益科目\n") && out.contains("  lossaccount mustinput false\n"), out);
        // gains and losses apart again: the loss account starts as the P/L account; a new account drops its dimensions
        assertTrue(out.contains("  placcountid = 6603 #403\n  lossaccount = 6603 #403\n"), out);
        assertTrue(out.contains(", seq=1, accountid=1122 #402, assgrpdesc=\n  locentry"), out);
        // The budget adjust type clears both P/L accounts and all account rows, while the currency
        // settings and the 1.085 group rate stay.
        assertTrue(out.contains("  placcountid = \n  lossaccount = \n  setaccountgroup = 2\n  setcuruencygroup = 1\n  mulcuradjust = ,GrpLocalCurrency,\n"
            + "  grpcurrencyrate = 1.085\n  accountentry: 0 rows\n"), out);
        // A second run clears row 0's dimension text directly, then switches setaccountgroup to 1.
        String cleared = Runner.run(SAVED + "set assgrpdesc null 0\nshow\nset setaccountgroup 1\nshow\n");
        assertTrue(cleared.contains("accountid=1002 #401, assgrpdesc=\n  locentry"), cleared);
        // Setting setaccountgroup to 1 drops every account row.
        assertTrue(cleared.substring(cleared.indexOf("> set setaccountgroup 1")).contains("  accountentry: 0 rows\n"), cleared);
    }

    @Test
    void dimensionsOfAnAccountRowComeFromTheDialog() {
        // The dimension rows are built from the form's own assgrpentry metadata and serialised to
        // Base64, the shape the dimension dialog hands back in its json field.
        DynamicObjectCollection rows = new DynamicObjectCollection(((EntryProp) Metadata.get("gl_adjustexchangerate").findProperty("assgrpentry"))
            .getDynamicCollectionItemPropertyType(), null);
        DynamicObject row = rows.addNew();
        // Dimension 701 with one base-data value, id 802.
        row.set("fieldname", 701L);
        row.getDynamicObjectCollection("value").addNew().set("fbasedataid_id", 802L);
        String json = SerializationUtils.serializeToBase64(rows);
        // The description is longer than 50 characters, so the assertion below can check it is cut
        // to its first 50.
        String express = "Customer:Globex and a description much longer than the fifty characters kept";
        String out = Runner.run(SAVED + "click assgrpdesc\nreturn {\"index\": 0, \"json\": \"" + json + "\", \"express\": \"" + express + "\"}\nshow\n"
            + "f7 value\n");
        // The dialog opens modally with the row's account 401, book type 1 and the Base64 rows of
        // the row being edited.
        assertTrue(out.contains("form shown: gl_fpassgrpedit (Modal) params {accountId=401, donotquery=true, bookstypeId=1, json=rO0"), out);
        assertTrue(out.contains(", index=0, orgId=10}"), out);
        assertTrue(out.contains("assgrpdesc=" + express.substring(0, 50) + "\n"), out);
        // The returned rows are restored onto the scheme as dimension CUS #701 holding value 802.
        assertTrue(out.contains(" fieldname=CUS #701, txtval=, value=[#802]\n  locentry"), out);
        // the value lookup follows the row's dimension
        assertTrue(out.contains("f7 value list bd_customer filters []\n  C01 #801 Acme\n  C02 #802 Globex\n"), out);
        // Row 0 moves to account 402, whose dimensions the earlier test shows are dropped. Neither
        // the click nor a value lookup on a second dimension row may then open any form.
        String none = Runner.run(SAVED + "set accountid 402 0\nclick assgrpdesc\nrow assgrpentry 1\nf7 value\n");
        assertFalse(none.contains("form shown"), none);
    }

    @Test
    void ratesPageSaveQueryCopyAndClose() {
        // One run opens the rate page, saves, queries the vouchers, closes, and then copies
        // schemes 501 and 502 in turn.
        String out = Runner.run(NEW + "item viewrate\nop save\nshow\nop queryvoucher\nclose\n"
            + "copy gl_adjustexchangerate 501" + PLUGIN + "show\ncopy gl_adjustexchangerate 502" + PLUGIN + "show\n");
        assertTrue(out.contains("url opened: http://www.boc.cn/sourcedb/whpj/\n"), out);
        // After a save the scheme has an id, so both voucher buttons show.
        assertTrue(out.contains("  generatevoucher visible\n") && out.contains("  queryvoucher visible\n"), out);
        // The voucher query filters gl_voucher by this bill type and the saved bill's id.
        assertTrue(out.contains("  list gl_voucher filters [sourcebilltype = gl_adjustexchangerate AND (sourcebill = 1000"), out);
        // Closing skips the unsaved-changes check.
        assertTrue(out.contains("closed: gl_adjustexchangerate (no unsaved-changes check)\n"), out);
        // a copy has no id yet and hides the voucher buttons; tarcur stays only for a specified-rate scheme with local currencies
        String copy501 = out.substring(out.indexOf("> copy gl_adjustexchangerate 501"), out.indexOf("> copy gl_adjustexchangerate 502"));
        // A copy resets id to 0 but keeps the number FX01.
        assertTrue(copy501.contains("  id = 0\n  number = FX01\n") && copy501.contains("  generatevoucher hidden\n"), copy501);
        assertFalse(copy501.contains("tarcur hidden"), copy501);
        assertTrue(out.substring(out.indexOf("> copy gl_adjustexchangerate 502")).contains("  tarcur hidden\n"), out);
    }

    @Test
    void aLikeForTheCreatorCountsOnce() {
        // The creator likes scheme 501 twice, then user 2 opens it and clicks once.
        String out = Runner.run(SAVED + "click thumbimg\nshow\nclick thumbimg\nshow\nuser 2\nopen gl_adjustexchangerate 501" + PLUGIN
            + "click thumbimg\nshow\n");
        // One like sets the count to 1 and swaps the icon to the praised image.
        assertTrue(out.contains("  heart: \"1\"\n") && out.contains("  thumbimg url /icons/pc/state/praised.png\n"), out);
        // liked already, and bob may not like himself
        assertFalse(out.contains("  heart: \"2\"\n"), out);
        // Only the part after the user switch is checked for bob's view.
        String bob = out.substring(out.indexOf("> user 2"));
        // Bob's click leaves the count at 1, and his view shows the unpraised icon.
        assertTrue(bob.contains("  heart: \"1\"\n") && !bob.contains("praised"), bob);
    }

    @Test
    void importChecksAccountsAndCurrenciesAndSetsUpDimensions() {
        // Imports a separate file of scheme rows. Each import row is either saved with a dump or
        // refused with a message.
        String out = Runner.run("data data/adjust-exchange-rate.json\n"
            + "importbill gl_adjustexchangerate data/adjust-exchange-rate-import.json" + PLUGIN);
        assertTrue(out.contains("  ismultiplebook = 1\n"), out);
        assertTrue(out.contains("  mulcuradjust = ,GrpLocalCurrency,\n"), out);
        // the current version of account 1002; dimensions from the description by number or name
        assertTrue(out.contains("accountid=1002 #401, assgrpdesc=Customer:C01,Globex;Note:due\n"), out);
        // Customer values resolve by number (C01, #801) and by name (Globex, #802).
        assertTrue(out.contains(", seq=1, fieldname=CUS #701, txtval=, value=[#801, #802]\n"), out);
        // A text dimension keeps its text in txtval and has no base-data values.
        assertTrue(out.contains(", seq=2, fieldname=NOTE #702, txtval=due, value=[]\n"), out);
        assertTrue(out.contains("import row 2 refused: 方案编码“IMP2”，调汇方式为“按指定汇率”时才可以填写目标币别。\n"), out);
        assertTrue(out.contains("import row 3 refused: 编码为“NOPE”的核算组织不存在。\n"), out);
        // An unknown P/L account number is refused.
        assertTrue(out.contains("import row 4 refused: 编码为：9999的汇兑损益(收益)科目没有可用会计科目。\n"), out);
        // A budget loss account with a financial P/L account is refused because the two account
        // types differ.
        assertTrue(out.contains("import row 5 refused: 汇兑损失科目8101的类型（预算会计科目/财务会计科目）与汇兑损益(收益)科目6603的类型必须一致。\n"), out);
        // An account row whose account is not flagged for period-end adjustment is refused.
        assertTrue(out.contains("import row 6 refused: 指定科目“6604”未勾选“期末调汇”。\n"), out);
        // not specified accounts: rows dropped; a budget P/L account gives adjust type 2; the group currency is the base: rate 1
        String row7 = out.substring(out.indexOf("import row 7"), out.indexOf("import row 8"));
        assertTrue(row7.contains("  accountentry: 0 rows\n") && row7.contains("  grpcurrencyrate = 0\n"), row7);
        String row8 = out.substring(out.indexOf("import row 8"), out.indexOf("import row 9"));
        assertTrue(row8.contains("  adjusttype = 2\n") && row8.contains("  grpcurrencyrate = 1\n"), row8);
        // a scheme without currency rows
        assertTrue(out.contains("import row 9 saved:\n"), out);
    }
}
