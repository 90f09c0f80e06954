package kd.fi.gl.govt.business.service;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.gl.govt.business.vo.DiffDealResult;
import kd.fi.gl.govt.business.vo.DiffDealVO;

/**
 * 政府会计差异处理服务：凭证的财务会计与预算会计差异明细（gl_govdiffrecord）的同步、加载、预设和差异项指定
 */
public interface IDiffDealService {

    /**
     * 按凭证重新生成差异明细记录；removedVchIds 的凭证只删除其记录
     */
    void synDiffDeal(Set<Long> vchIds, Set<Long> removedVchIds);

    /**
     * 凭证的差异合计、差异分录（含已指定的差异项）和可对照的凭证行
     */
    DiffDealResult loadDiffDealInfo(Long voucherId);

    /**
     * 预设差异项的结果（不保存）：每条未匹配完的差异分录按其差异类型的默认差异项补齐差额
     */
    DiffDealResult mockPreset(Long voucherId);

    /**
     * 保存指定的差异项；isLock 为凭证界面上指定（锁定）
     */
    DiffDealResult diffDesign(Long voucherId, List<DiffDealVO> diffDealVOs, boolean isLock);

    /**
     * 为凭证预设差异项并保存；coverDesigned 为 false 时跳过已指定差异项的凭证；返回成功的凭证数
     */
    int preset(Set<Long> vchIds, boolean coverDesigned);

    /**
     * 凭证是否需要设置差异项：有差异明细记录，且收入或支出差异不为 0
     */
    boolean isCanDesign(Long voucherId);

    /**
     * 凭证是否已指定（或预设）差异项
     */
    boolean isDesign(Long voucherId);

    /**
     * 凭证分录中计入差异的分录（分录、科目、借贷方本位币金额）与已同步的差异明细记录是否不同
     */
    boolean isDiffPropChange(DynamicObjectCollection entries);
}
