// Stand-in for the base module's filter builder: a list of filters gathered one by one, all to hold together (and-ed by who uses them).
package kd.fi.bd.util.filter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class QFilterBuilder {
    private final List<QFilter> filters = new ArrayList<>();

    public QFilterBuilder() {
    }

    public QFilterBuilder(Collection<QFilter> filters) {
        this.filters.addAll(filters);
    }

    public QFilterBuilder(QFilter[] filters) {
        this(java.util.Arrays.asList(filters));
    }

    public static QFilterBuilder create(String property, String cp, Object value) {
        return new QFilterBuilder().add(property, cp, value);
    }

    public QFilterBuilder add(String property, String cp, Object value) {
        return add(new QFilter(property, cp, value));
    }

    public QFilterBuilder add(QFilter filter) {
        filters.add(filter);
        return this;
    }

    public QFilterBuilder add(Collection<QFilter> filters) {
        this.filters.addAll(filters);
        return this;
    }

    public List<QFilter> getFilters() {
        return filters;
    }

    public QFilterBuilder addEqual(String property, Object value) {
        return add(property, "=", value);
    }

    /** The filters gathered, followed by the extra ones given. */
    public QFilter[] toArray(QFilter... extra) {
        List<QFilter> all = new ArrayList<>(filters);
        for (QFilter filter : extra) {
            all.add(filter);
        }
        return all.toArray(new QFilter[0]);
    }

    /** The filters and-ed into one (null when there are none). */
    public QFilter buildSingleFilter() {
        QFilter single = null;
        for (QFilter filter : getFilters()) {
            single = single == null ? filter : single.and(filter);
        }
        return single;
    }
}
