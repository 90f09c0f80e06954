/*
 * Keeps the cash flow panel in step with the voucher entry grid after a navigation-entry
 * operation. afterDoOperation ignores operations from any other source. When the navigation's
 * "entryId" parameter names the "entries" grid, ignoring case, it reads the grid's focus row and
 * hands it to the VoucherEditCashFlowPanelManager service. That service is taken from the shared
 * VoucherEditView.
 */
package kd.fi.gl.formplugin.voucher.service;

import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.NavigationEntry;
import kd.fi.gl.formplugin.voucher.VoucherEditCashFlowPanelManager;
import kd.fi.gl.formplugin.voucher.VoucherEditView;

public class VoucherEditNavigationEntryService {
    private final VoucherEditView voucherEditView;

    public VoucherEditNavigationEntryService(VoucherEditView voucherEditView) {
        this.voucherEditView = voucherEditView;
    }

    public void afterDoOperation(AfterDoOperationEventArgs args) {
        Object source = args.getSource();
        if (!(source instanceof NavigationEntry)) {
            return;
        }
        NavigationEntry navigationEntry = (NavigationEntry) source;
        String entryKey = (String) navigationEntry.getParameter().get("entryId");
        if ("entries".equalsIgnoreCase(entryKey)) {
            EntryGrid entryGrid = (EntryGrid) voucherEditView.getVchFormView().getControl("entries");
            int focusRow = entryGrid.getEntryState().getFocusRow();
            voucherEditView.getService(VoucherEditCashFlowPanelManager.class).updatePanelIfCurrentRow(focusRow);
        }
    }
}
