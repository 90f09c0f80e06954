package kd.fi.gl.lock;

/**
 * 账簿级锁的用途
 */
public enum LockKey {

    /** 科目余额计算 */
    BalanceCal,

    /** 现金流量计算 */
    CashflowCal
}
