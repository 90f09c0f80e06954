// Host part: the report events of a report's filter form: a saved filter scheme chosen
// (afterSetModelValue), and the columns a query builds (afterCreateColumn, from the controls of kind "column").
package host;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.EntryProp;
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
        if (view.getControl("reportlistap") instanceof kd.bos.report.ReportList) {
            ((kd.bos.report.ReportList) view.getControl("reportlistap")).setColumns(columns);
        }
    }

    /** A report's whole query: its columns, then the query itself (unless refused: afterQuery, then its rows are shown). */
    static void runQuery(FormView view) {
        query(view);
        beforeQuery(view);
    }

    /**
     * The query of a report (after its columns): the plugins see the query parameter (beforeQuery), which the view keeps as its
     * last query; the query ends (afterQuery) before its rows are fetched, processed (processRowData) and shown.
     */
    static void beforeQuery(FormView view) {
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
        view.setQueryParam(param);
        if (view.getControl("filtercontainerap") instanceof kd.bos.filter.FilterContainer) {
            // a report's filter container: its chosen values are the filter's items (a number as an id)
            ((kd.bos.filter.FilterContainer) view.getControl("filtercontainerap")).getContext().getControlFiltersMap().forEach((field, chosen) -> {
                Object value = chosen.getValue().isEmpty() ? null : chosen.getValue().get(0);
                param.getFilter().addFilterItem(field, value != null && value.toString().matches("\\d+") ? Long.valueOf(value.toString()) : value);
            });
        }
        Object leftTree = view.getControl("reporttreeap");
        if (leftTree instanceof kd.bos.report.ReportTree && !((kd.bos.report.ReportTree) leftTree).getTreeState().getSelectedNodeId().isEmpty()) {
            // a report with a left tree queries the selected node's rows
            param.getCustomParam().put("curSelectNode", Store.current().loadById(String.valueOf(metadataValue(view.getEntityId(), "tree")),
                Long.valueOf(((kd.bos.report.ReportTree) leftTree).getTreeState().getSelectedNodeId().get(0))));
        }
        for (AbstractFormPlugin plugin : view.plugins) {
            if (plugin instanceof AbstractReportFormPlugin && !((AbstractReportFormPlugin) plugin).verifyQuery(param)) {
                FormView.print("report query refused");
                return;
            }
        }
        for (AbstractFormPlugin plugin : view.plugins) {
            if (plugin instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) plugin).beforeQuery(param);
            }
        }
        view.setQueryParam(param);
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
        if (tree.getTreeExpandColId() != null) {
            FormView.print("report tree expands on " + tree.getTreeExpandColId());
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
        markLimits(view, param, rows.size());
        ReportRows.afterQuery(view);
        Object list = view.getControl("reportlistap");
        if (rowEntity != null && list instanceof kd.bos.report.ReportList) {
            ((kd.bos.report.ReportList) list).setQueryRows(rows);
        }
        for (AbstractFormPlugin plugin : view.plugins) {
            if (plugin instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) plugin).processRowData("reportlistap", rows, param);
            }
        }
        FormView.print("report rows: " + rows.size());
        showFilterText(view, param);
        if (rowEntity != null) {
            for (DynamicObject row : rows) {
                FormView.print("  " + Values.format(rowValues(row)));
            }
            if (list instanceof kd.bos.report.ReportList) {
                ((kd.bos.report.ReportList) list).setQueriedRows(rows);
            }
        }
    }

    /** The filter text shown above the report's list (the form's filter fields with a value): the plugins may rewrite it; printed when they do. */
    static void showFilterText(FormView view, kd.bos.entity.report.ReportQueryParam param) {
        List<String> texts = new ArrayList<>();
        // read from the form's values (the query's filter keeps reading them as they are)
        for (kd.bos.entity.report.FilterItemInfo item : new kd.bos.entity.report.FilterInfo(view.getModel().getDataEntity()).getFilterItems()) {
            if (item.getValue() != null && !"".equals(item.getValue())) {
                texts.add(item.getPropName() + ": " + Values.format(item.getValue()));
            }
        }
        String text = String.join("; ", texts);
        kd.bos.report.events.FormatShowFilterEvent event = new kd.bos.report.events.FormatShowFilterEvent(param.getFilter(), text);
        for (AbstractFormPlugin plugin : view.plugins) {
            if (plugin instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) plugin).formatDisplayFilterField(event);
            }
        }
        if (!text.equals(event.getFormatedFilterString())) {
            FormView.print("report filter text: " + event.getFormatedFilterString());
        }
    }

    /**
     * A report's filter container (control filtercontainerap): its common filter columns (controls of kind "filter"; a column X
     * chooses X.id) go to the report plugins (filterContainerInit), which may change or remove them; a column's default value
     * becomes its chosen value; printed.
     */
    static void initFilterContainer(FormView view) {
        kd.bos.filter.FilterContainer container = view.getControl("filtercontainerap");
        List<kd.bos.filter.FilterColumn> columns = new ArrayList<>();
        view.type.getControls().forEach((key, kind) -> {
            if ("filter".equals(kind)) {
                kd.bos.filter.CommonFilterColumn column = new kd.bos.filter.CommonFilterColumn();
                column.setFieldName(key);
                column.setFilterFieldName(key + ".id");
                column.setCaption(new kd.bos.dataentity.entity.LocaleString(key));
                columns.add(column);
            }
        });
        kd.bos.form.events.FilterContainerInitArgs args = new kd.bos.form.events.FilterContainerInitArgs(
            new kd.bos.filter.FilterContainerInitEvent(container, columns));
        for (AbstractFormPlugin plugin : view.plugins) {
            if (plugin instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) plugin).filterContainerInit(args);
            }
        }
        for (kd.bos.filter.FilterColumn column : columns) {
            if (!column.getDefaultValues().isEmpty()) {
                filter(view, column.getFilterFieldName(), new ArrayList<>(column.getDefaultValues()));
            }
        }
        FormView.print("filter panel: " + columns);
    }

    /** filter FIELD VALUE... on a report: the values chosen in its filter container. */
    static void filter(FormView view, String field, List<Object> values) {
        kd.bos.entity.filter.ControlFilter chosen = ((kd.bos.filter.FilterContainer) view.getControl("filtercontainerap")).getContext()
            .getControlFiltersMap().computeIfAbsent(field, k -> new kd.bos.entity.filter.ControlFilter());
        chosen.getValue().clear();
        chosen.getValue().addAll(values);
    }

    /**
     * search on a report: the plugins hear the search click (filterContainerSearchClick) with the chosen values as custom filter rows
     * (FieldName, Value), which they may change; the container keeps them as its cached values, and the report queries.
     */
    static void search(FormView view) {
        kd.bos.filter.FilterContainer container = view.getControl("filtercontainerap");
        List<java.util.Map<String, List<Object>>> rows = new ArrayList<>();
        container.getContext().getControlFiltersMap().forEach((field, chosen) -> {
            java.util.Map<String, List<Object>> row = new java.util.LinkedHashMap<>();
            row.put("FieldName", new ArrayList<>(java.util.Collections.singletonList(field)));
            row.put("Value", chosen.getValue());
            rows.add(row);
        });
        java.util.Map<String, List<java.util.Map<String, List<Object>>>> filterValues = new java.util.LinkedHashMap<>();
        filterValues.put("customfilter", rows);
        kd.bos.form.events.FilterContainerSearchClickArgs args = new kd.bos.form.events.FilterContainerSearchClickArgs(filterValues,
            new java.util.LinkedHashMap<>());
        for (AbstractFormPlugin plugin : view.plugins) {
            if (plugin instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) plugin).filterContainerSearchClick(args);
            }
        }
        container.getCachedFilterValues().setOtherFilterValues(new kd.bos.entity.filter.FilterKeyValueCollections("customfilter", rows));
        FormView.print("search values: " + Values.format(rows));
        runQuery(view);
    }

    /**
     * filterf7 FIELD on a report: the lookup of a filter container field (FIELD: X.id): the container's listeners and the plugins
     * add filters or point it at another entity; prints the filters and the rows.
     */
    static void filterF7(FormView view, String field) {
        kd.bos.form.field.events.BeforeFilterF7SelectEvent event = new kd.bos.form.field.events.BeforeFilterF7SelectEvent(field);
        ((kd.bos.filter.FilterContainer) view.getControl("filtercontainerap")).fireBeforeF7Select(event);
        for (AbstractFormPlugin plugin : view.plugins) {
            if (plugin instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) plugin).filterContainerBeforeF7Select(event);
            }
        }
        String name = field.substring(0, field.indexOf('.') < 0 ? field.length() : field.indexOf('.'));
        String entity = event.getRefEntityId() != null ? event.getRefEntityId()
            : ((kd.bos.entity.property.BasedataProp) view.type.getProperty(name)).getBaseEntityId();
        List<kd.bos.orm.query.QFilter> filters = new ArrayList<>(event.getQfilters());
        filters.addAll(event.getCustomQFilters());
        FormView.print("filter f7 " + field + " list " + entity + " filters " + filters);
        for (DynamicObject row : Store.current().load(entity, filters.toArray(new kd.bos.orm.query.QFilter[0]))) {
            FormView.print("  " + Values.format(row) + " " + row.getString("name"));
        }
    }

    /** tree JSON: the report's tree query (not in this project) gives the nodes of its left tree (reporttreeap: id, parentid, text). */
    static void tree(FormView view, String json) {
        List<kd.bos.entity.tree.TreeNode> nodes = ((kd.bos.report.ReportTree) view.getControl("reporttreeap")).getReportModel().getTreeModel().getNodes();
        nodes.clear();
        for (Object node : com.alibaba.fastjson.JSON.parseArray(json)) {
            JSONObject values = (JSONObject) node;
            nodes.add(new kd.bos.entity.tree.TreeNode(values.getString("parentid"), values.getString("id"), values.getString("text")));
        }
        FormView.print("report tree: " + nodes);
    }

    /**
     * treeselect ID: the user selects a node of the report's left tree: the report queries again, with the node's object (of the
     * entity its metadata names as "tree") as custom parameter curSelectNode.
     */
    static void treeSelect(FormView view, String id) {
        List<String> selected = ((kd.bos.report.ReportTree) view.getControl("reporttreeap")).getTreeState().getSelectedNodeId();
        selected.clear();
        selected.add(id);
        runQuery(view);
    }

    /**
     * scheme JSON: a saved filter scheme (read with the form's type) is chosen: the host sets the filter's fields it names (its entry
     * rows aside), then the plugins put its values on the form.
     */
    static void scheme(FormView view, JSONObject values) {
        DynamicObject scheme = Runner.object(view.getModel().getDataEntityType(), values);
        for (String key : values.keySet()) {
            if (!(view.type.getProperty(key) instanceof EntryProp) || view.type.getProperty(key) instanceof kd.bos.entity.property.MulBasedataProp) {
                view.getModel().setValue(key, scheme.get(key));
            }
        }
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
        Object rows = metadataValue(formId, "rows");
        return rows == null ? null : rows.toString();
    }

    private static Object metadataValue(String formId, String key) {
        JSONObject json = Metadata.json(formId);
        return json == null ? null : json.get(key);
    }

    /**
     * The query side of a report whose metadata names "querylimits" (flag key -> limit): the query runs in batches (cache id: the
     * page id) and, as the ledger's query does, marks in the report cache each flag whose limit its rows went over (a query within
     * its limit leaves no flag). A limit is a custom parameter of the query of that name, else the ledger's bill parameter of that
     * key (unset: no limit); a flag key may hold {page} or {batch}.
     */
    static void markLimits(FormView view, kd.bos.entity.report.ReportQueryParam param, int rowCount) {
        Object limits = metadataValue(view.getEntityId(), "querylimits");
        if (!(limits instanceof JSONObject)) {
            return;
        }
        param.setByBatchInfo(view.getPageId());
        for (java.util.Map.Entry<String, Object> limit : ((JSONObject) limits).entrySet()) {
            String name = limit.getValue().toString();
            Object value = param.getCustomParam().containsKey(name) ? param.getCustomParam().get(name)
                : kd.fi.bd.util.BillParamUtil.getStringValue("83bfebc8000017ac", name, null);
            boolean over = value != null && rowCount > Integer.parseInt(value.toString().trim());
            String flag = limit.getKey().replace("{page}", view.getPageId()).replace("{batch}", view.getPageId());
            kd.fi.gl.cache.CacheHelper.getDistributeCache(kd.fi.gl.cache.CacheModule.report).put(flag, over ? "true" : null);
            if (over) {
                FormView.print("report query over its limit " + value + ": " + flag);
            }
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
