// Host part: the query engine behind QueryServiceHelper and the query-to-DataSet helpers.
package host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

public final class Query {
    private Query() {
    }

    /**
     * Every stored object of the entity is read from the in-memory Store, then filtered, sorted
     * and trimmed in Java here, whereas QueryServiceHelper sends its query to the database.
     */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        return query(Metadata.get(entityName), Store.current().loadAll(entityName), selectFields, filters, orderBys, top);
    }

    /**
     * A page of rows of chosen fields read with a type (fields it registered at run time read their columns), ordered by
     * chosen or other fields, from start, at most limit (-1: all).
     */
    public static kd.bos.algo.DataSet page(MainEntityType type, String selectFields, QFilter[] filters, String orderBys, int start, int limit) {
        DynamicObjectCollection rows = query(type, Store.current().load(type), selectFields, filters, orderBys, -1);
        List<String> names = new ArrayList<>();
        rows.getDynamicObjectType().getProperties().forEach(p -> names.add(p.getName()));
        List<Object[]> values = new ArrayList<>();
        rows.stream().skip(Math.max(start, 0)).limit(limit < 0 ? rows.size() : limit)
            .forEach(row -> values.add(names.stream().map(row::get).toArray()));
        return new MemDataSet(names, values);
    }

    private static DynamicObjectCollection query(MainEntityType type, List<DynamicObject> objects, String selectFields, QFilter[] filters, String orderBys, int top) {
        String entityName = type.getName();
        List<String[]> fields = new ArrayList<>();
        DynamicObjectType rowType = new DynamicObjectType(entityName);
        if (selectFields == null) {
            // no fields named: the head fields of the entity
            selectFields = type.getProperties().stream().filter(p -> !(p instanceof EntryProp)).map(DynamicProperty::getName)
                .collect(java.util.stream.Collectors.joining(","));
        }
        for (String field : selectFields.split(",")) {
            if (field.trim().isEmpty()) {
                continue;
            }
            String[] parts = Expr.alias(field);
            String alias = parts[1] != null ? parts[1] : parts[0];
            fields.add(new String[] {parts[0].trim(), alias});
            rowType.registerProperty(new DynamicProperty(alias, alias, null));
        }
        String entry = null;
        for (String[] field : fields) {
            DynamicProperty first = type.getProperty(field[0].split("\\.")[0]);
            if (first instanceof EntryProp) {
                entry = first.getName();
            }
        }
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        Map<DynamicObject, DynamicObject> sources = new IdentityHashMap<>();
        for (DynamicObject object : objects) {
            for (DynamicObject view : views(object, entry)) {
                if (QFilter.matchesAll(view, filters)) {
                    DynamicObject row = new DynamicObject(rowType);
                    for (String[] field : fields) {
                        row.set(field[1], value(view, aggregated(field[0]) == null ? field[0] : aggregated(field[0])[1]));
                    }
                    result.add(row);
                    sources.put(row, view);
                }
            }
        }
        aggregate(result, fields);
        if (orderBys != null && !orderBys.trim().isEmpty()) {
            Comparator<DynamicObject> order = null;
            for (String orderBy : orderBys.split(",")) {
                String[] parts = orderBy.trim().split("\\s+");
                // a field not selected orders by the value of the stored row
                Comparator<DynamicObject> next = Comparator.comparing(r -> r.getDataEntityType().getProperty(parts[0]) != null
                    ? r.get(parts[0]) : value(sources.get(r), parts[0]), Query::compare);
                if (parts.length > 1 && "desc".equals(parts[1].toLowerCase(Locale.ROOT))) {
                    next = next.reversed();
                }
                order = order == null ? next : order.thenComparing(next);
            }
            result.sort(order);
        }
        while (top >= 0 && result.size() > top) {
            result.remove(result.size() - 1);
        }
        return result;
    }

    /** The same query as a data set. */
    public static kd.bos.algo.DataSet dataSet(String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters, orderBys, top);
        List<String> names = new ArrayList<>();
        rows.getDynamicObjectType().getProperties().forEach(p -> names.add(p.getName()));
        MainEntityType type = Metadata.get(entityName);
        List<Object[]> values = new ArrayList<>();
        for (DynamicObject row : rows) {
            // an empty basedata field holds the id 0, as its column does
            values.add(names.stream().map(n -> row.get(n) == null && basedata(type, n) ? (Object) 0L : row.get(n)).toArray());
        }
        return new MemDataSet(names, values);
    }

    /** Whether a dotted path (through entries) ends at a basedata field. */
    private static boolean basedata(DynamicObjectType type, String path) {
        DynamicProperty property = null;
        for (String name : path.split("\\.")) {
            property = type == null ? null : type.getProperty(name);
            type = property instanceof EntryProp ? ((EntryProp) property).getDynamicCollectionItemPropertyType() : null;
        }
        return property instanceof kd.bos.entity.property.BasedataProp;
    }

    /** The object once per row of the entry (the entry narrowed to that row), or the object itself (also with no entry rows: a left join). */
    private static List<DynamicObject> views(DynamicObject object, String entry) {
        if (entry == null || object.getDynamicObjectCollection(entry).isEmpty()) {
            return Arrays.asList(object);
        }
        List<DynamicObject> views = new ArrayList<>();
        for (DynamicObject row : object.getDynamicObjectCollection(entry)) {
            DynamicObject view = new DynamicObject(object.getDataEntityType());
            view.values().putAll(object.values());
            DynamicObjectCollection only = new DynamicObjectCollection(row.getDataEntityType(), view);
            only.add(row);
            view.set(entry, only);
            views.add(view);
        }
        return views;
    }

    /** The value at a dotted path; a basedata value gives its id. */
    public static Object value(DynamicObject object, String path) {
        if (object.getDataEntityType() != null && object.getDataEntityType().getProperty(path) != null && path.contains(".")) {
            // a list row of a query: a property a column
            Object value = object.get(path);
            return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        }
        Object current = object;
        for (String name : path.split("\\.")) {
            if (current instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) current;
                current = rows.isEmpty() ? null : rows.get(0);
            }
            if (!(current instanceof DynamicObject)) {
                return null;
            }
            Object next = ((DynamicObject) current).get(name);
            // a reference that cannot be loaded (no entity bound): the id stored
            current = next == null ? ((DynamicObject) current).values().get(name) : next;
        }
        return current instanceof DynamicObject ? ((DynamicObject) current).getPkValue() : current;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return ((Comparable) a).compareTo(b);
    }

    private static final java.util.regex.Pattern AGGREGATE = java.util.regex.Pattern.compile("(?i)(max|min|sum|count)\\s*\\(\\s*([A-Za-z_][A-Za-z0-9_.]*)\\s*\\)");

    /** An aggregate field "max(level)": its function and the field it reads; null for a plain field. */
    private static String[] aggregated(String field) {
        java.util.regex.Matcher matcher = AGGREGATE.matcher(field.trim());
        return matcher.matches() ? new String[] {matcher.group(1).toLowerCase(Locale.ROOT), matcher.group(2)} : null;
    }

    /** Rows selected with aggregate fields (no grouping) become one row: each aggregate over all rows, other fields from the first. */
    private static void aggregate(DynamicObjectCollection rows, List<String[]> fields) {
        if (fields.stream().noneMatch(f -> aggregated(f[0]) != null)) {
            return;
        }
        DynamicObject total = new DynamicObject(rows.getDynamicObjectType());
        for (String[] field : fields) {
            String[] function = aggregated(field[0]);
            Object value = rows.isEmpty() || function != null ? null : rows.get(0).get(field[1]);
            if (function != null) {
                for (DynamicObject row : rows) {
                    Object next = row.get(field[1]);
                    // A count over no rows stays null here, whereas an SQL COUNT gives 0. A sum
                    // over no rows stays null, as an SQL SUM does. A sum over a single non-null
                    // row keeps that row's own value and type rather than a BigDecimal.
                    if ("count".equals(function[0])) {
                        value = (value == null ? 0 : (Integer) value) + (next == null ? 0 : 1);
                    } else if (next != null && value == null) {
                        value = next;
                    } else if (next != null && "sum".equals(function[0])) {
                        value = new java.math.BigDecimal(value.toString()).add(new java.math.BigDecimal(next.toString()));
                    } else if (next != null && compare(next, value) * ("max".equals(function[0]) ? 1 : -1) > 0) {
                        value = next;
                    }
                }
            }
            total.set(field[1], value);
        }
        rows.clear();
        rows.add(total);
    }
}
