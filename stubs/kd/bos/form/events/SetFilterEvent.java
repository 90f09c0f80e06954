// Stand-in for the platform's set-filter event: the filters a list query (or a filter column's lookup) is about to run with.
package kd.bos.form.events;

import java.util.List;

import kd.bos.orm.query.QFilter;

public class SetFilterEvent {
    private final List<QFilter> qFilters;

    public SetFilterEvent(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    private String fieldName;
    private Object source;
    private QFilter mainOrgQFilter;

    /** The filters of a filter column's lookup (fieldName) asked by that column (source). */
    public SetFilterEvent(List<QFilter> qFilters, String fieldName, Object source) {
        this(qFilters);
        this.fieldName = fieldName;
        this.source = source;
    }

    public String getFieldName() {
        return fieldName;
    }

    public Object getSource() {
        return source;
    }

    /** The list's main-org filter, kept apart from the other filters; null when the list has none. */
    public QFilter getMainOrgQFilter() {
        return mainOrgQFilter;
    }

    public void setMainOrgQFilter(QFilter mainOrgQFilter) {
        this.mainOrgQFilter = mainOrgQFilter;
    }
}
