/*
 * Reads every row of the report list's model at once and turns each row into an ordered map of
 * display values. It then passes the column keys and rows to ExportPOIUtils and opens the returned
 * URL from the view. Columns come from the first row's properties, minus id and seq, with
 * assgrpdetail appended when requested.
 */
package kd.fi.gl.report.auxi;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.report.IReportListModel;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.fi.gl.util.ExportPOIUtils;

/**
 * 报表“引出所有”：不受报表显示行数的限制，把报表列表的全部行同步引出为 Excel（一列一个字段，基础资料取其名称），并打开文件地址；
 * 引出核算维度明细时，每行再加一列其核算维度组合（assgrp 的名称）
 */
public class AuxReportExporter {

    private static final String ASSIST_DETAIL = "assgrpdetail";

    private AuxReportExporter() {
    }

    public static void unlimitedSyncexportall(IReportView view, boolean exportAssistDetail) {
        ReportList list = view.getControl("reportlistap");
        IReportListModel model = list.getReportModel();
        // Fetches rows 0 to getRowCount in one call, so memory grows with the whole result.
        DynamicObjectCollection rows = model.getRowData(0, model.getRowCount(), false);
        List<String> keys = new ArrayList<>();
        // With no rows, no columns come from data, leaving at most the assgrpdetail column.
        if (!rows.isEmpty()) {
            for (DynamicProperty property : rows.get(0).getDynamicObjectType().getProperties()) {
                if (!"id".equals(property.getName()) && !"seq".equals(property.getName())) {
                    keys.add(property.getName());
                }
            }
        }
        if (exportAssistDetail) {
            keys.add(ASSIST_DETAIL);
        }
        List<Map<String, Object>> data = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (String key : keys) {
                // assgrpdetail is not a row property: it is filled from assgrp when the row has
                // one, otherwise left null.
                Object value = ASSIST_DETAIL.equals(key) ? (row.containsProperty("assgrp") ? row.get("assgrp") : null) : row.get(key);
                values.put(key, text(value));
            }
            data.add(values);
        }
        // The file and sheet are named after the form caption, falling back to the entity id when
        // there is none.
        String name = view.getFormShowParameter().getCaption() == null ? view.getEntityId() : view.getFormShowParameter().getCaption();
        // keys are passed twice, serving as both column keys and header texts.
        view.openUrl(ExportPOIUtils.getExcelUrl(keys, keys, data, name, name));
    }

    /** 单元格的文本：基础资料取名称（没有名称取编码），其它取其文本 */
    private static Object text(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject object = (DynamicObject) value;
            if (object.containsProperty("name") && object.get("name") != null) {
                return object.getString("name");
            }
            // An absent or null name falls back to number, then to the primary key.
            return object.containsProperty("number") ? object.getString("number") : object.getPkValue();
        }
        return value;
    }
}
