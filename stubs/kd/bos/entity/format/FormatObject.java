// Stand-in for the platform's user format settings: the date pattern and the currency format.
package kd.bos.entity.format;

public class FormatObject {
    private final String datePattern;

    public FormatObject(String datePattern) {
        this.datePattern = datePattern;
    }

    public String getDatePattern() {
        return datePattern;
    }

    private final CurrencyFormat currencyFormat = new CurrencyFormat();

    public CurrencyFormat getCurrencyFormat() {
        return currencyFormat;
    }
}
