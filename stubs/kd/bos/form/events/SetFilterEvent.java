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

    private Object source;
    private String fieldName;
    private QFilter mainOrgQFilter;

    /** The filters of a filter column's lookup: the column and its field. */
    public SetFilterEvent(Object source, String fieldName, List<QFilter> qFilters) {
        this(qFilters);
        this.source = source;
        this.fieldName = fieldName;
    }

    public Object getSource() {
        return source;
    }

    public String getFieldName() {
        return fieldName;
    }

    /** The list's main-org filter, kept apart from the other filters; null when the list has none. */
    public QFilter getMainOrgQFilter() {
        return mainOrgQFilter;
    }

    public void setMainOrgQFilter(QFilter mainOrgQFilter) {
        this.mainOrgQFilter = mainOrgQFilter;
    }
}
