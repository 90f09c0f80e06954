/*
 * Wraps the filter values of a list search, grouped by kind: "customfilter" holds the rows of the
 * common (quick) filter, "schemefilter" those of the scheme filter. Each row becomes a FilterValues over the same map, so edits made through it
 * reach the search.
 */
package kd.fi.gl.listfilter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 列表查询的过滤值
 */
public class FilterContainerValues {

    private static final String CUSTOM_FILTER = "customfilter";

    private final Map<String, List<Map<String, List<Object>>>> filterValues;

    public FilterContainerValues(Map<String, List<Map<String, List<Object>>>> filterValues) {
        this.filterValues = filterValues;
    }

    /**
     * 常用过滤的每行过滤值
     */
    public List<FilterValues> getCustomFilterValuesList() {
        List<FilterValues> list = new ArrayList<>();
        List<Map<String, List<Object>>> rows = filterValues == null ? null : filterValues.get(CUSTOM_FILTER);
        if (rows != null) {
            rows.forEach(row -> list.add(new FilterValues(row)));
        }
        return list;
    }

    private static final String SCHEME_FILTER = "schemefilter";

    /**
     * 方案过滤的每行过滤值
     */
    public List<FilterValues> getSchemeFilterValuesList() {
        List<FilterValues> list = new ArrayList<>();
        List<Map<String, List<Object>>> rows = filterValues == null ? null : filterValues.get(SCHEME_FILTER);
        if (rows != null) {
            rows.forEach(row -> list.add(new FilterValues(row)));
        }
        return list;
    }
}
