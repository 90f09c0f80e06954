package kd.fi.gl.formplugin.voucher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import host.Runner;

class ShortCutsPluginTest {

    private static final Pattern ROW = Pattern.compile("\\[\\d+] id=(\\d+), .*? debitlocal=([^,]*), creditlocal=([^,]*), .*? edescription=(.*?), businessnum=");

    /** The voucher data and this test's vouchers, then the script; what it printed, cut at each show. */
    static String[] run(String script) {
        String out = Runner.run("data data/voucher.json\ndata data/voucher-shortcuts.json\n" + script);
        assertTrue(!out.contains("exception:"), out);
        return out.split("> (?:on \\S+ )?show\n");
    }

    /** The voucher rows a show printed: id, local debit and credit, description. */
    static List<String> rows(String shown) {
        List<String> rows = new ArrayList<>();
        Matcher row = ROW.matcher(shown);
        while (row.find()) {
            rows.add(row.group(1) + " " + row.group(2) + "/" + row.group(3) + " " + row.group(4));
        }
        return rows;
    }

    @Test
    void keysRunTheVoucherOperationsAndAnUnknownKeyNothing() {
        String out = run("open gl_voucher 961\nshow\ncustom shortCuts [17,83]\ncustom shortCuts [17,13]\ncustom shortCuts [17,82]\n"
            + "custom shortCuts [17,80]\ncustom shortCuts [18,78]\ncustom shortCuts alt+\ncustom shortCuts [1,2]\n")[1];
        assertTrue(out.contains("  client shortcuts [ctrl+s, alt+n, ctrl+r, ctrl+p, ctrl+enter, =, space, F4, alt+g, alt+c]\n"), out);
        assertTrue(out.contains("> custom shortCuts [17,83]\nsaved: gl_voucher [961]\n> custom shortCuts [17,13]\noperation submit on gl_voucher ids [961]"), out);
        assertTrue(out.contains("> custom shortCuts [17,82]\nform shown: gl_voucher (MainNewTabPage) params {} pk 961\n"
            + "> custom shortCuts [17,80]\noperation printpreview on gl_voucher ids [961]"), out);
        assertTrue(out.contains("> custom shortCuts [18,78]\noperation new on gl_voucher") && out.contains("> custom shortCuts alt+\noperation new on"), out);
        assertTrue(out.endsWith("> custom shortCuts [1,2]\n"), out);
    }

    @Test
    void summariesAreCopiedAndRowsMovedOrDuplicatedButNotPastTheEnds() {
        String[] out = run("open gl_voucher 961\nrow entries 0\ncustom shortCuts [191,191]\ncustom shortCuts [190,190]\ncustom shortCuts [18,38]\n"
            + "row entries 3\ncustom shortCuts [18,40]\nshow\nrow entries 2\ncustom shortCuts [191,191]\nrow entries 3\ncustom shortCuts [190,190]\n"
            + "custom shortCuts [18,38]\nrow entries 1\ncustom shortCuts [16,67]\nrow entries 0\ncustom shortCuts [18,40]\nshow\n");
        // on the first row nothing is copied or moved up, on the last nothing moved down
        assertEquals("[9611 500/0 Paid ACME rent, 9612 0/300 ACME rent March, ACME rent April, 9613 0/150 Beta fees, 9614 0/0 ACME deposit]",
            rows(out[1]).toString());
        // "/" takes the first row's summary, "." the row above's; alt+up; shift+c copies row 1 below it; alt+down
        assertEquals("[9612 0/300 ACME rent March, ACME rent April, 9611 500/0 Paid ACME rent, 0 0/300 ACME rent March, ACME rent April,"
            + " 9614 0/0 Paid ACME rent, 9613 0/150 Paid ACME rent]", rows(out[2]).toString());
    }

    @Test
    void equalsBalancesTheFocusedAmountAndSpaceSwapsSidesOnlyWhereTheyMay() {
        String keys = "cell entries 1 debitlocal\ncustom shortCuts [32]\ncustom shortCuts [187]\ncell entries 0 edescription\ncustom shortCuts [187]\n"
            + "custom shortCuts [32]\nshow\n";
        String[] out = run("open gl_voucher 961\ncell entries 3 creditlocal\ncustom shortCuts [187]\ncell entries 2 debitlocal\n"
            + "custom shortCuts [187]\ncell entries 1 creditlocal\ncustom shortCuts [32]\nshow\n" + keys + "open gl_voucher 962\n"
            + keys + "open gl_voucher 902\n" + keys);
        // others 500 Dr / 450 Cr: 50 on the focused credit; then others 500 Dr / 350 Cr: -150 on the focused debit; a full credit is not swapped
        assertEquals("[9611 500/0 Paid ACME rent, 9612 0/300 ACME rent March, ACME rent April, 9613 -150/0 Beta fees, 9614 0/50 ACME deposit]",
            rows(out[1]).toString());
        // space on the empty debit takes the credit (the credit goes); "=" then puts 350 Dr / 50 Cr of the others negated; on a summary neither acts
        assertEquals("[9611 500/0 Paid ACME rent, 9612 -300/0 ACME rent March, ACME rent April, 9613 -150/0 Beta fees, 9614 0/50 ACME deposit]",
            rows(out[2]).toString());
        // a reversed voucher's locked amounts and an audited voucher stay as they are
        assertEquals("[9621 -500/0 Reversed ACME rent, 9622 0/0 Reversed ACME rent]", rows(out[3]).toString());
        assertEquals("[9021 50/0 , 9022 0/50 ]", rows(out[4]).toString());
    }

    @Test
    void f4PutsTheUnusedCashOnTheMainItemBySignOfItsDirection() {
        String[] out = run("open gl_voucher 961\nrow entries 0\ncustom shortCuts [115]\nshow\nset maincf 961\nset maincfamt 100\nshow\n"
            + "custom shortCuts [115]\nshow\nset maincf 962\nset maincfamt 100\ncustom shortCuts [115]\nshow\ncustom shortCuts [115]\nshow\n");
        // no main item: nothing
        assertTrue(out[1].contains("  maincfamt = 0\n  suppcf = \n  suppcfamt = 0\n  cashtotal = 500\n  cashunused = 500\n"), out[1]);
        // an outflow of 100 leaves 600 unused: 100 - 600
        assertTrue(out[2].contains("  maincfamt = 100\n") && out[2].contains("  cashunused = 600\n"), out[2]);
        assertTrue(out[3].contains("  maincfamt = -500\n") && out[3].contains("  cashunused = 0\n"), out[3]);
        // an inflow of 100 leaves 400: 100 + 400; then nothing is left to put
        assertTrue(out[4].contains("  maincfamt = 500\n") && out[4].contains("  cashunused = 0\n"), out[4]);
        assertTrue(out[5].contains("  maincfamt = 500\n"), out[5]);
    }

    @Test
    void altCOpensTheSummariesAltGFindReplaceWhichClosesOnceTheVoucherIsAuditedAndTheHelpShows() {
        String out = run("open gl_voucher 961\ncell entries 1 creditlocal\ncustom shortCuts [18,67]\ncell entries 1 edescription\n"
            + "custom shortCuts [18,67]\nclick shortcuts\ncustom shortCuts [18,71]\nopen gl_voucher_search\non gl_voucher custom shortCuts [18,71]\n"
            + "on gl_voucher op submit\non gl_voucher op audit\ncustom shortCuts [18,71]\ncustom shortCuts [18,67]\n")[0];
        // alt+c on a summary only: the summary library opens once (the voucher form's click on the summary)
        assertTrue(out.contains("> cell entries 1 creditlocal\n> custom shortCuts [18,67]\n> cell entries 1 edescription\n"
            + "> custom shortCuts [18,67]\nform shown: gl_voucherabstract_list (Modal) params {orgid=1}\n> click shortcuts\n"
            + "form shown: gl_vouchershortcutset (NonModal) params {} size 450px x 500px\n"), out);
        // alt+g opens find/replace floating, and again brings back the one still open
        assertTrue(out.contains("> custom shortCuts [18,71]\nform shown: gl_voucher_search (Floating) params {}\n"), out);
        assertTrue(out.contains("> on gl_voucher custom shortCuts [18,71]\nactivated: gl_voucher_search\nsent to client: gl_voucher_search\n"), out);
        // submitted it stays open; audited it closes, and neither key does anything more
        assertTrue(out.contains("> on gl_voucher op submit\noperation submit on gl_voucher ids [961]") && out.contains("> on gl_voucher op audit\n"
            + "operation audit on gl_voucher ids [961] options {edit_action=true}\nclosed: gl_voucher_search\n"), out);
        assertTrue(out.endsWith("\n> custom shortCuts [18,71]\n> custom shortCuts [18,67]\n"), out);
    }
}
