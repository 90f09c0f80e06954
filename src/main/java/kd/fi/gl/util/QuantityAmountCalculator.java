/*
 * Checks that quantity times unit price matches the original-currency amount after each value is
 * rounded half-up to its own precision.
 */
package kd.fi.gl.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 数量、单价与原币金额的计算
 */
public class QuantityAmountCalculator {

    /**
     * 数量×单价（按原币精度四舍五入）是否等于原币金额；只比金额大小时（冲销、期末处理凭证）不看正负
     */
    public static boolean consistencyCheck(BigDecimal quantity, int quantityPrecision, BigDecimal price, int pricePrecision, BigDecimal oriAmount,
            int amountPrecision, boolean ignoreSign) {
        // Example: quantity 2.5 at precision 0 becomes 3, and price 1.234 at precision 2 becomes
        // 1.23. The product 3.69 at amount precision 2 matches 3.69, although 2.5 × 1.234 is
        // 3.085.
        BigDecimal amount = quantity.setScale(quantityPrecision, RoundingMode.HALF_UP).multiply(price.setScale(pricePrecision, RoundingMode.HALF_UP))
                .setScale(amountPrecision, RoundingMode.HALF_UP);
        BigDecimal expected = oriAmount.setScale(amountPrecision, RoundingMode.HALF_UP);
        // compareTo ignores scale. With ignoreSign, -3.69 matches 3.69.
        return ignoreSign ? amount.abs().compareTo(expected.abs()) == 0 : amount.compareTo(expected) == 0;
    }
}
