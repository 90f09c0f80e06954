/*
 * Opens the auto-transfer edit form for org 103 and book type 1 and checks that both the account
 * picker and the row data accept only accounts of account table 302.
 */
package kd.fi.gl.formplugin.finalprocess.autotrans;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Runner;

class AutoTransEditFilterServiceTest {

    @Test
    void offersAndAcceptsOnlyAccountsOfTheSchemesAccountTable() {
        String out = Runner.run("data data/comassist.json\n"
            + "open gl_autotrans kd.fi.gl.formplugin.finalprocess.autotrans.AutoTransEditPlugin\n"
            + "set org 103\nset bookstype 1\naddrow autotransentry\nf7 account\n"
            + "rowdata autotransentry 0 account=901\nrowdata autotransentry 0 account=902\nshow\n");
        assertTrue(out.contains("f7 account list bd_accountview filters [accounttable = 302]\n  2001 #902 短期借款\n> "), out);
        // Account 901 lies outside table 302 and is refused; 902 is kept on the row.
        assertTrue(out.contains("row data autotransentry 0 filters {account=[accounttable = 302]}\nrefused: account 901\n"), out);
        assertTrue(out.contains("    [0] id=0, seq=1, account=2001 #902\n"), out);
    }
}
