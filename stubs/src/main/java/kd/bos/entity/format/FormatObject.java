// Stand-in for the host platform: a user's display formats for numbers and currency amounts.
package kd.bos.entity.format;

public class FormatObject {
    private final CurrencyFormatSetting currencyFormat = new CurrencyFormatSetting();
    private final NumberFormatSetting numberFormat = new NumberFormatSetting();

    public CurrencyFormatSetting getCurrencyFormat() {
        return currencyFormat;
    }

    public NumberFormatSetting getNumberFormat() {
        return numberFormat;
    }

    /** Thousands grouping with "," and "." before the decimals. */
    public static class NumberFormatSetting {
        private int minimumFractionDigits;

        public int getMinimumFractionDigits() {
            return minimumFractionDigits;
        }

        public void setMinimumFractionDigits(int minimumFractionDigits) {
            this.minimumFractionDigits = minimumFractionDigits;
        }
    }

    /** A number format with a currency sign before the amount. */
    public static class CurrencyFormatSetting extends NumberFormatSetting {
        private String currencySymbols = "";
        private String currencyNumber;

        public String getCurrencySymbols() {
            return currencySymbols;
        }

        public void setCurrencySymbols(String currencySymbols) {
            this.currencySymbols = currencySymbols == null ? "" : currencySymbols;
        }

        public void setCurrencyNumber(String currencyNumber) {
            this.currencyNumber = currencyNumber;
        }
    }
}
