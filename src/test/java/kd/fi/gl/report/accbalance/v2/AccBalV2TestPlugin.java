package kd.fi.gl.report.accbalance.v2;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;

/**
 * The account balance report's row processing in its new version (its report plugin is not in the build): the rows go through
 * AccBalProcessRowDataHelper, as AccBalanceFormRpt.processRowData does; item exportexcel marks an export as its beforeItemClick does.
 */
public class AccBalV2TestPlugin extends AbstractReportFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        if ("exportexcel".equals(evt.getItemKey())) {
            getPageCache().put("exportexcel", "true");
        }
    }

    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        AccBalProcessRowDataHelper.processRowData(rowData, getView(), queryParam);
    }
}
