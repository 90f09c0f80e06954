// Stand-in for the platform's filter search event: the filter rows by kind (customfilter, schemefilter) and the
// common filter fields the user just changed.
package kd.bos.form.events;

import java.util.List;
import java.util.Map;

public class FilterContainerSearchClickArgs {
    private final Map<String, List<Map<String, List<Object>>>> filterValues;
    private final Map<String, List<Object>> currentCommonFilter;

    public FilterContainerSearchClickArgs(Map<String, List<Map<String, List<Object>>>> filterValues,
        Map<String, List<Object>> currentCommonFilter) {
        this.filterValues = filterValues;
        this.currentCommonFilter = currentCommonFilter;
    }

    public Map<String, List<Map<String, List<Object>>>> getFilterValues() {
        return filterValues;
    }

    /** The search click behind the event. */
    public kd.bos.form.control.events.SearchClickEvent getSearchClickEvent() {
        return new kd.bos.form.control.events.SearchClickEvent(this, filterValues);
    }

    public Map<String, List<Object>> getCurrentCommonFilter() {
        return currentCommonFilter;
    }

    /** The filter a common filter field's values make: FIELD in the chosen values (= for one), or null when none is chosen. */
    public kd.bos.orm.query.QFilter getQFilter(String fieldName) {
        for (Map<String, List<Object>> row : filterValues.getOrDefault("customfilter", new java.util.ArrayList<>())) {
            if (row.get("FieldName") != null && row.get("FieldName").contains(fieldName)) {
                List<Object> values = row.get("Value");
                if (values == null || values.isEmpty() || values.stream().allMatch(v -> v == null || "".equals(v))) {
                    return null;
                }
                return values.size() == 1 ? new kd.bos.orm.query.QFilter(fieldName, "=", values.get(0))
                    : new kd.bos.orm.query.QFilter(fieldName, "in", values);
            }
        }
        return null;
    }
}
