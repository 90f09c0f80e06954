// Stand-in for the base module's cash-flow item helper: filters of the latest version of the items of a kind
// (the latest version of an item is the one that ends on 2999-12-31), or of the version in force in a period.
package kd.fi.bd.helper;

import java.util.Calendar;

import kd.fi.bd.enums.CashFlowItemType;
import kd.fi.bd.util.filter.QFilterBuilder;

public class CashFlowItemHelper {
    public static QFilterBuilder buildLatestVersionFilter(CashFlowItemType type) {
        Calendar endDate = Calendar.getInstance();
        endDate.clear();
        endDate.set(2999, Calendar.DECEMBER, 31);
        return new QFilterBuilder().add("type", "=", type.getValue()).add("enddate", "=", endDate.getTime());
    }

    /** The items of a kind whose version is in force through the period: begun by its start (or no start), ending not before its end. */
    public static QFilterBuilder buildSpeceficVersionFilter(CashFlowItemType type, long periodId) {
        kd.bos.dataentity.entity.DynamicObject period = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingleFromCache(periodId, "bd_period");
        QFilterBuilder builder = new QFilterBuilder().add("type", "=", type.getValue());
        if (period != null) {
            builder.add(inForce(period));
        }
        return builder;
    }

    /** The items of these numbers in force through the period that pass the filter, by number. */
    public static java.util.Map<String, kd.fi.bd.business.vo.CashFlowItemVO> loadForVersion(String[] numbers, long orgId, long periodId,
            java.util.function.Predicate<kd.fi.bd.business.vo.CashFlowItemVO> filter) {
        java.util.Map<String, kd.fi.bd.business.vo.CashFlowItemVO> items = new java.util.HashMap<>(numbers.length);
        kd.bos.dataentity.entity.DynamicObject period = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingleFromCache(periodId, "bd_period");
        if (period == null) {
            return items;
        }
        for (kd.fi.bd.business.vo.CashFlowItemVO item : versionsInForce(new kd.bos.orm.query.QFilter("number", "in", java.util.Arrays.asList(numbers)), period)) {
            if (filter.test(item)) {
                items.putIfAbsent(item.getNumber(), item);
            }
        }
        return items;
    }

    /** The version of an item (the item of its master id) in force through the period, if any. */
    public static java.util.Optional<kd.fi.bd.business.vo.CashFlowItemVO> loadSingleForVersion(Long itemId, Long orgId, Long periodId) {
        kd.bos.dataentity.entity.DynamicObject item = kd.bos.servicehelper.QueryServiceHelper.queryOne("gl_cashflowitem", "masterid",
            new kd.bos.orm.query.QFilter("id", "=", itemId).toArray());
        kd.bos.dataentity.entity.DynamicObject period = periodId == null ? null
            : kd.bos.servicehelper.BusinessDataServiceHelper.loadSingleFromCache(periodId, "bd_period");
        if (item == null || period == null) {
            return java.util.Optional.empty();
        }
        long masterId = item.getLong("masterid") == 0L ? itemId : item.getLong("masterid");
        return versionsInForce(new kd.bos.orm.query.QFilter("masterid", "=", masterId), period).stream().findFirst();
    }

    /** The versions in force through the period among the items the filter selects, the first to end first. */
    private static java.util.List<kd.fi.bd.business.vo.CashFlowItemVO> versionsInForce(kd.bos.orm.query.QFilter filter,
            kd.bos.dataentity.entity.DynamicObject period) {
        java.util.List<kd.bos.orm.query.QFilter> filters = new java.util.ArrayList<>(inForce(period));
        filters.add(filter);
        java.util.List<kd.fi.bd.business.vo.CashFlowItemVO> versions = new java.util.ArrayList<>();
        for (kd.bos.dataentity.entity.DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query("gl_cashflowitem",
                "id,number,isleaf", filters.toArray(new kd.bos.orm.query.QFilter[0]), "enddate")) {
            versions.add(new kd.fi.bd.business.vo.CashFlowItemVO(row.getLong("id"), row.getString("number"), row.getBoolean("isleaf")));
        }
        return versions;
    }

    /** A version in force through the period: begun by its start (or no start), ending not before its end. */
    private static java.util.List<kd.bos.orm.query.QFilter> inForce(kd.bos.dataentity.entity.DynamicObject period) {
        return java.util.Arrays.asList(
            new kd.bos.orm.query.QFilter("startdate", "<=", period.getDate("begindate")).or(kd.bos.orm.query.QFilter.emptyOrNotExists("startdate")),
            new kd.bos.orm.query.QFilter("enddate", ">=", period.getDate("enddate")));
    }
}
