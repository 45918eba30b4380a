/*
 * Describes one currency by id, amount precision, sign, name and code, and turns the precision
 * into a grouped DecimalFormat for the user's language. The id-only constructor reads all four
 * values from the bd_currency record. It looks first in a local cache and then uses the platform's
 * cached loader. The other constructor takes precision and sign from the caller and leaves name
 * and code null. The quota result class reads name and precision from it when it builds its
 * messages.
 */
package kd.fi.er.business.daily.service.model;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.utils.ActionLocalCache;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

/**
 * 币别实体
 *
 */
public class CurrencyBO implements Serializable {
    private static final long serialVersionUID = 3528297126109950006L;

    @SdkDeprecated
    public CurrencyBO(Long currencyId) {
        this.currencyId = currencyId;
        // The cache is keyed by the constant "CURRENCY_DYN_OBJ" plus the id, so building another
        // instance for the same currency reuses the record the cache already holds.
        DynamicObject currencyDO = ActionLocalCache.get().get("CURRENCY_DYN_OBJ", currencyId,
                () -> BusinessDataServiceHelper.loadSingleFromCache(currencyId, "bd_currency"));
        // Precision comes from the record's amtprecision field, and the name takes the value for
        // the current locale.
        this.precision = currencyDO.getInt("amtprecision");
        this.symbol = currencyDO.getString("sign");
        this.name = currencyDO.getLocaleString("name").getLocaleValue();
        this.number = currencyDO.getString("number");
    }

    public CurrencyBO(Long currencyId, Integer precision, String symbol) {
        this.currencyId = currencyId;
        this.precision = precision;
        this.symbol = symbol;
    }

    private Long currencyId;
    private Integer precision;
    private String symbol;
    private String name;
    private String number;

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    @SdkDeprecated
    public Integer getPrecision() {
        return precision;
    }

    public void setPrecision(Integer precision) {
        this.precision = precision;
    }

    @SdkDeprecated
    public String getSymbol() {
        return symbol;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    @SdkDeprecated
    public DecimalFormat getDefaultDecimalFormat() {
        // A null precision falls back to two decimals, and a zero or negative precision drops the
        // decimal part. Precision 3 gives ",##0.000" and precision 0 gives ",##0".
        String formatStr = precision != null && precision <= 0 ? ",##0" : ",##0." + StringUtils.repeat('0', precision == null ? 2 : precision);
        DecimalFormat decimalFormat;
        String language = ResManager.getLanguage();
        // Only Chinese languages use the JVM default symbols. All others get the symbols of the
        // user's language, so 1234.5 at precision 2 prints as "1,234.50" for en_US.
        if ("zh_CN".equals(language) || "zh_TW".equals(language)) {
            decimalFormat = new DecimalFormat(formatStr);
        } else {
            // The language code uses an underscore, so it is turned into a hyphenated tag first:
            // "en_US" becomes "en-US". With no language the JVM default locale is used.
            Locale locale = language == null ? Locale.getDefault() : Locale.forLanguageTag(language.replace('_', '-'));
            decimalFormat = new DecimalFormat(formatStr, new DecimalFormatSymbols(locale));
        }
        return decimalFormat;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
