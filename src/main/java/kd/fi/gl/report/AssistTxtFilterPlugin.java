package kd.fi.gl.report;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.EntryGrid;
import kd.bos.report.events.TreeReportListEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.fi.gl.enums.basedata.AssistValueType;
import kd.fi.gl.util.GlFormUtil;

/**
 * 报表过滤的核算维度分录（entryentity：fieldname 维度，value 维度值，textinput 手工文本）：基础资料、辅助资料维度选值，其他维度录文本；
 * 查询时所选行作为维度过滤；带分组标准的基础资料（客户、供应商）可按分组树形显示
 */
public class AssistTxtFilterPlugin extends AbstractReportFormPlugin {

    /** 有分组标准（按分组标准多级树形显示）的基础资料 */
    protected static final List<String> grpEntity = Collections.unmodifiableList(Arrays.asList("bd_customer", "bd_supplier"));

    /** 树形显示方式在查询参数中的键 */
    private static final String TREE_STYLE_PARAM = "AssistRptTxtFilterPlugin_param";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        setVisibleAssistEntry();
    }

    /**
     * 各行维度值或文本的可录入：基础资料、辅助资料维度录维度值，其他维度录文本
     */
    protected void setVisibleAssistEntry() {
        IDataModel model = getModel();
        int size = model.getEntryRowCount("entryentity");
        for (int i = 0; i < size; i++) {
            DynamicObject fieldName = (DynamicObject) model.getValue("fieldname", i);
            String valueType = fieldName == null ? null : fieldName.getString("valuetype");
            boolean isValue = AssistValueType.isBaseData(valueType) || AssistValueType.isAssistData(valueType);
            getView().setEnable(isValue, i, "value");
            getView().setEnable(fieldName != null && !isValue, i, "textinput");
        }
    }

    /**
     * 方案中除核算维度外要保存的分录字段
     */
    protected String[] getFields() {
        return new String[] {"textinput"};
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        GlFormUtil.setSelectedFlexItems(getModel(), (EntryGrid) getControl("entryentity"), queryParam.getFilter());
    }

    /**
     * 查询参数中有树形显示方式时，报表按树形显示
     */
    @Override
    public void setTreeReportList(TreeReportListEvent event) {
        Object style = getQueryParam().getCustomParam().get(TREE_STYLE_PARAM);
        event.setTreeReportList(style != null && !style.toString().isEmpty());
    }
}
