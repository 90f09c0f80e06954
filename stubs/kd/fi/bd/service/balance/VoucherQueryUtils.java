// Stand-in for the base module's voucher query helpers: voucher data sets (entry fields as entries.x) and ids by filters, filters rewritten one by one.
package kd.fi.bd.service.balance;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class VoucherQueryUtils {
    /** A data set of the chosen voucher fields (gl_voucher, entry fields as entries.x) of the vouchers the filters let through. */
    public static DataSet queryDataSet(String selectFields, QFilter[] filters, String orderBys, int top) {
        return QueryServiceHelper.queryDataSet("VoucherQueryUtils", "gl_voucher", selectFields, filters, orderBys, top);
    }

    /** Ids of the vouchers (gl_voucher) the filters let through. */
    public static List<Object> queryPrimaryKeys(QFilter[] filters, String orderBys, int top) {
        return QueryServiceHelper.queryPrimaryKeys("gl_voucher", filters, orderBys, top);
    }

    /** Each filter turned into another. */
    public static List<QFilter> transFilterList(List<QFilter> filters, Function<QFilter, QFilter> transform) {
        List<QFilter> result = new ArrayList<>(filters.size());
        for (QFilter filter : filters) {
            result.add(transform.apply(filter));
        }
        return result;
    }
    /** Whether voucher entries also carry the org and period of their voucher to filter by (bill parameter fi.gl.voucher.entryredundantfilter, default off). */
    public static boolean isEntryRedundantFilterEnable() {
        return kd.fi.bd.util.BillParamUtil.getBooleanValue("83bfebc8000017ac", "fi.gl.voucher.entryredundantfilter", false);
    }

    /** Whether a filter (or one chained to it) is on an entry field (entries.x). */
    public static boolean existsEntriesFilter(QFilter[] filters) {
        for (QFilter filter : filters) {
            if (filter != null && (filter.getProperty().startsWith("entries.")
                || existsEntriesFilter(filter.getNests(true).stream().map(QFilter.QFilterNest::getFilter).toArray(QFilter[]::new)))) {
                return true;
            }
        }
        return false;
    }

    /** Adds, for each filter on the voucher's org or period, the same filter on the entries' copies (entries.eorg, entries.eperiod). */
    public static void enhanceOrgPeriodFilterToEntry(List<QFilter> filters) {
        List<QFilter> entryFilters = new ArrayList<>();
        for (QFilter filter : filters) {
            String property = filter.getProperty();
            if (filter.getNests(true).isEmpty() && ("org".equals(property) || "org.id".equals(property) || "period".equals(property) || "period.id".equals(property))) {
                entryFilters.add(new QFilter("entries.e" + property.split("\\.")[0], filter.getCP(), filter.getValue()));
            }
        }
        filters.addAll(entryFilters);
    }

    /** The filters that match, with every filter chained to them matching too. */
    public static List<QFilter> getFilterMatchAndNestsAllMatchFilterList(List<QFilter> filters, java.util.function.Predicate<QFilter> match) {
        List<QFilter> result = new ArrayList<>();
        for (QFilter filter : filters) {
            if (match.test(filter) && filter.getNests(true).stream().allMatch(nest -> match.test(nest.getFilter()))) {
                result.add(filter);
            }
        }
        return result;
    }

    /** Flex filters ("entries.assgrp_FLEXFIELD" =/in values) as flex filters: the flex property and its values. */
    public static List<FlexFilter> transFlexFilterList(List<QFilter> filters) {
        List<FlexFilter> result = new ArrayList<>();
        for (QFilter filter : filters) {
            result.add(new FlexFilter(filter.getProperty(), filter.getValue()));
            filter.getNests(true).forEach(nest -> result.add(new FlexFilter(nest.getFilter().getProperty(), nest.getFilter().getValue())));
        }
        return result;
    }

    /** The values asked for each flex property. */
    public static java.util.Map<String, java.util.Set<Object>> buildFlexIds(List<FlexFilter> flexFilters) {
        java.util.Map<String, java.util.Set<Object>> values = new java.util.LinkedHashMap<>();
        for (FlexFilter flexFilter : flexFilters) {
            java.util.Set<Object> set = values.computeIfAbsent(flexFilter.getProperty(), k -> new java.util.LinkedHashSet<>());
            if (flexFilter.getValue() instanceof java.util.Collection) {
                set.addAll((java.util.Collection<?>) flexFilter.getValue());
            } else if (flexFilter.getValue() instanceof Object[]) {
                set.addAll(java.util.Arrays.asList((Object[]) flexFilter.getValue()));
            } else {
                set.add(flexFilter.getValue());
            }
        }
        return values;
    }

    /** A filter on one flex property (entries.assgrp_FLEXFIELD) and the value(s) it asks for. */
    public static class FlexFilter {
        private final String property;
        private final Object value;

        public FlexFilter(String property, Object value) {
            this.property = property;
            this.value = value;
        }

        public String getProperty() {
            return property;
        }

        public Object getValue() {
            return value;
        }
    }
}
