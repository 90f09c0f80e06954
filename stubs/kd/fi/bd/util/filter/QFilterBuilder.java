// Stand-in for the base module's filter builder: a list of filters, and-ed by who uses them.
package kd.fi.bd.util.filter;

import java.util.ArrayList;

import kd.bos.orm.query.QFilter;

public class QFilterBuilder extends ArrayList<QFilter> {
    private static final long serialVersionUID = 1L;

    public static QFilterBuilder create(String property, String cp, Object value) {
        QFilterBuilder builder = new QFilterBuilder();
        builder.add(new QFilter(property, cp, value));
        return builder;
    }
}
