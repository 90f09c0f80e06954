// Base module: balances from the balance table (gl_balance): for the orgs, book type and end period, the sum of a
// balance column over the accounts of the table the account filter selects (leaf accounts only if asked), the
// currencies and the assist groups asked for, as one row.
package kd.fi.bd.service.balance;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BalanceQueryExecutor {
    private static final BalanceQueryExecutor INSTANCE = new BalanceQueryExecutor();

    public static BalanceQueryExecutor getInstance() {
        return INSTANCE;
    }

    public DataSet getBalance(String selector, Long[] orgIds, long bookTypeId, long accountTableId, long startPeriodId, long endPeriodId,
            QueryParam param) {
        List<QFilter> accountFilters = new ArrayList<>();
        accountFilters.add(new QFilter("accounttable", "=", accountTableId));
        if (param.getAccountFilter() != null) {
            accountFilters.add(param.getAccountFilter());
        }
        if (param.isOnlyLeafAcctBal()) {
            accountFilters.add(new QFilter("isleaf", "=", Boolean.TRUE));
        }
        List<Long> accountIds = new ArrayList<>();
        for (DynamicObject account : QueryServiceHelper.query("bd_accountview", "id", accountFilters.toArray(new QFilter[0]))) {
            accountIds.add(account.getLong("id"));
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "in", Arrays.asList(orgIds)));
        filters.add(new QFilter("booktype", "=", bookTypeId));
        filters.add(new QFilter("period", "=", endPeriodId));
        filters.add(new QFilter("account", "in", accountIds));
        if (param.getCurrencyIds() != null) {
            filters.add(new QFilter("currency", "in", Arrays.asList(param.getCurrencyIds())));
        }
        if (param.getAssGrpIds() != null) {
            filters.add(new QFilter("assgrp", "in", param.getAssGrpIds()));
        }
        BigDecimal sum = BigDecimal.ZERO;
        for (DynamicObject balance : QueryServiceHelper.query("gl_balance", selector, filters.toArray(new QFilter[0]))) {
            sum = sum.add(balance.getBigDecimal(selector));
        }
        return new host.MemDataSet(java.util.Collections.singletonList(selector), java.util.Collections.singletonList(new Object[] {sum}));
    }
}
