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
}
