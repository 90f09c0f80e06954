/*
 * Reads from list filters the ids that a base-data field is restricted to, and rebuilds filters
 * without the org condition. Id extraction walks each filter's recombined parts, so conditions
 * inside compound filters are found as well.
 */
package kd.fi.gl.formplugin.voucher.list.utils;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.fi.bd.util.filter.QFilterBuilder;

/**
 * 过滤条件工具
 */
public class QFilterUtil {

    /**
     * 过滤条件（含组合条件的各部分）中按期间（period、period.id）等于或属于的期间 id
     */
    public static Set<Long> getFilterPeriodIds(List<QFilter> filters) {
        return getFilterIds(filters, "period");
    }

    /**
     * 过滤条件（含组合条件的各部分）中按该基础资料字段（field、field.id）等于或属于的 id
     */
    public static Set<Long> getFilterIds(List<QFilter> filters, String field) {
        Set<Long> ids = new HashSet<>();
        for (QFilter filter : filters) {
            for (QFilter part : filter.recombine()) {
                // Only "=" and "in" (in any case) count; other comparisons on the field, such as
                // "!=", add nothing.
                if ((field.equals(part.getProperty()) || (field + ".id").equals(part.getProperty()))
                        && ("=".equals(part.getCP()) || "in".equalsIgnoreCase(part.getCP()))) {
                    addIds(ids, part.getValue());
                }
            }
        }
        return ids;
    }

    /**
     * 去掉按组织（org、org.id）的过滤条件，其余条件放入构建器
     */
    public static QFilterBuilder removeOrgIdFilters(List<QFilter> filters) {
        QFilterBuilder builder = new QFilterBuilder();
        for (QFilter filter : filters) {
            // Checks only each filter's own property, whereas getFilterIds looks into the
            // recombined parts.
            if (!"org".equals(filter.getProperty()) && !"org.id".equals(filter.getProperty())) {
                builder.add(filter);
            }
        }
        return builder;
    }

    /**
     * Flattens nested collections and arrays recursively and parses each scalar as a Long through
     * its string form, so ["1", 2L] gives {1, 2} and a non-numeric value throws
     * NumberFormatException.
     */
    private static void addIds(Set<Long> ids, Object value) {
        if (value instanceof Collection) {
            ((Collection<?>) value).forEach(v -> addIds(ids, v));
        } else if (value instanceof Object[]) {
            for (Object v : (Object[]) value) {
                addIds(ids, v);
            }
        } else if (value != null) {
            ids.add(Long.valueOf(value.toString()));
        }
    }
}
