package kd.fi.gl.formplugin.voucher;

import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Plays the voucher form's "viewinvoice" button (the voucher edit plugin stays out of the build).
 */
public class ViewInvoiceTestPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(java.util.EventObject e) {
        addItemClickListeners("tbmain");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        if ("viewinvoice".equals(evt.getItemKey())) {
            ViewInvoiceExecutor.getINSTANCE().execute(getView());
        }
    }
}
