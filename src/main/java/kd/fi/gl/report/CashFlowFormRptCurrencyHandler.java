/*
 * Keeps the report's isenableoriginalcurrency flag in step with the chosen org, book type and
 * period or end date. Three report event hooks all delegate to one recompute step. The state comes
 * from the original-currency service, using the start period when isquerybyperiod is set and the
 * end date otherwise.
 */
package kd.fi.gl.report;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.report.IReportView;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.enums.CashFlowOriginalCurrencyEnableState;
import kd.fi.gl.interfaces.service.cf.ICashFlowOriginalCurrencyService;

/**
 * 描述：现金流量表 - 原币核算处理类
 */
public class CashFlowFormRptCurrencyHandler {

    // 捕获属性列表
    private static final Set<String> CAPTURE_PROPERTY_NAMES = ImmutableSet.of("org", "booktype", "startperiod", "dateend", "isquerybyperiod");

    // 原币核算服务类
    private ICashFlowOriginalCurrencyService originalCurrencyService = GLServiceFactory.getService(ICashFlowOriginalCurrencyService.class);

    /**
     * (方法描述)：处理 afterPropertyChanged 事件
     *
     * @param e    属性更改参数
     * @param view 报表视图对象
     */
    public void handlePropertyChanged(PropertyChangedArgs e, IReportView view) {
        String propertyName = e.getProperty().getName();
        // Changes to fields other than org, booktype, startperiod, dateend and isquerybyperiod
        // cannot alter the state, so they skip the service call.
        if (!CAPTURE_PROPERTY_NAMES.contains(propertyName)) {
            return;
        }
        // 设置《启用原币核算》属性值
        setEnablePropertyValue(view);
    }

    /**
     * (方法描述)：处理 afterCreateNewData 事件
     *
     * @param view 报表视图对象
     */
    public void handleAfterCreateNewData(IReportView view) {
        // 设置《启用原币核算》属性值
        setEnablePropertyValue(view);
    }

    /**
     * (方法描述)：处理 afterSetModelValue 事件
     *
     * @param view 报表视图对象
     */
    public void handleAfterSetModelValue(IReportView view) {
        // 设置《启用原币核算》属性值
        setEnablePropertyValue(view);
    }

    /**
     * (方法描述)：设置《启用原币核算》属性值
     * isquerybyperiod 为 true 时按期间查询，否则按日期查询
     *
     * @param view 报表视图对象
     */
    private void setEnablePropertyValue(IReportView view) {
        DynamicObject dataEntity = view.getModel().getDataEntity();
        Long orgId = dataEntity.getLong(GLField.id_("org"));
        Long bookTypeId = dataEntity.getLong(GLField.id_("booktype"));

        CashFlowOriginalCurrencyEnableState enableState;
        // The flag picks which input the service judges by: the start period's id, or the dateend
        // value.
        if (dataEntity.getBoolean("isquerybyperiod")) {
            enableState = originalCurrencyService.determineEnableState(orgId, bookTypeId, dataEntity.getLong(GLField.id_("startperiod")));
        } else {
            enableState = originalCurrencyService.determineEnableState(orgId, bookTypeId, dataEntity.getDate("dateend"));
        }

        // Any state other than DISABLED sets the flag true.
        view.getModel().setValue("isenableoriginalcurrency", (enableState != CashFlowOriginalCurrencyEnableState.DISABLED));
    }

}
