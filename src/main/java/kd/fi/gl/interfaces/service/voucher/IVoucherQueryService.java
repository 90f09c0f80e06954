package kd.fi.gl.interfaces.service.voucher;

import java.util.Collection;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;

/**
 * 凭证查询服务
 */
public interface IVoucherQueryService {

    /**
     * 按凭证 id 查询凭证
     *
     * @param voucherIds   凭证 id
     * @param filters      其它过滤条件，可为空
     * @param selectFields 查询字段
     * @param orderBys     排序，可为空
     * @return 凭证数据集
     */
    DataSet queryByIds(Collection<Long> voucherIds, QFilter[] filters, String selectFields, String orderBys);
}
