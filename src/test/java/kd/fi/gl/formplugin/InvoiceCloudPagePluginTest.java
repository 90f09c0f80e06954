/*
 * Checks the invoice viewer launched from a voucher. The viewinvoice item stores a navigation
 * entry keyed by voucher and opens gl_invoicecloudpage with its key. The page shows one
 * fi_invoiceview tab per bill with invoices and a tip for each bill without. Closing the last tab
 * closes the page and releases the entry, so reopening with the same key shows nothing.
 */
package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Runner;

class InvoiceCloudPagePluginTest {

    /**
     * %d is the voucher id, whose item launches the page.
     */
    private static final String VOUCHER = "open gl_voucher %d\nitem viewinvoice\n";

    private static final String DATA = "data data/voucher.json\ndata data/invoices.json\n";

    /**
     * Attaches the page plugin to the page form that the voucher item opened.
     */
    private static final String PAGE = "open gl_invoicecloudpage kd.fi.gl.formplugin.InvoiceCloudPagePlugin\n";

    @Test
    void opensEveryInvoiceAsATabAndClosesAfterTheLastTab() {
        // Tab 1 closes first and then tab 0. Then a fresh page reuses voucher 901's key.
        String out = Runner.run(DATA + String.format(VOUCHER, 901) + PAGE + "close 1\nclose 0\n"
            + "param invoiceNavParam invoiceNav_901\n" + PAGE);
        // bill AP-73 has no invoice: a tip; the other two open in the navigation page
        assertTrue(out.contains("tip: 应付单AP-73:单据没有关联发票。\nform shown: gl_invoicecloudpage (MainNewTabPage) params {invoiceNavParam=invoiceNav_901}\n"), out);
        assertTrue(out.contains("form shown: fi_invoiceview (NewTabPage in tabbills, caption 应付单AP-71) params {invoices=[INV-1]}\n"
            + "form shown: fi_invoiceview (NewTabPage in tabbills, caption 应付单AP-72) params {invoices=[INV-2, INV-3]}\n"), out);
        // the second tab closes: the page stays; the first closes: the page closes and releases its navigation entry
        assertTrue(out.contains("> close 1\nclosed: fi_invoiceview\n> close 0\nclosed: fi_invoiceview\nclosed: gl_invoicecloudpage\n"), out);
        // The reopened page prints nothing, so the log ends with its own command.
        assertTrue(out.endsWith("> " + PAGE), out);
    }

    @Test
    void theVoucherFormShowsItsInvoiceButtonOnceSaved() {
        // A new voucher is checked before saving, then after a balanced debit and credit line is
        // saved.
        String out = Runner.run(DATA + "open gl_voucher\nshow\nitem viewinvoice\nset account 101 0\nset debitlocal 10 0\nset account 102 1\n"
            + "set creditlocal 10 1\nop save\nshow\n");
        String[] shows = out.split("> show\n");
        assertTrue(shows[1].contains("  viewinvoice hidden\n") && shows[2].contains("  viewinvoice visible\n"), out);
        // The unsaved voucher's item gives only a tip and opens no page.
        assertTrue(out.contains("> item viewinvoice\ntip: 未获取到有效发票信息。\n"), out);
    }

    @Test
    void withoutANavigationEntryThePageStaysEmpty() {
        // Voucher 902 gives no page, and key invoiceNav_9 has no entry, so no form appears at all.
        String out = Runner.run(DATA + String.format(VOUCHER, 902) + PAGE + "param invoiceNavParam invoiceNav_9\n" + PAGE);
        assertFalse(out.contains("form shown"), out);
    }
}
