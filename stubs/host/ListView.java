// Host part: an open list of an entity's stored rows, with the rows the user selected. A list whose metadata has a
// filter container (control kind "filtercontainer") also runs the platform's list events: its common filter columns
// (kind "filter") with their chosen values, its columns (kind "column"), and the query through setFilter and the
// list data provider.
package host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IListModel;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.FilterContainerInitEvent;
import kd.bos.filter.FilterGridView;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;

public class ListView extends kd.bos.mvc.list.ListView {
    final ListSelectedRowCollection selected = new ListSelectedRowCollection();
    /** Common filter fields changed since the last search. */
    private final List<Object> changedFilters = new ArrayList<>();
    private List<DynamicObject> lastRows = new ArrayList<>();

    /** The entity listed (the view's type seen from this subclass, which reaches FormView through another package). */
    private final MainEntityType type;

    ListView(MainEntityType type, FormShowParameter showParameter, FormView parent) {
        super(type, showParameter, parent);
        this.type = type;
    }

    @Override
    public String getBillFormId() {
        return type.getName();
    }

    @Override
    public IListModel getListModel() {
        return () -> type.getName();
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selected;
    }

    List<DynamicObject> rows() {
        return Store.current().loadAll(type.getName());
    }

    @Override
    public void refresh() {
        print("list refreshed: " + rows().size() + " rows");
    }

    @Override
    public void refreshWithSelected() {
        print("list refreshed: " + rows().size() + " rows, selected " + Values.format(selected.getPrimaryKeyValues()));
    }

    void select(int... indexes) {
        List<DynamicObject> rows = rows();
        selected.clear();
        for (int index : indexes) {
            selected.add(new ListSelectedRow(rows.get(index).getPkValue()));
        }
    }

    @Override
    List<Object> operationTargets() {
        return new java.util.ArrayList<>(java.util.Arrays.asList(selected.getPrimaryKeyValues()));
    }

    boolean hasFilterContainer() {
        return "filtercontainer".equals(type.getControls().get("filtercontainerap"));
    }

    private FilterContainer container() {
        return getControl("filtercontainerap");
    }

    private List<String> keysOf(String kind) {
        List<String> keys = new ArrayList<>();
        type.getControls().forEach((key, value) -> {
            if (kind.equals(value)) {
                keys.add(key);
            }
        });
        return keys;
    }

    /** Opening: the filter panel, the columns, data binding and the first query. */
    void load() {
        FilterContainer container = container();
        container.setEntityType(type);
        FilterGridView grid = new FilterGridView("filtergridview", this);
        keysOf("filter").forEach(key -> grid.getFilterColumns().add(new FilterColumn(key, new LocaleString(key))));
        container.getItems().add(grid);
        initFilter();
        BillList list = getControl("billlistap");
        list.setEntityId(type.getName());
        List<IListColumn> columns = new ArrayList<>();
        keysOf("column").forEach(key -> columns.add(new ListColumn(key, new LocaleString(key))));
        BeforeCreateListColumnsArgs args = new BeforeCreateListColumnsArgs(columns);
        listPlugins().forEach(plugin -> plugin.beforeCreateListColumns(args));
        list.getShowListColumns().addAll(columns);
        bindAndQuery();
    }

    private List<AbstractListPlugin> listPlugins() {
        List<AbstractListPlugin> list = new ArrayList<>();
        for (AbstractFormPlugin plugin : ((FormView) this).plugins) {
            if (plugin instanceof AbstractListPlugin) {
                list.add((AbstractListPlugin) plugin);
            }
        }
        return list;
    }

    private void initFilter() {
        List<FilterColumn> columns = new ArrayList<>();
        keysOf("filter").forEach(key -> columns.add(commonColumn(key)));
        container().fireInit(new FilterContainerInitEvent(container(), columns));
        for (FilterColumn column : columns) {
            ControlFilter filter = container().getContext().getControlFiltersMap().get(column.getFilterFieldName());
            if (!column.getDefaultValues().isEmpty() && (filter == null || filter.getValue().stream().allMatch(v -> v == null || "".equals(v)))) {
                filter(column.getFilterFieldName(), new ArrayList<>(column.getDefaultValues()));
                changedFilters.remove(column.getFilterFieldName());
            }
        }
        print("filter panel: " + columns);
    }

    private CommonFilterColumn commonColumn(String key) {
        CommonFilterColumn column = new CommonFilterColumn();
        column.setFieldName(key);
        column.setCaption(new LocaleString(key));
        return column;
    }

    private void bindAndQuery() {
        BillList list = getControl("billlistap");
        for (AbstractFormPlugin plugin : ((FormView) this).plugins) {
            plugin.beforeBindData(new EventObject(list));
        }
        list.getShowListColumns().forEach(column -> print("column " + column));
        query();
    }

    /** filter FIELD VALUE...: the user chooses values in a common filter field. */
    void filter(String field, List<Object> values) {
        ControlFilter filter = container().getContext().getControlFiltersMap().computeIfAbsent(field, k -> new ControlFilter());
        filter.getValue().clear();
        filter.getValue().addAll(values);
        changedFilters.add(field);
    }

    /** search: the search button; the plugins check and change the filter values, then the list is queried again. */
    void search() {
        Map<String, List<Map<String, List<Object>>>> filterValues = new LinkedHashMap<>();
        List<Map<String, List<Object>>> rows = new ArrayList<>();
        container().getContext().getControlFiltersMap().forEach((field, filter) -> {
            Map<String, List<Object>> row = new LinkedHashMap<>();
            row.put("FieldName", new ArrayList<>(Arrays.asList(field)));
            row.put("Compare", new ArrayList<>(Arrays.asList("67")));
            row.put("Value", filter.getValue());
            rows.add(row);
        });
        filterValues.put("customfilter", rows);
        Map<String, List<Object>> current = new LinkedHashMap<>();
        if (!changedFilters.isEmpty()) {
            current.put("FieldName", new ArrayList<>(changedFilters));
        }
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(filterValues, current);
        listPlugins().forEach(plugin -> plugin.filterContainerSearchClick(args));
        print("search values: " + Values.format(container().getContext().getControlFiltersMap().entrySet().stream()
            .collect(java.util.stream.Collectors.toMap(Map.Entry::getKey, e -> e.getValue().getValue(), (a, b) -> a, LinkedHashMap::new))));
        listPlugins().forEach(plugin -> plugin.filterContainerAfterSearchClick(args));
        container().setCommonSearch(!changedFilters.isEmpty());
        changedFilters.clear();
        initFilter();
        bindAndQuery();
    }

    /** switchmode: the user switches between the common and the scheme filter. */
    void switchMode() {
        container().fireSwitchMode();
        for (kd.bos.form.control.Control item : container().getItems()) {
            if (item instanceof FilterGridView) {
                print("scheme filter: " + ((FilterGridView) item).getFilterColumns());
            }
        }
    }

    /** export: the rows of the last query are exported. */
    void export() {
        DynamicObject[] rows = lastRows.toArray(new DynamicObject[0]);
        listPlugins().forEach(plugin -> plugin.afterQueryOfExport(new AfterQueryOfExportEvent(rows)));
        print("exported " + rows.length + " rows");
        printRows(lastRows);
    }

    private void query() {
        List<QFilter> filters = new ArrayList<>();
        container().getContext().getControlFiltersMap().forEach((field, filter) -> {
            QFilter qFilter = qFilter(field, filter.getValue());
            if (qFilter != null) {
                filters.add(qFilter);
            }
        });
        SetFilterEvent event = new SetFilterEvent(filters);
        listPlugins().forEach(plugin -> plugin.setFilter(event));
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs();
        listPlugins().forEach(plugin -> plugin.beforeCreateListDataProvider(args));
        ListDataProvider provider = args.getListDataProvider() == null ? new ListDataProvider() : args.getListDataProvider();
        provider.setEntityType(type);
        List<ListField> fields = new ArrayList<>();
        for (IListColumn column : ((BillList) getControl("billlistap")).getShowListColumns()) {
            if (!(column instanceof ListColumn) || ((ListColumn) column).getVisible() != 0) {
                fields.add(new ListField(column.getListFieldKey()));
            }
        }
        provider.setListFields(fields);
        provider.setQFilters(event.getQFilters());
        MainEntityType queryType = (MainEntityType) provider.getEntityType();
        List<ListField> queryFields = provider.getListFields();
        QFilter[] queryFilters = provider.getQueryBuilder().getFilters();
        // the rows come from the data provider (by default the stored objects of its type that pass its filters)
        lastRows = new ArrayList<>(provider.getData(0, -1));
        lastFields = queryFields;
        print("query " + queryType.getName() + " fields " + queryFields + " filters " + Arrays.toString(queryFilters));
        printRows(lastRows);
    }

    private List<ListField> lastFields = new ArrayList<>();

    private void printRows(List<DynamicObject> rows) {
        for (int i = 0; i < rows.size(); i++) {
            List<String> cells = new ArrayList<>();
            for (ListField field : lastFields.isEmpty() ? Arrays.asList(new ListField("id")) : lastFields) {
                cells.add(field.getFieldName() + "=" + Values.format(Query.value(rows.get(i), field.getFieldName())));
            }
            print("  [" + i + "] " + String.join(", ", cells));
        }
    }

    /** A control filter as a query filter: FIELD.id (or FIELD) in the chosen ids, or FIELD = the chosen text. */
    private static QFilter qFilter(String field, List<Object> values) {
        List<Object> chosen = new ArrayList<>();
        values.stream().filter(v -> v != null && !v.toString().isEmpty()).forEach(chosen::add);
        if (chosen.isEmpty()) {
            return null;
        }
        String property = field.endsWith(".id") ? field.substring(0, field.length() - 3) : field;
        if (chosen.stream().allMatch(v -> v.toString().matches("-?\\d+"))) {
            List<Long> ids = new ArrayList<>();
            chosen.forEach(v -> ids.add(Long.valueOf(v.toString())));
            return new QFilter(property, "in", ids);
        }
        return new QFilter(property, "=", chosen.get(0).toString());
    }

    @Override
    public kd.bos.entity.filter.ControlFilters getControlFilters() {
        return new kd.bos.entity.filter.ControlFilters(container().getContext().getControlFiltersMap());
    }
}
