/*
 * Answers questions about the initialization state of reciprocal accounts, read from
 * gl_reci_init_state rows flagged isendinit whose end period is the given period or an earlier
 * one. Each method builds a filter from org, book type and period, adding account master ids when
 * they are given. queryEndInitFilter turns the matches into a filter on accounts by master id and
 * account table. The dataset methods return the state rows themselves.
 */
package kd.fi.gl.business.service.reciprocal;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.interfaces.service.reciprocal.IReciprocalService;

/**
 * 往来服务：往来初始化状态（gl_reci_init_state）
 */
public class ReciprocalServiceImpl implements IReciprocalService {

    @Override
    public QFilter queryEndInitFilter(Set<Long> orgIds, Long bookTypeId, Long accountTableId, long periodId, Set<Long> accountIds) {
        // endinitperiod is compared with the period id using <=, so a smaller period id is treated
        // as an earlier period.
        QFilter stateFilter = new QFilter("org", "in", orgIds).and(new QFilter("booktype", "=", bookTypeId))
            .and(new QFilter("isendinit", "=", "1")).and(new QFilter("endinitperiod", "<=", periodId));
        // A null account set means no restriction on accounts.
        if (accountIds != null) {
            stateFilter.and(new QFilter("account.masterid", "in", accountIds));
        }
        Set<Long> masterIds = new LinkedHashSet<>();
        // account.masterid is aliased to masterid so each row can be read by that name.
        for (DynamicObject state : QueryServiceHelper.query("gl_reci_init_state", "account.masterid masterid", stateFilter.toArray())) {
            masterIds.add(state.getLong("masterid"));
        }
        // The returned filter is meant for account records (masterid and accounttable), not for
        // state rows; when nothing matches, its in-list is empty.
        return new QFilter("masterid", "in", masterIds).and(new QFilter("accounttable", "=", accountTableId));
    }

    @Override
    public DataSet queryCurEndInitDataSet(String algoKey, long orgId, long bookTypeId, Long accountTableId, long periodId, Set<Long> accountIds,
            String selectFields, QFilter otherFilter) {
        // This single-org variant checks the account table on the state row's account and appends
        // the caller's extra filter when one is given.
        QFilter filter = new QFilter("org", "=", orgId).and(new QFilter("booktype", "=", bookTypeId))
            .and(new QFilter("isendinit", "=", "1")).and(new QFilter("endinitperiod", "<=", periodId))
            .and(new QFilter("account.accounttable", "=", accountTableId));
        if (accountIds != null) {
            filter.and(new QFilter("account.masterid", "in", accountIds));
        }
        if (otherFilter != null) {
            filter.and(otherFilter);
        }
        return QueryServiceHelper.queryDataSet(algoKey, "gl_reci_init_state", selectFields, filter.toArray(), null);
    }

    @Override
    public java.util.List<QFilter> getReciPeriodFilter(Long orgId, Long periodId, Long accountMasterId, Long accountTableId) {
        // The period is read from cache; an unknown period gives an empty list, which adds no date
        // limit.
        kd.bos.dataentity.entity.DynamicObject period = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingleFromCache(periodId, "bd_period");
        java.util.List<QFilter> filters = new java.util.ArrayList<>(1);
        if (period != null) {
            // Reciprocal records booked on or before the period's end date are kept.
            filters.add(new QFilter("bookeddate", "<=", period.getDate("enddate")));
        }
        return filters;
    }

    @Override
    public DataSet queryCurEndInitDataSet(Set<Long> orgIds, Set<Long> bookTypeIds, Long accountTableId, long periodId, Set<Long> accountIds) {
        QFilter filter = new QFilter("org", "in", orgIds).and(new QFilter("booktype", "in", bookTypeIds))
            .and(new QFilter("isendinit", "=", "1")).and(new QFilter("endinitperiod", "<=", periodId))
            .and(new QFilter("account.accounttable", "=", accountTableId));
        if (accountIds != null) {
            filter.and(new QFilter("account.masterid", "in", accountIds));
        }
        // Only the account master id column is selected, under the alias masterid, with no sort
        // order.
        return QueryServiceHelper.queryDataSet(getClass().getName(), "gl_reci_init_state", "account.masterid masterid", filter.toArray(), null);
    }
}
