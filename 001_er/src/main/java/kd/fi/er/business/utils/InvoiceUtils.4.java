package kd.fi.er.business.utils;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.logging.Log;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.common.invoice.model.mapping.InvoiceBillMappingType;
import kd.fi.er.common.model.invoice.ItemInvoiceRelationEnum;
import kd.fi.er.formplugin.util.OffsetUtils;
import kd.sdk.annotation.SdkDeprecated;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 发票相关的工具类
 *
 */
public class InvoiceUtils {

    private static final Log log;

    /**
     * 获取发票分录信息 sum(字段)
     * 
     * @param model
     * @return
     */
    public static Map<String, BigDecimal> getInvoiceValue(IDataModel model, Set<Long> idSet, Set<String> keys) {
        Map<String, BigDecimal> invoiceValueMap = Maps.newHashMapWithExpectedSize(keys.size());
        DynamicObjectCollection invoiceItemColl = model.getEntryEntity("invoiceentry");
        for (String key : keys) {
            BigDecimal value = getAddBigDecimalValue(invoiceItemColl, idSet, key);
            if (value == null) {
                value = BigDecimal.ZERO;
            }
            invoiceValueMap.put(key, value);
        }
        return invoiceValueMap;
    }

    /**
     * 获取发票分录信息 sum(字段)
     * 
     * @param bill
     * @param keys
     * @return
     */
    public static Map<String, BigDecimal> getInvoiceValue(DynamicObject bill, Set<Long> idSet, Set<String> keys) {
        Map<String, BigDecimal> invoiceValueMap = Maps.newHashMapWithExpectedSize(keys.size());
        DynamicObjectCollection invoiceItemColl = bill.getDynamicObjectCollection("invoiceentry");
        for (String key : keys) {
            BigDecimal value = getAddBigDecimalValue(invoiceItemColl, idSet, key);
            if (value == null) {
                value = BigDecimal.ZERO;
            }
            invoiceValueMap.put(key, value);
        }
        return invoiceValueMap;
    }

    /**
     * 已废弃，返回空集合
     *
     * @param pEntry 费用明细分录
     * @param idSet
     * @param entryKey
     * @param key
     * @return
     */
    @Deprecated
    public static Map<String, BigDecimal> getExpenseItemValue(DynamicObject pEntry, Set<Long> idSet, String entryKey, String key) {
        return Maps.newHashMap();
    }

    /**
     * 获取分录下指定字段的统计信息
     *
     * @param itemColl 明细分录集合，包括发票、费用、交通明细等
     * @param idSet id集合，只统计该集合中的明细；为null时统计全部
     * @param key
     * @return
     */
    public static BigDecimal getAddBigDecimalValue(List<DynamicObject> itemColl, Set<Long> idSet, String key) {
        // A null idSet sums every row and an empty idSet sums none. With no matching rows the
        // result is 0, never null. Row ids are matched through contains on getPkValue, so they
        // must be Long to match.
        BigDecimal reulut = itemColl.stream()
                .filter(itemEnty -> idSet == null ? true : idSet.contains(itemEnty.getPkValue()))
                .map(itemEnty -> itemEnty.getBigDecimal(key))
                .reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        return reulut;
    }

    /**
     * 已废弃，返回空集合
     * 
     * @param bill
     * @param idSet
     * @return
     */
    @Deprecated
    public static Map<String, BigDecimal> getTripItemValue(DynamicObject bill, Set<Long> idSet) {
        Map<String, BigDecimal> tripItemMap = Maps.newHashMap();

        return tripItemMap;
    }

    /**
     * 获取单据上明细entry多个字段的统计信息
     * 
     * @param bill
     * @param keys
     * @return
     */
    public static Map<String, BigDecimal> getItemValue(DynamicObject bill, Set<Long> idSet, BillEntityType type, Set<String> keys) {
        Map<String, BigDecimal> itemMap = Maps.newHashMapWithExpectedSize(keys.size());
        List<DynamicObject> itemColl = Lists.newArrayList();
        if (type == BillEntityType.TripReimburse) {
            DynamicObjectCollection tripColl = bill.getDynamicObjectCollection("tripentry");
            for (DynamicObject tripItem : tripColl) {
                // Trip reimbursement items sit under each tripentry row, so items from all trips
                // are gathered into one list before summing.
                DynamicObjectCollection items = tripItem.getDynamicObjectCollection(type.getItemKey());
                if (!items.isEmpty()) {
                    itemColl.addAll(items.stream().collect(Collectors.toList()));
                }
            }
        } else {
            itemColl = bill.getDynamicObjectCollection(type.getItemKey()).stream().collect(Collectors.toList());
        }
        for (String key : keys) {
            BigDecimal value = getAddBigDecimalValue(itemColl, idSet, key);
            if (value == null) {
                value = BigDecimal.ZERO;
            }
            itemMap.put(key, value);
        }
        return itemMap;
    }

    public static Map<String, BigDecimal> getItemValue(DynamicObject bill, Set<Long> idSet, InvoiceBillMappingType type, Set<String> keys) {
        Map<String, BigDecimal> itemMap = Maps.newHashMapWithExpectedSize(keys.size());
        List<DynamicObject> itemColl = type.getAllExpenseEntityEntities(bill);
        for (String key : keys) {
            BigDecimal value = getAddBigDecimalValue(itemColl, idSet, key);
            if (value == null) {
                value = BigDecimal.ZERO;
            }
            itemMap.put(key, value);
        }
        return itemMap;
    }

    /**
     * 获取单据上明细entry多个字段的统计信息
     * 
     * @param model
     * @param keys
     * @return
     */
    public static Map<String, BigDecimal> getItemValue(IDataModel model, Set<Long> idSet, BillEntityType type, Set<String> keys) {
        Map<String, BigDecimal> itemMap = Maps.newHashMapWithExpectedSize(keys.size());
        List<DynamicObject> itemColl = Lists.newArrayList();
        if (type == BillEntityType.TripReimburse) {
            DynamicObjectCollection tripColl = model.getEntryEntity("tripentry");
            for (DynamicObject tripItem : tripColl) {
                DynamicObjectCollection items = tripItem.getDynamicObjectCollection(type.getItemKey());
                if (!items.isEmpty()) {
                    itemColl.addAll(items.stream().collect(Collectors.toList()));
                }
            }
        } else {
            itemColl = model.getEntryEntity(type.getItemKey()).stream().collect(Collectors.toList());
        }

        for (String key : keys) {
            BigDecimal value = getAddBigDecimalValue(itemColl, idSet, key);
            if (value == null) {
                value = BigDecimal.ZERO;
            }
            itemMap.put(key, value);
        }
        return itemMap;
    }

    /**
     * 费用明细税率为0时，按自动关联的发票明细回填税率、税额（发票明细税率全部相同时）
     *
     * @param dataEntity
     * @param expenseItem
     * @param invoiceList
     * @param itemIndex
     * @param parentIndex
     */
    @SdkDeprecated
    public static void refresh(DynamicObject dataEntity, DynamicObject expenseItem, IDataModel model, List<DynamicObject> invoiceList,
                               int itemIndex, int parentIndex) {
        if (BigDecimal.ZERO.compareTo(expenseItem.getBigDecimal("taxrate")) == 0) {
            // The mapping is keyed by expense item id. With no entry for this item, no invoice
            // items are found and nothing is written.
            Set<Long> invoiceItemIdOfInvoiceItemEntry = autoMapInvoiceItemMappingInfo(dataEntity).get(expenseItem.getPkValue());
            List<DynamicObject> invoiceItemList = Lists.newArrayList();
            if (invoiceItemIdOfInvoiceItemEntry != null) {
                invoiceItemList = dataEntity.getDynamicObjectCollection("invoiceitementry").stream()
                        .filter(invoiceItem -> invoiceItemIdOfInvoiceItemEntry.contains(invoiceItem.getPkValue()))
                        .collect(Collectors.toList());
            }
            if (invoiceItemList.isEmpty()) {
                // 自动关联号码下未对应发票明细，无法预览税率、税额信息
            } else {
                // 预览发票明细对应的税率和税额
                BigDecimal tax = invoiceItemList.get(0).getBigDecimal("invoiceitemtaxrate");
                // 1. 发票明细税率全部相同
                boolean present = invoiceItemList.stream()
                        .allMatch(invoiceItem -> tax.compareTo(invoiceItem.getBigDecimal("invoiceitemtaxrate")) == 0);
                if (present) {
                    // 此处更新税率、税额
                    BigDecimal taxAmount = invoiceItemList.stream().map(item -> (BigDecimal) ObjectUtils
                            .defaultIfNull(item.getBigDecimal("invoiceitemtaxamout"), BigDecimal.ZERO)).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                    // The invoice item rate is multiplied by 100 before it goes into taxrate, so
                    // 0.13 becomes 13.
                    model.setValue("taxrate", tax.multiply(BigDecimal.valueOf(100L)), itemIndex, parentIndex);
                    model.setValue("taxamount", taxAmount, itemIndex, parentIndex);
                }
            }
        }
    }

    /**
     * 按选中的发票信息分录和费用明细分录分摊税额，并回填费用明细的税率、税额。
     * 校验不通过时返回提示信息，否则返回空串。
     */
    public static String refreshTaxAmountShare(IDataModel model, long costCompanyId, List<Long> invoiceEntryIds, List<Long> selectedItemIds,
            BillEntityType type) {
        log.info("选中的发票信息分录ids:" + invoiceEntryIds + ", 选中的费用明细分录ids:" + selectedItemIds);
        DynamicObject bill = model.getDataEntity();

        // 是否超额校验
        List<String> result = checkAmount(model, type);
        // The over-amount check runs first; any finding stops here before taxes are shared or
        // written.
        if (!result.isEmpty()) {
            log.info("超额报销检查:" + result);
            return ResManager.loadKDString("整单报销合计金额超出发票总额。", "InvoiceUtils_5", "fi-er-business");
        }

        // 税额分摊类型
        String shareType = ErStdConfig.taxShareType();

        // Share types "2" and "3" let the selected item total differ from the selected invoice
        // total. Any other type requires the two to be equal.
        boolean shareTax4ItemTatalAmountLessThaninvoice =
                StringUtils.equals(shareType, "3") || StringUtils.equals(shareType, "2") ? true : false;

        // 选中的发票信息价税合计
        BigDecimal selectedInvoiceTotalAmount = getInvoiceValue(bill, invoiceEntryIds.stream().collect(Collectors.toSet()),
                Sets.newHashSet("totalamount")).get("totalamount");
        if (selectedInvoiceTotalAmount == null) {
            selectedInvoiceTotalAmount = BigDecimal.ZERO;
        }
        // 选中的费用明细 amountKey 合计
        BigDecimal selectedItemTotalAmount = getItemValue(bill, selectedItemIds.stream().collect(Collectors.toSet()), type,
                Sets.newHashSet(type.getAmountKey())).get(type.getAmountKey());
        if (selectedItemTotalAmount == null) {
            selectedItemTotalAmount = BigDecimal.ZERO;
        }
        if (!shareTax4ItemTatalAmountLessThaninvoice && selectedItemTotalAmount.compareTo(selectedInvoiceTotalAmount) != 0) {
            log.info("税额分摊规则检查 selectedItemTotalAmount:" + selectedItemTotalAmount + ", selectedInvoiceTotalAmount:" + selectedInvoiceTotalAmount
                    + ", shareType:" + shareType);
            return ResManager.loadKDString("税额分摊规则检查不通过。", "InvoiceUtils_12", "fi-er-business");
        }

        // 选中的发票信息分录的税率集合
        DynamicObjectCollection invoiceItemColl = bill.getDynamicObjectCollection("invoiceentry");
        Set<String> rateSet = invoiceItemColl.stream().filter(item -> invoiceEntryIds.contains(item.getPkValue()))
                .map(item -> item.getString("alltaxrate")).collect(Collectors.toSet());
        log.info("发票信息税率rateSet: " + rateSet);
        boolean taxError = false;// 税率异常标识

        // 一对一或一对多且开启多税率分摊时，多税率也允许正常关联
        ItemInvoiceRelationEnum itemInvoiceRelationEnum = OffsetUtils.getItemInvoiceRelation(null, model, new HashSet<Long>(invoiceEntryIds));
        boolean isOneFor = itemInvoiceRelationEnum == ItemInvoiceRelationEnum.IsOneForOne || itemInvoiceRelationEnum == ItemInvoiceRelationEnum.IsOneForN;
        isOneFor = isOneFor && ErStdConfig.getBoolean("invoicecloud.multitax.distribution");
        // Several rates are only tolerated when the relation is one-to-one or one-to-many and
        // invoicecloud.multitax.distribution is on.
        if (rateSet.size() > 1 && !isOneFor) {
            log.info("发票信息存在多税率，不计算税额税额。");
            taxError = true;
        }
        // This needs at least one selected invoice entry; with none, rateSet is empty and next()
        // throws. Only the first rate is checked for commas and format.
        String tax = rateSet.iterator().next();
        // 税率为空或税率格式错误
        boolean existBlacnk = rateSet.stream().anyMatch(m -> StringUtils.isBlank(m));
        if (existBlacnk || (StringUtils.contains(tax, ",") && !isOneFor) || !matches("[\\d|,]+", tax)) {
            log.info("税率格式错误。");
            taxError = true;
        }

        // 是否导入不可抵扣发票的税额
        boolean isImportNonDeductionTaxAmount = KingdeeInvoiceCloudConfig.isNonOffsetImportTaxAmount(costCompanyId);
        // On a rate error no tax is written. A message is returned only when non-deductible tax is
        // imported; otherwise the result is an empty string.
        if (taxError) {
            if (isImportNonDeductionTaxAmount) {
                return ResManager.loadKDString("已勾选的发票信息存在多税率或税率异常（为空或格式错误），关联后无法计算税率、税额。", "InvoiceUtils_14",
                        "fi-er-business");
            }
            return "";
        }

        // In a one-to-one or one-to-many scene with several rates or a comma-joined rate, taxrate
        // is left alone unless it was forced to 0 below.
        boolean isOneForScene = ((rateSet.size() > 1 || StringUtils.contains(tax, ",")) && isOneFor) ? true : false;// 是否一对一场景
        log.info("costCompanyId:" + costCompanyId + "   是否导入不可抵扣发票的税额 isImportNonDeductionTaxAmount: " + isImportNonDeductionTaxAmount);
        boolean updateTaxrate = false;// 是否更新税率
        // When non-deductible tax is not imported and the relation is not one-to-one, any invoice
        // item left unoffset forces the rate to 0, and that 0 is written.
        if (!isImportNonDeductionTaxAmount && itemInvoiceRelationEnum != ItemInvoiceRelationEnum.IsOneForOne) {
            boolean isAllOffset = InvoiceOffsetUtils.isInvoiceItemAllOffset(bill.getDynamicObjectCollection("invoiceitementry"), invoiceEntryIds);
            log.info("isAllOffset:" + isAllOffset);
            if (!isAllOffset) {
                tax = "0";
                updateTaxrate = true;
            }
        }

        // 获取关联的发票明细信息 <Long:id, Set<Long>:ids>
        Map<Long, Set<Long>> allInvoiceItemMap = nonAutoMapItemMapingInfo(bill);
        Map<Long, Set<Long>> invoiceItemMap = Maps.newHashMapWithExpectedSize(allInvoiceItemMap.size());
        for (Map.Entry<Long, Set<Long>> entry : allInvoiceItemMap.entrySet()) {
            Set<Long> value = entry.getValue();
            // This removes 0 from the set stored in allInvoiceItemMap, so each invoice's linked
            // item ids exclude 0 before sharing.
            value.remove(0L);
            Long key = entry.getKey();
            if (invoiceEntryIds.contains(key)) {
                invoiceItemMap.put(key, value);
            }
        }
        // map<费用明细ID, 分摊后的税额>
        Map<Long, BigDecimal> itemIdAndTaxAmount = Maps.newHashMap();
        // Invoices are shared one at a time, and their results add up in itemIdAndTaxAmount.
        for (Map.Entry<Long, Set<Long>> entry : invoiceItemMap.entrySet()) {
            computeTaxAmountShare(bill, itemIdAndTaxAmount, entry.getKey(), entry.getValue(), selectedInvoiceTotalAmount, type, costCompanyId);
        }
        log.info("关联税率 tax:" + tax);
        if (type == BillEntityType.TripReimburse) {
            DynamicObjectCollection tripColl = bill.getDynamicObjectCollection("tripentry");
            // The current trip row is moved to each parent in turn while its items are written,
            // then restored to the row the user had.
            int currParentIndex = model.getEntryCurrentRowIndex("tripentry");
            for (int parentIndex = 0; parentIndex < tripColl.size(); parentIndex++) {
                model.setEntryCurrentRowIndex("tripentry", parentIndex);
                // The rate is written only when tax is a single rate or the forced "0", so new
                // BigDecimal(tax) in setTax never sees a comma-joined rate.
                setTax(tripColl.get(parentIndex), type, model, !isOneForScene || updateTaxrate, tax, itemIdAndTaxAmount, parentIndex);
            }
            model.setEntryCurrentRowIndex("tripentry", currParentIndex);
        } else {
            setTax(bill, type, model, !isOneForScene || updateTaxrate, tax, itemIdAndTaxAmount, 0);
        }
        return "";
    }

    /**
     * 
     * @param model
     * @param costCompany 费控主体
     * @param invoiceEntryIds
     * @param selectedItemIds
     * @param type
     * @return
     */
    @Deprecated
    public static String refreshTaxAmountShare(IDataModel model, DynamicObject costCompany, List<Long> invoiceEntryIds, List<Long> selectedItemIds,
            BillEntityType type) {
        // A null cost company returns an empty string without any check or update.
        if (costCompany != null) {
            return refreshTaxAmountShare(model, ErCommonUtils.getPk(costCompany.getPkValue()).longValue(), invoiceEntryIds, selectedItemIds, type);
        }
        return "";
    }

    private static void setTax(DynamicObject bill, BillEntityType type, IDataModel model, boolean updateTaxRate, String tax,
                               Map<Long, BigDecimal> itemIdAndTaxAmount, int parentIndex) {
        DynamicObjectCollection items = bill.getDynamicObjectCollection(type.getItemKey());
        for (int itemIndex = 0; itemIndex < items.size(); itemIndex++) {
            DynamicObject item = items.get(itemIndex);
            // The cast assumes item primary keys are Long.
            Long id = (Long) item.getPkValue();
            BigDecimal taxAmount = itemIdAndTaxAmount.get(id);
            BigDecimal amount = item.getBigDecimal(type.getAmountKey());
            log.info(id + "  金额amount:" + amount + "  税额taxAmount:" + taxAmount);
            // Items with no shared tax, or with a zero amount, keep their current tax rate and tax
            // amount.
            if (taxAmount == null || BigDecimal.ZERO.compareTo(amount) == 0) {
                continue;
            }
            if (updateTaxRate) {
                model.setValue("taxrate", new BigDecimal(tax), itemIndex, parentIndex);
            }
            model.setValue("taxamount", taxAmount, itemIndex, parentIndex);
            log.info("parentIndex: " + parentIndex + ", itemIndex : " + itemIndex + ", taxrate" + tax + ", taxamount" + taxAmount);
        }
    }

    private static void computeTaxAmountShare(DynamicObject bill, Map<Long, BigDecimal> itemIdAndTaxAmount, Long invoiceId, Set<Long> itemIdSets,
                                              BigDecimal selectedInvoiceTotalAmount, BillEntityType type, long costCompanyId) {
        Set<Long> ids = Sets.newHashSet(invoiceId);
        Set<String> keys = Sets.newHashSet("taxamount_invoice");
        String shareType = ErStdConfig.taxShareType();// 分摊类型
        log.info("分摊类型shareType: " + shareType);
        boolean shouldComputeShareTax = StringUtils.equals(shareType, "2") ? true : false;
        // Share types "2" and "3" overwrite tax already on items; other types only fill items
        // whose tax is still 0.
        boolean shouldClearOldTaxData = StringUtils.equals(shareType, "3") || StringUtils.equals(shareType, "2") ? true : false;
        Map<String, BigDecimal> invoiceInfo = getInvoiceValue(bill, ids, keys);
        // 单行发票税额
        BigDecimal invoiceTaxAmout = invoiceInfo.get("taxamount_invoice");

        // 是否导入不可抵扣发票的税额；不导入时只取可抵扣的发票明细税额
        boolean isImportNonDeductionTaxAmout = KingdeeInvoiceCloudConfig.isNonOffsetImportTaxAmount(costCompanyId);
        // Without import of non-deductible tax, the invoice tax is replaced by the tax of its
        // offset items only; with none it is 0.
        if (!isImportNonDeductionTaxAmout) {
            DynamicObjectCollection invoiceItems = bill.getDynamicObjectCollection("invoiceitementry");
            invoiceTaxAmout =
                    InvoiceOffsetUtils.getOffsetInvoiceItem(invoiceItems, invoiceId).map(v -> v.getBigDecimal("invoiceitemtaxamout")).reduce(BigDecimal::add)
                            .orElse(BigDecimal.ZERO);
        }

        // 费用明细
        Map<Long, DynamicObject> allItemAmountMap = getAllItem(bill, type, itemIdSets);
        boolean write = allItemAmountMap.values().stream().allMatch(item -> BigDecimal.ZERO.compareTo(item.getBigDecimal("taxamount")) == 0);
        // 分摊方式不为2或3时，只对未填过税额的明细分摊
        if (!shouldClearOldTaxData && (allItemAmountMap.isEmpty() || !write)) {
            return;
        }
        // 获取关联查询的费用明细总金额
        BigDecimal amountTotal = allItemAmountMap.values().stream().map(item -> item.getBigDecimal(type.getAmountKey())).reduce(BigDecimal::add)
                .orElse(BigDecimal.ZERO);
        // A zero item total would make the ratio below divide by zero, so nothing is shared.
        if (amountTotal == null || amountTotal.compareTo(BigDecimal.ZERO) == 0) {
            return;
        }
        if (shouldComputeShareTax) {
            // 当前行关联的发票税额 = 发票税额 * 关联费用明细金额合计 / 选中的发票价税合计(按比例分摊)
            invoiceTaxAmout = invoiceTaxAmout.multiply(amountTotal).divide(selectedInvoiceTotalAmount, 8, BigDecimal.ROUND_HALF_UP);
        }
        int size = allItemAmountMap.size();
        BigDecimal amountTemp = BigDecimal.ZERO;
        Map<Long, BigDecimal> allItemTaxAmountMap = Maps.newHashMapWithExpectedSize(size);
        for (Map.Entry<Long, DynamicObject> entry : allItemAmountMap.entrySet()) {
            DynamicObject item = entry.getValue();
            BigDecimal oldTaxAmount = item.getBigDecimal("taxamount");
            BigDecimal amount = item.getBigDecimal(type.getAmountKey());
            log.info(entry.getKey() + "报销金额amount:" + amount + " 分摊前税额oldTaxAmount:" + oldTaxAmount);
            // Returning here drops every share already computed for this invoice, not just this
            // item's.
            if (!shouldClearOldTaxData && (oldTaxAmount == null || BigDecimal.ZERO.compareTo(oldTaxAmount) != 0)) {
                // 已有税额的明细不再分摊
                log.info(entry.getKey() + "关联后的单据税额不为空不分摊,且分摊方式不为2或3   不分摊");
                return;
            }
            DynamicObject currency = item.getDynamicObject("entrycurrency");
            // An item with no currency rounds to 4 places; otherwise the currency's amtprecision
            // is used.
            int amtprecision = 4;// 默认精度
            if (currency != null) {
                amtprecision = currency.getInt("amtprecision");
            }
            // 金额占比 * 发票总税额 得到分摊至该费用明细的税额
            BigDecimal taxAmount = invoiceTaxAmout.multiply(amount).divide(amountTotal, amtprecision, BigDecimal.ROUND_HALF_UP);
            log.info(entry.getKey() + "报销金额amount:" + amount + " 分摊后税额taxAmount:" + taxAmount);
            // A share larger than the item amount, compared by absolute value, cancels the whole
            // invoice's sharing.
            if (taxAmount.abs().compareTo(amount.abs()) > 0) {
                // 分摊的税额超过费用明细金额时不分摊
                log.info(entry.getKey() + "amount:" + amount + "< taxAmount:" + taxAmount + "不分摊");
                return;
            }
            // size counts down as items are visited, so the last item visited takes the remainder.
            // In the example above the shares are 3.33, 3.33 and 10 - 6.66 = 3.34, and they add up
            // to the invoice tax exactly. The remainder is not rounded or checked against the item
            // amount.
            if (size == 1) {
                // 最后一行的税额 = 发票税额 - 前几行已分摊的税额，避免尾差
                taxAmount = invoiceTaxAmout.subtract(amountTemp);
                allItemTaxAmountMap.put(entry.getKey(), taxAmount);
                log.info("一行明细 allItemTaxAmountMap key:" + entry.getKey() + " value:" + taxAmount);

            } else {
                amountTemp = amountTemp.add(taxAmount);
                allItemTaxAmountMap.put(entry.getKey(), taxAmount);
                size--;
                log.info("多行明细 allItemTaxAmountMap key:" + entry.getKey() + " value:" + taxAmount);
            }
        }
        log.info("allItemTaxAmountMap:" + allItemTaxAmountMap);

        // 累加到费用明细的分摊税额（一个费用明细可能关联多张发票）
        allItemTaxAmountMap.forEach((key, value) -> {
            BigDecimal taxAmount = itemIdAndTaxAmount.get(key);
            if (taxAmount == null) {
                taxAmount = BigDecimal.ZERO;
            }
            taxAmount = taxAmount.add(value);
            itemIdAndTaxAmount.put(key, taxAmount);
            log.info("itemIdAndTaxAmount key:" + key + " taxAmount:" + taxAmount);
        });
    }

}
