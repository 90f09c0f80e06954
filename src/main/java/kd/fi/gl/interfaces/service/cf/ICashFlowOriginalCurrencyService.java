package kd.fi.gl.interfaces.service.cf;

/**
 * 现金流量原币核算服务
 */
public interface ICashFlowOriginalCurrencyService {

    /**
     * 组织账簿是否启用现金流量原币核算（不看期间，如凭证模板）
     */
    boolean enableState(long orgId, long bookTypeId);

    /**
     * 组织账簿在该期间是否启用现金流量原币核算
     */
    boolean enableState(long orgId, long bookTypeId, long periodId);

    /**
     * 组织账簿在该期间是否启用且校验原币平衡
     */
    boolean isBalance(long orgId, long bookTypeId, long periodId);

    /**
     * 组织账簿在该期间的现金流量原币核算启用状态
     */
    kd.fi.gl.enums.CashFlowOriginalCurrencyEnableState determineEnableState(long orgId, long bookTypeId, long periodId);

    /**
     * 组织账簿在该日期的现金流量原币核算启用状态
     */
    kd.fi.gl.enums.CashFlowOriginalCurrencyEnableState determineEnableState(long orgId, long bookTypeId, java.util.Date date);
}
