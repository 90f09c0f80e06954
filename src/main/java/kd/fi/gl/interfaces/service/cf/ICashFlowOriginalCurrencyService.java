package kd.fi.gl.interfaces.service.cf;

/**
 * 现金流量原币核算服务
 */
public interface ICashFlowOriginalCurrencyService {

    /**
     * 组织、账簿类型在该期间是否启用现金流量原币核算
     */
    boolean enableState(long orgId, long bookTypeId, long periodId);

    /**
     * 组织、账簿类型是否启用现金流量原币核算（不分期间，模板凭证用）
     */
    boolean enableState(long orgId, long bookTypeId);

    /**
     * 组织、账簿类型在该期间是否校验原币平衡
     */
    boolean isBalance(long orgId, long bookTypeId, long periodId);
}
