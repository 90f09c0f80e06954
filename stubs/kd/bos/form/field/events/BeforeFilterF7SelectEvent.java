// Stand-in for the platform's before-F7 event of a list filter field: the field, and the filters plugins add to its lookup.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class BeforeFilterF7SelectEvent {
    private final String fieldName;
    private final List<QFilter> customQFilters = new ArrayList<>();

    public BeforeFilterF7SelectEvent(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void addCustomQFilter(QFilter filter) {
        customQFilters.add(filter);
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }

    private final List<QFilter> qfilters = new ArrayList<>();

    /** The filters of the lookup itself (the container's listeners add to them). */
    public List<QFilter> getQfilters() {
        return qfilters;
    }

    private String refEntityId;

    /** The entity the lookup lists (a plugin may point it elsewhere). */
    public void setRefEntityId(String refEntityId) {
        this.refEntityId = refEntityId;
    }

    public String getRefEntityId() {
        return refEntityId;
    }

    public void setQfilters(List<QFilter> filters) {
        qfilters.clear();
        qfilters.addAll(filters);
    }
}
