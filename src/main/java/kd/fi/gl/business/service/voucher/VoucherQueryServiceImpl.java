/*
 * Runs one gl_voucher dataset query made from a list of ids plus optional extra filters, with the
 * requested fields and sort order.
 */
package kd.fi.gl.business.service.voucher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.interfaces.service.voucher.IVoucherQueryService;

/**
 * 凭证查询服务：查询 gl_voucher
 */
public class VoucherQueryServiceImpl implements IVoucherQueryService {

    @Override
    public DataSet queryByIds(Collection<Long> voucherIds, QFilter[] filters, String selectFields, String orderBys) {
        List<QFilter> all = new ArrayList<>();
        // The id filter always comes first and the extra filters follow it; a null filter array
        // means the query filters by ids alone.
        all.add(new QFilter("id", "in", voucherIds));
        if (filters != null) {
            all.addAll(Arrays.asList(filters));
        }
        // This class's name is passed as the algo key that labels the dataset.
        return QueryServiceHelper.queryDataSet(getClass().getName(), "gl_voucher", selectFields, all.toArray(new QFilter[0]), orderBys);
    }
}
