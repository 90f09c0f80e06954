/*
 * Finds report accounts in two passes. First it collects, per org, the ids of visible accounts
 * whose long number equals one of the given long numbers or lies below it. Then it runs one
 * dataset query on those ids with the requested fields and sort order.
 */
package kd.fi.gl.business.service.helper;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.util.AccountUtils;
import kd.fi.gl.util.QFBuilder;

/**
 * 报表取科目
 */
public class RptAccountServiceHelper {

    private RptAccountServiceHelper() {
    }

    /**
     * 组织可见的、科目表在期间有效的科目中，长编码为所给长编码（或其下级）的科目（所选字段），再加其它条件
     */
    public static DataSet queryAccountData(List<Long> orgIds, long accountTableId, long endPeriodId, String selectFields,
            Set<String> longNumbers, QFilter extFilter) {
        // A LinkedHashSet drops accounts found for more than one org and keeps the order in which
        // they were first seen.
        Set<Long> ids = new LinkedHashSet<>();
        for (Long orgId : orgIds) {
            QFBuilder builder = AccountUtils.getAccountFilter(orgId, accountTableId, endPeriodId, false, extFilter);
            for (DynamicObject account : QueryServiceHelper.query("bd_accountview", "id,longnumber", builder.toArray(), "number")) {
                String longNumber = account.getString("longnumber");
                // A descendant matches only through the underscore separator, e.g. for 1001 the
                // long number 1001_01 matches but 10011 does not; an empty set of long numbers
                // matches no account.
                if (longNumbers.stream().anyMatch(number -> longNumber.equals(number) || longNumber.startsWith(number + "_"))) {
                    ids.add(account.getLong("id"));
                }
            }
        }
        return QueryServiceHelper.queryDataSet(RptAccountServiceHelper.class.getName(), "bd_accountview", selectFields,
                new QFilter[] {new QFilter("id", "in", ids)}, "number");
    }
}
