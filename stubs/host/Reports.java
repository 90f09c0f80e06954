// Host part: the report events of a report's filter form: a saved filter scheme chosen
// (afterSetModelValue), and the columns a query builds (afterCreateColumn, from the controls of kind "column").
package host;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;

final class Reports {
    private Reports() {
    }

    /** query: the report's columns are created and the plugins may change them. */
    static void query(FormView view) {
        List<AbstractReportColumn> columns = new ArrayList<>();
        view.type.getControls().forEach((key, kind) -> {
            if ("column".equals(kind)) {
                columns.add(new ReportColumn(key));
            }
        });
        CreateColumnEvent event = new CreateColumnEvent(columns);
        event.setQueryParam(new kd.bos.entity.report.ReportQueryParam(new kd.bos.entity.report.FilterInfo(view.getModel().getDataEntity())));
        for (AbstractFormPlugin plugin : view.plugins) {
            if (plugin instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) plugin).afterCreateColumn(event);
            }
        }
        FormView.print("report columns: " + columns);
    }

    /**
     * The query of a report (after its columns): the plugins see the query parameter (beforeQuery), which the view keeps as its
     * last query; the rows come from the report's query plugin, which this project does not hold, so the plugins process none.
     */
    static boolean beforeQuery(FormView view) {
        kd.bos.entity.report.ReportQueryParam param = new kd.bos.entity.report.ReportQueryParam(
            new kd.bos.entity.report.FilterInfo(view.getModel().getDataEntity()));
        for (AbstractFormPlugin plugin : view.plugins) {
            if (plugin instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) plugin).setOtherEntryFilter(param.getFilter());
            }
        }
        if (!param.getFilter().getOtherEntryFilter().isEmpty()) {
            param.getFilter().getOtherEntryFilter().forEach((entry, rows) -> FormView.print("report filter entry " + entry + ": "
                + Values.format(rows.stream().map(row -> row instanceof DynamicObject ? rowValues((DynamicObject) row) : row)
                    .collect(java.util.stream.Collectors.toList()))));
        }
        view.queryParam = param;
        for (AbstractFormPlugin plugin : view.plugins) {
            if (plugin instanceof AbstractReportFormPlugin && !((AbstractReportFormPlugin) plugin).verifyQuery(param)) {
                FormView.print("report query refused");
                return false;
            }
        }
        for (AbstractFormPlugin plugin : view.plugins) {
            if (plugin instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) plugin).beforeQuery(param);
            }
        }
        view.queryParam = param;
        if (!param.getFilter().getFlexFilterItems().isEmpty()) {
            FormView.print("report dimension filter: " + param.getFilter().getFlexFilterItems());
        }
        FormView.print("report query: custom params " + Values.format(param.getCustomParam()));
        if (!param.getFilter().getCommFilter().isEmpty()) {
            FormView.print("report common filters: " + param.getFilter().getCommFilter());
        }
        kd.bos.report.events.TreeReportListEvent tree = new kd.bos.report.events.TreeReportListEvent();
        for (AbstractFormPlugin plugin : view.plugins) {
            if (plugin instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) plugin).setTreeReportList(tree);
            }
        }
        if (tree.isTreeReportList()) {
            FormView.print("report list shown as a tree");
        }
        if (rowEntity(view.getEntityId()) != null) {
            FormView.print("report filter: " + param.getFilter().getFilterItems());
        }
        String rowEntity = rowEntity(view.getEntityId());
        kd.bos.dataentity.entity.DynamicObjectCollection rows = new kd.bos.dataentity.entity.DynamicObjectCollection(
            rowEntity == null ? new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType("reportrow") : Metadata.get(rowEntity), null);
        if (rowEntity != null) {
            rows.addAll(storeRows(view, rowEntity));
        }
        for (AbstractFormPlugin plugin : view.plugins) {
            if (plugin instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) plugin).processRowData("reportlistap", rows, param);
            }
        }
        FormView.print("report rows: " + rows.size());
        if (rowEntity != null) {
            for (DynamicObject row : rows) {
                FormView.print("  " + Values.format(rowValues(row)));
            }
            Object list = view.getControl("reportlistap");
            if (list instanceof kd.bos.report.ReportList) {
                ((kd.bos.report.ReportList) list).setQueriedRows(rows);
            }
        }
        return true;
    }

    /** scheme JSON: a saved filter scheme (read with the form's type) is chosen: the plugins put its values on the form. */
    static void scheme(FormView view, JSONObject values) {
        DynamicObject scheme = Runner.object(view.getModel().getDataEntityType(), values);
        for (AbstractFormPlugin plugin : view.plugins) {
            if (plugin instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) plugin).loadOtherEntryFilter(scheme);
            }
        }
        for (AbstractFormPlugin plugin : view.plugins) {
            if (plugin instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) plugin).afterSetModelValue(scheme);
            }
        }
    }

    /** The values of an entry row, without its id and sequence. */
    static java.util.Map<String, Object> rowValues(DynamicObject row) {
        java.util.Map<String, Object> values = new java.util.LinkedHashMap<>();
        row.values().forEach((key, value) -> {
            if (!"id".equals(key) && !"seq".equals(key) && !key.endsWith("_id")) {
                values.put(key, value);
            }
        });
        return values;
    }

    /** The entity a report's rows are stored as (its metadata's "rows"), or null: the rows come from a query plugin this project lacks. */
    static String rowEntity(String formId) {
        try (java.io.InputStream in = Reports.class.getResourceAsStream("/metadata/" + formId + ".json")) {
            return in == null ? null : com.alibaba.fastjson.JSON.parseObject(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8))
                .getString("rows");
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The stored rows the report's filter selects: each row field that the filter form also has, with a value there, must match
     * it (a basedata field its object, a multi-select basedata field one of its objects, a text or combo field its text).
     */
    static List<DynamicObject> storeRows(FormView view, String rowEntity) {
        DynamicObject filter = view.getModel().getDataEntity();
        List<kd.bos.orm.query.QFilter> filters = new ArrayList<>();
        for (kd.bos.dataentity.metadata.IDataEntityProperty rowProperty : Metadata.get(rowEntity).getProperties()) {
            String name = rowProperty.getName();
            kd.bos.dataentity.metadata.dynamicobject.DynamicProperty property = filter.getDataEntityType().getProperty(name);
            if ("id".equals(name) || property == null) {
                continue;
            }
            Object value = filter.get(name);
            if (property instanceof kd.bos.entity.property.MulBasedataProp) {
                List<Object> ids = new ArrayList<>();
                for (DynamicObject member : (kd.bos.dataentity.entity.DynamicObjectCollection) value) {
                    ids.add(member.get("fbasedataid_id"));
                }
                if (!ids.isEmpty()) {
                    filters.add(new kd.bos.orm.query.QFilter(name, "in", ids));
                }
            } else if (value instanceof DynamicObject) {
                filters.add(new kd.bos.orm.query.QFilter(name, "=", ((DynamicObject) value).getPkValue()));
            } else if (value instanceof String && !((String) value).isEmpty()) {
                filters.add(new kd.bos.orm.query.QFilter(name, "=", value));
            }
        }
        return host.Store.current().load(rowEntity, filters.toArray(new kd.bos.orm.query.QFilter[0]));
    }

    /** A report opened with a query: the plugins load its filter (loadOtherEntryFilter, with the form's values as the scheme). */
    static void opened(FormView view) {
        for (AbstractFormPlugin plugin : view.plugins) {
            if (plugin instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) plugin).loadOtherEntryFilter(view.getModel().getDataEntity());
            }
        }
    }
}
