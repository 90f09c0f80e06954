package kd.fi.gl.interfaces.service.reciprocal;

import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;

/**
 * 往来服务
 */
public interface IReciprocalService {

    /**
     * 已结束往来初始化的科目（科目表 bd_accountview 上的过滤条件）：组织、账簿类型在该期间及以前结束初始化的科目
     *
     * @param orgIds         组织
     * @param bookTypeId     账簿类型
     * @param accountTableId 科目表
     * @param periodId       期间
     * @param accountIds     限定的科目（主科目 id），null 时不限
     */
    QFilter queryEndInitFilter(Set<Long> orgIds, Long bookTypeId, Long accountTableId, long periodId, Set<Long> accountIds);

    /**
     * 组织、账簿类型在该期间及以前结束往来初始化的记录（gl_reci_init_state）的所选字段
     *
     * @param algoKey        查询标识
     * @param orgId          组织
     * @param bookTypeId     账簿类型
     * @param accountTableId 科目表（科目所属）
     * @param periodId       期间
     * @param accountIds     限定的科目（主科目 id），null 时不限
     * @param selectFields   所选字段
     * @param otherFilter    其它条件，null 时没有
     */
    DataSet queryCurEndInitDataSet(String algoKey, long orgId, long bookTypeId, Long accountTableId, long periodId, Set<Long> accountIds,
            String selectFields, QFilter otherFilter);

    /**
     * 凭证期间可选的往来记录（业务编号）：记账日期不晚于期间结束日期
     */
    java.util.List<QFilter> getReciPeriodFilter(Long orgId, Long periodId, Long accountMasterId, Long accountTableId);

    /**
     * 各组织、账簿类型在该期间及以前结束往来初始化的科目（主科目 id：masterid）
     *
     * @param accountIds 限定的科目（主科目 id），null 时不限
     */
    DataSet queryCurEndInitDataSet(Set<Long> orgIds, Set<Long> bookTypeIds, Long accountTableId, long periodId, Set<Long> accountIds);
}
