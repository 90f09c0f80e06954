// Stand-in for the base module's enhanced voucher filters: the filters (and-ed parts) and the recorded property values.
package kd.fi.bd.service.balance;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class VoucherEnhancedFilters {
    private final List<QFilter> filters = new ArrayList<>();
    private final Map<VoucherFilterProp, VoucherFilterValue<?>> values = new LinkedHashMap<>();

    public List<QFilter> getFilters() {
        return filters;
    }

    public Map<VoucherFilterProp, VoucherFilterValue<?>> getValues() {
        return values;
    }
}
