/*
 * Creates a new calculator on each call, so callers only see the ICalculator interface while the
 * implementing classes stay package-private.
 */
package kd.fi.gl.balance;

/**
 * 余额计算器工厂
 */
public class CalculatorFactory {

    /** 科目余额（gl_balance） */
    public static ICalculator createBalanceCalculator() {
        return new BalanceCalculator();
    }

    /** 现金流量（gl_cashflow） */
    public static ICalculator createCashflowCalculator() {
        return new CashflowCalculator();
    }
}
