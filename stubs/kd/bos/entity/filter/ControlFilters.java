// Stand-in for the platform's control filters of a list: the chosen common filter values by field name.
package kd.bos.entity.filter;

import java.util.Map;

public class ControlFilters {
    private final Map<String, ControlFilter> filters;

    public ControlFilters(Map<String, ControlFilter> filters) {
        this.filters = filters;
    }

    public Map<String, ControlFilter> getFilters() {
        return filters;
    }
}
