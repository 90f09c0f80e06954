package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Runner;

class InvoiceCloudPagePluginTest {

    private static final String VOUCHER = "open gl_voucher %d kd.fi.gl.formplugin.voucher.ViewInvoiceTestPlugin\nitem viewinvoice\n";

    private static final String PAGE = "open gl_invoicecloudpage kd.fi.gl.formplugin.InvoiceCloudPagePlugin\n";

    @Test
    void opensEveryInvoiceAsATabAndClosesAfterTheLastTab() {
        String out = Runner.run("data data/invoices.json\n" + String.format(VOUCHER, 1001) + PAGE + "close 1\nclose 0\n"
            + "param invoiceNavParam invoiceNav_1001\n" + PAGE);
        // bill AP-73 has no invoice: a tip; the other two open in the navigation page
        assertTrue(out.contains("tip: 应付单AP-73:单据没有关联发票。\nform shown: gl_invoicecloudpage (MainNewTabPage) params {invoiceNavParam=invoiceNav_1001}\n"), out);
        assertTrue(out.contains("form shown: fi_invoiceview (NewTabPage in tabbills, caption 应付单AP-71) params {invoices=[INV-1]}\n"
            + "form shown: fi_invoiceview (NewTabPage in tabbills, caption 应付单AP-72) params {invoices=[INV-2, INV-3]}\n"), out);
        // the second tab closes: the page stays; the first closes: the page closes and releases its navigation entry
        assertTrue(out.contains("> close 1\nclosed: fi_invoiceview\n> close 0\nclosed: fi_invoiceview\nclosed: gl_invoicecloudpage\n"), out);
        assertTrue(out.endsWith("> " + PAGE), out);
    }

    @Test
    void withoutANavigationEntryThePageStaysEmpty() {
        String out = Runner.run("data data/invoices.json\n" + String.format(VOUCHER, 1002) + PAGE + "param invoiceNavParam invoiceNav_9\n" + PAGE);
        assertFalse(out.contains("form shown"), out);
    }
}
