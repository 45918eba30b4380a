package kd.fi.er.business.utils;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.utils.model.ChangeField;
import kd.fi.er.common.invoice.model.mapping.CheckingPayInvoiceMappingType;
import kd.fi.er.common.invoice.model.mapping.InvoiceBillMappingType;
import kd.fi.er.common.invoice.model.mapping.TripReimburseInvoiceMappingType;
import kd.fi.er.common.invoice.utils.InvoiceUtils2;
import kd.fi.er.common.invoice.utils.calFunction.AmountFunction;
import kd.sdk.annotation.SdkDeprecated;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class InvoiceUtils {

    private static final Log log = LogFactory.getLog(InvoiceUtils.class);

    private static Map<Long, DynamicObject> getAllItem(DynamicObject bill, BillEntityType type, Set<Long> itemIdSet) {
        Map<Long, DynamicObject> allItem = Maps.newHashMap();
        if (type == BillEntityType.TripReimburse) {
            DynamicObjectCollection tripColl = bill.getDynamicObjectCollection("tripentry");
            for (DynamicObject tripItem : tripColl) {
                DynamicObjectCollection items = tripItem.getDynamicObjectCollection(type.getItemKey());
                if (!items.isEmpty()) {
                    // toMap throws on a repeated id within one trip entry. putAll lets a later
                    // trip entry overwrite an earlier one with the same id.
                    allItem.putAll(items.stream().filter(item -> itemIdSet.contains(item.getPkValue())).collect(Collectors.toMap(item -> (Long) item.getPkValue(), item -> item)));
                }
            }
        } else {
            allItem = bill.getDynamicObjectCollection(type.getItemKey()).stream().filter(item -> itemIdSet.contains(item.getPkValue())).collect(Collectors.toMap(item -> (Long) item.getPkValue(), item -> item));
        }
        // An entry keyed 0 is never returned, even if 0 was in itemIdSet.
        allItem.remove(0L);
        return allItem;
    }

    /**
     * @param dataEntity
     * @param invoiceEntryId
     * @return java.util.Set<java.lang.Long>
     * @description 通过发票分录id得到费用报销单明细项ID
     */
    public static Set<Long> getExpenseEntryByInvoiceEntryId(DynamicObject dataEntity, Long invoiceEntryId) {
        Map<Long, Set<Long>> invoiceItemMap = new HashMap<>();
        Map<Long, Set<Long>> invoiceAndItemMap = new HashMap<>();
        // This checks only that the field exists, not its value. Bills that have the field always
        // merge both mappings, while others use only the detail-row mapping.
        if (dataEntity.containsProperty("automapinvoice")) {
            // 发票行和费用行一对多
            invoiceItemMap = autoMapItemMappingInfo(dataEntity);
            // 发票行和费用明细行一对多
            invoiceAndItemMap = nonAutoMapItemMapingInfo(dataEntity);
        } else {
            // 发票行和费用明细行一对多
            invoiceAndItemMap = nonAutoMapItemMapingInfo(dataEntity);
        }
        Set<Long> invoiceEntryIds = Sets.newHashSet();
        if (invoiceItemMap.get(invoiceEntryId) != null) {
            invoiceEntryIds.addAll(invoiceItemMap.get(invoiceEntryId));
        }
        if (invoiceAndItemMap.get(invoiceEntryId) != null) {
            invoiceEntryIds.addAll(invoiceAndItemMap.get(invoiceEntryId));
        }
        // Id 0 is dropped from the merged result.
        return invoiceEntryIds.stream().filter(item -> !Objects.equals(item, 0L)).collect(Collectors.toSet());
    }

    /**
     * @param bill
     * @param difference
     * @param itemIds
     * @param type
     * @return void
     * @description 差额扣减
     */
    private static void clearDifference(DynamicObject bill, BigDecimal difference, Set<Long> itemIds, InvoiceBillMappingType type) {
        // 无差额
        if (difference.compareTo(BigDecimal.ZERO) == 0) {
            return;
        }
        Map<String, String> keyMap = Maps.newHashMap();
        DynamicObject company = bill.getDynamicObject("company");
        if (type == TripReimburseInvoiceMappingType.getInvoiceBillMappingType()) {
            DynamicObjectCollection tripColl = bill.getDynamicObjectCollection("tripentry");
            DynamicObject currency = bill.getDynamicObject("currency");
            for (DynamicObject tripEntry : tripColl) {
                DynamicObjectCollection detailEntry = tripEntry.getDynamicObjectCollection("entryentity");
                keyMap.put("item_tax_amount", "taxamount");
                keyMap.put("item_not_tax_amount", "notaxamount");
                keyMap.put("item_approve_amount", "orientryappamount");
                DynamicObject costcompany = bill.getDynamicObject("costcompany");
                // Whatever one trip entry could not absorb is carried into the next trip entry's
                // detail rows.
                difference = clearDifference(detailEntry, keyMap, difference, itemIds, currency, "detailquotetype", costcompany, company);
                // 行程更新
                if (StringUtils.equals("0", bill.getString("billkind")) || ErEntityTypeUtils.isCardGridTripReimburseBill(bill.getDynamicObjectType().getName()))
                    refreshTrip(tripEntry);
            }
        } else {
            if (type == CheckingPayInvoiceMappingType.getInvoiceBillMappingType()) {
                keyMap.put("item_tax_amount", "taxamount");
                keyMap.put("item_not_tax_amount", "notaxoriamount");
            } else {
                keyMap.put("item_tax_amount", "taxamount");
                keyMap.put("item_not_tax_amount", "orientryamount");
                keyMap.put("item_approve_amount", "expeapproveamount");
            }
            DynamicObjectCollection detailEntry = bill.getDynamicObjectCollection(type.expenseEntityKey);
            DynamicObject currency = bill.getDynamicObject("currency");
            // The remaining difference is discarded. This path has one detail collection, so there
            // is nowhere to carry it.
            clearDifference(detailEntry, keyMap, difference, itemIds, currency, "expquotetype", null, company);
        }
    }

    /**
     * @param bill
     * @param difference
     * @param itemIds
     * @param type
     * @return void
     * @description 差额扣减
     */
    @Deprecated
    private static void clearDiffernce(DynamicObject bill, BigDecimal difference, Set<Long> itemIds, BillEntityType type) {
        Map<String, String> keyMap = Maps.newHashMap();
        DynamicObject company = bill.getDynamicObject("company");
        if (type == BillEntityType.TripReimburse) {
            DynamicObjectCollection tripColl = bill.getDynamicObjectCollection("tripentry");
            DynamicObject currency = bill.getDynamicObject("currency");
            for (DynamicObject tripEntry : tripColl) {
                // 无差额
                if (difference.compareTo(BigDecimal.ZERO) == 0) {
                    return;
                }
                DynamicObjectCollection detailEntry = tripEntry.getDynamicObjectCollection("entryentity");
                keyMap.put("item_tax_amount", "taxamount");
                keyMap.put("item_not_tax_amount", "notaxamount");
                keyMap.put("item_approve_amount", "orientryappamount");
                DynamicObject costcompany = bill.getDynamicObject("costcompany");
                difference = clearDifference(detailEntry, keyMap, difference, itemIds, currency, "detailquotetype", costcompany, company);
                // 行程更新
                if (StringUtils.equals("0", bill.getString("billkind")) || ErEntityTypeUtils.isCardGridTripReimburseBill(bill.getDynamicObjectType().getName())) {
                    refreshTrip(tripEntry);
                }
            }
            return;
        }
        if (type == BillEntityType.CheckingPayBill) {
            keyMap.put("item_tax_amount", "taxamount");
            keyMap.put("item_not_tax_amount", "notaxoriamount");
        } else {
            keyMap.put("item_tax_amount", "taxamount");
            keyMap.put("item_not_tax_amount", "orientryamount");
            keyMap.put("item_approve_amount", "expeapproveamount");
        }
        DynamicObjectCollection detailEntry = bill.getDynamicObjectCollection(type.getItemKey());
        DynamicObject currency = bill.getDynamicObject("currency");
        clearDifference(detailEntry, keyMap, difference, itemIds, currency, "expquotetype", null, company);
    }

    /**
     * @param entry
     * @param keyMap
     * @param difference
     * @param itemIds
     * @param currency
     * @param quoteTypeFieldName 报价方式字段名
     * @return java.math.BigDecimal
     */
    private static BigDecimal clearDifference(DynamicObjectCollection entry, Map<String, String> keyMap,
                                              BigDecimal difference, Set<Long> itemIds, DynamicObject currency,
                                              String quoteTypeFieldName, DynamicObject costCompany, DynamicObject company) {
        String key = keyMap.get("item_tax_amount");
        // 查找设置的值
        BigDecimal stdDifference = null;
        try {
            stdDifference = ErStdConfig.taxDifferenceClear();
        } catch (Exception e) {
            log.error("获取税额差值失败", e);
            // If the threshold cannot be read, no row is touched. Zero is returned, so callers
            // treat the difference as consumed.
            return BigDecimal.ZERO;
        }
        log.info("税额抹平尾差：" + stdDifference);
        // A difference larger than the configured tail threshold is not spread over the rows at
        // all. Zero is returned, so a trip caller carries nothing into later trip entries.
        if (difference.compareTo(stdDifference) > 0) {
            return BigDecimal.ZERO;
        }
        int len = entry.size();
        for (int index = 0; index < len; index++) {
            DynamicObject item = entry.get(index);
            if (difference.compareTo(BigDecimal.ZERO) == 0) {
                break;
            }
            if (itemIds.contains(item.getPkValue())) {
                BigDecimal taxAmount = item.getBigDecimal(key);
                // Deduction runs in row order. Example: difference 0.03 over matching rows with
                // tax 0.01 and 0.05 leaves 0 and 0.04, and the loop then stops. A negative
                // difference passes the threshold check and is added to the first matching row's
                // tax.
                if (taxAmount.compareTo(difference) >= 0) {
                    item.set(key, taxAmount.subtract(difference));
                    difference = BigDecimal.ZERO;
                } else {
                    difference = difference.subtract(taxAmount);
                    item.set(key, BigDecimal.ZERO);
                }
                // Every row whose tax changed has its derived amounts recomputed from the new tax.
                refreshTaxAmount(item, keyMap, currency, quoteTypeFieldName, costCompany, company);
            }
        }
        return difference;
    }

    private static void refreshTaxAmount(DynamicObject item, Map<String, String> keyMap, DynamicObject currency, String quoteType, DynamicObject costcompany, DynamicObject company) {
        // Only the checking-pay mapping leaves out an approve-amount key. There the amount without
        // tax is the actual amount minus tax, e.g. 106 - 6 = 100, and currency is not used.
        if (keyMap.get("item_approve_amount") == null) {
            BigDecimal taxAmount = item.getBigDecimal("taxamount");
            BigDecimal actentryamount = item.getBigDecimal("actentryamount");
            BigDecimal orientryamount = actentryamount.subtract(taxAmount);
            item.set(keyMap.get("item_not_tax_amount"), orientryamount);
            return;
        }
        // From here on, currency must be non-null because its amount precision is read.
        int precision = currency.getInt("amtprecision");
        BigDecimal offsetAmount = item.getBigDecimal("deductibletax");
        BigDecimal taxAmount = item.getBigDecimal("taxamount");
        BigDecimal expenseAmountAppOri = item.getBigDecimal(keyMap.get("item_approve_amount"));
        BigDecimal approveTax = item.getBigDecimal("approvetax");
        boolean offset = item.getBoolean("offset");
        // This uses the approve amount minus the already reduced tax, read before the offset and
        // in/out updates below.
        BigDecimal orientryamount = expenseAmountAppOri.subtract(taxAmount);
        // For offset rows the deductible tax follows the new tax amount. That value feeds the
        // price formula.
        if (offset) {
            offsetAmount = taxAmount;
            item.set("deductibletax", taxAmount);
        }
        AmountChangeUtil.updateInOutAmount(item, costcompany, company, ChangeField.All);
        AmountFunction priceFormulaFunction = ErStdConfig.getApproveTaxFormulaFunction();
        BigDecimal price = (BigDecimal) priceFormulaFunction.cal(expenseAmountAppOri, offsetAmount, approveTax);
        BigDecimal changeRate = item.getBigDecimal("exchangerate");
        // An empty quote type field is treated as "0" for the currency conversion.
        String detailQuoteType = ObjectUtils.defaultIfNull(item.getString(quoteType), "0");
        BigDecimal curprice = AmountUtils.getCurrencyAmount(price, changeRate, precision, detailQuoteType);
        item.set("curprice", curprice);
        item.set(keyMap.get("item_not_tax_amount"), orientryamount);
        item.set("price", price);
    }

    /**
     * @param tripEntry
     * @return void
     * @description 差额扣减后更新行程合计字段
     */
    private static void refreshTrip(DynamicObject tripEntry) {
        // Totals are rebuilt from every detail row of this trip entry, not only the adjusted ones.
        List<DynamicObject> itemColl = tripEntry.getDynamicObjectCollection(BillEntityType.TripReimburse.getItemKey()).stream().collect(Collectors.toList());
        Map<String, String> keyMap = Maps.newHashMapWithExpectedSize(3);
        keyMap.put("notaxamounttotalori", "notaxamount");
        keyMap.put("taxamounttotalori", "taxamount");
        keyMap.put("pricetotal", "price");
        for (Map.Entry<String, String> entry : keyMap.entrySet()) {
            BigDecimal value = getAddBigDecimalValue(itemColl, null, entry.getValue());
            tripEntry.set(entry.getKey(), value);
        }
    }

    public static Map<String, Map<Long, Object>> getInvoiceInfoOfItems(DynamicObject dataEntity, Set<String> keys, Set<Long> itemIds) {
        Set<Long> invoiceIds = getInvoiceIdsOfItems(dataEntity, itemIds);
        return getInvoiceInfo(dataEntity, keys, invoiceIds);
    }

    public static Set<Long> getInvoiceIdsOfItems(IDataModel model, Set<Long> itemIds) {
        Set<Long> invoiceIds = Sets.newHashSet();
        // Null or empty input returns an empty mutable set without touching the caches.
        if (itemIds == null || itemIds.isEmpty()) {
            return invoiceIds;
        }
        // Both mappings are merged whatever the bill's auto-map setting is. They are read through
        // model caches under these names.
        Map<Long, Set<Long>> invoiceIdsOfInvoiceItemEntry = InvoiceUtils2.autoMapInvoiceMappingInfoCache(model, "autoMapInvoiceMappingInfo");
        Map<Long, Set<Long>> invoiceIdsOfExpenseAndInvoiceEntry = InvoiceUtils2.nonAutoMapInvoiceMappingInfoCache(model, "nonAutoMapInvoiceMappingInfo");
        for (Long itemId : itemIds) {
            if (invoiceIdsOfInvoiceItemEntry.get(itemId) != null) {
                invoiceIds.addAll(invoiceIdsOfInvoiceItemEntry.get(itemId));
            }
            if (invoiceIdsOfExpenseAndInvoiceEntry.get(itemId) != null) {
                invoiceIds.addAll(invoiceIdsOfExpenseAndInvoiceEntry.get(itemId));
            }
        }
        return invoiceIds;
    }

    public static Set<Long> getInvoiceIdsOfItems(DynamicObject dataEntity, Set<Long> itemIds) {
        Set<Long> invoiceIds = Sets.newHashSet();
        // Only null short-circuits. An empty set still builds the mapping and then returns an
        // empty set.
        if (itemIds == null) {
            return invoiceIds;
        }
        boolean autoInvoice = false;
        // A missing field counts as false, so the non-auto mapping is used.
        if (dataEntity.containsProperty("automapinvoice")) {
            autoInvoice = dataEntity.getBoolean("automapinvoice");
        }
        Map<Long, Set<Long>> invoiceMappingInfo;
        // Unlike the model overload, only one mapping is consulted, chosen by the bill's flag.
        if (autoInvoice) {
            invoiceMappingInfo = autoMapInvoiceMappingInfo(dataEntity);
        } else {
            invoiceMappingInfo = nonAutoMapInvoiceMappingInfo(dataEntity);
        }
        for (Long itemId : itemIds) {
            if (invoiceMappingInfo.get(itemId) != null) {
                invoiceIds.addAll(invoiceMappingInfo.get(itemId));
            }
        }
        return invoiceIds;
    }

    /**
     * The result is keyed by field name, then invoice row id. A key appears only if at least one
     * invoice row matched, so callers must handle a missing key.
     */
    public static Map<String, Map<Long, Object>> getInvoiceInfo(DynamicObject dataEntity, Set<String> keys, Set<Long> invoiceIds) {
        Map<String, Map<Long, Object>> invocieInfoMap = Maps.newHashMapWithExpectedSize(keys.size());

        final DynamicObjectCollection invoiceColl = dataEntity.getDynamicObjectCollection("invoiceentry");
        for (DynamicObject invoice : invoiceColl) {
            Long invoiceId = ErCommonUtils.getPk(invoice);
            // Ids with no matching invoice row are silently skipped.
            if (invoiceIds.contains(invoiceId)) {
                for (String key : keys) {
                    Map<Long, Object> valueMap = invocieInfoMap.get(key);
                    if (valueMap == null) {
                        valueMap = Maps.newHashMapWithExpectedSize(invoiceIds.size());
                        invocieInfoMap.put(key, valueMap);
                    }
                    Object value = invoice.get(key);
                    valueMap.put(invoiceId, value);
                }
            }
        }
        return invocieInfoMap;
    }

    @SdkDeprecated
    public static List<String> checkBuyerNameAndTaxNo(DynamicObject bill, Long orgId, boolean isTipsBeforeSubmit) {
        // This delegates to the wider overload with null as the third argument.
        return checkBuyerNameAndTaxNo(bill, orgId, null, isTipsBeforeSubmit);
    }

}
