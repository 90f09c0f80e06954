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
            builder.add(new kd.bos.orm.query.QFilter("startdate", "<=", period.getDate("begindate")).or(kd.bos.orm.query.QFilter.emptyOrNotExists("startdate")));
            builder.add("enddate", ">=", period.getDate("enddate"));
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
        kd.bos.orm.query.QFilter version = new kd.bos.orm.query.QFilter("number", "in", java.util.Arrays.asList(numbers))
            .and(new kd.bos.orm.query.QFilter("enddate", ">=", period.getDate("enddate")));
        for (kd.bos.dataentity.entity.DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query("gl_cashflowitem",
                "id,number,isleaf,startdate", version.toArray(), "enddate")) {
            kd.fi.bd.business.vo.CashFlowItemVO item = new kd.fi.bd.business.vo.CashFlowItemVO(row.getLong("id"), row.getString("number"), row.getBoolean("isleaf"));
            boolean started = row.getDate("startdate") == null || !row.getDate("startdate").after(period.getDate("begindate"));
            if (started && filter.test(item)) {
                items.putIfAbsent(item.getNumber(), item);
            }
        }
        return items;
    }
}
