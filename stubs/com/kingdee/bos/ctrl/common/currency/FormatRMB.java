// Stand-in for the platform's amount formatter: an amount in Chinese capital words (RMB).
package com.kingdee.bos.ctrl.common.currency;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;

import com.kingdee.bos.ctrl.common.variant.Variant;

public class FormatRMB {
    private static final String DIGITS = "零壹贰叁肆伍陆柒捌玖";
    private static final String[] UNITS = {"", "拾", "佰", "仟"};
    private static final String[] SECTIONS = {"", "万", "亿", "万亿"};

    /** The amount in capital words, e.g. 1200.50 as 壹仟贰佰元伍角; whole yuan end with 整. */
    public String format(Locale locale, Variant value, boolean unused) {
        BigDecimal amount = value.getBigDecimal().setScale(2, RoundingMode.HALF_UP);
        StringBuilder text = new StringBuilder(amount.signum() < 0 ? "负" : "");
        amount = amount.abs();
        long yuan = amount.longValue();
        int cents = amount.subtract(BigDecimal.valueOf(yuan)).movePointRight(2).intValue();
        if (yuan > 0) {
            text.append(integer(yuan)).append('元');
        }
        int jiao = cents / 10;
        int fen = cents % 10;
        if (jiao == 0 && fen == 0) {
            return text.append(yuan > 0 ? "整" : "零元整").toString();
        }
        if (jiao > 0) {
            text.append(DIGITS.charAt(jiao)).append('角');
        } else if (yuan > 0) {
            text.append('零');
        }
        if (fen > 0) {
            text.append(DIGITS.charAt(fen)).append('分');
        }
        return text.toString();
    }

    private static String integer(long number) {
        StringBuilder text = new StringBuilder();
        String digits = Long.toString(number);
        boolean pendingZero = false;
        boolean sectionHasDigit = false;
        for (int k = 0; k < digits.length(); k++) {
            int digit = digits.charAt(k) - '0';
            int position = digits.length() - 1 - k;
            if (digit == 0) {
                pendingZero = true;
            } else {
                if (pendingZero && text.length() > 0) {
                    text.append('零');
                }
                text.append(DIGITS.charAt(digit)).append(UNITS[position % 4]);
                pendingZero = false;
                sectionHasDigit = true;
            }
            if (position % 4 == 0 && position > 0) {
                if (sectionHasDigit) {
                    text.append(SECTIONS[position / 4]);
                }
                sectionHasDigit = false;
            }
        }
        return text.toString();
    }
}
