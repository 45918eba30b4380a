// Stand-in for the host platform: formats numbers with the user's number format.
package kd.bos.entity.format;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Format;
import java.util.Locale;

public class NumberFormat {

    public Format getFormat(FormatObject formatObject) {
        return decimalFormat("", formatObject.getNumberFormat().getMinimumFractionDigits());
    }

    static Format decimalFormat(String prefix, int minimumFractionDigits) {
        StringBuilder pattern = new StringBuilder("#,##0");
        if (minimumFractionDigits > 0) {
            pattern.append('.');
            for (int i = 0; i < minimumFractionDigits; i++) {
                pattern.append('0');
            }
        }
        DecimalFormat format = new DecimalFormat(pattern.toString(), DecimalFormatSymbols.getInstance(Locale.ROOT));
        format.setPositivePrefix(prefix);
        format.setNegativePrefix(prefix + "-");
        return format;
    }
}
