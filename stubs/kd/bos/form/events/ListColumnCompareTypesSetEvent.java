// Stand-in for the platform's list-column compare-types event: the compare types a column's filter offers, which plugins may trim.
package kd.bos.form.events;

import java.util.List;

import kd.bos.entity.filter.CompareType;

public class ListColumnCompareTypesSetEvent {
    private final String listFieldKey;
    private final List<CompareType> listColumnCompareTypes;

    public ListColumnCompareTypesSetEvent(String listFieldKey, List<CompareType> listColumnCompareTypes) {
        this.listFieldKey = listFieldKey;
        this.listColumnCompareTypes = listColumnCompareTypes;
    }

    public String getListFieldKey() {
        return listFieldKey;
    }

    public List<CompareType> getListColumnCompareTypes() {
        return listColumnCompareTypes;
    }
}
