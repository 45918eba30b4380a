/*
 * Deprecated wrapper for receivable difference handling: the short handleDiiff overload does
 * nothing, and the long one forwards field names to AmountChangeUtil.
 */
package kd.fi.er.formplugin.util;

import java.math.BigDecimal;

import kd.bos.entity.datamodel.IDataModel;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 处理应收款金额差异额
 */
@Deprecated
public class ReceiveAmountUtil {


    /**
     * 处理差异额
     */
    @Deprecated
    @SdkDeprecated
    public static void handleDiiff(IDataModel model, BigDecimal encashamount, String accountentry, String currency) {

    }

    /**
     * Passes the model and the entry, amount, original amount, rate and currency field names on
     * unchanged.
     */
    public static void handleDiiff(IDataModel model, BigDecimal encashamount, String accountentry, String
                   accReceiveamount, String accOriReceiveAmount, String accExchangeRate, String currency) {
        AmountChangeUtil.handleDiiff(model, accountentry, accReceiveamount, accOriReceiveAmount, accExchangeRate, currency);
    }

    //是否有行使用汇率不为1
    public static boolean isExchangerateNotOne(IDataModel model, String entryName, String exchangerateName) {
        // Returns false for any arguments without reading the model.
        return false;
    }


}
