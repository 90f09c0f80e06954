// Stand-in for the base module's filter builder: a list of conditions, given one by one.
package kd.fi.bd.util.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class QFilterBuilder {
    private final List<QFilter> filters = new ArrayList<>();

    public static QFilterBuilder create(String property, String cp, Object value) {
        return new QFilterBuilder().add(property, cp, value);
    }

    public QFilterBuilder add(String property, String cp, Object value) {
        filters.add(new QFilter(property, cp, value));
        return this;
    }

    public QFilterBuilder addEqual(String property, Object value) {
        return add(property, "=", value);
    }

    public QFilter[] toArray(QFilter[] array) {
        return filters.toArray(array);
    }
}
