// Stand-in for the platform's list control context: the control filters (chosen common filter values) by field name.
package kd.bos.list;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.filter.ControlFilter;

public class ControlContext {
    private final Map<String, ControlFilter> controlFiltersMap = new LinkedHashMap<>();

    public Map<String, ControlFilter> getControlFiltersMap() {
        return controlFiltersMap;
    }
}
