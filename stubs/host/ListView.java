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
        if (hasFilterContainer()) {
            selectShown(indexes);
            return;
        }
        List<DynamicObject> rows = rows();
        selected.clear();
        for (int index : indexes) {
            ListSelectedRow row = new ListSelectedRow(rows.get(index).getPkValue());
            row.setRowKey(index);
            if (type.getProperty("billstatus") != null) {
                row.setBillStatus(rows.get(index).getString("billstatus"));
            }
            selected.add(row);
        }
    }

    /** The list's toolbar, whose items every list plugin hears (a plugin that registered itself once). */
    void toolbar() {
        for (AbstractListPlugin plugin : listPlugins()) {
            if (!((FormView) this).itemListeners.contains(plugin)) {
                ((FormView) this).itemListeners.add(plugin);
            }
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
        if (getFormShowParameter() instanceof kd.bos.list.ListShowParameter) {
            // a list opened to show chosen bills (a link query)
            container.getLinkQueryPkIdCollection().addAll(((kd.bos.list.ListShowParameter) getFormShowParameter()).getLinkQueryPkIds());
        }
        FilterGridView grid = new FilterGridView("filtergridview", this);
        filterKeys().forEach(key -> grid.getFilterColumns().add(new FilterColumn(key, new LocaleString(key))));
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
        filterKeys().forEach(key -> columns.add(commonColumn(key)));
        FilterContainerInitEvent initEvent = new FilterContainerInitEvent(container(), columns);
        container().fireInit(initEvent);
        listPlugins().forEach(plugin -> plugin.filterContainerInit(new kd.bos.form.events.FilterContainerInitArgs(initEvent)));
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
        if ("basedatafilter".equals(type.getControls().get(key))) {
            // a basedata filter offers the rows of its entity that the plugins' column filters let through
            column.setEntityType(type);
            List<kd.bos.form.field.ComboItem> items = new ArrayList<>();
            for (DynamicObject row : Store.current().load(refOf(key), columnFilters(column))) {
                items.add(new kd.bos.form.field.ComboItem(new LocaleString(row.getString("name")), String.valueOf(row.getPkValue())));
            }
            column.setComboItems(items);
        }
        if ("namefilter".equals(type.getControls().get(key))) {
            nameColumn(column, key);
        }
        return column;
    }

    /** Filter fields of basedata columns shown by name (kind "namefilter": X.name, X.number): filtered by id (X.id). */
    private final java.util.Set<String> byIdFields = new java.util.HashSet<>();

    /**
     * A basedata column shown by name (X.name or X.number) filters by X.id and offers the basedata rows as combo items
     * (name, id): the rows its plugins' filterColumnSetFilter filters let through.
     */
    private void nameColumn(CommonFilterColumn column, String key) {
        String[] path = key.split("\\.");
        column.setFilterFieldName(path[0] + ".id");
        column.setEntityType(type);
        byIdFields.add(path[0] + ".id");
        List<kd.bos.form.field.ComboItem> items = new ArrayList<>();
        for (DynamicObject row : Store.current().load(refOf(key), columnFilters(column))) {
            items.add(new kd.bos.form.field.ComboItem(new LocaleString(row.getString("name")), String.valueOf(row.getPkValue())));
        }
        column.setComboItems(items);
    }

    /** The filter columns (kinds "filter", "basedatafilter" and "namefilter"), in the order the metadata lists them. */
    private List<String> filterKeys() {
        List<String> keys = new ArrayList<>();
        type.getControls().forEach((key, value) -> {
            if ("filter".equals(value) || "basedatafilter".equals(value) || "namefilter".equals(value)) {
                keys.add(key);
            }
        });
        return keys;
    }

    /** The entity a basedata filter field (FIELD.id or FIELD.name; a head or an entry field) refers to. */
    private String refOf(String field) {
        String name = field.substring(0, field.indexOf('.') < 0 ? field.length() : field.indexOf('.'));
        Object property = type.getProperty(name) != null ? type.getProperty(name) : type.getAllFields().get(name);
        return ((kd.bos.entity.property.BasedataProp) property).getBaseEntityId();
    }

    /** The filters the plugins put on a filter column's lookup (filterColumnSetFilter). */
    private QFilter[] columnFilters(CommonFilterColumn column) {
        SetFilterEvent event = new SetFilterEvent(column, column.getFieldName(), new ArrayList<>());
        listPlugins().forEach(plugin -> plugin.filterColumnSetFilter(event));
        return event.getQFilters().toArray(new QFilter[0]);
    }

    /**
     * filterf7 FIELD: the lookup of a filter field: its column filters, then beforeF7Select (the filter container's
     * listeners, then the plugins); prints the filters and rows.
     */
    void filterF7(String field) {
        CommonFilterColumn column = commonColumn(field);
        column.setEntityType(type);
        List<QFilter> filters = new ArrayList<>(Arrays.asList(columnFilters(column)));
        kd.bos.form.field.events.BeforeFilterF7SelectEvent event = new kd.bos.form.field.events.BeforeFilterF7SelectEvent(field);
        container().fireBeforeF7Select(event);
        listPlugins().forEach(plugin -> plugin.filterContainerBeforeF7Select(event));
        filters.addAll(event.getQfilters());
        filters.addAll(event.getCustomQFilters());
        print("filter f7 " + field + " list " + refOf(field) + " filters " + filters);
        for (DynamicObject row : Store.current().load(refOf(field), filters.toArray(new QFilter[0]))) {
            print("  " + Values.format(row) + " " + row.getString("name"));
        }
    }

    /** comparetypes FIELD ID...: the compare types (typed ids) a column's filter offers; the plugins may trim them. */
    void compareTypes(String field, List<String> ids) {
        List<kd.bos.entity.filter.CompareType> types = new ArrayList<>();
        ids.forEach(id -> types.add(new kd.bos.entity.filter.CompareType(id, id)));
        kd.bos.form.events.ListColumnCompareTypesSetEvent event = new kd.bos.form.events.ListColumnCompareTypesSetEvent(field, types);
        listPlugins().forEach(plugin -> plugin.listColumnCompareTypesSet(event));
        print("compare types " + field + ": " + types);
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
        // ids compare as "in" (67), a text as equal (110)
        filter.setCompareType(values.stream().allMatch(v -> v == null || v.toString().matches("-?\\d*")) ? "67" : "110");
        changedFilters.add(field);
        if (keysOf("column").contains(field)) {
            // a list column: the user filters the list's rows by it (its row-filter listeners hear it), queried again
            ((BillList) getControl("billlistap")).fireListRowFilter();
            query();
        }
    }

    /** search: the search button; the plugins check and change the filter values, then the list is queried again. */
    void search() {
        List<Map<String, List<Object>>> scheme = new ArrayList<>(schemeRows);
        schemeRows.clear();
        kd.bos.filter.events.CloseQueryByOrEvent byOr = new kd.bos.filter.events.CloseQueryByOrEvent();
        if (scheme.stream().anyMatch(row -> Integer.valueOf(1).equals(row.get("Logic").get(0)))) {
            // a scheme combining rows with "or": the plugins may close it, the rows are then joined with "and"
            listPlugins().forEach(plugin -> plugin.closeQueryByOr(byOr));
        }
        if (!byOr.isQueryByOr()) {
            scheme.forEach(row -> row.put("Logic", new ArrayList<>(Arrays.asList(0))));
            print("query by or closed");
        }
        Map<String, List<Map<String, List<Object>>>> filterValues = new LinkedHashMap<>();
        List<Map<String, List<Object>>> rows = new ArrayList<>();
        container().getContext().getControlFiltersMap().forEach((field, filter) -> {
            Map<String, List<Object>> row = new LinkedHashMap<>();
            row.put("FieldName", new ArrayList<>(Arrays.asList(field.endsWith(".name") ? field.substring(0, field.length() - 5) + ".id" : field)));
            row.put("Compare", new ArrayList<>(Arrays.asList("67")));
            row.put("Value", filter.getValue());
            rows.add(row);
        });
        filterValues.put("customfilter", rows);
        if (!scheme.isEmpty()) {
            filterValues.put("schemefilter", scheme);
        }
        Map<String, List<Object>> current = new LinkedHashMap<>();
        if (!changedFilters.isEmpty()) {
            current.put("FieldName", new ArrayList<>(changedFilters));
        }
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(filterValues, current);
        listPlugins().forEach(plugin -> plugin.filterContainerSearchClick(args));
        print("search values: " + Values.format(container().getContext().getControlFiltersMap().entrySet().stream()
            .collect(java.util.stream.Collectors.toMap(Map.Entry::getKey, e -> e.getValue().getValue(), (a, b) -> a, LinkedHashMap::new))));
        if (!scheme.isEmpty()) {
            // the stand-in's query applies the common filters only: scheme rows go to the plugins and are printed
            print("scheme values: " + Values.format(scheme));
        }
        listPlugins().forEach(plugin -> plugin.filterContainerAfterSearchClick(args));
        container().setCommonSearch(!changedFilters.isEmpty());
        changedFilters.clear();
        // a new search: nothing selected
        selected.clear();
        initFilter();
        bindAndQuery();
    }

    private final List<Map<String, List<Object>>> schemeRows = new ArrayList<>();

    /**
     * schemerow FIELD VALUE LOGIC LEFT RIGHT: a row of the scheme filter for the next search (LOGIC and/or joins it to the
     * next row; brackets as typed, "-" for none).
     */
    void schemeRow(String field, String value, String logic, String left, String right) {
        Map<String, List<Object>> row = new LinkedHashMap<>();
        row.put("FieldName", new ArrayList<>(Arrays.asList(field)));
        row.put("Compare", new ArrayList<>(Arrays.asList("67")));
        row.put("Value", new ArrayList<>(Arrays.asList(value)));
        row.put("Id", new ArrayList<>(Arrays.asList(value)));
        row.put("Logic", new ArrayList<>(Arrays.asList("or".equals(logic) ? 1 : 0)));
        row.put("Left", new ArrayList<>(Arrays.asList("-".equals(left) ? "" : left)));
        row.put("Right", new ArrayList<>(Arrays.asList("-".equals(right) ? "" : right)));
        schemeRows.add(row);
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

    /** export: the export task queries the list again (all its rows) under its operation context; the rows are exported. */
    void export() {
        kd.bos.context.OperationContext.get().setFormName("kd.bos.mvc.export.ExportListTask");
        List<DynamicObject> exported;
        try {
            exported = allRows();
        } finally {
            kd.bos.context.OperationContext.get().setFormName(null);
        }
        DynamicObject[] rows = exported.toArray(new DynamicObject[0]);
        listPlugins().forEach(plugin -> plugin.afterQueryOfExport(new AfterQueryOfExportEvent(rows)));
        print("exported " + rows.length + " rows");
        printRows(exported);
    }

    /** All rows of the last query (from the first, no limit), asked of its data provider. */
    private List<DynamicObject> allRows() {
        lastProvider.getQueryBuilder().setStart(0);
        lastProvider.getQueryBuilder().setLimit(-1);
        return entryRows(new ArrayList<>(lastProvider.getData(0, -1)), lastFields);
    }

    /** select all: the list selects every row of its query: asked of the data provider with the query flagged selected-all. */
    void selectAll() {
        lastProvider.getQueryBuilder().setSelectedAllRows(true);
        List<DynamicObject> rows = allRows();
        lastProvider.getQueryBuilder().setSelectedAllRows(false);
        selected.clear();
        for (int i = 0; i < rows.size(); i++) {
            selected.add(shownRow(rows.get(i), i));
        }
        print("selected all: " + rows.size() + " rows");
    }

    private void query() {
        List<QFilter> filters = new ArrayList<>();
        container().getContext().getControlFiltersMap().forEach((field, filter) -> {
            QFilter qFilter = byIdFields.contains(field) || isTextField(field) ? plainFilter(field, filter.getValue())
                : type.getProperty(field) != null && "date".equals(type.getProperty(field).getType())
                ? dateFilter(field, filter.getValue()) : qFilter(field, filter.getValue());
            if (qFilter != null) {
                filters.add(qFilter);
            }
        });
        if (getFormShowParameter() instanceof kd.bos.list.ListShowParameter) {
            // the filters the list was opened with
            filters.addAll(((kd.bos.list.ListShowParameter) getFormShowParameter()).getListFilterParameter().getQFilters());
        }
        if (!container().getLinkQueryPkIdCollection().isEmpty()) {
            filters.add(new QFilter("id", "in", new ArrayList<>(container().getLinkQueryPkIdCollection())));
        }
        // the list's query: its bill list is the event's source
        SetFilterEvent event = new SetFilterEvent(getControl("billlistap"), null, filters);
        QFilter mainOrgFilter = mainOrgFilter();
        event.setMainOrgQFilter(mainOrgFilter);
        listPlugins().forEach(plugin -> plugin.setFilter(event));
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs();
        listPlugins().forEach(plugin -> plugin.beforeCreateListDataProvider(args));
        ListDataProvider provider = args.getListDataProvider() == null ? new ListDataProvider() : args.getListDataProvider();
        provider.setEntityType(type);
        List<ListField> fields = new ArrayList<>();
        for (IListColumn column : ((BillList) getControl("billlistap")).getShowListColumns()) {
            if (!(column instanceof ListColumn) || ((ListColumn) column).getVisible() != 0) {
                // a column of an entry's field may name it without its entry (comassist1.name: entries.comassist1.name)
                kd.bos.entity.filter.FilterField field = kd.bos.entity.filter.FilterField.create((MainEntityType) provider.getEntityType(), column.getListFieldKey());
                fields.add(new ListField(field == null ? column.getListFieldKey() : field.getFullFieldName()));
            }
        }
        provider.setListFields(fields);
        provider.setQFilters(event.getQFilters());
        MainEntityType queryType = (MainEntityType) provider.getEntityType();
        List<ListField> queryFields = provider.getListFields();
        // the list asks for its page: the query of the provider with start and limit, for this page of this list
        provider.setQueryBuilder(kd.bos.mvc.list.QueryBuilderFactory.createQueryBuilder(provider, pageStart, pageLimit, true, false, false));
        provider.getQueryBuilder().setOrderBys(orderBys);
        if (mainOrgFilter != null) {
            // the main-org filter holds apart from the plugins' filters: each query of the list keeps it
            List<QFilter> queryFilters = new ArrayList<>(Arrays.asList(provider.getQueryBuilder().getFilters()));
            if (queryFilters.stream().noneMatch(filter -> filter.toString().equals(mainOrgFilter.toString()))) {
                queryFilters.add(mainOrgFilter);
                provider.getQueryBuilder().setFilters(queryFilters.toArray(new QFilter[0]));
            }
        }
        kd.bos.list.query.PageRowCacheUtils.setPageId(getPageId());
        kd.bos.list.query.PageRowCacheUtils.setControlKey("billlistap");
        lastProvider = provider;
        // the rows come from the data provider (by default the stored objects of its type that pass its filters)
        lastRows = new ArrayList<>(provider.getData(pageStart, pageLimit));
        // the filters the query ran with (a provider may add its own)
        lastFields = queryFields;
        lastRows = entryRows(lastRows, queryFields);
        print("query " + queryType.getName() + " fields " + queryFields + " filters " + Arrays.toString(provider.getQueryBuilder().getFilters()));
        printRows(lastRows);
    }

    /**
     * The list's main-org filter: its main org among the orgs in which the user may view the entity listed; none for a list
     * without a main org, one opened ignoring view permission, or a user who may view it in every org.
     */
    private QFilter mainOrgFilter() {
        ListField mainOrg = kd.bos.entity.EntityTypeUtil.getMainOrgListField(type);
        Object ignoreViewPermission = getFormShowParameter().getCustomParam("IgnoreViewPermission");
        if (mainOrg == null || Boolean.parseBoolean(String.valueOf(ignoreViewPermission))) {
            return null;
        }
        kd.bos.permission.api.HasPermOrgResult orgs = kd.bos.servicehelper.permission.PermissionServiceHelper.getAllPermOrgs(
            kd.bos.context.RequestContext.get().getCurrUserId(), null, type.getName(), VIEW_PERMISSION);
        return orgs.hasAllOrgPerm() ? null : new QFilter(mainOrg.getFieldName(), "in", orgs.getHasPermOrgs());
    }

    /** The platform's view permission item. */
    private static final String VIEW_PERMISSION = "47150e89000000ac";

    private List<ListField> lastFields = new ArrayList<>();
    private int pageStart;
    private int pageLimit = -1;
    private ListDataProvider lastProvider;

    /** page N SIZE: the list shows page N (from 1) of SIZE rows, queried again. */
    void page(int number, int size) {
        pageStart = (number - 1) * size;
        pageLimit = size;
        print("page " + number + " of " + size + " rows");
        query();
    }

    private String orderBys;

    /** sort ORDER: the user sorts the list ("billno asc"), queried again. */
    void sort(String order) {
        orderBys = order;
        print("sorted by " + order);
        query();
    }

    /** count: the counts the paging shows, asked of the provider of the last query (rows, and bills). */
    void count() {
        kd.bos.list.query.PageRowCacheUtils.setPageId(getPageId());
        print("count: " + lastProvider.getRealCount() + " rows, " + lastProvider.getBillDataCount() + " bills");
    }

    /** totals: the list's summary row, asked of the provider of the last query. */
    void totals() {
        print("totals: " + lastProvider.getSummaryResults());
    }

    private void printRows(List<DynamicObject> rows) {
        for (int i = 0; i < rows.size(); i++) {
            List<String> cells = new ArrayList<>();
            for (ListField field : lastFields.isEmpty() ? Arrays.asList(new ListField("id")) : lastFields) {
                cells.add(field.getFieldName() + "=" + Values.format(Query.value(rows.get(i), field.getFieldName())));
            }
            print("  [" + i + "] " + String.join(", ", cells));
        }
    }

    /**
     * A date filter field's values as a query filter: two dates (yyyy-MM-dd) give the range FIELD >= first AND FIELD <= last;
     * other values (the platform's preset ranges such as "this month") the stand-in does not know: they filter nothing.
     */
    private static QFilter dateFilter(String field, List<Object> values) {
        List<java.util.Date> dates = new ArrayList<>();
        for (Object value : values) {
            if (value != null && value.toString().matches("\\d{4}-\\d{2}-\\d{2}")) {
                dates.add(java.sql.Date.valueOf(value.toString()));
            }
        }
        if (dates.isEmpty()) {
            return null;
        }
        return new QFilter(field, ">=", dates.get(0)).and(new QFilter(field, "<=", dates.get(dates.size() - 1)));
    }

    /** A control filter as a query filter: FIELD.id (or FIELD, or FIELD.name with ids) in the chosen ids, or FIELD = the chosen text. */
    private static QFilter qFilter(String field, List<Object> values) {
        List<Object> chosen = new ArrayList<>();
        values.stream().filter(v -> v != null && !v.toString().isEmpty()).forEach(chosen::add);
        if (chosen.isEmpty()) {
            return null;
        }
        String property = field.endsWith(".id") ? field.substring(0, field.length() - 3) : field;
        if (field.endsWith(".name") && chosen.stream().allMatch(v -> v.toString().matches("-?\\d+"))) {
            property = field.substring(0, field.length() - 5);
        }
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

    /** A head field of text or combo kind (not a basedata path). */
    private boolean isTextField(String field) {
        kd.bos.dataentity.metadata.dynamicobject.DynamicProperty property = type.getProperty(field);
        return property != null && !(property instanceof kd.bos.entity.property.BasedataProp)
            && (property.getType() == null || "text".equals(property.getType()) || "combo".equals(property.getType()));
    }

    /**
     * A control filter of a field filtered as it is: ids of a by-id field "in" (Long); a text or combo field equal to
     * one value, "in" several.
     */
    private QFilter plainFilter(String field, List<Object> values) {
        List<Object> chosen = new ArrayList<>();
        values.stream().filter(v -> v != null && !v.toString().isEmpty()).forEach(chosen::add);
        if (chosen.isEmpty()) {
            return null;
        }
        if (byIdFields.contains(field)) {
            List<Long> ids = new ArrayList<>();
            chosen.stream().filter(v -> v.toString().matches("-?\\d+")).forEach(v -> ids.add(Long.valueOf(v.toString())));
            return new QFilter(field, "in", ids);
        }
        if (chosen.size() == 1) {
            return new QFilter(field, "=", chosen.get(0).toString());
        }
        List<String> texts = new ArrayList<>();
        chosen.forEach(v -> texts.add(v.toString()));
        return new QFilter(field, "in", texts);
    }

    /** The entry a list's fields show (ENTRY.field), or null when it shows head fields only. */
    private String shownEntry(List<ListField> fields) {
        for (ListField field : fields) {
            Object property = type.getProperty(field.getFieldName().split("\\.")[0]);
            if (property instanceof kd.bos.entity.property.EntryProp && !(property instanceof kd.bos.entity.property.MulBasedataProp)) {
                return field.getFieldName().split("\\.")[0];
            }
        }
        return null;
    }

    /** A list showing entry fields shows a row per entry row: the bill narrowed to that entry row. */
    private List<DynamicObject> entryRows(List<DynamicObject> bills, List<ListField> fields) {
        String entry = shownEntry(fields);
        if (entry == null) {
            return bills;
        }
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject bill : bills) {
            if (!(bill.getDataEntityType().getProperty(entry) instanceof kd.bos.entity.property.EntryProp)) {
                // a list row of the query (a property a column): already a row per entry row
                rows.add(bill);
                continue;
            }
            for (DynamicObject entryRow : bill.getDynamicObjectCollection(entry)) {
                DynamicObject view = new DynamicObject(bill.getDataEntityType());
                view.values().putAll(bill.values());
                kd.bos.dataentity.entity.DynamicObjectCollection only = new kd.bos.dataentity.entity.DynamicObjectCollection(entryRow.getDataEntityType(), view);
                only.add(entryRow);
                view.set(entry, only);
                rows.add(view);
            }
        }
        return rows;
    }

    /** The list row of a shown row: the bill, its entry row (when the list shows entry rows), number, status, org. */
    private ListSelectedRow shownRow(DynamicObject row, int index) {
        ListSelectedRow selectedRow = new ListSelectedRow(row.getPkValue());
        String entry = shownEntry(lastFields);
        if (entry != null) {
            selectedRow.setEntryPrimaryKeyValue(row.getDataEntityType().getProperty(entry) instanceof kd.bos.entity.property.EntryProp
                ? row.getDynamicObjectCollection(entry).get(0).getPkValue() : row.get(entry + ".id"));
        }
        if (type.getProperty("billno") != null && row.containsProperty("billno")) {
            selectedRow.setBillNo(row.getString("billno"));
        }
        if (type.getProperty("billstatus") != null && row.containsProperty("billstatus")) {
            selectedRow.setBillStatus(row.getString("billstatus"));
        }
        if (type.getProperty("org") != null) {
            selectedRow.setMainOrgId(row.getLong("org_id"));
        }
        selectedRow.setRowKey(index);
        return selectedRow;
    }

    /** select ROW...: the rows of the last query (entry rows when the list shows them). */
    private void selectShown(int... indexes) {
        selected.clear();
        for (int index : indexes) {
            selected.add(shownRow(lastRows.get(index), index));
        }
    }

    private Object focusRowPkId;

    @Override
    public Object getFocusRowPkId() {
        return focusRowPkId;
    }

    /**
     * link FIELD ROW: the user clicks the hyperlink of a field in a list row: the row gets the focus and is selected, the plugins hear
     * the click (a bill list's click carries the row: on a list showing entry rows, the entry row shown).
     */
    void link(String field, int row) {
        ListSelectedRow currentRow;
        if (shownEntry(lastFields) != null) {
            currentRow = shownRow(lastRows.get(row), row);
        } else {
            currentRow = new ListSelectedRow(rows().get(row).getPkValue());
            currentRow.setRowKey(row);
        }
        focusRowPkId = currentRow.getPrimaryKeyValue();
        // the clicked row is the selection
        selected.clear();
        selected.add(currentRow);
        kd.bos.form.events.HyperLinkClickArgs args = new kd.bos.form.events.HyperLinkClickArgs(
            new kd.bos.form.events.BillListHyperLinkClickEvent(getControl("billlistap"), field, row, currentRow));
        listPlugins().forEach(plugin -> plugin.billListHyperLinkClick(args));
        if (!args.isCancel()) {
            print("list opens row " + focusRowPkId);
        }
    }

    /**
     * new, copy, modify or view on a list: the list's bill opens (new; copy: a new bill copied from the focused or first
     * selected row; modify: that row for editing; view: to look at) after the list plugins' beforeShowBill, which may cancel
     * it or open it in another status (then printed).
     */
    kd.bos.entity.operate.result.OperationResult showBill(String operateKey) {
        kd.bos.bill.BillShowParameter parameter = new kd.bos.bill.BillShowParameter();
        parameter.setFormId(getBillFormId());
        parameter.getOpenStyle().setShowType(kd.bos.form.ShowType.MainNewTabPage);
        parameter.setStatus("view".equals(operateKey) ? kd.bos.bill.OperationStatus.VIEW
            : "modify".equals(operateKey) ? kd.bos.bill.OperationStatus.EDIT : kd.bos.bill.OperationStatus.ADDNEW);
        kd.bos.bill.OperationStatus asked = parameter.getStatus();
        if (!"new".equals(operateKey)) {
            Object pk = focusRowPkId != null ? focusRowPkId : selected.isEmpty() ? null : selected.get(0).getPrimaryKeyValue();
            if (pk == null) {
                print("no row selected");
                return null;
            }
            parameter.setPkId(pk);
        }
        kd.bos.list.events.BeforeShowBillFormEvent event = new kd.bos.list.events.BeforeShowBillFormEvent(parameter);
        listPlugins().forEach(plugin -> plugin.beforeShowBill(event));
        if (event.isCancel()) {
            print("opening " + getBillFormId() + " cancelled");
            return null;
        }
        showForm(parameter);
        if (parameter.getStatus() != asked) {
            // a plugin opened it in another status
            print("  bill status " + parameter.getStatus());
        }
        kd.bos.entity.operate.result.OperationResult result = new kd.bos.entity.operate.result.OperationResult();
        result.setSuccess(true);
        return result;
    }
}
