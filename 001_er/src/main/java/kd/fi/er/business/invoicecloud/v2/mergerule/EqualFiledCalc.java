/*
 * Maps each merge-rule key to a function that pulls one comparable string out of an invoice item,
 * so items whose selected keys give equal strings can be grouped. The constructor stores the key
 * and its extractor, a static block indexes every constant by key, of(key) looks a constant up,
 * and getFiledValue applies its extractor.
 */
package kd.fi.er.business.invoicecloud.v2.mergerule;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;

import org.apache.commons.lang.time.DateFormatUtils;

public enum EqualFiledCalc {

    INVOICE_EQUAL("invoiceequal",item -> item.getInvoiceEntryBO().getSerialNo()),
    GOODCODE_EQUAL("goodcodeequal",item -> item.getGoodsCode()),
    GOODNAME_EQUAL("goodnameequal",item -> item.getGoodsName()),
    /**
     * Scales the rate by 100 and rounds half-even to a whole number: 0.13 gives "13", and 0.125
     * gives 12.5, which rounds to "12".
     */
    TAXRATE_EQUAL("taxrateequal",item -> item.getInvoiceItemTaxRate()
            .multiply(BigDecimal.valueOf(100)).setScale(0, RoundingMode.HALF_EVEN).toString()),
    TAXNUM_EQUAL("taxnumequal",item -> item.getInvoiceEntryBO().getBuyerTaxNo()),
    BUYER_NAME_EQUAL("buyernameequal",item -> item.getInvoiceEntryBO().getBuyerOrgName()),
    SALER_NAME_EQUAL("salernameequal",item -> item.getInvoiceEntryBO().getMakeOutCompanyName()),
    PASSENGER_EQUAL("passengerequal",item -> item.getInvoiceEntryBO().getPassengerName()),
    /**
     * An item with no expense item id becomes "0", so it groups with items whose id is 0.
     */
    ITEM_EQUAL("itemequal",item -> item.getExpenseItemId() == null ? "0" : item.getExpenseItemId().toString()),

    /**
     * Compares by month only; a missing date becomes the text "null", so undated items group
     * together.
     */
    INVOICEDATE_EQUAL("invoicedateequal",item -> {
        Date invoiceDate = item.getInvoiceEntryBO().getInvoiceDate();
        return invoiceDate != null ? DateFormatUtils.format(invoiceDate, "yyyy-MM") : "null";
    }),
    INVOICEDATEDETAIL_EQUAL("invoicedatedetailequal",item -> {
        Date invoiceDate = item.getInvoiceEntryBO().getInvoiceDate();
        return invoiceDate != null ? DateFormatUtils.format(invoiceDate, "yyyy-MM-dd") : "null" ;
    }),
    /**
     * Which offset is compared depends on a global config flag, which is read again on each call.
     */
    OFFSET_EQUAL("offsetequal",item ->  {
        return ErStdConfig.getInvoicesCredits() ? String.valueOf(item.getInvoiceItemOffset()) :
                String.valueOf(item.getInvoiceCloudOffset());
    }),
    FROM_EQUAL("fromequal", item -> item.getInvoiceEntryBO().getFrom()),
    TO_EQUAL("toequal", item -> item.getInvoiceEntryBO().getTo()),
    AMOUNT_EQUAL("amountequal", item -> item.getTotalAmount().toString()),
    SEATGRADE_EQUAL("seatgradequal", item -> item.getInvoiceEntryBO().getSeatGrade()),
    /**
     * String.valueOf turns a missing currency id into "null" instead of throwing.
     */
    CURRENCY_EQUAL("currencyequal",item -> String.valueOf(item.getInvoiceEntryBO().getInvoiceCurrencyId()));

    private String key;
    private Function<InvoiceItemEntryBO,String> func;
    /**
     * Filled once when the enum class loads; if two constants shared a key, the later one would
     * replace the earlier in the map.
     */
    private static final Map<String, EqualFiledCalc> keyToValue;

    static {
        keyToValue = new HashMap<>();
        for (EqualFiledCalc item : values()) {
            keyToValue.put(item.key, item);
        }
    }

    EqualFiledCalc(String key,Function<InvoiceItemEntryBO,String> func){
        this.key=key;
        this.func = func;
    }

    public String getFiledValue(InvoiceItemEntryBO invoiceItemEntryBO){
        return func.apply(invoiceItemEntryBO);
    }

    /**
     * Returns null for a key that no constant has, so callers must handle a missing rule.
     */
    public static EqualFiledCalc of(String key) {
        return keyToValue.get(key);
    }
}
