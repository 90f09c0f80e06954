// Host part: the platform's data set, in memory: named columns and rows, read once by iteration;
// reshaping (filter, select, join, group, order) gives new data sets.
package host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * Keeps named columns and row arrays in memory with one read cursor; the data set is its own
 * iterator, so its rows can be read once through next. Filter, select, addField, orderBy,
 * distinct, union, top and range take the rows not yet read through rest, which moves the cursor
 * to the end, and give a new data set built from them; copy takes the same rows without moving the
 * cursor. Join and groupBy return builders that only record keys, fields or aggregates until
 * finish, which then reads both sources in the same way. Field names are resolved through RowMeta,
 * and an unknown name throws IllegalArgumentException. Expressions are evaluated by Expr, and
 * ordering and max or min use Query.compare.
 */
public class MemDataSet implements DataSet {
    final List<String> columns;
    final List<Object[]> rows;
    private int cursor;

    public MemDataSet(List<String> columns, List<Object[]> rows) {
        this.columns = columns;
        this.rows = rows;
    }

    int index(String name) {
        int index = new RowMeta(columns).getFieldIndex(name);
        if (index < 0) {
            throw new IllegalArgumentException("no field " + name + " in " + columns);
        }
        return index;
    }

    Object value(Object[] row, String name) {
        return row[index(name)];
    }

    @Override
    public RowMeta getRowMeta() {
        return new RowMeta(columns);
    }

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        return new MemRow(rows.get(cursor++));
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public void close() {
        cursor = rows.size();
    }

    @Override
    public boolean isEmpty() {
        return rows.isEmpty();
    }

    private List<Object[]> rest() {
        List<Object[]> rest = new ArrayList<>(rows.subList(cursor, rows.size()));
        close();
        return rest;
    }

    @Override
    public DataSet copy() {
        return new MemDataSet(columns, new ArrayList<>(rows.subList(cursor, rows.size())));
    }

    @Override
    public DataSet filter(String expression) {
        List<Object[]> kept = new ArrayList<>();
        for (Object[] row : rest()) {
            if (Boolean.TRUE.equals(Expr.eval(expression, name -> value(row, name)))) {
                kept.add(row);
            }
        }
        return new MemDataSet(columns, kept);
    }

    @Override
    public DataSet select(String... fields) {
        List<String[]> items = new ArrayList<>();
        for (String field : fields) {
            for (String part : field.split(",(?=(?:[^']*'[^']*')*[^']*$)")) {
                String[] item = Expr.alias(part);
                items.add(new String[] {item[0], item[1] == null ? item[0] : item[1]});
            }
        }
        List<String> names = new ArrayList<>();
        items.forEach(item -> names.add(item[1]));
        List<Object[]> selected = new ArrayList<>();
        for (Object[] row : rest()) {
            Object[] out = new Object[items.size()];
            for (int i = 0; i < out.length; i++) {
                out[i] = Expr.eval(items.get(i)[0], name -> value(row, name));
            }
            selected.add(out);
        }
        return new MemDataSet(names, selected);
    }

    @Override
    public DataSet addField(String expression, String alias) {
        List<String> names = new ArrayList<>(columns);
        names.add(alias);
        List<Object[]> added = new ArrayList<>();
        for (Object[] row : rest()) {
            Object[] out = Arrays.copyOf(row, row.length + 1);
            out[row.length] = Expr.eval(expression, name -> value(row, name));
            added.add(out);
        }
        return new MemDataSet(names, added);
    }

    @Override
    public DataSet orderBy(String[] fields) {
        Comparator<Object[]> order = (a, b) -> 0;
        for (String field : fields) {
            String[] parts = field.trim().split("\\s+");
            int index = index(parts[0]);
            Comparator<Object[]> next = (a, b) -> Query.compare(a[index], b[index]);
            order = order.thenComparing(parts.length > 1 && "desc".equals(parts[1].toLowerCase(Locale.ROOT)) ? next.reversed() : next);
        }
        List<Object[]> sorted = rest();
        sorted.sort(order);
        return new MemDataSet(columns, sorted);
    }

    @Override
    public DataSet distinct() {
        Map<List<Object>, Object[]> seen = new LinkedHashMap<>();
        for (Object[] row : rest()) {
            seen.putIfAbsent(Arrays.asList(row), row);
        }
        return new MemDataSet(columns, new ArrayList<>(seen.values()));
    }

    @Override
    public DataSet union(DataSet other) {
        List<Object[]> all = rest();
        all.addAll(((MemDataSet) other).rest());
        return new MemDataSet(columns, all);
    }

    @Override
    public DataSet top(int count) {
        return range(0, count);
    }

    @Override
    public DataSet range(int from, int count) {
        List<Object[]> rest = rest();
        return new MemDataSet(columns, new ArrayList<>(rest.subList(Math.min(from, rest.size()), Math.min(from + count, rest.size()))));
    }

    @Override
    public JoinDataSet join(DataSet other) {
        return join(other, JoinType.INNER);
    }

    @Override
    public JoinDataSet join(DataSet other, JoinType type) {
        MemDataSet left = this;
        MemDataSet right = (MemDataSet) other;
        return new JoinDataSet() {
            private final List<String[]> keys = new ArrayList<>();
            private final List<String> picked = new ArrayList<>();

            @Override
            public JoinDataSet on(String leftField, String rightField) {
                keys.add(new String[] {leftField, rightField});
                return this;
            }

            @Override
            public JoinDataSet select(String[] fields) {
                picked.addAll(Arrays.asList(fields));
                return this;
            }

            @Override
            public JoinDataSet select(String[] leftFields, String[] rightFields) {
                picked.addAll(Arrays.asList(leftFields));
                picked.addAll(Arrays.asList(rightFields));
                return this;
            }

            @Override
            public DataSet finish() {
                List<String> names = new ArrayList<>(left.columns);
                names.addAll(right.columns);
                List<Object[]> joined = new ArrayList<>();
                List<Object[]> rightRows = right.rest();
                for (Object[] l : left.rest()) {
                    boolean matched = false;
                    for (Object[] r : rightRows) {
                        if (keys.stream().allMatch(k -> kd.bos.orm.query.QFilter.same(left.value(l, k[0]), right.value(r, k[1])))) {
                            matched = true;
                            Object[] row = Arrays.copyOf(l, l.length + r.length);
                            System.arraycopy(r, 0, row, l.length, r.length);
                            joined.add(row);
                        }
                    }
                    if (!matched && type == JoinType.LEFT) {
                        joined.add(Arrays.copyOf(l, l.length + right.columns.size()));
                    }
                }
                MemDataSet all = new MemDataSet(names, joined);
                return picked.isEmpty() ? all : all.select(picked.toArray(new String[0]));
            }
        };
    }

    @Override
    public GroupbyDataSet groupBy(String[] fields) {
        MemDataSet source = this;
        return new GroupbyDataSet() {
            private final List<String[]> aggregates = new ArrayList<>();

            private GroupbyDataSet add(String kind, String field, String alias) {
                aggregates.add(new String[] {kind, field, alias});
                return this;
            }

            @Override
            public GroupbyDataSet sum(String field) {
                return add("sum", field, field);
            }

            @Override
            public GroupbyDataSet sum(String field, String alias) {
                return add("sum", field, alias);
            }

            @Override
            public GroupbyDataSet max(String field) {
                return add("max", field, field);
            }

            @Override
            public GroupbyDataSet min(String field) {
                return add("min", field, field);
            }

            @Override
            public GroupbyDataSet count() {
                return add("count", null, "count");
            }

            @Override
            public GroupbyDataSet count(String alias) {
                return add("count", null, alias);
            }

            @Override
            public DataSet finish() {
                String[] keys = fields == null ? new String[0] : fields;
                Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
                for (Object[] row : source.rest()) {
                    List<Object> key = new ArrayList<>();
                    for (String field : keys) {
                        key.add(source.value(row, field));
                    }
                    Object[] group = groups.computeIfAbsent(key, k -> {
                        Object[] fresh = Arrays.copyOf(k.toArray(), keys.length + aggregates.size());
                        for (int i = 0; i < aggregates.size(); i++) {
                            fresh[keys.length + i] = "count".equals(aggregates.get(i)[0]) ? 0 : null;
                        }
                        return fresh;
                    });
                    for (int i = 0; i < aggregates.size(); i++) {
                        String[] aggregate = aggregates.get(i);
                        int at = keys.length + i;
                        Object value = aggregate[1] == null ? null : source.value(row, aggregate[1]);
                        switch (aggregate[0]) {
                            case "count":
                                group[at] = (Integer) group[at] + 1;
                                break;
                            case "sum":
                                group[at] = value == null ? group[at]
                                    : (group[at] == null ? BigDecimal.ZERO : (BigDecimal) group[at]).add(new BigDecimal(value.toString()));
                                break;
                            default:
                                if (value != null && (group[at] == null
                                    || Query.compare(value, group[at]) * ("max".equals(aggregate[0]) ? 1 : -1) > 0)) {
                                    group[at] = value;
                                }
                                break;
                        }
                    }
                }
                List<String> names = new ArrayList<>(Arrays.asList(keys));
                aggregates.forEach(a -> names.add(a[2]));
                return new MemDataSet(names, new ArrayList<>(groups.values()));
            }
        };
    }

    /** One row of the data set. */
    private final class MemRow implements Row {
        private final Object[] values;

        MemRow(Object[] values) {
            this.values = values;
        }

        @Override
        public Object get(String field) {
            return value(values, field);
        }

        @Override
        public Object get(int index) {
            return values[index];
        }

        @Override
        public String getString(String field) {
            Object value = get(field);
            return value == null ? null : value.toString();
        }

        @Override
        public Long getLong(String field) {
            Object value = get(field);
            return value == null ? null : value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
        }

        @Override
        public Integer getInteger(String field) {
            Long value = getLong(field);
            return value == null ? null : value.intValue();
        }

        @Override
        public BigDecimal getBigDecimal(String field) {
            Object value = get(field);
            return value == null ? null : value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
        }

        @Override
        public Boolean getBoolean(String field) {
            Object value = get(field);
            return value == null ? null : value instanceof Boolean ? (Boolean) value : "1".equals(value.toString()) || "true".equals(value.toString());
        }

        @Override
        public Date getDate(String field) {
            return (Date) get(field);
        }
    }
}
