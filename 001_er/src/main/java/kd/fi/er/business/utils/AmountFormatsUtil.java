/*
 * Formats money amounts as currency strings using the format settings of a given user. Public
 * overloads take the sign, precision and currency number from a currency DynamicObject, a
 * CurrencyBO, or explicit values. All of them end in getMoneyFormatter, which builds the Format
 * from the user's format object and caches it in ActionLocalCache. When no currency is given, the
 * sign and number are empty and the precision is 4.
 */
package kd.fi.er.business.utils;

import java.math.BigDecimal;
import java.text.Format;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.format.FormatFactory;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.format.FormatTypes;
import kd.bos.form.control.Label;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.fi.er.business.daily.service.model.CurrencyBO;
import kd.sdk.annotation.SdkDeprecated;

public class AmountFormatsUtil {

	private static Log logger = LogFactory.getLog(AmountFormatsUtil.class);
	
	@Deprecated
	@SdkDeprecated
	public static String getLabelAmountAfterFormat(BigDecimal amount,int precision) {
        // An empty string is passed as the currency sign, so the result carries no symbol.
        return getLabelAmountAfterFormat("", amount, precision);
    }

    @Deprecated
    @SdkDeprecated
	public static String getLabelAmountAfterFormat(String currencySign,BigDecimal amount,int precision) {
		
		// The current request's user id must parse as a long; otherwise parseLong throws.
		Long userId = Long.parseLong(RequestContext.get().getUserId());
		return formatMoneyByUser(userId, currencySign, precision, "", amount);
	}
    
    
    /**
     * 	加载金额
     * @param labelId 金额标签
     * @param currency  币别
     * @param amount    金额
     */
    @SdkDeprecated
    public static void setAmountLabel(Label labelId, DynamicObject currency, BigDecimal amount ) {
        // When either the label or the currency is null, the label text is left unchanged.
        if (currency != null  && labelId != null) {
            labelId.setText(formatMoneyByUser(Long.parseLong(RequestContext.get().getUserId()) ,currency, amount));
        } else {
            return;
        }
    }

	public static String formatMoneyByUser(Long userId,DynamicObject currency,BigDecimal money) {
		// A null user or amount returns an empty string without building a formatter.
		if(userId==null||money==null) {
			return "";
		}
		
		String symbol="";
		String currencyNumber = "";
		int precision = 4;
		if(currency!=null) {
			symbol = currency.getString("sign");
			precision = currency.getInt("amtprecision");
			// Only the number read is guarded: if it fails, the error is logged and formatting
			// continues with an empty currency number.
			try {
				currencyNumber = currency.getString("number");
			} catch (Exception e) {
				logger.error("currencyNumer", e);
			}
		}
		
		Format format = getMoneyFormatter(userId, symbol, precision,currencyNumber);
		return format.format(money);
	}

	/**
	 * 基于用户和币别给金额加货币符
	 *
	 * @param userId
	 * @param currencyBO 币别信息
	 * @param money
	 * @return
	 */
	public static String formatMoneyByUser(Long userId,CurrencyBO currencyBO,BigDecimal money) {
		if(userId==null||money==null) {
			return "";
		}

		String symbol="";
		String currencyNumber = "";
		int precision = 4;
		if(currencyBO!=null) {
			symbol = currencyBO.getSymbol();
			precision = currencyBO.getPrecision();
			currencyNumber = currencyBO.getNumber();
		}

		Format format = getMoneyFormatter(userId, symbol, precision,currencyNumber);
		return format.format(money);
	}
	private static String formatMoneyByUser(Long userId,String currencyBOSymbol,int precision,String currencyNumber,BigDecimal money) {
		Format format = getMoneyFormatter(userId, currencyBOSymbol, precision,currencyNumber);

		return format.format(money);
	}
	
	private static Format getMoneyFormatter(Long userId,String currencyBOSymbol,int precision,String currencyNumber) {
		// A precision outside 0 to 10 falls back to 2; e.g. an amtprecision of 12 formats with two
		// decimals.
		if(precision<0||precision>10) {
			precision = 2;
		}
		// Formatters are cached under user, sign, precision and currency number.
		String key2 = String.format("%s,%s,%s,%s", userId,currencyBOSymbol,precision,currencyNumber);
		// The lambda needs an effectively final copy, because precision may be reassigned above.
		int precision2 = precision;
		// The supplier runs only when no formatter is cached under this key.
		return ActionLocalCache.get().get("AmountFormatsUtil.AMOUNT_FORMATTER",key2, () -> {
			FormatObject fobj = InteServiceHelper.getUserFormat(userId);
			// The user's format object is changed before the Format is built, so the sign, minimum
			// fraction digits and number are fixed into that cached Format.
			fobj.getCurrencyFormat().setCurrencySymbols(currencyBOSymbol);
			fobj.getCurrencyFormat().setMinimumFractionDigits(precision2);
			fobj.getCurrencyFormat().setCurrencyNumber(currencyNumber);
			return FormatFactory.get(FormatTypes.Currency).getFormat(fobj);
		});
	}
	
}
