// Stand-in for the base module's filter builder: a list of filters gathered one by one, all to hold together (and-ed by who uses them).
package kd.fi.bd.util.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class QFilterBuilder extends ArrayList<QFilter> {
    private static final long serialVersionUID = 1L;

    public static QFilterBuilder create(String property, String cp, Object value) {
        return new QFilterBuilder().add(property, cp, value);
    }

    public QFilterBuilder add(String property, String cp, Object value) {
        add(new QFilter(property, cp, value));
        return this;
    }

    public List<QFilter> getFilters() {
        return this;
    }

    public QFilterBuilder addEqual(String property, Object value) {
        return add(property, "=", value);
    }
}
