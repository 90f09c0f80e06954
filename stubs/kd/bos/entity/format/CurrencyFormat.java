// Stand-in for the platform's currency format settings: the currency symbol and the minimum fraction digits.
package kd.bos.entity.format;

public class CurrencyFormat {
    private String currencySymbols = "";
    private int minimumFractionDigits = 2;

    public void setCurrencySymbols(String currencySymbols) {
        this.currencySymbols = currencySymbols;
    }

    public String getCurrencySymbols() {
        return currencySymbols;
    }

    public void setMinimumFractionDigits(int minimumFractionDigits) {
        this.minimumFractionDigits = minimumFractionDigits;
    }

    public int getMinimumFractionDigits() {
        return minimumFractionDigits;
    }
}
