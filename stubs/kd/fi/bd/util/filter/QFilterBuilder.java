// Stand-in for the base module's filter builder: filters gathered one by one, all to hold together.
package kd.fi.bd.util.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class QFilterBuilder {
    private final List<QFilter> filters = new ArrayList<>();

    public QFilterBuilder add(String property, String cp, Object value) {
        filters.add(new QFilter(property, cp, value));
        return this;
    }

    public List<QFilter> getFilters() {
        return filters;
    }
}
