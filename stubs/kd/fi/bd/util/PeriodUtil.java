// Stand-in for the base module's period utilities: periods (bd_period) of a period type.
package kd.fi.bd.util;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PeriodUtil {
    /** The non-adjusting period of the type whose begin and end dates hold the date, or null. */
    public static DynamicObject getPeriodByDate(Date date, long periodTypeId) {
        QFilter filter = new QFilter("periodtype", "=", periodTypeId)
            .and("begindate", "<=", date).and("enddate", ">=", date).and("isadjustperiod", "=", false);
        DynamicObject[] periods = BusinessDataServiceHelper.load("bd_period", "id,number,begindate,enddate", filter.toArray());
        return periods.length == 0 ? null : periods[0];
    }

    /** A period id past every real one: marks "all periods". */
    public static final long MAX_PERIOD = Long.MAX_VALUE;

    /** The period of the type covering the date (selected fields as asked), adjusting periods left out when asked; null when none. */
    public static DynamicObject getPeriodByDateFromCache(Date date, String selectFields, long periodTypeId, boolean excludeAdjust) {
        QFilter filter = new QFilter("periodtype", "=", periodTypeId).and("begindate", "<=", date).and("enddate", ">=", date);
        if (excludeAdjust) {
            filter.and("isadjustperiod", "=", false);
        }
        DynamicObject[] periods = BusinessDataServiceHelper.load("bd_period", selectFields, filter.toArray());
        return periods.length == 0 ? null : periods[0];
    }

    /** The period type of a period, 0 when there is no such period. */
    public static long getTypeid(Long periodId) {
        DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bd_period");
        return period == null ? 0L : period.getLong("periodtype_id");
    }

    /** The periods of the type covering the date (selected fields), adjusting periods left out when asked. */
    public static kd.bos.dataentity.entity.DynamicObjectCollection getPeriodByDate(Date date, String selectFields, long periodTypeId, boolean excludeAdjust) {
        QFilter filter = new QFilter("periodtype", "=", periodTypeId).and("begindate", "<=", date).and("enddate", ">=", date);
        if (excludeAdjust) {
            filter.and("isadjustperiod", "=", false);
        }
        return kd.bos.servicehelper.QueryServiceHelper.query("bd_period", selectFields, filter.toArray(), "id");
    }

    /** A period by id (selected fields), or null. */
    public static DynamicObject getPeriodByPeriodId(long periodId, String selectFields) {
        return kd.bos.servicehelper.QueryServiceHelper.queryOne("bd_period", selectFields, new QFilter("id", "=", periodId).toArray());
    }

    /** The number of a period in its year, 0 when there is no such period. */
    public static int getPeriodNumber(long periodId) {
        DynamicObject period = getPeriodByPeriodId(periodId, "periodnumber");
        return period == null ? 0 : period.getInt("periodnumber");
    }
}
