package kd.fi.gl.balance;

/**
 * 余额计算器：由凭证计算账簿的余额
 */
public interface ICalculator {

    /**
     * 处理账簿待计算的日志（一批），返回处理的条数；0 表示没有待处理的日志
     */
    int calculate(long orgId, long bookTypeId);

    /**
     * 由凭证重算账簿一个期间的余额
     */
    void reCalculate(long orgId, long bookTypeId, long periodId);
}
