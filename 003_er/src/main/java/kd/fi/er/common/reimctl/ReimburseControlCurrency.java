/*
 * Chooses which currency and amount fields a reimbursement expense-standard check reads. Each
 * constant holds a type code, a path to the approved-amount field, the field used to filter by
 * currency, and the plain amount key on an entry row. of maps the stored code to a constant, and
 * the instance methods build the currency filter and read the amount.
 */
package kd.fi.er.common.reimctl;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 报销单费用标准控制使用的币别
 */

public enum ReimburseControlCurrency {
    /**
     * 原币
     */
    OriCurrency("0", "expenseentryentity.expeapproveamount", "expenseentryentity.entrycurrency", "expeapproveamount"),

    /**
     * 本位币
     */
    BaseCurrency("1", "expenseentryentity.expeapprovecurramount", "currency", "expeapprovecurramount");

    /**
     * Lookup table from type code to constant, filled once in the static block with "0" and "1".
     */
    private static Map<String, ReimburseControlCurrency> map = new HashMap<>(16);

    static {
        map.put("0", OriCurrency);
        map.put("1", BaseCurrency);
    }

    ReimburseControlCurrency(String type, String amountFieldKey, String currencyFilterKey, String amountKey) {
        this.type = type;
        this.amountFieldKey = amountFieldKey;
        this.currencyFilterKey = currencyFilterKey;
        this.amountKey = amountKey;
    }

    private String type;

    private String amountFieldKey;
    private String currencyFilterKey;
    private String amountKey;

    /**
     * Unknown codes and null fall back to OriCurrency, e.g. of("1") is BaseCurrency but of("2") or
     * of(null) is OriCurrency.
     */
    public static ReimburseControlCurrency of(String type) {
        return map.getOrDefault(type, OriCurrency);
    }

    @SdkDeprecated
    public String getAmountFieldKey() {
        return amountFieldKey;
    }

    /**
     * Builds an equality filter on the constant's currency field. OriCurrency filters on each
     * expense entry's currency and BaseCurrency on the header "currency" field.
     */
    @SdkDeprecated
    public QFilter getCurrencyQFilter(Long currencyId) {
        return new QFilter(currencyFilterKey, "=", currencyId);
    }

    /**
     * Reads the plain amountKey from an entry row, unlike getAmountFieldKey, which returns the
     * same field prefixed with "expenseentryentity.".
     */
    public BigDecimal getAmount(DynamicObject entry) {
        return entry.getBigDecimal(amountKey);
    }

    public String getCurrencyFilterKey() {
        return currencyFilterKey;
    }
}
