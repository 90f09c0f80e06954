package kd.fi.gl.report.accbal;

import java.util.EventObject;

import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;

/**
 * The account balance report's drill button (its report plugin is not in the build): item navgenledger drills to the general
 * ledger through AccBalNavService, as AccBalanceFormRpt.itemClick does.
 */
public class AccBalNavTestPlugin extends AbstractReportFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        if ("navgenledger".equals(evt.getItemKey())) {
            new AccBalNavService().navGenLedger(getView());
        }
    }
}
