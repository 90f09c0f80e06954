/*
 * Shared driver for the balance recalculators. calculate reads up to one batch of pending log rows
 * for a book, recalculates each distinct logged period through the subclass's reCalculate, then
 * deletes exactly the log rows it read. The static filter helpers fix the org, booktype and period
 * column names that the subclasses rely on. periodAndPrevious finds the prior period in the same
 * period type, which subclasses use to carry balances forward.
 */
package kd.fi.gl.balance;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 余额计算器的公共部分：处理待计算日志，按期间重算，取上一期间
 */
abstract class AbstractCalculator implements ICalculator {

    /** 每批处理的日志条数 */
    private static final int BATCH = 1000;

    /** 待计算日志的实体（账簿、期间） */
    protected abstract String logEntity();

    @Override
    public int calculate(long orgId, long bookTypeId) {
        // At most BATCH rows are read, ordered by period. Callers repeat until 0 is returned to
        // drain larger backlogs.
        DynamicObjectCollection logs = QueryServiceHelper.query(logEntity(), "id,period", bookFilter(orgId, bookTypeId), "period", BATCH);
        // Several log rows for the same period cause a single recalculation. The TreeSet runs
        // periods in ascending id order.
        Set<Long> periodIds = new TreeSet<>();
        List<Object> logIds = new ArrayList<>(logs.size());
        for (DynamicObject log : logs) {
            periodIds.add(log.getLong("period"));
            logIds.add(log.getLong("id"));
        }
        // Only the logged periods are recomputed; periods after them keep their stored rows until
        // they are logged and recalculated themselves.
        for (long periodId : periodIds) {
            reCalculate(orgId, bookTypeId, periodId);
        }
        // Logs are deleted only after every period was recalculated. If reCalculate throws, the
        // logs remain for the next run.
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(logEntity()), logIds.toArray());
        return logs.size();
    }

    static QFilter[] bookFilter(long orgId, long bookTypeId) {
        return new QFilter[]{new QFilter("org", "=", orgId), new QFilter("booktype", "=", bookTypeId)};
    }

    static QFilter[] periodFilter(long orgId, long bookTypeId, long periodId) {
        return new QFilter[]{new QFilter("org", "=", orgId), new QFilter("booktype", "=", bookTypeId), new QFilter("period", "=", periodId)};
    }

    /**
     * 期间及其上一期间（同一期间类型中年度、期间号在它之前的最后一个），没有上一期间时为 null
     */
    static DynamicObject[] periodAndPrevious(long periodId) {
        // An unknown period id throws IllegalArgumentException instead of returning a null pair.
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "id,periodtype,periodyear,periodnumber",
                new QFilter("id", "=", periodId).toArray());
        if (period == null) {
            throw new IllegalArgumentException("no period " + periodId);
        }
        int year = period.getInt("periodyear");
        // "Before" means an earlier year, or the same year with a smaller number. For example,
        // number 1 of year Y has as its previous period the highest-numbered period of year Y-1.
        QFilter before = new QFilter("periodyear", "<", year)
                .or(new QFilter("periodyear", "=", year).and(new QFilter("periodnumber", "<", period.getInt("periodnumber"))));
        DynamicObjectCollection previous = QueryServiceHelper.query("bd_period", "id,periodyear,periodnumber",
                new QFilter[]{new QFilter("periodtype", "=", period.getLong("periodtype")), before}, "periodyear desc,periodnumber desc", 1);
        return new DynamicObject[]{period, previous.isEmpty() ? null : previous.get(0)};
    }
}
