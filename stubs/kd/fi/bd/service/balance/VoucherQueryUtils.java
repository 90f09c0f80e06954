// Stand-in for the base module's voucher query helpers: a filter list turned part by part into another.
package kd.fi.bd.service.balance;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import kd.bos.orm.query.QFilter;

public class VoucherQueryUtils {
    public static List<QFilter> transFilterList(List<QFilter> filters, Function<QFilter, QFilter> trans) {
        List<QFilter> result = new ArrayList<>();
        for (QFilter filter : filters) {
            result.add(trans.apply(filter));
        }
        return result;
    }
}
