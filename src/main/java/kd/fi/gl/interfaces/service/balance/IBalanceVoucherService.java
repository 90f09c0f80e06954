package kd.fi.gl.interfaces.service.balance;

/**
 * 余额服务
 */
public interface IBalanceVoucherService {

    /**
     * 记下账簿正在计算余额的起始期间（0 表示没有在计算）
     */
    void setCalculatingInfo(long orgId, long bookTypeId, long periodId);
}
