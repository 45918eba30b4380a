/*
 * Computes and writes the VAT offset state of expense rows and invoice rows on reimbursement
 * bills. getItemsOffset and setItemsOffset build a map of field values for each expense row, and
 * setValue or setListValue push that map into the form model. The map combines three inputs: the
 * organisation-level switch from deductibleOfTaxPayer, the row's linked invoices (found through
 * the automatic or manual mapping), and the expense item's own offset flag. The
 * refreshInvoiceOffsetAndOutAmount and refreshAllInvoiceOffsetAndOutAmount methods work the other
 * way: they set each invoice row's offset flag, offset amount and in-out amount from its linked
 * expense rows, then redraw those cells. Every offset check on invoice items reads one of two flag
 * fields, chosen on each call by ErStdConfig.getInvoicesCredits.
 */
package kd.fi.er.business.utils;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.util.InvoiceTypeUtils;
import kd.fi.er.business.utils.model.ChangeField;
import kd.fi.er.common.invoice.model.InvoiceRelation;
import kd.fi.er.common.invoice.model.RelationMainView;
import kd.fi.er.common.invoice.utils.InvoiceUtils2;
import kd.fi.er.common.model.invoice.ItemInvoiceRelationEnum;
import kd.fi.er.common.model.invoice.bill.BillExpenseInfoFildKeyType;
import kd.fi.er.common.model.invoice.bill.BillOfInvoice;
import kd.fi.er.formplugin.util.OffsetUtils;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.curator.shaded.com.google.common.collect.Maps;

/**
 * 发票抵扣工具类
 */
public class InvoiceOffsetUtils {

    private static final Log logger = LogFactory.getLog(InvoiceOffsetUtils.class);

    /**
     * 校验申请单位和承担单位是否抵扣
     *
     * @param companyId     申请单位
     * @param costCompanyId 承担单位
     * @return true 抵扣/false 不抵扣
     */
    @SdkDeprecated
    public static boolean deductibleOfTaxPayer(Long companyId, Long costCompanyId) {
        // Starts as true, so a missing cost company never blocks offset by itself; the applying
        // company below follows the same rule.
        boolean costCompanyOffset = true;
        if (costCompanyId != null) {
            // The cost company's switch comes from the invoice cloud configuration, while the
            // applying company's switch below comes from system parameters, so the two are read
            // from independent sources.
            costCompanyOffset = KingdeeInvoiceCloudConfig.getDeductibleOfTaxPayer(costCompanyId);
        }
        boolean companyOffset = true;
        if (companyId != null) {
            companyOffset = SystemParamterUtil.getDeductibleOfTaxpayer(companyId);
        }
        // The configured type picks which switch decides the result. Example: with companyOffset
        // false and costCompanyOffset true, type "all" returns false, type "applyCompany" returns
        // false, and type "costCompany" returns true.
        String deductibleOfTaxPayerType = ErStdConfig.getDeductibleOfTaxPayerType();
        logger.info(String.format("InvoiceOffsetUtils.deductibleOfTaxPayer:companyId=%s,costCompanyId=%s,costCompanyOffset=%s,companyOffset=%s,deductibleOfTaxPayerType=%s",
                companyId, costCompanyId, costCompanyOffset, companyOffset, deductibleOfTaxPayerType));
        if (StringUtils.equals(deductibleOfTaxPayerType, "all")) {
            return costCompanyOffset && companyOffset;
        }
        if (StringUtils.equals(deductibleOfTaxPayerType, "applyCompany")) {
            return companyOffset;
        }
        if (StringUtils.equals(deductibleOfTaxPayerType, "costCompany")) {
            return costCompanyOffset;
        }
        // Any other type value, including null or an empty setting, allows offset whatever the two
        // switches say.
        return true;
    }

    public static boolean deductibleOfTaxPayer(IDataModel modle) {
        // Form-side shortcut: takes the model's current data entity and applies the entity-based
        // check to it.
        return InvoiceOffsetUtils.deductibleOfTaxPayer(modle.getDataEntity());
    }

    /**
     * 判断申请单位和承担单位是否抵扣
     *
     * @param dataEntity 主表数据包
     * @return true 抵扣/false 不抵扣
     */
    @SdkDeprecated
    public static boolean deductibleOfTaxPayer(DynamicObject dataEntity) {
        Long companyId = null;
        Long costCompanyId = null;
        // The property checks let bills without a company or cost company field pass a null id,
        // and a null id counts as offset-allowed in the id-based overload.
        if (dataEntity.getDynamicObjectType().getProperty("company") != null) {
            companyId = ErCommonUtils.getPk(dataEntity.get("company"));
        }
        if (dataEntity.getDynamicObjectType().getProperty("costcompany") != null) {
            costCompanyId = ErCommonUtils.getPk(dataEntity.get("costcompany"));
        }
        return deductibleOfTaxPayer(companyId, costCompanyId);
    }

    /**
     * 刷新费用明细和发票明细关联信息
     *
     * @param dataEntity   主表数据包
     * @param type
     * @param currentIndex
     * @param parentIndex
     */
    public static void refreshItemsOffset(DynamicObject dataEntity, BillExpenseInfoFildKeyType type, int currentIndex, int parentIndex) {
        // Writes the computed fields straight onto the row object instead of going through the
        // model, so no model change handling runs; it works on a bare data package.
        DynamicObjectCollection expenseEntry = type.getExpenseEntryEntities(dataEntity, parentIndex);
        // An empty collection for this parent index ends the call. Otherwise currentIndex must be
        // a valid row, or the get below fails.
        if (expenseEntry.isEmpty()) {
            logger.info("费用明细分录为空");
            return;
        }
        DynamicObject itemEntity = expenseEntry.get(currentIndex);
        // getItemsOffset may first rewrite taxrate and taxamount on this same row through refresh;
        // the map's values are then written over them.
        Map<String, Object> keyValueMap = getItemsOffset(dataEntity, type, currentIndex, parentIndex);
        for (Map.Entry<String, Object> entry : keyValueMap.entrySet()) {
            itemEntity.set(entry.getKey(), entry.getValue());
        }
    }

    /**
     * 刷新费用明细关联发票信息
     *
     * @param dataEntity   主表数据包
     * @param itemEntity
     * @param invoiceList
     * @param itemIndex
     * @param parentIndex
     */
    public static void refresh(DynamicObject dataEntity, DynamicObject itemEntity, List<DynamicObject> invoiceList, int itemIndex, int parentIndex) {
        // 获取承担单位对应的增值税开关
        boolean isNonOffsetImportTaxAmout = false;
        // Reads the cost company's "non-offset VAT counted in" switch when the field exists.
        // Without the field the switch stays false, so only offsetting invoice items contribute
        // tax.
        if (dataEntity.getDynamicObjectType().getProperty("costcompany") != null) {
            isNonOffsetImportTaxAmout = KingdeeInvoiceCloudConfig.isNonOffsetImportTaxAmount(ErCommonUtils.getPk(dataEntity.getDynamicObject("costcompany")));
        }
        BigDecimal taxRate = itemEntity.getBigDecimal("taxrate");
        logger.info("当前明细行taxRate:" + taxRate);
        // Only rows whose tax rate is still zero are filled from invoices, so a rate already
        // entered is kept. Example: a row at rate 6 is left alone, while a row at rate 0 gets its
        // rate and tax from its invoice items.
        if (BigDecimal.ZERO.compareTo(taxRate) == 0) {
            // Looks up this row's invoice item ids in the automatic item mapping, keyed by the
            // expense row id. A row with no entry keeps an empty list and is left unchanged.
            Set<Long> invoiceItemIdOfInvoiceItemEntry = InvoiceUtils.autoMapInvoiceItemMappingInfo(dataEntity).get(ErCommonUtils.getPk(itemEntity));
            List<DynamicObject> invoiceItemList = Lists.newArrayList();
            if (invoiceItemIdOfInvoiceItemEntry != null) {
                invoiceItemList = dataEntity.getDynamicObjectCollection("invoiceitementry")
                        .stream()
                        .filter(invoiceItem -> invoiceItemIdOfInvoiceItemEntry.contains(ErCommonUtils.getPk(invoiceItem)))
                        .collect(Collectors.toList());
            }
            if (!invoiceItemList.isEmpty()) {
                // The first item's rate is the reference that every other item's rate is compared
                // against below.
                BigDecimal tax = invoiceItemList.get(0).getBigDecimal("invoiceitemtaxrate");
                // 默认取全部发票明细税额合计
                BigDecimal taxAmount = invoiceItemList.stream()
                        .map(item -> ObjectUtils.defaultIfNull(item.getBigDecimal("invoiceitemtaxamout"), BigDecimal.ZERO))
                        .reduce(BigDecimal::add)
                        .orElse(BigDecimal.ZERO);
                //勾选抵扣逻辑
                if (!isNonOffsetImportTaxAmout) {
                    // 抵扣税额取发票抵扣的增值税
                    taxAmount = getOffsetInvoiceItem(invoiceItemList)
                            .map(item -> ObjectUtils.defaultIfNull(item.getBigDecimal("invoiceitemtaxamout"), BigDecimal.ZERO))
                            .reduce(BigDecimal::add)
                            .orElse(BigDecimal.ZERO);
                }
                // 如果发票明细税率完全一致则回写至费用明细
                if (invoiceItemList.stream().allMatch(invoiceItem -> tax.compareTo(invoiceItem.getBigDecimal("invoiceitemtaxrate")) == 0)) {
                    // 不抵扣增值税计入或发票明细全部抵扣时回写发票税率，否则税率置零
                    if (isNonOffsetImportTaxAmout || isInvoiceItemAllOffset(invoiceItemList)) {
                        // Invoice item rates are held as fractions and the row rate as a
                        // percentage, so 0.13 becomes 13. Example: two items at 0.06 with tax 6
                        // and 4, the switch off, and only the first item offset. taxAmount becomes
                        // 6, and the rates match, but not all items are offset, so the rate is set
                        // to 0.
                        itemEntity.set("taxrate", tax.multiply(BigDecimal.valueOf(100)));
                    } else {
                        // With the switch off and only some items offset, the row gets no single
                        // invoice rate.
                        itemEntity.set("taxrate", BigDecimal.ZERO);
                    }
                }
                // The tax amount is written whether or not the rates matched. When the item rates
                // differ, the row rate stays zero but the tax still reflects the items.
                itemEntity.set("taxamount", taxAmount);
            }
        }
    }

    /**
     * 刷新费用明细关联发票信息
     *
     * @param dataModel    表单IModel对象
     * @param itemEntity
     * @param invoiceList
     * @param itemIndex
     * @param parentIndex
     */
    public static void refresh(IDataModel dataModel, DynamicObject itemEntity, List<DynamicObject> invoiceList, int itemIndex, int parentIndex) {
        DynamicObject dataEntity = dataModel.getDataEntity();
        // 获取承担单位对应的增值税开关
        boolean isNonOffsetImportTaxAmout = false;
        if (dataEntity.getDynamicObjectType().getProperty("costcompany") != null) {
            // Same switch lookup as the data-package overload. Here the data comes from the model,
            // so the rows read are the model's current entries.
            isNonOffsetImportTaxAmout = KingdeeInvoiceCloudConfig.isNonOffsetImportTaxAmount(ErCommonUtils.getPk(dataEntity.getDynamicObject("costcompany")));
        }
        BigDecimal taxRate = itemEntity.getBigDecimal("taxrate");
        logger.info("当前明细行taxRate:" + taxRate);
        // Follows the same zero-rate rule and tax computation as the data-package overload; only
        // the source of rows and of the mapping differs.
        if (BigDecimal.ZERO.compareTo(taxRate) == 0) {
            // The item mapping is built from the model's invoice item entry through
            // InvoiceUtils.getInvoiceItemColl, using the itementryid and id fields, and is looked
            // up by this row's id.
            Set<Long> invoiceItemIdOfInvoiceItemEntry = InvoiceUtils.getInvoiceItemColl(dataModel, "invoiceitementry", "itementryid", "id").get(ErCommonUtils.getPk(itemEntity));
            List<DynamicObject> invoiceItemList = Lists.newArrayList();
            if (invoiceItemIdOfInvoiceItemEntry != null) {
                invoiceItemList = dataModel.getEntryEntity("invoiceitementry")
                        .stream()
                        .filter(invoiceItem -> invoiceItemIdOfInvoiceItemEntry.contains(ErCommonUtils.getPk(invoiceItem)))
                        .collect(Collectors.toList());
            }
            if (!invoiceItemList.isEmpty()) {
                BigDecimal tax = invoiceItemList.get(0).getBigDecimal("invoiceitemtaxrate");
                // 默认取全部发票明细税额合计
                BigDecimal taxAmount = invoiceItemList.stream()
                        .map(item -> ObjectUtils.defaultIfNull(item.getBigDecimal("invoiceitemtaxamout"), BigDecimal.ZERO))
                        .reduce(BigDecimal::add)
                        .orElse(BigDecimal.ZERO);
                //勾选抵扣逻辑
                if (!isNonOffsetImportTaxAmout) {
                    // 抵扣税额取发票抵扣的增值税
                    taxAmount = getOffsetInvoiceItem(invoiceItemList)
                            .map(item -> ObjectUtils.defaultIfNull(item.getBigDecimal("invoiceitemtaxamout"), BigDecimal.ZERO))
                            .reduce(BigDecimal::add)
                            .orElse(BigDecimal.ZERO);
                }
                // 如果发票明细税率完全一致则回写至费用明细
                if (invoiceItemList.stream().allMatch(invoiceItem -> tax.compareTo(invoiceItem.getBigDecimal("invoiceitemtaxrate")) == 0)) {
                    // 不抵扣增值税计入或发票明细全部抵扣时回写发票税率，否则税率置零
                    if (isNonOffsetImportTaxAmout || isInvoiceItemAllOffset(invoiceItemList)) {
                        // The fraction-to-percentage conversion is the same: 0.09 is written as 9.
                        itemEntity.set("taxrate", tax.multiply(BigDecimal.valueOf(100)));
                    } else {
                        itemEntity.set("taxrate", BigDecimal.ZERO);
                    }
                }
                // The tax amount is written even when the item rates differ and the rate stays
                // zero.
                itemEntity.set("taxamount", taxAmount);
            }
        }
    }

    /**
     * 刷新费用明细分录的是否抵扣、抵扣税额、不含税金额字段
     *
     * @param model 当前页面model
     */
    public static void refreshPage(IDataModel model) {
        // Always treats the bill as a daily reimbursement with parent index 0. It refreshes each
        // row of expenseentryentity one at a time through setModelValue.
        DynamicObject dataEntity = model.getDataEntity(true);
        // The check on the model's property skips bills that have no expenseentryentity, so those
        // bills are left unchanged.
        if (model.getProperty("expenseentryentity") != null) {
            DynamicObjectCollection expenseEntry = dataEntity.getDynamicObjectCollection("expenseentryentity");
            for (int currentIndex = 0; currentIndex < expenseEntry.size(); currentIndex++) {
                setModelValue(model, BillExpenseInfoFildKeyType.DailyReimburse, currentIndex, 0);
            }
        }
    }

    private static void setValue(IDataModel model, Map<String, Object> keyValueMap, int currentIndex, int parentIndex) {
        for (Map.Entry<String, Object> entry : keyValueMap.entrySet()) {
            Object value = entry.getValue();
            // For a Boolean field, the negated value is first written in init mode. The final
            // setValue below then always replaces a different value, even when the computed flag
            // equals the old one.
            if (value instanceof Boolean) {
                model.beginInit();
                model.setValue(entry.getKey(), !(Boolean) value, currentIndex, parentIndex);
                model.endInit();
            }
            // Every entry, Boolean or not, ends with a normal setValue outside init mode, at the
            // same row and parent index.
            model.setValue(entry.getKey(), value, currentIndex, parentIndex);
        }
    }

    private static void setListValue(IDataModel model, List<Map<String, Object>> keyValueList, int parentIndex, BillExpenseInfoFildKeyType type) {
        for (Map<String, Object> keyValueMap : keyValueList) {
            // Each map carries its row number under currentIndex, which setItemsOffset adds. Rows
            // that setItemsOffset skipped have no map and stay untouched.
            int currentIndex = (int) keyValueMap.get("currentIndex");
            BigDecimal taxRate = (BigDecimal) keyValueMap.get("taxrate");
            BigDecimal taxAmount = (BigDecimal) keyValueMap.get("taxamount");
            Boolean offset = (Boolean) keyValueMap.get("offset");
            BigDecimal deductibletax = (BigDecimal) keyValueMap.get("deductibletax");
            BigDecimal itemInOutAmount = (BigDecimal) keyValueMap.get("iteminoutamount");
            BigDecimal price = (BigDecimal) keyValueMap.get("price");
            String isSpecialInvoiceKey = type.getSpecialKey();
            Boolean isSpecialInvoice = (Boolean) keyValueMap.get(isSpecialInvoiceKey);
            String noTaxAmountKey = type.getNoTaxAmountKey();
            BigDecimal noTaxAmount = (BigDecimal) keyValueMap.get(noTaxAmountKey);
            // Every field except price is written in init mode. A key absent from the map leaves
            // that field as it is. Example: when the organisation allows offset, taxrate is not in
            // the map, so only the remaining fields change.
            model.beginInit();
            if (taxRate != null) {
                model.setValue("taxrate", taxRate, currentIndex, parentIndex);
            }
            if (taxAmount != null) {
                model.setValue("taxamount", taxAmount, currentIndex, parentIndex);
                // The approved tax is set to the same value as the tax amount, so the two agree
                // after an invoice refresh.
                model.setValue("approvetax", taxAmount, currentIndex, parentIndex);
            }
            if (noTaxAmount != null) {
                model.setValue(noTaxAmountKey, noTaxAmount, currentIndex, parentIndex);
            }
            if (offset != null) {
                model.setValue("offset", offset, currentIndex, parentIndex);
            }
            if (deductibletax != null) {
                model.setValue("deductibletax", deductibletax, currentIndex, parentIndex);
            }
            if (itemInOutAmount != null) {
                model.setValue("iteminoutamount", itemInOutAmount, currentIndex, parentIndex);
            }
            if (isSpecialInvoice != null) {
                model.setValue(isSpecialInvoiceKey, isSpecialInvoice, currentIndex, parentIndex);
            }
            // Init mode is closed before price is written, so price is the one field set outside
            // init mode.
            model.endInit();
            if (price != null) {
                model.setValue("price", price, currentIndex, parentIndex);
            }
        }
    }

    /**
     * 计算出差单所有明细抵扣信息
     *
     * @param model 当前页面model
     */
    @SdkDeprecated
    public static void computeAllItemOffsetAndSpecial(IDataModel model) {
        // Walks every trip row and each expense row inside it, refreshing one row at a time with
        // the trip field keys. The outer index serves as parentIndex.
        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObjectCollection tripEntries = dataEntity.getDynamicObjectCollection("tripentry");
        for (int parentIndex = 0; parentIndex < tripEntries.size(); parentIndex++) {
            DynamicObjectCollection expenItem = tripEntries.get(parentIndex).getDynamicObjectCollection("entryentity");
            for (int index = 0; index < expenItem.size(); index++) {
                setModelValue(model, BillExpenseInfoFildKeyType.TripReimburse, index, parentIndex);
            }
        }
        // Logged once after both loops finish.
        logger.info("结束循环");
    }

    /**
     * 刷新当前费用明细行的抵扣信息
     *
     * @param model 当前页面model
     */
    public static void refreshSingle(IDataModel model) {
        DynamicObject dataEntity = model.getDataEntity(true);
        String entityId = dataEntity.getDynamicObjectType().getName();
        // The bill's entity name picks the field-key type. Daily and public bills use parent index
        // 0 and the focused expense row; any other bill type is left unchanged.
        if (ErEntityTypeUtils.isDailyReimburseBill(entityId)) {
            int parentIndex = 0;
            int currentIndex = model.getEntryCurrentRowIndex("expenseentryentity");
            setModelValue(model, BillExpenseInfoFildKeyType.DailyReimburse, currentIndex, parentIndex);
        } else if (ErEntityTypeUtils.isPublicReimburseBill(entityId)) {
            int parentIndex = 0;
            int currentIndex = model.getEntryCurrentRowIndex("expenseentryentity");
            setModelValue(model, BillExpenseInfoFildKeyType.PublicReimburse, currentIndex, parentIndex);
        } else if (ErEntityTypeUtils.isTripReimburseBill(entityId)) {
            // For trip bills the focused trip row is the parent, and the focused row of its nested
            // entryentity is the current row.
            int parentIndex = model.getEntryCurrentRowIndex("tripentry");
            int currentIndex = model.getEntryCurrentRowIndex("entryentity");
            setModelValue(model, BillExpenseInfoFildKeyType.TripReimburse, currentIndex, parentIndex);
        }
    }

    /**
     * 刷新指定费用明细行的抵扣信息
     *
     * @param model        当前页面model
     * @param currentIndex 当前行号，费用明细行号／出差费用明细行号
     * @param parentIndex  行索引（parentIndex为行分录的索引）
     */
    public static void refreshSingle(IDataModel model, int currentIndex, int parentIndex) {
        DynamicObject dataEntity = model.getDataEntity(true);
        // Same dispatch as the no-argument overload, but the caller supplies both indexes. A bill
        // type outside the three listed is left unchanged.
        String entityId = dataEntity.getDynamicObjectType().getName();
        if (ErEntityTypeUtils.isDailyReimburseBill(entityId)) {
            setModelValue(model, BillExpenseInfoFildKeyType.DailyReimburse, currentIndex, parentIndex);
        } else if (ErEntityTypeUtils.isPublicReimburseBill(entityId)) {
            setModelValue(model, BillExpenseInfoFildKeyType.PublicReimburse, currentIndex, parentIndex);
        } else if (ErEntityTypeUtils.isTripReimburseBill(entityId)) {
            setModelValue(model, BillExpenseInfoFildKeyType.TripReimburse, currentIndex, parentIndex);
        }
    }

    /**
     * 刷新全部费用明细行的抵扣信息
     *
     * @param model 当前页面model
     * @param parentIndex  行索引（parentIndex为行分录的索引）
     */
    public static void refreshAll(IDataModel model, int parentIndex) {
        DynamicObject dataEntity = model.getDataEntity(true);
        String entityId = dataEntity.getDynamicObjectType().getName();
        // Dispatches on bill type to the batched setItemsOffset path, which writes every row of
        // one parent in a single pass instead of row by row.
        if (ErEntityTypeUtils.isDailyReimburseBill(entityId)) {
            setModelAllValue(model, BillExpenseInfoFildKeyType.DailyReimburse, parentIndex);
        } else if (ErEntityTypeUtils.isPublicReimburseBill(entityId)) {
            setModelAllValue(model, BillExpenseInfoFildKeyType.PublicReimburse, parentIndex);
        } else if (ErEntityTypeUtils.isTripReimburseBill(entityId)) {
            setModelAllValue(model, BillExpenseInfoFildKeyType.TripReimburse, parentIndex);
        }
    }


    /**
     * 刷新全部费用明细行的抵扣信息
     *
     * @param model 当前页面model
     * @param parentIndex  行索引（parentIndex为行分录的索引）
     * @param type 影响字段类型
     */
    public static void setModelAllValue(IDataModel model, BillExpenseInfoFildKeyType type, int parentIndex) {
        // Kept as the public entry into the batched per-parent refresh.
        setItemsOffset(model, type,  parentIndex);
    }

    /**
     * 刷新指定费用明细行的抵扣信息
     *
     * @param model 当前页面model
     * @param currentIndex 当前行号，费用明细行号／出差费用明细行号
     * @param parentIndex  行索引（parentIndex为行分录的索引）
     */
    @SdkDeprecated
    public static void setModelValue(IDataModel model, BillExpenseInfoFildKeyType type, int currentIndex, int parentIndex) {
        DynamicObject dataEntity = model.getDataEntity(true);
        // Computes the offset map for one row from the full data entity and writes it.
        // getItemsOffset may already have changed taxrate and taxamount on the row object.
        Map<String, Object> keyValueMap = getItemsOffset(dataEntity, type, currentIndex, parentIndex);
        setValue(model, keyValueMap, currentIndex, parentIndex);
    }

    /**
     * 合并当前页面与父页面的明细抵扣信息后刷新费用明细行
     *
     * @param model 当前页面model
     * @param currentIndex 当前行号，费用明细行号／出差费用明细行号
     * @param parentIndex  行索引（parentIndex为行分录的索引）
     */
    public static void setModelValue(IDataModel model, IDataModel pModel, BillExpenseInfoFildKeyType type, Integer currentIndex,
                                     Integer pCurrentIndex, Integer parentIndex) {
        logger.info(String.format("setModelValue 入参 currentIndex: %d, pCurrentIndex： %d, parentIndex: %d", currentIndex,
            pCurrentIndex, parentIndex));
        // A null currentIndex is read as row 0 on this page. It also leaves the parent map null,
        // so only this page's values count.
        Map<String, Object> keyValueMap = getItemsOffset(model.getDataEntity(true), type, currentIndex == null ? 0: currentIndex, parentIndex);
        // The parent page's values are computed only when both row indexes are given, using
        // pCurrentIndex on the parent model and the same parentIndex.
        Map<String, Object> keyValueMapParent = (currentIndex == null || pCurrentIndex == null) ? null : getItemsOffset(pModel.getDataEntity(true), type, pCurrentIndex, parentIndex);
        // Merging the special-invoice flag: child only gives the child value, parent only gives
        // the parent value, both present gives true only when both are true, and both absent gives
        // false.
        Boolean special = (Boolean) keyValueMap.get(type.getSpecialKey());
        Boolean specialParent = keyValueMapParent == null ? null : (Boolean) keyValueMapParent.get(type.getSpecialKey());
        if (special == null && specialParent != null) {
            keyValueMap.put(type.getSpecialKey(), specialParent);
        } else if (special != null && specialParent != null && (special && specialParent)) {
            keyValueMap.put(type.getSpecialKey(), true);
        } else if (special != null && specialParent == null) {
            keyValueMap.put(type.getSpecialKey(), special);
        } else {
            keyValueMap.put(type.getSpecialKey(), false);
        }

        // Merging the offset flag is an OR when both sides are present. Example: child false and
        // parent true give true. A single side keeps its value, and both absent give false.
        Boolean offset = (Boolean) keyValueMap.get("offset");
        Boolean offsetParent = keyValueMapParent == null ? null : (Boolean) keyValueMapParent.get("offset");
        if (offset == null && offsetParent != null) {
            keyValueMap.put("offset", offsetParent);
        } else if (offset != null && offsetParent != null && (offset || offsetParent)){
            keyValueMap.put("offset", true);
        } else if (offset != null && offsetParent == null) {
            keyValueMap.put("offset", offset);
        } else {
            keyValueMap.put("offset", false);
        }

        // The deductible tax is summed when both sides have it. Example: child 5 and parent 3 give
        // 8. A child-only value stays, and with both missing the key stays absent.
        BigDecimal deductibletax = (BigDecimal) keyValueMap.get("deductibletax");
        BigDecimal deductibletaxParent = keyValueMapParent == null ? null : (BigDecimal) keyValueMapParent.get("deductibletax");
        if (deductibletax == null && deductibletaxParent != null) {
            keyValueMap.put("deductibletax", deductibletaxParent);
        } else if (deductibletax != null && deductibletaxParent != null) {
            keyValueMap.put("deductibletax", deductibletaxParent.add(deductibletax));
        }
        // Writes to this page's model only; the parent model is read but never changed here.
        setValue(model, keyValueMap, currentIndex == null ? 0 : currentIndex, parentIndex);
    }

    /**
     * 按指定数据实体刷新费用明细行的抵扣信息
     *
     * @param model 当前页面model
     * @param dataEntity 当前页面数据实体
     * @param currentIndex 当前行号，费用明细行号／出差费用明细行号
     * @param parentIndex  行索引（parentIndex为行分录的索引）
     */
    public static void setDmoValue(IDataModel model, DynamicObject dataEntity, BillExpenseInfoFildKeyType type, int currentIndex, int parentIndex) {
        // Reads rows from the given data entity, which need not be the model's own, while writing
        // the result into the model at the same indexes.
        Map<String, Object> keyValueMap = getItemsOffset(dataEntity, type, currentIndex, parentIndex);
        setValue(model, keyValueMap, currentIndex, parentIndex);
    }

    private static Map<String, Object> getItemsOffset(DynamicObject dataEntity, BillExpenseInfoFildKeyType type, int currentIndex, int parentIndex) {
        // An empty map is returned whenever nothing applies, and setValue then writes nothing.
        Map<String, Object> keyValueMap = Maps.newHashMapWithExpectedSize(4);
        DynamicObjectCollection expenseEntry = type.getExpenseEntryEntities(dataEntity, parentIndex);
        if (expenseEntry.isEmpty()) {
            logger.info("费用明细分录为空");
            return keyValueMap;
        }
        logger.info(String.format("费用明细行 size: %d, currentIndex: %d, parentIndex: %d", expenseEntry.size(), currentIndex, parentIndex));
        // currentIndex must be valid for the collection returned for this parent index.
        DynamicObject itemEntity = expenseEntry.get(currentIndex);
        String itemfrom = itemEntity.getString("itemfrom");
        // Rows brought in from travel business keep their values, because an empty map changes no
        // field.
        if (ItemFrom.TripBusiness.getValue().equals(itemfrom)) {
            logger.info("商旅不做关联");
            return keyValueMap;
        }
        // The expense item referenced by the row supplies the item-level offset flag, read through
        // the key that the type gives for that item.
        DynamicObject item = itemEntity.getDynamicObject(type.getItemKey());
        Set<Long> invoiceIds = Sets.newHashSet();
        boolean autoInvoice = false;
        // Bills without the automapinvoice field use the manual mapping.
        if (dataEntity.containsProperty("automapinvoice")) {
            autoInvoice = dataEntity.getBoolean("automapinvoice");
        }
        if (autoInvoice) {
            // The automatic and manual mappings come from different relations, but both map an
            // expense row id to the ids of its linked invoice heads.
            Map<Long, Set<Long>> autoMapInvoiceMappingInfo = InvoiceUtils.autoMapInvoiceMappingInfo(dataEntity);
            Set<Long> invoiceIdsOfInvoiceItemEntry = autoMapInvoiceMappingInfo.get(ErCommonUtils.getPk(itemEntity));
            if (invoiceIdsOfInvoiceItemEntry != null) {
                invoiceIds.addAll(invoiceIdsOfInvoiceItemEntry);
            }
        } else {
            Map<Long, Set<Long>> nonAutoMapInvoiceMappingInfo = InvoiceUtils.nonAutoMapInvoiceMappingInfo(dataEntity);
            Set<Long> invoiceIdsOfExpenseAndInvoiceEntry = nonAutoMapInvoiceMappingInfo.get(ErCommonUtils.getPk(itemEntity));
            if (invoiceIdsOfExpenseAndInvoiceEntry != null) {
                invoiceIds.addAll(invoiceIdsOfExpenseAndInvoiceEntry);
            }
        }
        logger.info("当前选中行：" + currentIndex + "，关联的发票id：" + invoiceIds);
        boolean itemInfoOffset = false;
        // The organisation-level switch is applied last, so false here forces offset to false
        // whatever the item and the invoices say.
        boolean isOrgOffset = deductibleOfTaxPayer(dataEntity);
        boolean itemOffset = false;
        boolean isSpecialInvoice;
        // For a row with no linked invoice, offset depends on the company's parameter for manually
        // added expenses and then on the expense item flag. Example: parameter true and item flag
        // true give true before the organisation check. Parameter false gives false without
        // reading the item.
        if (invoiceIds.isEmpty()) {
            if (dataEntity.getDynamicObjectType().getProperty("company") != null) {
                DynamicObject company = dataEntity.getDynamicObject("company");
                if (company != null) {
                    itemOffset = SystemParamterUtil.manuallyaddexpenseoffset((Long) company.getPkValue());
                }
            }
            if (itemOffset && item != null) {
                itemInfoOffset = item.getBoolean(type.getItem().getIsOffsetKey());
            }
            isSpecialInvoice = false;
        } else {
            // With linked invoices, the item flag is read directly and the manual-expense
            // parameter does not apply.
            if (item != null) {
                itemOffset = item.getBoolean(type.getItem().getIsOffsetKey());
            }
            // Invoice heads are matched by primary key. If none of the mapped ids is in the
            // invoice entry, an empty map is returned and the row is left as is.
            List<DynamicObject> invoiceList = dataEntity.getDynamicObjectCollection("invoiceentry").stream()
                    .filter(invoiceItem -> invoiceIds.contains(invoiceItem.getPkValue()))
                    .collect(Collectors.toList());
            if (invoiceList.isEmpty()) {
                return keyValueMap;
            }
            // Invoice items are matched to their heads through the invoiceheadentryid field.
            List<DynamicObject> invoiceItemList = dataEntity.getDynamicObjectCollection("invoiceitementry")
                    .stream()
                    .filter(invoiceItem -> invoiceIds.contains(invoiceItem.get("invoiceheadentryid")))
                    .collect(Collectors.toList());
            Set<String> set = InvoiceTypeUtils.loadSpecialInvoiceTypes();
            // The row is special only if every linked invoice has one of the configured special
            // types; one ordinary invoice makes it non-special.
            isSpecialInvoice = invoiceList.stream().allMatch(invoiceItem -> set.contains(invoiceItem.getString("invoicetype")));
            // True when at least one linked invoice item is flagged as offset, using the flag
            // field chosen by configuration.
            boolean isInvoiceOffset = isInvoiceOffset(invoiceItemList);
            // Must run before deductibletax is read below, because it may fill taxrate and
            // taxamount on the row from the invoice items.
            refresh(dataEntity, itemEntity, invoiceList, currentIndex, parentIndex);
            itemInfoOffset = isInvoiceOffset && itemOffset;
            // When the organisation disallows offset, the map holds zero rate and zero tax, which
            // override whatever refresh wrote once the map is applied.
            if (!isOrgOffset) {
                keyValueMap.put("taxrate", BigDecimal.ZERO);
                keyValueMap.put("taxamount", BigDecimal.ZERO);
            }
        }
        itemInfoOffset = itemInfoOffset && isOrgOffset;
        keyValueMap.put("offset", itemInfoOffset);
        logger.info("设置明细的属性，offset：" + itemInfoOffset + "，isSpecialInvoice" + isSpecialInvoice);
        if (!itemInfoOffset) {
            keyValueMap.put("deductibletax", BigDecimal.ZERO);
        } else {
            // The deductible tax is the row's tax amount as just refreshed, and zero when offset
            // is false.
            keyValueMap.put("deductibletax", itemEntity.getBigDecimal("taxamount"));
        }
        keyValueMap.put(type.getSpecialKey(), isSpecialInvoice);
        BigDecimal expeapproveAmount = itemEntity.getBigDecimal(type.getApproveAmountKey());
        // Price is the net amount that AmountChangeUtil.getNoTaxAmount derives from the approved
        // amount, the deductible tax chosen above and the approved tax.
        BigDecimal price = AmountChangeUtil.getNoTaxAmount(expeapproveAmount, (BigDecimal) keyValueMap.get("deductibletax"), itemEntity.getBigDecimal("approvetax"));
        logger.info("核定金额:" + expeapproveAmount + ",核定税额:" + itemEntity.getBigDecimal("approvetax") + ",抵扣税额:" + keyValueMap.get("deductibletax"));
        keyValueMap.put("price", price);
        logger.info("getItemsOffset: " + keyValueMap);
        return keyValueMap;
    }

    /**
     * 设置明细分录中是否抵扣、抵扣金额、不含税金额
     * @param dataModel IDataModel
     * @param type BillExpenseInfoFildKeyType
     * @param parentIndex 父索引
     */
    private static void setItemsOffset(IDataModel dataModel, BillExpenseInfoFildKeyType type, int parentIndex) {
        // Reads rows from the model rather than the data entity, so values not yet saved are
        // included.
        DynamicObject dataEntity = dataModel.getDataEntity();
        DynamicObjectCollection expenseEntry = type.getExpenseEntryEntities(dataModel, parentIndex);
        // An empty collection for this parent writes nothing.
        if (expenseEntry.isEmpty()) {
            logger.info("费用明细分录为空");
            return;
        }
        logger.info(String.format("费用明细行 size: %d, parentIndex: %d", expenseEntry.size(), parentIndex));

        List<Map<String, Object>> valueList = new ArrayList<>(expenseEntry.size());
        // The organisation switch is evaluated once for all rows of this parent.
        boolean isOrgOffset = deductibleOfTaxPayer(dataModel);

        // The automapinvoice value must be non-null, because it is unboxed on every loop pass
        // below.
        Boolean autoInvoice = (Boolean) dataModel.getValue("automapinvoice");
        // Both mappings come from InvoiceUtils2's cache under fixed keys. The automatic one is
        // read from invoice items by itementryid, the manual one from the invoiceandexpense entry
        // by expenseentryid, and each row uses the one that matches autoInvoice.
        Map<Long, Set<Long>> autoMapInvoiceMappingInfo = InvoiceUtils2.getInvoiceItemCollCache(dataModel,
            "invoiceitementry", "itementryid", "invoiceheadentryid", "autoMapInvoiceMappingInfo");
        Map<Long, Set<Long>> nonAutoMapInvoiceMappingInfo = InvoiceUtils2.getInvoiceItemCollCache(dataModel,
            "invoiceandexpense", "expenseentryid", "invoiceentryid", "nonAutoMapInvoiceMappingInfo");

        // The special invoice types are loaded once and reused for every row.
        Set<String> set = InvoiceTypeUtils.loadSpecialInvoiceTypes();
        for (int currentIndex = 0; currentIndex < expenseEntry.size(); currentIndex++) {
            Map<String, Object> keyValueMap = Maps.newHashMapWithExpectedSize(4);
            DynamicObject itemEntity = expenseEntry.get(currentIndex);
            String itemfrom = itemEntity.getString("itemfrom");
            // Travel-business rows produce no map, so setListValue leaves them unchanged.
            if (ItemFrom.TripBusiness.getValue().equals(itemfrom)) {
                logger.info("商旅不做关联");
                continue;
            }
            DynamicObject item = itemEntity.getDynamicObject(type.getItemKey());
            Set<Long> invoiceIds = Sets.newHashSet();
            if (autoInvoice) {
                Set<Long> invoiceIdsOfInvoiceItemEntry = autoMapInvoiceMappingInfo.get(ErCommonUtils.getPk(itemEntity));
                if (invoiceIdsOfInvoiceItemEntry != null) {
                    invoiceIds.addAll(invoiceIdsOfInvoiceItemEntry);
                }
            } else {
                Set<Long> invoiceIdsOfExpenseAndInvoiceEntry = nonAutoMapInvoiceMappingInfo.get(ErCommonUtils.getPk(itemEntity));
                if (invoiceIdsOfExpenseAndInvoiceEntry != null) {
                    invoiceIds.addAll(invoiceIdsOfExpenseAndInvoiceEntry);
                }
            }
            logger.info("当前选中行：" + currentIndex + "，关联的发票id：" + invoiceIds);
            boolean itemInfoOffset = false;
            boolean itemOffset = false;
            boolean isSpecialInvoice;
            if (invoiceIds.isEmpty()) {
                if (dataEntity.getDynamicObjectType().getProperty("company") != null) {
                    DynamicObject company = dataEntity.getDynamicObject("company");
                    if (company != null) {
                        itemOffset = SystemParamterUtil.manuallyaddexpenseoffset((Long) company.getPkValue());
                    }
                }
                if (itemOffset && item != null) {
                    itemInfoOffset = item.getBoolean(type.getItem().getIsOffsetKey());
                }
                isSpecialInvoice = false;
            } else {
                if (item != null) {
                    itemOffset = item.getBoolean(type.getItem().getIsOffsetKey());
                }
                List<DynamicObject> invoiceList = dataModel.getEntryEntity("invoiceentry").stream()
                    .filter(invoiceItem -> invoiceIds.contains(invoiceItem.getPkValue()))
                    .collect(Collectors.toList());
                // Rows whose mapped invoices are missing from the invoice entry are skipped the
                // same way.
                if (invoiceList.isEmpty()) {
                    continue;
                }
                List<DynamicObject> invoiceItemList = dataModel.getEntryEntity("invoiceitementry").stream()
                    .filter(invoiceItem -> invoiceIds.contains(invoiceItem.get("invoiceheadentryid")))
                    .collect(Collectors.toList());

                isSpecialInvoice = invoiceList.stream().allMatch(invoiceItem -> set.contains(invoiceItem.getString("invoicetype")));
                boolean isInvoiceOffset = isInvoiceOffset(invoiceItemList);
                itemInfoOffset = isInvoiceOffset && itemOffset;
                // Unlike getItemsOffset, this path skips refresh when the organisation disallows
                // offset and sets the no-tax amount to the row's full amount. Example: amount 106
                // gives no-tax amount 106, rate 0 and tax 0.
                if (!isOrgOffset) {
                    keyValueMap.put("taxrate", BigDecimal.ZERO);
                    keyValueMap.put("taxamount", BigDecimal.ZERO);
                    keyValueMap.put(type.getNoTaxAmountKey(), itemEntity.getBigDecimal(type.getAmountKey()));
                } else {
                    // Only with organisation offset allowed is the row's rate and tax filled from
                    // its invoice items. The row object changes immediately, and later reads of
                    // taxamount on it see the new value.
                    refresh(dataModel, itemEntity, invoiceList, currentIndex, parentIndex);
                }
            }
            itemInfoOffset = itemInfoOffset && isOrgOffset;
            keyValueMap.put("offset", itemInfoOffset);
            logger.info("设置明细的属性，offset：" + itemInfoOffset + "，isSpecialInvoice" + isSpecialInvoice);
            // The in-out amount is the tax that stays in cost: the whole row tax when not offset,
            // and zero when offset. Example: with tax 6, offset gives deductibletax 6 and
            // iteminoutamount 0, while not offset gives 0 and 6.
            if (!itemInfoOffset) {
                keyValueMap.put("deductibletax", BigDecimal.ZERO);
                keyValueMap.put("iteminoutamount", itemEntity.getBigDecimal("taxamount"));
            } else {
                keyValueMap.put("deductibletax", itemEntity.getBigDecimal("taxamount"));
                keyValueMap.put("iteminoutamount", BigDecimal.ZERO);
            }
            keyValueMap.put(type.getSpecialKey(), isSpecialInvoice);
            BigDecimal expeapproveAmount = itemEntity.getBigDecimal(type.getApproveAmountKey());
            BigDecimal price = AmountChangeUtil.getNoTaxAmount(expeapproveAmount, (BigDecimal) keyValueMap.get("deductibletax"), itemEntity.getBigDecimal("approvetax"));
            logger.info("核定金额:" + expeapproveAmount + ",核定税额:" + itemEntity.getBigDecimal("approvetax") + ",抵扣税额:" + keyValueMap.get("deductibletax"));
            keyValueMap.put("price", price);
            // The row number travels inside the map because skipped rows leave gaps between list
            // positions and row numbers.
            keyValueMap.put("currentIndex", currentIndex);
            logger.info("getItemsOffset: " + keyValueMap);
            valueList.add(keyValueMap);
        }
        long startTime = System.currentTimeMillis();
        // All rows are written only after every map is built, so the maps are computed from the
        // data as it stood before this pass wrote anything.
        setListValue(dataModel, valueList, parentIndex, type);
        long endTime = System.currentTimeMillis();
        logger.info("【发票】关联赋值耗时" + (endTime - startTime));
    }


    public static void refreshInvoiceOffsetAndOutAmount(IFormView view, int index, int parentIndex) {
        // Card-grid trip bills share the trip field keys here. Other bill types are left
        // unchanged.
        String entityId = view.getModel().getDataEntity(true).getDynamicObjectType().getName();
        if (ErEntityTypeUtils.isDailyReimburseBill(entityId)) {
            refreshInvoiceOffsetAndOutAmount(view, index, parentIndex, BillExpenseInfoFildKeyType.DailyReimburse);
        } else if (ErEntityTypeUtils.isPublicReimburseBill(entityId)) {
            refreshInvoiceOffsetAndOutAmount(view, index, parentIndex, BillExpenseInfoFildKeyType.PublicReimburse);
        } else if (ErEntityTypeUtils.isTripReimburseBill(entityId) || ErEntityTypeUtils.isCardGridTripReimburseBill(entityId)) {
            refreshInvoiceOffsetAndOutAmount(view, index, parentIndex, BillExpenseInfoFildKeyType.TripReimburse);
        }
    }

    public static void refreshAllInvoiceOffsetAndOutAmount(IFormView view, int parentIndex) {
        // Same dispatch as the single-row overload, but it refreshes every row of the parent.
        String entityId = view.getModel().getDataEntity(true).getDynamicObjectType().getName();
        if (ErEntityTypeUtils.isDailyReimburseBill(entityId)) {
            refreshAllInvoiceOffsetAndOutAmount(view, parentIndex, BillExpenseInfoFildKeyType.DailyReimburse);
        } else if (ErEntityTypeUtils.isPublicReimburseBill(entityId)) {
            refreshAllInvoiceOffsetAndOutAmount(view, parentIndex, BillExpenseInfoFildKeyType.PublicReimburse);
        } else if (ErEntityTypeUtils.isTripReimburseBill(entityId) || ErEntityTypeUtils.isCardGridTripReimburseBill(entityId)) {
            refreshAllInvoiceOffsetAndOutAmount(view, parentIndex, BillExpenseInfoFildKeyType.TripReimburse);
        }
    }

    /**
     * 刷新发票抵扣状态和单据内金额
     *
     * @param view IFormView
     * @param index 索引
     * @param parentIndex 父索引
     * @param type BillExpenseInfoFildKeyType
     */
    public static void refreshInvoiceOffsetAndOutAmount(IFormView view, int index, int parentIndex, BillExpenseInfoFildKeyType type) {
        // When invoice linkage is switched off in configuration, invoice rows are not touched at
        // all.
        boolean invoiceCloudDeductible = ErStdConfig.getInvoiceCloudDeductible();
        if (!invoiceCloudDeductible) {
            logger.info("不联动发票信息分录");
            return;
        }
        IDataModel model = view.getModel();
        DynamicObject dataEntity = model.getDataEntity();
        DynamicObjectCollection expenseEntry = type.getExpenseEntryEntities(dataEntity, parentIndex);
        if (expenseEntry.isEmpty()) {
            logger.info("费用明细分录为空");
            return;
        }
        // index must be a valid row of the expense collection for this parent.
        DynamicObject itemEntity = expenseEntry.get(index);
        Long pkValue = (Long) itemEntity.getPkValue();
        // The row's linked invoice head ids come from InvoiceUtils.mapInvoiceSetCache, keyed by
        // the row id. An empty set ends the refresh.
        Set<Long> invoiceHeadIds = InvoiceUtils.mapInvoiceSetCache(model, pkValue);
        logger.info("明细" + pkValue + "关联发票: " + invoiceHeadIds);
        if (invoiceHeadIds.size() < 1) {
            logger.info(pkValue + "发票行<1不更新");
            return;
        }
        refreshInvoiceOffsetAndOutAmount(view, invoiceHeadIds, type);
    }

    /**
     * 刷新关联发票
     *
     * @param view IFormView
     * @param invoiceHeadIds 主表ID
     * @param type BillExpenseInfoFildKeyType
     */
    public static void refreshInvoiceOffsetAndOutAmount(IFormView view, Set<Long> invoiceHeadIds, BillExpenseInfoFildKeyType type) {
        IDataModel model = view.getModel();
        DynamicObject costcompany = null;
        if (model.getProperty("costcompany") != null) {
            costcompany = model.getDataEntity().getDynamicObject("costcompany");
        }
        DynamicObject company = null;
        if (model.getProperty("company") != null) {
            company = model.getDataEntity().getDynamicObject("company");
        }
        // When a field is absent its id is null, which counts as offset-allowed.
        boolean isOrgOffset = deductibleOfTaxPayer(ErCommonUtils.getPk(company), ErCommonUtils.getPk(costcompany));
        // The cost company's "non-offset VAT counted in" switch decides whether tax that is not
        // offset still shows as the in-out amount.
        boolean importTaxAmout = KingdeeInvoiceCloudConfig.isNonOffsetImportTaxAmount(ErCommonUtils.getPk(costcompany));
        DynamicObjectCollection invoiceEntry = model.getEntryEntity("invoiceentry");
        // Relations are grouped per invoice head, with the invoice view as the main side. Each
        // relation gives the relation kind and the linked expense row ids.
        Map<Long, InvoiceRelation> invoiceRelationMap = InvoiceUtils2.getAllInvoiceRelationGroup(view, RelationMainView.VIEW_INVOICE);
        for (int i = 0; i < invoiceEntry.size(); i++) {
            Long invoiceObjID = (Long) invoiceEntry.get(i).getPkValue();
            // Only invoice rows in the requested set are refreshed, and position i addresses the
            // row for both setValue and redraw.
            if (!invoiceHeadIds.contains(invoiceObjID)) {
                continue;
            }
            InvoiceRelation invoiceRelation = invoiceRelationMap.get(invoiceObjID);
            if (invoiceRelation != null) {
                ItemInvoiceRelationEnum relationEnum = invoiceRelation.getRelationEnum();
                Set<Long> itemIds = invoiceRelation.getOtherViewIds();
                // Aggregated offset info of the linked expense rows. An empty result skips this
                // invoice without writing anything.
                Map<String, Object> itemsOffsetInfoMap = OffsetUtils.getExpenseItemsOffsetInfoMap(model, itemIds, type);
                if (MapUtils.isEmpty(itemsOffsetInfoMap)) {
                    continue;
                }
                boolean curInvoiceOffset = isInvoiceOffset(model, invoiceObjID);
                boolean itemOffset = (boolean) itemsOffsetInfoMap.get("offset");
                // The invoice counts as offset only when the linked rows, the invoice's own items
                // and the organisation all allow it.
                boolean invoiceOffset = itemOffset && curInvoiceOffset && isOrgOffset;
                if (invoiceOffset) {
                    // IsOneForOne and IsNForOne take the amounts from the aggregated expense rows.
                    // IsOneForN takes the offset amount from the invoice itself and sets the
                    // in-out amount to zero. Any other kind writes nothing in this branch.
                    if (ItemInvoiceRelationEnum.IsOneForOne == relationEnum || ItemInvoiceRelationEnum.IsNForOne == relationEnum) {
                        model.setValue("offset_invoice", true, i);
                        model.setValue("offsetamount", itemsOffsetInfoMap.get("deductibletax"), i);
                        model.setValue("inoutamount", itemsOffsetInfoMap.get("iteminoutamount"), i);
                    } else if (ItemInvoiceRelationEnum.IsOneForN == relationEnum) {
                        model.setValue("offset_invoice", true, i);
                        model.setValue("offsetamount", OffsetUtils.invoiceOffsetAmount(model, invoiceObjID), i);
                        model.setValue("inoutamount", BigDecimal.ZERO, i);
                    }
                } else if (isOrgOffset) {
                    // 是否抵扣
                    if (!curInvoiceOffset && !importTaxAmout) {
                        model.setValue("offset_invoice", false, i);
                        model.setValue("offsetamount", BigDecimal.ZERO, i);
                        model.setValue("inoutamount", BigDecimal.ZERO, i);
                    } else if (ItemInvoiceRelationEnum.IsOneForOne == relationEnum || ItemInvoiceRelationEnum.IsNForOne == relationEnum) {
                        model.setValue("offset_invoice", false, i);
                        model.setValue("offsetamount", BigDecimal.ZERO, i);
                        model.setValue("inoutamount", itemsOffsetInfoMap.get("iteminoutamount"), i);
                    } else if (ItemInvoiceRelationEnum.IsOneForN == relationEnum) {
                        model.setValue("offset_invoice", false, i);
                        model.setValue("offsetamount", BigDecimal.ZERO, i);
                        model.setValue("inoutamount", OffsetUtils.invoiceTaxAmount(model, invoiceObjID), i);
                    }
                } else {// 单位不抵扣
                    // When the organisation disallows offset, the invoice row is cleared to not
                    // offset, with both amounts zero.
                    model.setValue("offset_invoice", false, i);
                    model.setValue("offsetamount", BigDecimal.ZERO, i);
                    model.setValue("inoutamount", BigDecimal.ZERO, i);
                }
                // Only IsOneForOne marks the invoice row as linked to a detail row; other kinds
                // keep their current value.
                if (ItemInvoiceRelationEnum.IsOneForOne == relationEnum) {
                    model.setValue("islinkagedetail", true, i);
                }
            } else {
                // An invoice without a relation is judged on its own items. When it offsets, its
                // offset amount comes from the invoice; otherwise the offset amount is zero.
                boolean curInvoiceOffset = isInvoiceOffset(model, invoiceObjID);
                if (isOrgOffset) {
                    if (curInvoiceOffset) {
                        model.setValue("offset_invoice", true, i);
                        model.setValue("offsetamount", OffsetUtils.invoiceOffsetAmount(model, invoiceObjID), i);
                        model.setValue("inoutamount", BigDecimal.ZERO, i);
                    } else {
                        if (importTaxAmout) {
                            model.setValue("offset_invoice", false, i);
                            model.setValue("offsetamount", BigDecimal.ZERO, i);
                            // With the counted-in switch on, the in-out amount of an invoice that
                            // does not offset is read from OffsetUtils.invoiceOffsetAmount.
                            model.setValue("inoutamount", OffsetUtils.invoiceOffsetAmount(model, invoiceObjID), i);
                        } else {
                            model.setValue("offset_invoice", false, i);
                            model.setValue("offsetamount", BigDecimal.ZERO, i);
                            model.setValue("inoutamount", BigDecimal.ZERO, i);
                        }
                    }
                } else {
                    model.setValue("offset_invoice", false, i);
                    model.setValue("offsetamount", BigDecimal.ZERO, i);
                    model.setValue("inoutamount", BigDecimal.ZERO, i);
                }
                // Invoices without a relation always have their linked-to-detail flag cleared.
                model.setValue("islinkagedetail", false, i);
            }
            // Each invoice row written above is redrawn so that its four fields show the new
            // values.
            updateInvoiceOffset(view, i);
        }
    }

    /**
     * 刷新费用明细金额和发票关联的抵扣
     *
     * @param view IFormView
     * @param parentIndex 父索引
     * @param type BillExpenseInfoFildKeyType
     */
    public static void refreshAllInvoiceOffsetAndOutAmount(IFormView view, int parentIndex, BillExpenseInfoFildKeyType type) {
        IDataModel model = view.getModel();
        DynamicObject dataEntity = model.getDataEntity();
        // An empty collection for this parent stops the refresh before any row or invoice is
        // touched.
        DynamicObjectCollection expenseEntry = type.getExpenseEntryEntities(dataEntity, parentIndex);
        if (expenseEntry.isEmpty()) {
            logger.info("费用明细分录为空");
            return;
        }
        DynamicObject costcompany = null;
        if (dataEntity.getDynamicObjectType().getProperty("costcompany") != null) {
            costcompany = (DynamicObject) model.getValue("costcompany");
        }
        DynamicObject company = null;
        if (dataEntity.getDynamicObjectType().getProperty("company") != null) {
            company = (DynamicObject) model.getValue("company");
        }
        // The company and cost company are read through the model only when the entity has those
        // fields; a null id counts as offset-allowed.
        boolean isOrgOffset = deductibleOfTaxPayer(ErCommonUtils.getPk(company), ErCommonUtils.getPk(costcompany));
        boolean importTaxAmount = KingdeeInvoiceCloudConfig.isNonOffsetImportTaxAmount(ErCommonUtils.getPk(costcompany));
        // 是否自动匹配发票
        Boolean autoInvoice = (Boolean) model.getValue("automapinvoice");
        // This mapping goes from invoice head id to linked expense row ids, the opposite direction
        // of the mappings used by setItemsOffset. It is taken from InvoiceUtils2's cache under the
        // given key.
        Map<Long, Set<Long>> relationMapping;
        if (autoInvoice) {
            relationMapping = InvoiceUtils2.autoMapItemMappingInfoCache(view, model, "autoMapItemMappingInfo");
        } else {
            relationMapping = InvoiceUtils2.nonAutoMapItemMappingInfoCache(view, model, "nonAutoMapItemMappingInfo");
        }
        DynamicObjectCollection invoiceEntry = model.getEntryEntity("invoiceentry");

        // 是否输出日志
        boolean isexportLog = ErStdConfig.isExportLog();

        // 发票联动参数是否开启
        boolean invoiceCloudDeductible = ErStdConfig.getInvoiceCloudDeductible();

        // Init mode stays on for the whole pass, and cells are redrawn explicitly through
        // updateInvoiceOffset.
        model.beginInit();
        for (int index = 0; index < expenseEntry.size(); index++) {
            DynamicObject itemEntity = expenseEntry.get(index);
            // Each row's in-out amount is recomputed first, even when invoice linkage is off, so
            // the row amounts are current before the invoice step reads them.
            AmountChangeUtil.updateInOutAmount(model, index, parentIndex, ChangeField.All);
            if (!invoiceCloudDeductible) {
                logger.info("不联动发票信息分录");
                continue;
            }
            Long pkValue = (Long) itemEntity.getPkValue();
            Set<Long> invoiceHeadIds = InvoiceUtils.mapInvoiceSetCache(model, pkValue);
            logger.info("明细" + pkValue + "关联发票: " + invoiceHeadIds);
            if (invoiceHeadIds.size() < 1) {
                logger.info(pkValue + "发票行<1不更新");
                continue;
            }
            // The relation kind is tested in a fixed order: itemIsOne2One, then itemIsOne2N, then
            // itemIsN2One, each only if the previous one failed. A row matching none of them is
            // skipped.
            boolean isOne2One = OffsetUtils.itemIsOne2One(view, model, invoiceHeadIds);
            boolean isN2One = false;
            boolean isOne2N = false;
            if (!isOne2One) {
                isOne2N = OffsetUtils.itemIsOne2N(view, model, invoiceHeadIds);
                if (!isOne2N) {
                    isN2One = OffsetUtils.itemIsN2One(view, model, invoiceHeadIds);
                }
            }
            if (!isOne2One && !isN2One && !isOne2N) {
                continue;
            }
            // This value is replaced, for each invoice, by the aggregated flag of that invoice's
            // linked rows before it is used.
            Boolean offset = itemEntity.getBoolean("offset");
            for (int i = 0; i < invoiceEntry.size(); i++) {
                Long invoiceObjID = (Long) invoiceEntry.get(i).getPkValue();
                if (!invoiceHeadIds.contains(invoiceObjID)) {
                    continue;
                }
                Set<Long> itemIds = relationMapping.get(invoiceObjID);
                // Invoices with no linked rows in the mapping are passed over here.
                if (CollectionUtils.isEmpty(itemIds)) {
                    continue;
                }
                Map<String, Object> itemsOffsetInfoMap = OffsetUtils.getExpenseItemsOffsetInfoMap(model, itemIds, type);
                if (MapUtils.isEmpty(itemsOffsetInfoMap)) {
                    continue;
                }
                boolean curInvoiceOffset = isInvoiceOffset(model, invoiceObjID);
                offset = (boolean) itemsOffsetInfoMap.get("offset");
                // The invoice counts as offset only when the aggregated row flag, the invoice's
                // own items and the organisation all allow it.
                boolean invoiceOffset = offset && curInvoiceOffset && isOrgOffset;
                if (invoiceOffset) { // 抵扣
                    if (isOne2One || isN2One) {
                        model.setValue("offset_invoice", true, i);
                        model.setValue("offsetamount", itemsOffsetInfoMap.get("deductibletax"), i);
                        model.setValue("inoutamount", itemsOffsetInfoMap.get("iteminoutamount"), i);
                    } else if (isOne2N) {
                        model.setValue("offset_invoice", true, i);
                        model.setValue("offsetamount", OffsetUtils.invoiceOffsetAmount(model, invoiceObjID), i);
                        model.setValue("inoutamount", BigDecimal.ZERO, i);
                    }
                } else if (isOrgOffset) { //是否抵扣
                    // The counted-in switch is read again here instead of reusing importTaxAmount;
                    // both come from the same cost company.
                    if (curInvoiceOffset || KingdeeInvoiceCloudConfig.isNonOffsetImportTaxAmount(ErCommonUtils.getPk(costcompany))) {
                        // In this branch one-to-one and many-to-one still copy deductibletax from
                        // the rows as the offset amount, while the one-to-many case writes only
                        // when the aggregated flag is false.
                        if (isOne2One || isN2One) {
                            model.setValue("offset_invoice", false, i);
                            model.setValue("offsetamount", itemsOffsetInfoMap.get("deductibletax"), i);
                            model.setValue("inoutamount", itemsOffsetInfoMap.get("iteminoutamount"), i);
                        } else if (isOne2N && !offset) {
                            model.setValue("offset_invoice", false, i);
                            model.setValue("offsetamount", BigDecimal.ZERO, i);
                            model.setValue("inoutamount", OffsetUtils.invoiceTaxAmount(model, invoiceObjID), i);
                        }
                    } else {
                        // The invoice does not offset and the counted-in switch is off, so both
                        // amounts are zero.
                        model.setValue("offset_invoice", false, i);
                        model.setValue("offsetamount", BigDecimal.ZERO, i);
                        model.setValue("inoutamount", BigDecimal.ZERO, i);
                    }
                } else { // 单位不抵扣
                    model.setValue("offset_invoice", false, i);
                    model.setValue("offsetamount", BigDecimal.ZERO, i);
                    model.setValue("inoutamount", BigDecimal.ZERO, i);
                }
                // Only one-to-one relations set the linked-to-detail flag, and it is never cleared
                // in this pass.
                if (isOne2One) {
                    model.setValue("islinkagedetail", true, i);
                }
                // Extra logging runs only when the export-log setting is on.
                if (isexportLog) {
                    logger.info("发票信息，offset: " + invoiceOffset + ", offsetAmount：" + model.getValue("offsetamount", i));
                }
                updateInvoiceOffset(view, i);
            }
        }
        // 是否不抵扣增值税计入
        boolean isNonOffsetImportTaxAmout = KingdeeInvoiceCloudConfig.isNonOffsetImportTaxAmount(ErCommonUtils.getPk(costcompany));
        // 手动匹配时，刷新未关联费用明细的发票
        if (!autoInvoice) {
            for (int i = 0; i < invoiceEntry.size(); i++) {
                DynamicObject invoiceInfo = invoiceEntry.get(i);
                Long invoiceHeadId = (Long) invoiceInfo.getPkValue();
                if (!relationMapping.containsKey(invoiceHeadId)) {
                    boolean invoiceOffset = isInvoiceOffset(model, invoiceHeadId);
                    BigDecimal invoiceTaxAmount = OffsetUtils.invoiceTaxAmount(model, invoiceHeadId);
                    BigDecimal offsetAmount = OffsetUtils.invoiceOffsetAmount(model, invoiceHeadId);
                    if (isOrgOffset) {// 是否抵扣
                        model.setValue("offset_invoice", invoiceOffset, i);
                        model.setValue("offsetamount", offsetAmount, i);
                        // The in-out amount is the part of the invoice tax that is not offset.
                        // Example: tax 13 with offset 13 gives 0. Tax 13 with no offsetting items
                        // gives 13 when the counted-in switch is on and 0 otherwise.
                        if (isNonOffsetImportTaxAmout || invoiceOffset) {
                            model.setValue("inoutamount", invoiceTaxAmount.subtract(offsetAmount), i);
                        } else {
                            model.setValue("inoutamount", BigDecimal.ZERO, i);
                        }
                    } else { // 单位不抵扣
                        model.setValue("offset_invoice", false, i);
                        model.setValue("offsetamount", BigDecimal.ZERO, i);
                        // With organisation offset off, the whole invoice tax counts as in-out
                        // only when the counted-in switch is on.
                        if (importTaxAmount) {
                            model.setValue("inoutamount", invoiceTaxAmount, i);
                        } else {
                            model.setValue("inoutamount", BigDecimal.ZERO, i);
                        }

                    }
                    updateInvoiceOffset(view, i);
                }
            }
        }
        // Ends the init mode opened before the loop, covering every write in this method.
        model.endInit();
    }

    /**
     * 判断是否抵扣(存在数据时)
     *
     * @param bill 单据对象
     * @param invoiceHeadId 发票ID
     * @return boolean
     */
    public static boolean isInvoiceOffset(DynamicObject bill, Long invoiceHeadId) {
        // Keeps the items of one invoice head. The result is true if any of them is flagged, and
        // false for a head with no items.
        Stream<DynamicObject> objectStream = bill .getDynamicObjectCollection("invoiceitementry").stream()
            .filter(v -> Objects.equals(invoiceHeadId, v.getLong("invoiceheadentryid")));
        return isInvoiceOffset(objectStream);
    }

    /**
     * 判断是否抵扣
     *
     * @param model IFormView.model
     * @param invoiceHeadId Long
     * @return boolean
     */
    public static boolean isInvoiceOffset(IDataModel model, Long invoiceHeadId) {
        // Same test as the data-package overload, over the model's current invoice items.
        Stream<DynamicObject> objectStream = model.getEntryEntity("invoiceitementry").stream()
            .filter(v -> Objects.equals(invoiceHeadId, v.getLong("invoiceheadentryid")));
        return isInvoiceOffset(objectStream);
    }

    /**
     * 判断是否抵扣
     *
     * @param model IFormView.model
     * @param invoiceHeadIds Set<Long>
     * @return boolean
     */
    public static boolean isInvoiceOffset(IDataModel model, Set<Long> invoiceHeadIds) {
        // Checks all items of several heads together, so a single flagged item in any of them
        // gives true.
        Stream<DynamicObject> objectStream = model.getEntryEntity("invoiceitementry").stream().filter(v -> invoiceHeadIds.contains(v.getLong("invoiceheadentryid")));
        return isInvoiceOffset(objectStream);
    }

    /**
     * 刷新发票抵扣信息
     *
     * @param view IFormView
     * @param rowIndex 行索引
     */
    public static void updateInvoiceOffset(IFormView view, int rowIndex) {
        // Redraws the four invoice fields of one row, which is needed after writes made in init
        // mode.
        view.updateView("offset_invoice", rowIndex);
        view.updateView("inoutamount", rowIndex);
        view.updateView("offsetamount", rowIndex);
        view.updateView("islinkagedetail", rowIndex);
    }

    /**
     * 刷新主表发票抵扣金额合计
     *
     * @param model IDataModel
     */
    @Deprecated
    public static void setHeadSumOffsetAmount(IDataModel model) {
        // Sums offsetamount over every invoice row of the data entity. With no invoice rows the
        // sum is zero.
        if (model.getProperty("invoiceoffsetamount") != null) {
            BigDecimal invoiceOffsetAmount = model
                    .getDataEntity(true)
                    .getDynamicObjectCollection("invoiceentry")
                    .stream()
                    .map(v -> v.getBigDecimal("offsetamount"))
                    .reduce((a1, a2) -> a1.add(a2))
                    .orElse(BigDecimal.ZERO);
            model.setValue("invoiceOffsetAmount", invoiceOffsetAmount);
        }
    }

    /**
     * 刷新明细抵扣信息
     *
     * @param view IFormView
     */
    @SdkDeprecated
    public static void updateItemOffset(IFormView view) {
        // Redraws the offset fields for as many rows as the current bill's expense collection
        // holds. For trip bills, the focused trip row picks that collection.
        DynamicObject dataEntity = view.getModel().getDataEntity(true);
        String entityId = dataEntity.getDynamicObjectType().getName();
        if (ErEntityTypeUtils.isDailyReimburseBill(entityId)) {
            DynamicObjectCollection coll = BillExpenseInfoFildKeyType.DailyReimburse.getExpenseEntryEntities(dataEntity, 0);
            updateItemOffset(view, coll.size());
        } else if (ErEntityTypeUtils.isPublicReimburseBill(entityId)) {
            DynamicObjectCollection coll = BillExpenseInfoFildKeyType.PublicReimburse.getExpenseEntryEntities(dataEntity, 0);
            updateItemOffset(view, coll.size());
        } else if (ErEntityTypeUtils.isTripReimburseBill(entityId)) {
            int index = view.getModel().getEntryCurrentRowIndex("tripentry");
            DynamicObjectCollection coll = BillExpenseInfoFildKeyType.TripReimburse.getExpenseEntryEntities(dataEntity, index);
            updateItemOffset(view, coll.size());
        }
    }

    /**
     * 刷新明细抵扣信息
     *
     * @param view IFormView
     * @param size 数量
     */
    public static void updateItemOffset(IFormView view, int size) {
        // Row positions start at 0 and run up to size, so size must not exceed the row count of
        // the entry being redrawn.
        for (int rowIndex = 0; rowIndex < size; rowIndex++) {
            view.updateView("offset", rowIndex);
            view.updateView("deductibletax", rowIndex);
            view.updateView("iteminoutamount", rowIndex);
        }
    }

    /**
     * 判断费用明细关联的发票是否抵扣
     *
     * @param bill 单据数组
     * @param entryId 明细entryId
     * @param view IFormView
     * @return boolean
     */
    public static boolean getExpenseRowMapInvoicesOffset(DynamicObject bill, Long entryId, IFormView view) {
        DynamicObjectCollection invoiceItemEntry = bill.getDynamicObjectCollection("invoiceitementry");
        boolean autoInvoice = false;
        if (bill.containsProperty("automapinvoice")) {
            autoInvoice = bill.getBoolean("automapinvoice");
        }
        // In automatic mode, offset is judged from the invoice items that point at the expense row
        // through itementryid.
        if (autoInvoice) {
            String entryKey;
            if (ErEntityTypeUtils.isTripReimburseBill(view.getEntityId())) {
                entryKey = "entryentity";
            } else {
                entryKey = "expenseentryentity";
            }
            DynamicObjectCollection expenseEntry = view.getModel().getEntryEntity(entryKey);
            // A row split from another row is marked invoicefromparent and holds its source row id
            // in splitline. Items are looked up by that source id instead. Example: row 200 with
            // splitline "100" is checked against items whose itementryid is 100.
            List<Long> parentPkValues = expenseEntry.stream().filter(item -> item.getBoolean("invoicefromparent")
                        && entryId.equals(item.getPkValue()))
                    .map(item -> Long.valueOf(item.getString("splitline")))
                    .collect(Collectors.toList());
            Long pkValue = CollectionUtils.isEmpty(parentPkValues) ? entryId : parentPkValues.get(0);
            Stream<DynamicObject> objectStream = invoiceItemEntry.stream().filter(v -> Objects.equals(pkValue, v.getLong("itementryid")));
            return isInvoiceOffset(objectStream);
        }

        // In manual mode, the row is mapped to invoice heads and every item of those heads is
        // checked.
        Set<Long> invoiceIds = InvoiceUtils.nonAutoMapInvoiceMappingInfo(bill).get(entryId);
        logger.info("getExpenseRowMapInvoicesOffset invoiceIds:" + invoiceIds + "  invoiceItemEntry:" + invoiceItemEntry.size());
        // The notification does not stop the check; with no items, the result below is false.
        if (invoiceItemEntry.isEmpty()) {
            view.showErrorNotification(ResManager.loadKDString("发票来源为发票云，但没有关联发票的明细数据，请检查。",
                    "InvoiceOffsetUtils_0",
                    "fi-er-business",
                    new Object[0]));
        }
        // With no mapping entry for the row, the user is told and the row counts as not offset.
        if (invoiceIds == null) {
            view.showErrorNotification(ResManager.loadKDString("未找到费用明细关联的发票明细。",
                    "InvoiceOffsetUtils_1",
                    "fi-er-business",
                    new Object[0]));
            return false;
        }
        Stream<DynamicObject> objectStream = invoiceItemEntry.stream().filter(v -> invoiceIds.contains(v.getLong("invoiceheadentryid")));
        return isInvoiceOffset(objectStream);
    }

    /**
     * 判断费用明细关联的发票是否抵扣
     *
     * @param model 单据数据model
     * @param entryId 分录id
     * @param view 展示页面
     * @return 是否抵扣
     */
    public static boolean getExpenseRowMapInvoicesOffset(IDataModel model, Long entryId, IFormView view) {
        DynamicObjectCollection invoiceItemEntry = model.getEntryEntity("invoiceitementry");
        // With no invoice items there is nothing to check, so false is returned before any mapping
        // is read.
        if (invoiceItemEntry.isEmpty()) {
            return false;
        }
        // The automatic path requires the field to exist and be true. Otherwise the manual mapping
        // from InvoiceUtils2's cache is used.
        if (model.getProperty("automapinvoice") != null && (Boolean) model.getValue("automapinvoice")) {
            String entryKey;
            if (ErEntityTypeUtils.isTripReimburseBill(view.getEntityId())) {
                entryKey = "entryentity";
            } else {
                entryKey = "expenseentryentity";
            }
            // Rows are read from the view's model; a split row is resolved to its source row as in
            // the data-package overload.
            DynamicObjectCollection expenseEntry = view.getModel().getEntryEntity(entryKey);
            List<Long> parentPkValues = expenseEntry.stream().filter(item -> item.getBoolean("invoicefromparent")
                            && entryId.equals(item.getPkValue()))
                    .map(item -> Long.valueOf(item.getString("splitline")))
                    .collect(Collectors.toList());
            Long pkValue = CollectionUtils.isEmpty(parentPkValues) ? entryId : parentPkValues.get(0);
            Stream<DynamicObject> objectStream = invoiceItemEntry.stream().filter(v -> Objects.equals(pkValue, v.getLong("itementryid")));
            return isInvoiceOffset(objectStream);
        }
        // The manual mapping is taken from the cache under a fixed key rather than rebuilt from
        // the bill.
        Set<Long> invoiceIds = InvoiceUtils2.nonAutoMapInvoiceMappingInfoCache(model, "nonAutoMapInvoiceMappingInfo").get(entryId);
        logger.info("getExpenseRowMapInvoicesOffset invoiceIds:" + invoiceIds + "  invoiceItemEntry:" + invoiceItemEntry.size());
        if (invoiceItemEntry.isEmpty()) {
            view.showErrorNotification(ResManager.loadKDString("发票来源为发票云，但没有关联发票的明细数据，请检查。",
                    "InvoiceOffsetUtils_0",
                    "fi-er-business",
                    new Object[0]));
        }
        if (invoiceIds == null) {
            view.showErrorNotification(ResManager.loadKDString("未找到费用明细关联的发票明细。",
                    "InvoiceOffsetUtils_1",
                    "fi-er-business",
                    new Object[0]));
            return false;
        }
        Stream<DynamicObject> objectStream = invoiceItemEntry.stream().filter(v -> invoiceIds.contains(v.getLong("invoiceheadentryid")));
        return isInvoiceOffset(objectStream);
    }

    /**
     * 判断关联发票是否有抵扣
     *
     * @param invoiceItemCollection 发票明细数据集合
     * @return 有一条及以上抵扣/都不抵扣
     */
    public static boolean isInvoiceOffset(Collection<DynamicObject> invoiceItemCollection) {
        // A null collection counts as not offset. An empty one also gives false, because anyMatch
        // finds nothing.
        if (invoiceItemCollection == null) {
            return false;
        }
        return isInvoiceOffset(invoiceItemCollection.stream());
    }

    /**
     * 判断关联发票是否有抵扣
     *
     * @param invoiceItemStream 发票明细数据集合
     * @return 有一条及以上抵扣/都不抵扣
     */
    public static boolean isInvoiceOffset(Stream<DynamicObject> invoiceItemStream) {
        if (invoiceItemStream == null) {
            return false;
        }
        // The configuration chooses between the two offset flag fields on an invoice item, and
        // every method below makes the same choice.
        boolean invoicesCredits = ErStdConfig.getInvoicesCredits();
        if (invoicesCredits) {
            return invoiceItemStream.anyMatch(item -> item.getBoolean("invoiceitemoffset"));
        } else {
            return invoiceItemStream.anyMatch(item -> item.getBoolean("invoicecloudoffset"));
        }
    }

    /**
     * 判断发票明细是否抵扣
     *
     * @param invoiceItem 发票明细数据
     * @return true 抵扣/false 不抵扣
     */
    public static boolean isInvoiceItemOffset(DynamicObject invoiceItem) {
        // A null item counts as not offset.
        if (invoiceItem == null) {
            return false;
        }
        boolean invoicesCredits = ErStdConfig.getInvoicesCredits();
        if (invoicesCredits) {
            return invoiceItem.getBoolean("invoiceitemoffset");
        } else {
            return invoiceItem.getBoolean("invoicecloudoffset");
        }
    }

    /**
     * 判断发票明细是否全都抵扣
     *
     * @param invoiceItemCollection 发票明细数据集合
     * @return true 都抵扣/不抵扣
     */
    public static boolean isInvoiceItemAllOffset(Collection<DynamicObject> invoiceItemCollection) {
        // A null collection gives false, but an empty collection gives true, because allMatch over
        // no items is true.
        if (invoiceItemCollection == null) {
            return false;
        }
        boolean invoicesCredits = ErStdConfig.getInvoicesCredits();
        if (invoicesCredits) {
            return invoiceItemCollection.stream().allMatch(item -> item.getBoolean("invoiceitemoffset"));
        } else {
            return invoiceItemCollection.stream().allMatch(item -> item.getBoolean("invoicecloudoffset"));
        }
    }

    /**
     * 判断指定发票的明细是否全都抵扣
     *
     * @param invoiceItemCollection 发票明细数据集合
     * @param invoiceEntryIds       发票主键ids
     * @return true 都抵扣/不抵扣
     */
    public static boolean isInvoiceItemAllOffset(Collection<DynamicObject> invoiceItemCollection, Collection<Long> invoiceEntryIds) {
        // Items of other heads are ignored. If no item remains, the result is true.
        if (invoiceItemCollection == null || invoiceEntryIds == null) {
            return false;
        }
        boolean invoicesCredits = ErStdConfig.getInvoicesCredits();
        if (invoicesCredits) {
            return invoiceItemCollection.stream().filter(item -> invoiceEntryIds.contains(item.get("invoiceheadentryid"))).allMatch(item -> item.getBoolean("invoiceitemoffset"));
        } else {
            return invoiceItemCollection.stream().filter(item -> invoiceEntryIds.contains(item.get("invoiceheadentryid"))).allMatch(item -> item.getBoolean("invoicecloudoffset"));
        }
    }

    /**
     * 判断指定发票是否全都抵扣
     *
     * @param invoiceItemCollection 发票明细数据集合
     * @param invoiceEntryIds       发票主键ids
     * @return true 全都抵扣/不抵扣
     */
    public static boolean isInvoiceAllOffset(Collection<DynamicObject> invoiceItemCollection, Collection<Long> invoiceEntryIds) {
        // Performs the same test as the head-filtered isInvoiceItemAllOffset: true only when every
        // item of the given heads carries the configured flag.
        if (invoiceItemCollection == null || invoiceEntryIds == null) {
            return false;
        }
        boolean invoicesCredits = ErStdConfig.getInvoicesCredits();
        if (invoicesCredits) {
            return invoiceItemCollection.stream().filter(item -> invoiceEntryIds.contains(item.get("invoiceheadentryid"))).allMatch(item -> item.getBoolean("invoiceitemoffset"));
        } else {
            return invoiceItemCollection.stream().filter(item -> invoiceEntryIds.contains(item.get("invoiceheadentryid"))).allMatch(item -> item.getBoolean("invoicecloudoffset"));
        }
    }

    /**
     * 判断发票是否有一条及以上抵扣
     *
     * @param invoiceItemStream 发票明细数据集合
     * @return true 有/false 没有
     */
    public static boolean getInvoiceOffset(Stream<DynamicObject> invoiceItemStream) {
        // Performs the same any-match test as the stream-based isInvoiceOffset.
        if (invoiceItemStream == null) {
            return false;
        }
        boolean invoicesCredits = ErStdConfig.getInvoicesCredits();
        if (invoicesCredits) {
            return invoiceItemStream.anyMatch(item -> item.getBoolean("invoiceitemoffset"));
        } else {
            return invoiceItemStream.anyMatch(item -> item.getBoolean("invoicecloudoffset"));
        }
    }

    /**
     * 判断发票明细是否抵扣
     *
     * @param invoiceItem 发票明细数据
     * @return true 抵扣/不抵扣
     */
    public static boolean getInvoiceItemOffset(DynamicObject invoiceItem) {
        // Performs the same flag read as isInvoiceItemOffset.
        if (invoiceItem == null) {
            return false;
        }
        boolean invoicesCredits = ErStdConfig.getInvoicesCredits();
        if (invoicesCredits) {
            return invoiceItem.getBoolean("invoiceitemoffset");
        } else {
            return invoiceItem.getBoolean("invoicecloudoffset");
        }
    }

    /**
     * 获取抵扣的发票明细
     *
     * @param invoiceItemCollection 发票明细数据集合
     * @return 抵扣的发票明细
     */
    public static Stream<DynamicObject> getOffsetInvoiceItem(Collection<DynamicObject> invoiceItemCollection) {
        // Returns a lazy stream over the collection. The flag field is fixed when the method is
        // called, and a null collection gives an empty stream.
        if (invoiceItemCollection == null) {
            return Stream.empty();
        }
        boolean invoicesCredits = ErStdConfig.getInvoicesCredits();
        if (invoicesCredits) {
            return invoiceItemCollection.stream().filter(v -> v.getBoolean("invoiceitemoffset"));
        } else {
            return invoiceItemCollection.stream().filter(v -> v.getBoolean("invoicecloudoffset"));
        }
    }

    /**
     * 获取指定发票下抵扣的发票明细
     *
     * @param invoiceItemCollection 发票明细数据集合
     * @param invoiceHeadId         发票id
     * @return 抵扣的发票明细
     */
    public static Stream<DynamicObject> getOffsetInvoiceItem(Collection<DynamicObject> invoiceItemCollection, Long invoiceHeadId) {
        // Objects.equals compares the given id with the raw field value, so the id's boxed type
        // must match the stored value's type for items to be kept.
        if (invoiceItemCollection == null) {
            return Stream.empty();
        }
        boolean invoicesCredits = ErStdConfig.getInvoicesCredits();
        if (invoicesCredits) {
            return invoiceItemCollection.stream().filter(v -> Objects.equals(invoiceHeadId, v.get("invoiceheadentryid")) && v.getBoolean("invoiceitemoffset"));
        } else {
            return invoiceItemCollection.stream().filter(v -> Objects.equals(invoiceHeadId, v.get("invoiceheadentryid")) && v.getBoolean("invoicecloudoffset"));
        }
    }

    /**
     * 获取指定发票下抵扣的发票明细
     *
     * @param invoiceItemCollection 发票明细数据集合
     * @param invoiceHeadIds        发票id
     * @return 抵扣的发票明细
     */
    public static Stream<DynamicObject> getOffsetInvoiceItem(Collection<DynamicObject> invoiceItemCollection, Collection<Long> invoiceHeadIds) {
        // invoiceHeadIds must be non-null; only the collection is checked for null.
        if (invoiceItemCollection == null) {
            return Stream.empty();
        }
        boolean invoicesCredits = ErStdConfig.getInvoicesCredits();
        if (invoicesCredits) {
            return invoiceItemCollection.stream().filter(v -> invoiceHeadIds.contains(v.get("invoiceheadentryid")) && v.getBoolean("invoiceitemoffset"));
        } else {
            return invoiceItemCollection.stream().filter(v -> invoiceHeadIds.contains(v.get("invoiceheadentryid")) && v.getBoolean("invoicecloudoffset"));
        }
    }

    /**
     * 获取未抵扣的发票明细
     *
     * @param invoiceItemCollection 发票明细数据集合
     * @return 未抵扣的发票明细
     */
    public static Stream<DynamicObject> getNotOffsetInvoiceItem(Collection<DynamicObject> invoiceItemCollection) {
        // Keeps the items without the configured flag, the complement of getOffsetInvoiceItem on
        // the same collection.
        if (invoiceItemCollection == null) {
            return Stream.empty();
        }
        boolean invoicesCredits = ErStdConfig.getInvoicesCredits();
        if (invoicesCredits) {
            return invoiceItemCollection.stream().filter(v -> !v.getBoolean("invoiceitemoffset"));
        } else {
            return invoiceItemCollection.stream().filter(v -> !v.getBoolean("invoicecloudoffset"));
        }
    }

    /**
     * 获取抵扣的发票明细
     *
     * @param invoiceItemStream 发票明细数据集合
     * @return 抵扣的发票明细
     */
    public static Stream<DynamicObject> getOffsetInvoiceItem(Stream<DynamicObject> invoiceItemStream) {
        // Filters the given stream in place, and that stream can then be consumed only once by the
        // caller.
        if (invoiceItemStream == null) {
            return Stream.empty();
        }
        boolean invoicesCredits = ErStdConfig.getInvoicesCredits();
        if (invoicesCredits) {
            return invoiceItemStream.filter(v -> v.getBoolean("invoiceitemoffset"));
        } else {
            return invoiceItemStream.filter(v -> v.getBoolean("invoicecloudoffset"));
        }
    }

    /**
     * 获取未抵扣的发票明细
     *
     * @param invoiceItemStream 发票明细数据集合
     * @return 未抵扣的发票明细
     */
    public static Stream<DynamicObject> getNotOffsetInvoiceItem(Stream<DynamicObject> invoiceItemStream) {
        // Keeps the items without the configured flag from the given stream.
        if (invoiceItemStream == null) {
            return Stream.empty();
        }
        boolean invoicesCredits = ErStdConfig.getInvoicesCredits();
        if (invoicesCredits) {
            return invoiceItemStream.filter(v -> !v.getBoolean("invoiceitemoffset"));
        } else {
            return invoiceItemStream.filter(v -> !v.getBoolean("invoicecloudoffset"));
        }
    }

    /**
     * 刷新费用明细金额及指定发票的抵扣税额和单据内金额
     *
     * @param view IFormView
     * @param invoiceEntryIds List<Long>
     * @param type BillExpenseInfoFildKeyType
     */
    public static void refreshAllInvoiceOffsetAndOutAmount(IFormView view, List<Long> invoiceEntryIds, BillExpenseInfoFildKeyType type) {
        IDataModel model = view.getModel();
        DynamicObject dataEntity = model.getDataEntity();
        // For daily and public bills, the single expense collection is stored under key -1, and
        // that key is then passed as parentIndex.
        DynamicObjectCollection expenses = type.getExpenseEntryEntities(dataEntity, 0);
        Map<Integer, DynamicObjectCollection> tripMap = new HashMap<>(16);
        tripMap.put(-1, expenses);
        if (BillExpenseInfoFildKeyType.TripReimburse == type) {
            // Trip bills replace the whole map with the one returned by
            // BillOfInvoice.TripReimburseBill, whose keys serve as parent indexes.
            tripMap = BillOfInvoice.TripReimburseBill.getExpenseEntryEntities(dataEntity);
        }
        // Stops when there are no collections or every collection is empty.
        if (tripMap.isEmpty() || tripMap.values().stream().allMatch(m -> CollectionUtils.isEmpty(m))) {
            logger.info("费用明细分录为空");
            return;
        }
        DynamicObject costcompany = null;
        if (dataEntity.getDynamicObjectType().getProperty("costcompany") != null) {
            costcompany = (DynamicObject) model.getValue("costcompany");
        }
        DynamicObject company = null;
        if (dataEntity.getDynamicObjectType().getProperty("company") != null) {
            company = (DynamicObject) model.getValue("company");
        }
        boolean isOrgOffset = deductibleOfTaxPayer(ErCommonUtils.getPk(company), ErCommonUtils.getPk(costcompany));
        boolean importTaxAmount = KingdeeInvoiceCloudConfig.isNonOffsetImportTaxAmount(ErCommonUtils.getPk(costcompany));
        // 是否自动匹配发票
        Boolean autoInvoice = (Boolean) model.getValue("automapinvoice");
        Map<Long, Set<Long>> relationMapping;
        if (autoInvoice) {
            relationMapping = InvoiceUtils2.autoMapItemMappingInfoCache(view, model, "autoMapItemMappingInfo");
        } else {
            relationMapping = InvoiceUtils2.nonAutoMapItemMappingInfoCache(view, model, "nonAutoMapItemMappingInfo");
        }
        DynamicObjectCollection invoiceEntry = model.getEntryEntity("invoiceentry");

        // 发票联动参数是否开启
        boolean invoiceCloudDeductible = ErStdConfig.getInvoiceCloudDeductible();

        // Init mode covers the row amount update, the invoice refresh and the unlinked-invoice
        // pass; each written invoice row is redrawn explicitly.
        model.beginInit();
        for (Map.Entry<Integer, DynamicObjectCollection> entry : tripMap.entrySet()) {
            int parentIndex = entry.getKey();
            DynamicObjectCollection expenseEntry = entry.getValue();
            for (int index = 0; index < expenseEntry.size(); index++) {
                // Every expense row of every collection has its in-out amount recomputed before
                // the invoice step.
                AmountChangeUtil.updateInOutAmount(model, index, parentIndex, ChangeField.All);
            }
        }
        if (invoiceCloudDeductible) {
            // Only the given invoices are refreshed from their linked rows, and only when invoice
            // linkage is on.
            refreshInvoiceOffsetAndOutAmount(view,  new HashSet<>(invoiceEntryIds), type);
        }
        // In manual mode, unlinked invoices get the same own-data refresh as in the parent-index
        // overload.
        if (!autoInvoice) {
            for (int i = 0; i < invoiceEntry.size(); i++) {
                DynamicObject invoiceInfo = invoiceEntry.get(i);
                Long invoiceHeadId = (Long) invoiceInfo.getPkValue();
                if (!relationMapping.containsKey(invoiceHeadId)) {
                    boolean invoiceOffset = isInvoiceOffset(model, invoiceHeadId);
                    BigDecimal invoiceTaxAmount = OffsetUtils.invoiceTaxAmount(model, invoiceHeadId);
                    BigDecimal offsetAmount = OffsetUtils.invoiceOffsetAmount(model, invoiceHeadId);
                    if (isOrgOffset) {
                        model.setValue("offset_invoice", invoiceOffset, i);
                        model.setValue("offsetamount", offsetAmount, i);
                        // Example: tax 13 and offset amount 5 give an in-out amount of 8 when the
                        // counted-in switch is on or the invoice offsets.
                        if (importTaxAmount || invoiceOffset) {
                            model.setValue("inoutamount", invoiceTaxAmount.subtract(offsetAmount), i);
                        } else {
                            model.setValue("inoutamount", BigDecimal.ZERO, i);
                        }
                    } else {
                        model.setValue("offset_invoice", false, i);
                        model.setValue("offsetamount", BigDecimal.ZERO, i);
                        if (importTaxAmount) {
                            model.setValue("inoutamount", invoiceTaxAmount, i);
                        } else {
                            model.setValue("inoutamount", BigDecimal.ZERO, i);
                        }
                    }
                    updateInvoiceOffset(view, i);
                }
            }
        }
        // Closes the init mode opened before the row pass.
        model.endInit();
    }
}
