/*
 * Formats an amount with thousands grouping and a fixed number of decimals.
 */
package kd.fi.gl.format;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * 按用户格式显示数值：金额千分位分组，保留给定精度
 */
public class UserFormatter {

    public String formatAmount(BigDecimal amount, int precision) {
        StringBuilder pattern = new StringBuilder("#,##0");
        if (precision > 0) {
            pattern.append('.');
            for (int i = 0; i < precision; i++) {
                pattern.append('0');
            }
        }
        DecimalFormat format = new DecimalFormat(pattern.toString(), DecimalFormatSymbols.getInstance(Locale.ROOT));
        // Rounds half up to the precision first; null counts as zero and a negative precision as
        // zero. Example: 1234.565 with precision 2 gives 1,234.57, with precision 0 gives 1,235.
        return format.format((amount == null ? BigDecimal.ZERO : amount).setScale(Math.max(precision, 0), RoundingMode.HALF_UP));
    }
}
