// Stand-in for the platform's format factory: the formatter of a format type (dates, currency amounts) for a user's settings.
package kd.bos.entity.format;

import java.text.Format;
import java.text.SimpleDateFormat;

public class FormatFactory {
    private final FormatTypes type;

    private FormatFactory(FormatTypes type) {
        this.type = type;
    }

    public static FormatFactory get(FormatTypes type) {
        return new FormatFactory(type);
    }

    public Format getFormat(FormatObject formatObject) {
        if (type == FormatTypes.Currency) {
            CurrencyFormat currency = formatObject.getCurrencyFormat();
            java.text.DecimalFormat format = new java.text.DecimalFormat("#,##0");
            format.setPositivePrefix(currency.getCurrencySymbols());
            format.setNegativePrefix("-" + currency.getCurrencySymbols());
            format.setMinimumFractionDigits(currency.getMinimumFractionDigits());
            format.setMaximumFractionDigits(Math.max(currency.getMinimumFractionDigits(), 10));
            return format;
        }
        return new SimpleDateFormat(formatObject.getDatePattern());
    }
}
