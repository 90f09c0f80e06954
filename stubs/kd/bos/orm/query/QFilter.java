// Stand-in for the platform's query filter: property (dotted through basedata and entries), operator
// and value, chained with and/or left to right, evaluated against stored objects.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        // the query reads a property name without the blanks around it
        this.property = property == null ? null : property.trim();
        this.cp = cp.trim().toLowerCase(Locale.ROOT);
        this.value = value;
    }

    /** Whether the value names another field of the same object (compared with that field's value). */
    private boolean expressValue;

    public QFilter(String property, String cp, Object value, boolean isExpressValue) {
        this(property, cp, value);
        this.expressValue = isExpressValue;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[] {"and", filter});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[] {"or", filter});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    /** The and-ed parts of this filter, each on its own; a filter with an or stays whole. */
    public QFilter[] recombine() {
        if (nests.stream().anyMatch(nest -> !"and".equals(nest[0]))) {
            return new QFilter[] {this};
        }
        List<QFilter> parts = new ArrayList<>();
        parts.add(new QFilter(property, cp, value));
        for (Object[] nest : nests) {
            parts.addAll(Arrays.asList(((QFilter) nest[1]).recombine()));
        }
        return parts.toArray(new QFilter[0]);
    }

    /** A filter written as "property operator value": a value "?" takes the parameter, another value names a field of the object. */
    public static QFilter of(String expression, Object... params) {
        String[] parts = expression.trim().split("\\s+", 3);
        return "?".equals(parts[2]) ? new QFilter(parts[0], parts[1], params[0]) : new QFilter(parts[0], parts[1], parts[2], true);
    }

    /** A value that is empty, or a path that leads nowhere. */
    public static QFilter emptyOrNotExists(String property) {
        return new QFilter(property, "is null", null);
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public static boolean matchesAll(DynamicObject object, QFilter... filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.matches(object)) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean matches(DynamicObject object) {
        boolean result = matchesSelf(object);
        for (Object[] nest : nests) {
            boolean other = ((QFilter) nest[1]).matches(object);
            result = "and".equals(nest[0]) ? result && other : result || other;
        }
        return result;
    }

    private boolean matchesSelf(DynamicObject object) {
        if ("1".equals(property) && "=".equals(cp)) {
            return "1".equals(String.valueOf(value));
        }
        List<Object> found = new ArrayList<>();
        resolve(object, property.split("\\."), 0, found);
        if (found.isEmpty()) {
            found.add(null);
        }
        if (expressValue) {
            List<Object> others = new ArrayList<>();
            resolve(object, String.valueOf(value).split("\\."), 0, others);
            Object other = others.isEmpty() ? null : others.get(0);
            return found.stream().anyMatch(candidate -> new QFilter(property, cp, other).test(candidate));
        }
        for (Object candidate : found) {
            if (test(candidate)) {
                return true;
            }
        }
        return false;
    }

    private static void resolve(Object current, String[] path, int index, List<Object> found) {
        if (index == path.length) {
            found.add(current instanceof DynamicObject ? ((DynamicObject) current).getPkValue() : current);
            return;
        }
        if (current instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) current) {
                resolve(row, path, index, found);
            }
            return;
        }
        if (!(current instanceof DynamicObject)) {
            found.add(null);
            return;
        }
        DynamicObject object = (DynamicObject) current;
        String name = propertyName(object, path[index]);
        if (name.endsWith("_id") && !object.containsProperty(name)) {
            name = name.substring(0, name.length() - 3);
        }
        if (!object.containsProperty(name) && object.getParent() != null && index == 0) {
            resolve(object.getParent(), path, index, found);
            return;
        }
        Object next = object.get(name);
        if (next == null && index == path.length - 1) {
            // a reference that cannot be loaded (no entity bound): the id stored, as its column holds it
            next = object.values().get(name);
        }
        resolve(next, path, index + 1, found);
    }

    /** Field names are not case-sensitive (as the database's columns): the object's own spelling of the name. */
    private static String propertyName(DynamicObject object, String name) {
        if (object.containsProperty(name) || object.getDataEntityType() == null) {
            return name;
        }
        for (kd.bos.dataentity.metadata.dynamicobject.DynamicProperty property : object.getDataEntityType().getProperties()) {
            if (property.getName().equalsIgnoreCase(name)) {
                return property.getName();
            }
        }
        return name;
    }

    /** The filters chained to this one with and/or, in order. */
    public List<QFilterNest> getNests(boolean includeSub) {
        List<QFilterNest> list = new ArrayList<>();
        for (Object[] nest : nests) {
            list.add(new QFilterNest((String) nest[0], (QFilter) nest[1]));
        }
        return list;
    }

    /** A filter chained to another with and/or. */
    public static class QFilterNest {
        private final String op;
        private final QFilter filter;

        QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }

    /** Whether one value meets this filter's operator and value. */
    public boolean test(Object actual) {
        switch (cp) {
            case "=":
                return same(actual, value);
            // A missing value tested against a filled, non-zero filter value passes "!=" and "<>"
            // here, and passes "not in" and "not like" below as well, whereas in SQL, which the
            // platform's filters run as, a test against NULL matches no row.
            case "!=":
            case "<>":
                return !same(actual, value);
            case ">":
                return compare(actual, value) > 0;
            case ">=":
                return compare(actual, value) >= 0;
            case "<":
                return compare(actual, value) < 0;
            case "<=":
                return compare(actual, value) <= 0;
            case "in":
                return values().stream().anyMatch(v -> same(actual, v));
            case "not in":
                return values().stream().noneMatch(v -> same(actual, v));
            case "like":
                return actual != null && like(actual.toString(), String.valueOf(value));
            case "not like":
                return actual == null || !like(actual.toString(), String.valueOf(value));
            case "ftlike":
                return actual != null && Arrays.stream(String.valueOf(value).split(","))
                    .anyMatch(part -> actual.toString().contains(part.trim()));
            case "is null":
                return actual == null || "".equals(actual);
            case "is not null":
                return actual != null && !"".equals(actual);
            default:
                throw new IllegalArgumentException("operator not supported: " + cp);
        }
    }

    private Collection<?> values() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            return Arrays.stream((long[]) value).boxed().collect(java.util.stream.Collectors.toList());
        }
        return Collections.singletonList(value);
    }

    private static boolean like(String text, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : java.util.regex.Pattern.quote(String.valueOf(c)));
        }
        return text.matches(regex.toString());
    }

    private static boolean zero(Object value) {
        return value instanceof Number && number(value) != null && number(value).signum() == 0;
    }

    public static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject) {
            a = ((DynamicObject) a).getPkValue();
        }
        if (b instanceof DynamicObject) {
            b = ((DynamicObject) b).getPkValue();
        }
        // Two nulls count as the same here, and a null matches an empty text or a zero, while
        // SQL's "=" with NULL on either side matches no row.
        if (a == null || b == null) {
            // an empty id (basedata or long) is 0
            return a == null && (b == null || "".equals(b) || zero(b)) || b == null && ("".equals(a) || zero(a));
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return bool(a) == bool(b);
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = number(a);
            BigDecimal y = number(b);
            return x != null && y != null && x.compareTo(y) == 0;
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).getTime() == ((Date) b).getTime();
        }
        return a.toString().equals(b.toString());
    }

    private static boolean bool(Object o) {
        return o instanceof Boolean ? (Boolean) o : "1".equals(o.toString()) || "true".equalsIgnoreCase(o.toString());
    }

    private static BigDecimal number(Object o) {
        try {
            return o instanceof BigDecimal ? (BigDecimal) o : new BigDecimal(o.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compare(Object a, Object b) {
        // A null orders before every value, so "<" and "<=" pass a missing value, and ">" and ">="
        // pass when the filter value is null, unlike SQL, where a comparison with NULL matches no
        // row.
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        // a text column compares as text (as the database does), a number as a number
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null && (a instanceof Number || b instanceof Number)) {
            return x.compareTo(y);
        }
        return ((Comparable) a.toString()).compareTo(b.toString());
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property).append(' ').append(cp);
        if (!cp.startsWith("is")) {
            text.append(' ').append(value instanceof Collection || value instanceof Object[] ? values() : value);
        }
        for (Object[] nest : nests) {
            text.append(' ').append(nest[0].toString().toUpperCase(Locale.ROOT)).append(" (").append(nest[1]).append(')');
        }
        return text.toString();
    }

    /**
     * A filter read from its serialized form, a JSON object {"property", "cp", "value", "nests": [["and"|"or",
     * {filter}], ...]}; text that is not such an object throws.
     */
    public static QFilter fromSerializedString(String text) {
        return fromJson(com.alibaba.fastjson.JSON.parseObject(text));
    }

    private static QFilter fromJson(com.alibaba.fastjson.JSONObject json) {
        if (json == null || json.getString("property") == null || json.getString("cp") == null) {
            throw new IllegalArgumentException("not a serialized filter: " + json);
        }
        QFilter filter = new QFilter(json.getString("property"), json.getString("cp"), json.get("value"));
        com.alibaba.fastjson.JSONArray nests = json.getJSONArray("nests");
        for (int i = 0; nests != null && i < nests.size(); i++) {
            com.alibaba.fastjson.JSONArray nest = nests.getJSONArray(i);
            filter.nests.add(new Object[] {nest.getString(0), fromJson(nest.getJSONObject(1))});
        }
        return filter;
    }
}
