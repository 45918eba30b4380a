// Stand-in for the host platform: gives the formatter of a kind of display format.
package kd.bos.entity.format;

import java.text.Format;

public class FormatFactory {

    public static FormatFactory get(FormatTypes type) {
        return new FormatFactory();
    }

    /** A currency amount: the sign, thousands grouping and at least the given decimals. */
    public Format getFormat(FormatObject formatObject) {
        FormatObject.CurrencyFormatSetting currency = formatObject.getCurrencyFormat();
        return NumberFormat.decimalFormat(currency.getCurrencySymbols(), currency.getMinimumFractionDigits());
    }
}
