// Stand-in for the base module's voucher query: a data set of the chosen voucher fields (gl_voucher, entry fields
// as entries.x) of the vouchers the filters let through.
package kd.fi.bd.service.balance;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class VoucherQueryUtils {
    public static DataSet queryDataSet(String selectFields, QFilter[] filters, String orderBys, int top) {
        return QueryServiceHelper.queryDataSet("VoucherQueryUtils", "gl_voucher", selectFields, filters, orderBys, top);
    }
}
