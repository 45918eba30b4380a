/*
 * Turns each invoice item in the shared InvoiceContext into its own expense entry, except that,
 * when the standard config enables it, items sharing a grouping key with any item whose excluded
 * amount is zero or below are merged into one entry per key. process looks up tax-classification
 * ids by goods code and splits the items into single-item and merged groups. It hands each group
 * to genExpenseEntryBOByInvoiceItemBO, which fills dates, offset flags, tax rate, amounts and
 * invoice numbers. Each entry is appended to the context's expense-entry list and set on its
 * items, and then the inherited updateLinkDetail runs.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.mergeInvoiceService;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.invoicecloud.kingdee.InvoiceTypeEnum;
import kd.fi.er.business.invoicecloud.util.InvoiceTypeUtils;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.constant.StdConfigConstant;
import kd.fi.er.common.model.invoice.bo.ExpenseEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 不合并
 *
 */
public class NoMergeInvoiceServiceImpl extends MergeInvoiceService {
    /**
     * Entity name passed to ORM.genLongId, so every generated expense entry gets an id from that
     * entity's sequence.
     */
    private String entityName;

    /**
     * Takes the use-expense-date flag from the context's invoice config; the model must be the
     * bill model, because a head-dated entry reads its "bizdate" value from it.
     */
    public NoMergeInvoiceServiceImpl(InvoiceContext invoiceContext,
                                     String entityNameForExpenseItem, IDataModel model) {
        super(invoiceContext);
        this.entityName = entityNameForExpenseItem;
        super.setModel(model);
        this.setUseExpenseDate(invoiceContext.getInvoiceConfig().isUseExpenseDate());
    }

    /**
     * Same as the main constructor, but the use-expense-date flag is supplied by the caller
     * instead of being read from the invoice config.
     */
    @Deprecated
    public NoMergeInvoiceServiceImpl(InvoiceContext invoiceContext,
                                     String entityNameForExpenseItem, IDataModel model, boolean useExpenseDate) {
        super(invoiceContext);
        this.entityName = entityNameForExpenseItem;
        super.setModel(model);
        this.setUseExpenseDate(useExpenseDate);
    }

    @Override
    public void process() {
        // The context's item list is read here, and the context's expense-entry list is appended
        // to below, so the context must already hold the items before process is called.
        List<InvoiceItemEntryBO> invoiceItemEntryBOs = invoiceContext.getInvoiceItemEntryBOs();

        // 加载税收分类编码mergeCode与id的map
        Set<String> goodCodeSet = invoiceItemEntryBOs.stream().map(invoiceItemEntry -> invoiceItemEntry.getGoodsCode()).collect(Collectors.toSet());
        // Maps each loaded record's mergecode to its id; a goods code with no match is later given
        // tax code id 0.
        Map<Object, DynamicObject> taxClassCodeDOs = BusinessDataServiceHelper.loadFromCache("er_taxclasscode",
                "id, mergecode", new QFilter[]{new QFilter("mergecode", "in", goodCodeSet)});
        // 合并编码与id 的map
        HashMap<String, Long> mergeCodeToIds = new HashMap<>();
        taxClassCodeDOs.forEach((k, v) -> mergeCodeToIds.put(v.getString("mergecode"), Long.valueOf(k.toString())));

        // 负数明细按分组键合并为一行
        Set<NegtiveInvoiceItemKey> negtiveInvoiceItemKeys = invoiceItemEntryBOs.stream().filter(invoiceItemBO -> ErStdConfig.isMergeNegtiveInvoiceItem() && invoiceItemBO.getExcludeAmount().compareTo(BigDecimal.ZERO) <= 0)
                .map(invoiceItemBO -> genNegtiveGroupBy(invoiceItemBO)).collect(Collectors.toSet());
        List<InvoiceItemEntryBO> negtiveInvoiceItemEntryBO = Lists.newArrayList();
        // The key is rebuilt for every item, not only the non-positive ones, so a positive item
        // whose key equals a non-positive item's key also lands in the merged list. For example, a
        // line of 100 and a discount line of -10 with the same goods code, type, expense item,
        // rate and serial number become one entry.
        for (InvoiceItemEntryBO invoiceItemBO : invoiceItemEntryBOs) {
            NegtiveInvoiceItemKey groupKey = genNegtiveGroupBy(invoiceItemBO);
            if (negtiveInvoiceItemKeys.contains(groupKey)) {
                negtiveInvoiceItemEntryBO.add(invoiceItemBO);
                continue;
            }
            // Each item outside the merged groups becomes exactly one expense entry wrapped in a
            // singleton list.
            Long taxCodeId = mergeCodeToIds.getOrDefault(groupKey.getGoodCode(), 0L);
            ExpenseEntryBO expenseEntryBO = genExpenseEntryBOByInvoiceItemBO(groupKey, Collections.singletonList(invoiceItemBO), taxCodeId);
            invoiceItemBO.setExpenseEntryBO(expenseEntryBO);
            invoiceContext.getExpenseEntryBOs().add(expenseEntryBO);
        }

        if (!negtiveInvoiceItemEntryBO.isEmpty()) {
            // groupingBy relies on NegtiveInvoiceItemKey equality, so rates such as 0.13 and 0.130
            // fall into the same group.
            Map<NegtiveInvoiceItemKey, List<InvoiceItemEntryBO>> keyToInvoiceItemEntryBOs = negtiveInvoiceItemEntryBO.stream().collect(
                    Collectors.groupingBy(invoiceItemBO -> genNegtiveGroupBy(invoiceItemBO))
            );
            keyToInvoiceItemEntryBOs.forEach((groupKey, invoiceItems) -> {
                Long taxCodeId = mergeCodeToIds.getOrDefault(groupKey.getGoodCode(), 0L);
                ExpenseEntryBO expenseEntryBO = genExpenseEntryBOByInvoiceItemBO(groupKey, invoiceItems, taxCodeId);
                invoiceItems.forEach(invoiceItem -> invoiceItem.setExpenseEntryBO(expenseEntryBO));
                invoiceContext.getExpenseEntryBOs().add(expenseEntryBO);
            });
        }
        // Runs only after every entry has been added to the context, so the inherited link update
        // sees the full list.
        updateLinkDetail();
    }

    /**
     * The serial number comes from the invoice head, so items from different invoices never share
     * a key even when all other fields match.
     */
    private NegtiveInvoiceItemKey genNegtiveGroupBy(InvoiceItemEntryBO invoiceItemBO) {
        NegtiveInvoiceItemKey groupKey = new NegtiveInvoiceItemKey();
        InvoiceEntryBO invoiceHeadBO = invoiceItemBO.getInvoiceEntryBO();
        groupKey.setGoodCode(invoiceItemBO.getGoodsCode());
        groupKey.setInvoiceType(invoiceHeadBO.getInvoiceType());
        groupKey.setItemId(invoiceItemBO.getExpenseItemId());
        groupKey.setTaxRate(invoiceItemBO.getInvoiceItemTaxRate());
        groupKey.setSerialNo(invoiceHeadBO.getSerialNo());
        return groupKey;
    }

    /**
     * Builds one expense entry from a non-empty group of items; the happen date, the currency and
     * the special-invoice amounts read from the group's first item or its distinct invoice heads,
     * so an empty list would fail at get(0).
     */
    private ExpenseEntryBO genExpenseEntryBOByInvoiceItemBO(
            GroupKey groupKey,
            List<InvoiceItemEntryBO> groupedInvoiceItemEntryBOs,
            Long taxClassCodeId) {
        // Distinct invoice heads, used below so that header-level amounts are counted once per
        // invoice even when several of its items share the group.
        List<InvoiceEntryBO> invoiceEntryBOs = groupedInvoiceItemEntryBOs.stream().map(item -> item.getInvoiceEntryBO()).distinct().collect(Collectors.toList());
        boolean invoicesCredits = invoiceContext.getInvoiceConfig().isInvoicesCredits();

        long entryId = ORM.create().genLongId(entityName);

        ExpenseEntryBO expenseEntryBO = new ExpenseEntryBO();
        expenseEntryBO.setEntryId(entryId);
        expenseEntryBO.setExpenseItemId(groupKey.getItemId());
        // The bill's bizdate is used only when the config asks for the head date and the
        // use-expense-date flag is on; otherwise the first item's invoice date is taken.
        if (Objects.equals(invoiceContext.getInvoiceConfig().getExpenseDateValue(), StdConfigConstant.EXPENSE_DATE_VALUE_HEAD) && getUseExpenseDate()) {
            expenseEntryBO.setHappenDate((Date) this.getModel().getValue("bizdate"));
        } else {
            expenseEntryBO.setHappenDate(groupedInvoiceItemEntryBOs.get(0).getInvoiceEntryBO().getInvoiceDate());
        }
        // Summed over distinct invoices with null treated as zero, so two items of one invoice
        // with fee 50 give 50, not 100.
        BigDecimal airportConstructionFeeAmount = groupedInvoiceItemEntryBOs.stream()
                .map(itemBo -> itemBo.getInvoiceEntryBO()).distinct()
                .map(invoiceEntry -> ObjectUtils.defaultIfNull(invoiceEntry.getAirportConstructionFee(), BigDecimal.ZERO))
                .reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        expenseEntryBO.setAirportConstructionFee(airportConstructionFeeAmount);

        Boolean isOffset;
        // The entry counts as offset if any item in the group is; the invoicesCredits setting
        // chooses whether the item's own offset flag or the invoice-cloud flag is consulted.
        if (invoicesCredits) {
            isOffset = groupedInvoiceItemEntryBOs.stream().anyMatch(invoiceItem -> invoiceItem.getInvoiceItemOffset());
        } else {
            isOffset = groupedInvoiceItemEntryBOs.stream().anyMatch(invoiceItem -> invoiceItem.getInvoiceCloudOffset());
        }
        expenseEntryBO.setInvoiceIsOffset(isOffset);
        expenseEntryBO.setIsOffset(isOffset);
        Set<String> set = InvoiceTypeUtils.loadSpecialInvoiceTypes();
        // Special only when every item's invoice type is in the loaded special-type set; one
        // ordinary item makes the whole entry non-special.
        boolean isSpecialInvoice = groupedInvoiceItemEntryBOs.stream().allMatch(invoiceItem -> set.contains(invoiceItem.getInvoiceEntryBO().getInvoiceType()));
        expenseEntryBO.setIsSpecialInvoice(isSpecialInvoice);
        expenseEntryBO.setInvoiceItemEntryVOs(groupedInvoiceItemEntryBOs);
        expenseEntryBO.setTaxClassCodeId(taxClassCodeId);

        // 任取一个非空货物或应税劳务名称
        Optional<InvoiceItemEntryBO> invoiceItemBOWithGoodNameOP = groupedInvoiceItemEntryBOs.stream().filter(invoiceItemBO -> StringUtils.isNotBlank(invoiceItemBO.getGoodsName())).findFirst();
        if (invoiceItemBOWithGoodNameOP.isPresent()) {
            expenseEntryBO.setGoodName(invoiceItemBOWithGoodNameOP.get().getGoodsName());
        } else {
            expenseEntryBO.setGoodName("");
        }
        // Sets drop repeated numbers and codes from items of the same invoice, and the joined
        // order follows set iteration.
        Set<String> invoiceNoList = groupedInvoiceItemEntryBOs.stream().map(itemBo -> itemBo.getInvoiceEntryBO().getInvoiceNo()).collect(Collectors.toSet());
        Set<String> invoiceCodeList = groupedInvoiceItemEntryBOs.stream().map(itemBo -> itemBo.getInvoiceEntryBO().getInvoiceCode()).collect(Collectors.toSet());

        expenseEntryBO.setInvoiceNoUnion(StringUtils.join(invoiceNoList, ","));
        expenseEntryBO.setInvoiceCodeUnion(StringUtils.join(invoiceCodeList, ","));

        // 税率
        Set<BigDecimal> taxRates;
        // When importing non-deductible tax, every item's rate counts; otherwise only rates of
        // offsettable items, chosen by the same invoicesCredits switch as above.
        if (invoiceContext.getInvoiceConfig().isImportNonDeductionTaxAmount()) { // 导入不可抵扣金额
            taxRates = groupedInvoiceItemEntryBOs.stream().map(InvoiceItemEntryBO::getInvoiceItemTaxRate).collect(Collectors.toSet());
        } else {
            Stream<InvoiceItemEntryBO> entryBOStream;
            if (invoiceContext.getInvoiceConfig().isInvoicesCredits()) {
                entryBOStream = groupedInvoiceItemEntryBOs.stream().filter(v -> v.getInvoiceItemOffset());
            } else {
                entryBOStream = groupedInvoiceItemEntryBOs.stream().filter(v -> v.getInvoiceCloudOffset());
            }
            taxRates = entryBOStream.map(invoiceItem -> invoiceItem.getInvoiceItemTaxRate()).collect(Collectors.toSet());
        }
        if (taxRates != null) {
            // A single distinct rate becomes the entry's rate. Otherwise the rate is zero and the
            // remark lists the rates as whole percentages, e.g. 0.06 and 0.13 give "6, 13" in set
            // order. If no item is offsettable the set is empty, giving rate zero and an empty
            // remark.
            if (taxRates.size() == 1) {
                expenseEntryBO.setTaxRate(taxRates.iterator().next());
            } else {
                expenseEntryBO.setTaxRate(BigDecimal.ZERO);
                expenseEntryBO.setRemark(taxRates.stream()
                        .map(r -> r.multiply(BigDecimal.valueOf(100)).setScale(0, RoundingMode.HALF_EVEN).toString())
                        .collect(Collectors.joining(", ")));
            }
        }

        // If any distinct invoice has the type InvoiceTypeEnum.key_31, amounts are taken from the
        // invoice heads; otherwise they are summed from the grouped items.
        boolean isProInvoice = invoiceEntryBOs.stream()
                .anyMatch(invoice -> InvoiceTypeEnum.key_31.getValue().equals(invoice.getInvoiceType()));
        // 普票金额来自于明细行,专票金额取自发票行
        BigDecimal totalAmount;
        BigDecimal taxAmount;
        if (isProInvoice) {
            totalAmount = invoiceEntryBOs.stream().map(InvoiceEntryBO::getTotalAmount).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            if (invoiceContext.getInvoiceConfig().isImportNonDeductionTaxAmount()) { // 导入不可抵扣金额
                taxAmount = invoiceEntryBOs.stream().map(InvoiceEntryBO::getTaxAmount).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            } else {
                // Without non-deductible import, only heads flagged as offset contribute tax.
                taxAmount = invoiceEntryBOs.stream().filter(invoice -> invoice.getIsOffset()).map(InvoiceEntryBO::getTaxAmount).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            }
        } else {
            totalAmount = groupedInvoiceItemEntryBOs.stream().map(InvoiceItemEntryBO::getTotalAmount).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);

            if (invoiceContext.getInvoiceConfig().isImportNonDeductionTaxAmount()) { // 导入不可抵扣金额
                taxAmount = groupedInvoiceItemEntryBOs.stream().map(invoiceItem -> invoiceItem.getInvoiceItemTaxAmout()).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            } else {
                Stream<InvoiceItemEntryBO> entryBOStream;
                if (invoiceContext.getInvoiceConfig().isInvoicesCredits()) {
                    entryBOStream = groupedInvoiceItemEntryBOs.stream().filter(v -> v.getInvoiceItemOffset());
                } else {
                    entryBOStream = groupedInvoiceItemEntryBOs.stream().filter(v -> v.getInvoiceCloudOffset());
                }
                taxAmount = entryBOStream.map(invoiceItem -> invoiceItem.getInvoiceItemTaxAmout()).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            }
        }
        expenseEntryBO.setTotalAmount(totalAmount);
        expenseEntryBO.setTaxAmount(taxAmount);
        // The net amount is derived, e.g. total 106 with tax 6 gives 100; when only some items are
        // offsettable, the non-offset tax stays inside this net figure.
        expenseEntryBO.setNotIncludeTaxAmount(totalAmount.subtract(expenseEntryBO.getTaxAmount()));
        // Runs after the amounts are set, so the inherited setOffset works on the finished totals.
        setOffset(groupedInvoiceItemEntryBOs, expenseEntryBO);

        expenseEntryBO.setInvoiceType(groupKey.getInvoiceType());

        // The currency is taken from the first item's invoice only.
        expenseEntryBO.setEntryCurrencyId(groupedInvoiceItemEntryBOs.get(0).getInvoiceEntryBO().getInvoiceCurrencyId());
        return expenseEntryBO;
    }

    /**
     * Grouping key that adds the invoice serial number to the inherited fields, used both as a set
     * member and as a groupingBy key.
     */
    static class NegtiveInvoiceItemKey extends GroupKey {
        private String serialNo;


        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((goodCode == null) ? 0 : goodCode.hashCode());
            result = prime * result + ((invoiceType == null) ? 0 : invoiceType.hashCode());
            result = prime * result + ((itemId == null) ? 0 : itemId.hashCode());
            result = prime * result + ((serialNo == null) ? 0 : serialNo.hashCode());
            // Trailing zeros are stripped before hashing so that rates equal under compareTo, such
            // as 0.13 and 0.130, get the same hash as equals requires.
            result = prime * result + ((taxRate == null) ? 0 : taxRate.stripTrailingZeros().hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            NegtiveInvoiceItemKey other = (NegtiveInvoiceItemKey) obj;
            if (goodCode == null) {
                if (other.goodCode != null)
                    return false;
            } else if (!goodCode.equals(other.goodCode))
                return false;
            if (invoiceType == null) {
                if (other.invoiceType != null)
                    return false;
            } else if (!invoiceType.equals(other.invoiceType))
                return false;
            if (itemId == null) {
                if (other.itemId != null)
                    return false;
            } else if (!itemId.equals(other.itemId))
                return false;
            if (serialNo == null) {
                if (other.serialNo != null)
                    return false;
            } else if (!serialNo.equals(other.serialNo))
                return false;
            if (taxRate == null) {
                if (other.taxRate != null)
                    return false;
            } else if (taxRate.compareTo(other.taxRate) != 0)
                return false;
            return true;
        }

        /**
         * Holds the invoice head's serial number copied in genNegtiveGroupBy.
         */
        public String getSerialNo() {
            return serialNo;
        }

        public void setSerialNo(String serialNo) {
            this.serialNo = serialNo;
        }
    }
}
