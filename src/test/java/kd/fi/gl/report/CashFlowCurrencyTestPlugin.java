package kd.fi.gl.report;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.report.plugin.AbstractReportFormPlugin;

/**
 * The repo has no caller of CashFlowFormRptCurrencyHandler; this report filter plugin calls it from the three events its
 * methods are named after, as the cash-flow report would.
 */
public class CashFlowCurrencyTestPlugin extends AbstractReportFormPlugin {

    private final CashFlowFormRptCurrencyHandler handler = new CashFlowFormRptCurrencyHandler();

    @Override
    public void afterCreateNewData(EventObject e) {
        handler.handleAfterCreateNewData(getView());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        handler.handlePropertyChanged(e, getView());
    }

    @Override
    public void afterSetModelValue(DynamicObject scheme) {
        handler.handleAfterSetModelValue(getView());
    }
}
