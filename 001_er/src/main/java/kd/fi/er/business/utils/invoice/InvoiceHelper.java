/*
 * Links expense rows to invoice rows on a reimbursement form and keeps both sides' tax and offset
 * fields in step. selectRelateInvoice is the entry point: it reads the invoices already linked to
 * the given expense rows, deletes those rows from the "invoiceandexpense" entry, and adds one
 * relation row for each expense-invoice pair. It then clears the InvoiceUtils2 relation cache and
 * calls refreshInvoiceData, which writes invoice numbers, type and offset onto the expense rows.
 * After that it recomputes each affected invoice's offset from the updated expense rows. All
 * methods work on the shared form data model and push changes back with updateEntryCache and
 * updateView. Two further helpers set the collapse state of the invoice container and the
 * visibility of the billing-pool buttons.
 */
package kd.fi.er.business.utils.invoice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.control.Control;
import kd.fi.er.business.billingpool.model.BillingPoolConfigModel;
import kd.fi.er.business.billingpool.util.BillingPoolConfigUtils;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.invoicecloud.util.InvoiceTypeUtils;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.InvoiceOffsetUtils;
import kd.fi.er.common.invoice.model.InvoiceRelation;
import kd.fi.er.common.invoice.model.RelationMainView;
import kd.fi.er.common.invoice.model.mapping.InvoiceBillMappingType;
import kd.fi.er.common.invoice.utils.InvoiceUtils2;
import kd.fi.er.common.invoice.utils.calFunction.AmountFunction;
import kd.fi.er.common.model.invoice.ItemInvoiceRelationEnum;
import kd.fi.er.common.utils.DetailExpenseModel;
import kd.fi.er.formplugin.invoicecloud.v2.util.RelateExpenseOrTripItemAndInvoiceUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @Description 发票辅助类
 *
 */
public class InvoiceHelper {

    /**
     * The private constructor stops instantiation, since every member is static.
     */
    private InvoiceHelper() {

    }

    /**
     * Replaces whatever invoices the given expense rows were linked to with exactly invoiceIds.
     * Each expense model's DynamicObject must have a Long primary key, because of the cast below.
     */
    public static final void selectRelateInvoice(IFormView view, InvoiceBillMappingType mappingType,
                                                 List<Long> invoiceIds, List<DetailExpenseModel> expenseModels) {

        IDataModel dataModel = view.getModel();

        List<Long> expenseIds = expenseModels.stream().map((expense) -> {
            return (Long) expense.getDynamicObject().getPkValue();
        }).collect(Collectors.toList());

        Set<Long> expenseIdSet = expenseIds.stream().collect(Collectors.toSet());

        // Relations are read before deletion so that invoices losing their link can still be found
        // and refreshed.
        List<InvoiceRelation> oldInvoiceRelations = InvoiceUtils2.getInvoiceRelation(view, RelationMainView.VIEW_EXPENSE, expenseIdSet);
        Set<Long> invoiceIdSet_old = new HashSet<>();
        if (CollectionUtils.isNotEmpty(oldInvoiceRelations)) {
            invoiceIdSet_old = oldInvoiceRelations.stream().flatMap((oldInvoiceRelation) -> {
                return oldInvoiceRelation.getOtherViewIds().stream();
            }).collect(Collectors.toSet());
        }

        // Union of new and previously linked invoices. For example, an expense linked to invoice 1
        // and now given invoice 2 yields {1, 2}, so invoice 1 gets its offset and ismapexpense
        // recomputed.
        Set<Long> needUpdateInvoiceId = new HashSet<>();
        needUpdateInvoiceId.addAll(invoiceIds);
        needUpdateInvoiceId.addAll(invoiceIdSet_old);

        // 删除已关联的发票
        deleteOldInvoiceRelation(dataModel, "expenseentryid", expenseIds);

        // 构造关联关系数据
        buildInvoiceRelation(dataModel, expenseIds, invoiceIds);

        // 清理发票缓存
        InvoiceUtils2.clearCacheRelation();

        // 发票层信息刷新
        refreshInvoiceData(view, mappingType, expenseModels, invoiceIds, needUpdateInvoiceId);
    }

    /**
     * Removes every "invoiceandexpense" row whose fieldKey column holds one of ids. Matching
     * indices are collected first and deleted in one deleteEntryRows call, so positions do not
     * shift while scanning. Nothing is deleted when no row matches.
     */
    public static void deleteOldInvoiceRelation(IDataModel dataModel, String fieldKey, List<Long> ids) {
        DynamicObjectCollection relationEntry = dataModel.getEntryEntity("invoiceandexpense");

        List<Integer> deleteIndexList = new ArrayList<>();
        for (int index = 0; index < relationEntry.size(); index++) {
            DynamicObject relationEntity = relationEntry.get(index);
            long id = relationEntity.getLong(fieldKey);
            if (ids.contains(id)) {
                deleteIndexList.add(index);
            }
        }
        if (CollectionUtils.isNotEmpty(deleteIndexList)) {
            int[] deleteIndexs = deleteIndexList.stream().mapToInt(Integer::intValue).toArray();
            dataModel.beginInit();
            dataModel.deleteEntryRows("invoiceandexpense", deleteIndexs);
            dataModel.endInit();
        }
    }

    /**
     * Adds one relation row per expense-invoice pair, a cross product: 2 expenses and 3 invoices
     * give 6 rows. It returns at once if either list is empty. Existing rows are not checked, so
     * the caller must delete old links first to avoid duplicates.
     */
    public static void buildInvoiceRelation(IDataModel model, List<Long> expenseEntryIds, List<Long> invoiceEntryIds) {

        int count = expenseEntryIds.size() * invoiceEntryIds.size();
        if (count == 0) {
            return;
        }

        DynamicObjectCollection relationEntry = model.getEntryEntity("invoiceandexpense");

        for (int i = 0; i < expenseEntryIds.size(); i++) {
            Long expenseId = expenseEntryIds.get(i);

            for (int j = 0; j < invoiceEntryIds.size(); j++) {
                Long invoiceId = invoiceEntryIds.get(j);

                DynamicObject newRelation = relationEntry.addNew();
                newRelation.set("expenseentryid", expenseId);
                newRelation.set("invoiceentryid", invoiceId);
            }
        }

        // Rows were appended directly to the collection, so the entry cache is refreshed to make
        // the model see them.
        model.updateEntryCache(relationEntry);

    }

    /**
     * Order matters: expense rows are updated first because refreshInvoiceOffset reads their
     * offset, deductibletax and iteminoutamount values.
     */
    public static void refreshInvoiceData(IFormView view, InvoiceBillMappingType mappingType,
                                          List<DetailExpenseModel> expenseModels, List<Long> invoiceEntryIds, Set<Long> needUpdateInvoiceId) {

        // 费用单发票信息更新
        refreshExpenseInvoiceData(view, mappingType, expenseModels, invoiceEntryIds);

        // 发票是否抵扣
        refreshInvoiceOffset(view, mappingType, needUpdateInvoiceId);

        // 更新发票本次费用暂估金额
        RelateExpenseOrTripItemAndInvoiceUtil.updateInvoiceInfoCurrentExpenseAmountByInvoiceId(view, needUpdateInvoiceId);

    }

    /**
     * Builds one summary from the selected invoices and writes it identically onto each listed
     * expense row. The expense ID set is built before the null checks, so a null mappingType does
     * nothing beyond that.
     */
    public static void refreshExpenseInvoiceData(IFormView view, InvoiceBillMappingType mappingType, List<DetailExpenseModel> expenseModels, List<Long> invoiceEntryIds) {
        IDataModel model = view.getModel();

        Set<Long> expenseIdSet = expenseModels.stream().map(expenseModel -> {
            return (Long) expenseModel.getDynamicObject().getPkValue();
        }).collect(Collectors.toSet());

        // Returns when there is no mapping, or when this form lacks the mapped expense entry
        // property.
        if (mappingType == null) {
            return;
        }

        IDataEntityProperty entryProp = model.getProperty(mappingType.expenseEntityKey);
        if (entryProp == null) {
            return;
        }

        DynamicObjectCollection invoiceEntry = model.getEntryEntity("invoiceentry");

        Set<Long> specialInvoiceTypes = InvoiceTypeUtils.loadSpecialInvoiceIds();
        // With no invoices selected, the row-level offset flag falls back to whether the taxpayer
        // may deduct.
        boolean taxPayer = InvoiceOffsetUtils.deductibleOfTaxPayer(model);

        String invoiceNoStr = "";
        String invoiceCodeStr = "";
        Long invoicetypeId = 0L;
        Set<Long> invoiceTypeSet = new HashSet<>(1);
        boolean isSpecial = true;
        boolean invoiceOffset = taxPayer;
        String itemFrom = ItemFrom.Manual.getValue();

        // With invoices, the offset starts false and becomes true once any matched invoice is
        // deductible, checked only for a deductible taxpayer. isSpecial stays true only if every
        // matched invoice type is in the special set. If no ID matches an invoiceentry row,
        // isSpecial stays true and itemFrom stays Manual.
        if (CollectionUtils.isNotEmpty(invoiceEntryIds)) {
            invoiceOffset = false;
            List<String> invoiceNoList = new ArrayList<>();
            List<String> invoiceCodeList = new ArrayList<>();
            for (DynamicObject invoiceObject : invoiceEntry) {
                Long pkValue = (Long) invoiceObject.getPkValue();
                if (invoiceEntryIds.contains(pkValue)) {
                    invoiceNoList.add(invoiceObject.getString("invoiceno"));
                    invoiceCodeList.add(invoiceObject.getString("invoicecode"));
                    // Each matched invoice row needs an invoicetype, since its primary key is read
                    // directly.
                    Object invoiceTypeId = invoiceObject.getDynamicObject("invoicetype").getPkValue();
                    invoiceTypeSet.add((Long) invoiceTypeId);
                    if (isSpecial && !specialInvoiceTypes.contains(invoiceTypeId)) {
                        isSpecial = false;
                    }
                    if (taxPayer && !invoiceOffset) {
                        invoiceOffset = InvoiceOffsetUtils.isInvoiceOffset(model, pkValue);
                    }
                    // 来自发票云
                    itemFrom = ItemFrom.InvoiceCloud.getValue();
                }
            }

            // Numbers and codes are joined with commas in invoiceentry row order, not in the order
            // of invoiceEntryIds.
            invoiceNoStr = StringUtils.join(invoiceNoList, ",");
            invoiceCodeStr = StringUtils.join(invoiceCodeList, ",");
        } else {
            isSpecial = false;
        }

        // The type ID stays 0 unless all matched invoices share one type. Two invoices of type 5
        // give 5; types 5 and 6 give 0.
        if (invoiceTypeSet.size() == 1) {
            invoicetypeId = invoiceTypeSet.iterator().next();
        }

        Map<String, Object> data = new HashMap<>(5);
        data.put("invoiceOffset", invoiceOffset);
        data.put("isSpecial", isSpecial);
        data.put("invoicetypeId", invoicetypeId);
        // Strings longer than 129 characters are cut to 129, ending in an ellipsis.
        data.put("invoiceNoStr", StringUtils.abbreviate(invoiceNoStr, 129));
        data.put("invoiceCodeStr", StringUtils.abbreviate(invoiceCodeStr, 129));
        data.put("itemfrom", itemFrom);

        // The mapped expense entry may be a subentry. In that case each parent row's subentry
        // collection is updated; otherwise the top-level entry is updated.
        IDataEntityType parentType = entryProp.getParent();

        DynamicObjectCollection allCols;
        if (parentType instanceof EntryType) {
            allCols = model.getEntryEntity(parentType.getName());
            for (DynamicObject allCol : allCols) {
                DynamicObjectCollection expenseCols = allCol.getDynamicObjectCollection(mappingType.expenseEntityKey);
                updateExpenseDynColsInvoiceInfo(mappingType, expenseCols, expenseIdSet, data);
            }
        } else {
            allCols = model.getEntryEntity(mappingType.expenseEntityKey);
            updateExpenseDynColsInvoiceInfo(mappingType, allCols, expenseIdSet, data);
        }

        model.updateEntryCache(allCols);
        view.updateView(mappingType.expenseEntityKey);
    }

    /**
     * Reads the six keys that refreshExpenseInvoiceData puts in data; invoiceOffset is unboxed, so
     * it must be present. Rows whose primary key is not in expenseIdSet are left unchanged.
     */
    public static void updateExpenseDynColsInvoiceInfo(InvoiceBillMappingType mappingType,
                                                       DynamicObjectCollection expenseCols, Set<Long> expenseIdSet,
                                                       Map<String, Object> data) {
        Boolean invoiceOffset = (Boolean) data.get("invoiceOffset");
        Boolean isSpecial = (Boolean) data.get("isSpecial");
        Long invoicetypeId = (Long) data.get("invoicetypeId");
        String invoiceNoStr = (String) data.get("invoiceNoStr");
        String invoiceCodeStr = (String) data.get("invoiceCodeStr");
        String itemfrom = (String) data.get("itemfrom");

        // 不含税报销价计算公式
        AmountFunction formulaFunction = ErStdConfig.getApproveTaxFormulaFunction();

        for (DynamicObject expenseObj : expenseCols) {
            if (!expenseIdSet.contains(expenseObj.getPkValue())) {
                continue;
            }

            boolean expenseOffset = false;
            DynamicObject expenseItem = expenseObj.getDynamicObject(mappingType.itemKey);
            if (expenseItem != null) {
                expenseOffset = expenseItem.getBoolean(mappingType.itemOffsetKey);
            }

            // A row is offset only when both the invoice-level flag and its expense item's offset
            // flag are true. A row without an expense item is never offset.
            boolean newOffset = invoiceOffset && expenseOffset;

            // 核准金额
            BigDecimal approveAmount = expenseObj.getBigDecimal(mappingType.approveAmountKey);
            // 税额
            BigDecimal taxAmount = expenseObj.getBigDecimal("taxamount");
            // 核准税金
            BigDecimal approveTax = expenseObj.getBigDecimal("approvetax");

            // The row's tax moves wholly to one side. Tax 6 with offset gives deductibletax 6 and
            // iteminoutamount 0; without offset it gives 0 and 6.
            BigDecimal deductibleTax = newOffset ? taxAmount : BigDecimal.ZERO;
            BigDecimal inoutAmount = newOffset ? BigDecimal.ZERO : taxAmount;
            expenseObj.set(mappingType.offsetKey, newOffset);
            expenseObj.set("deductibletax", deductibleTax);
            expenseObj.set("iteminoutamount", inoutAmount);

            // 不含税金额
            BigDecimal price = (BigDecimal) formulaFunction.cal(approveAmount, deductibleTax, approveTax);
            expenseObj.set("price", price);
            // 按汇率折算的不含税金额
            BigDecimal curPrice = AmountUtils.refreshCurrAmount(expenseObj, "price", "exchangerate", "entrycurrency",
                    mappingType.quoteTypeKey);
            expenseObj.set("curprice", curPrice);

            expenseObj.set(mappingType.specialKey, isSpecial);
            expenseObj.set("invoicetypeitem_id", invoicetypeId);
            expenseObj.set("invoiceno_entry", invoiceNoStr);
            expenseObj.set("invoicelink", invoiceCodeStr);
            expenseObj.set("itemfrom", itemfrom);
        }

    }

    /**
     * For each invoice in needUpdateInvoiceId, reloads its relation and derives offset, deductible
     * and inout amounts according to the relation's cardinality. The amounts are written only when
     * invoice-cloud deduction is enabled and the taxpayer may deduct. ismapexpense is written for
     * every such invoice in all cases.
     */
    public static void refreshInvoiceOffset(IFormView view, InvoiceBillMappingType mappingType, Set<Long> needUpdateInvoiceId) {
        IDataModel model = view.getModel();

        // 发票抵扣参数
        boolean invoiceCloudDeductible = ErStdConfig.getInvoiceCloudDeductible();
        // 纳税人是否可抵扣
        boolean taxPayer = InvoiceOffsetUtils.deductibleOfTaxPayer(model);

        DynamicObjectCollection invoiceEntry = model.getEntryEntity("invoiceentry");
        for (DynamicObject invoiceEntity : invoiceEntry) {
            Long invoiceId = (Long) invoiceEntity.getPkValue();

            if (needUpdateInvoiceId.contains(invoiceId)) {
                InvoiceRelation invoiceRelation = InvoiceUtils2.getInvoiceRelation(view, RelationMainView.VIEW_INVOICE,
                        invoiceId, mappingType);

                // 发票是否抵扣
                boolean newOffset_invoice = false;
                // 发票抵扣税额
                BigDecimal deductibleTax_invoice = BigDecimal.ZERO;
                // 明细进出项税额
                BigDecimal inoutAmount_invoice = BigDecimal.ZERO;
                // "1" means the invoice has at least one linked expense row, "0" means none.
                String isMapExpense = invoiceRelation == null ? "0" : "1";

                if (invoiceCloudDeductible) {
                    if (invoiceRelation != null) {
                        ItemInvoiceRelationEnum relationEnum = invoiceRelation.getRelationEnum();

                        // One-to-one: the amounts are copied from the single expense row, keeping
                        // deductibletax only when the offset holds. iteminoutamount is copied
                        // unchanged.
                        if (ItemInvoiceRelationEnum.IsOneForOne == relationEnum) {
                            Set<DetailExpenseModel> otherViewModels = invoiceRelation.getOtherViewModels();
                            DetailExpenseModel expenseModel = otherViewModels.iterator().next();

                            boolean expenseOffset = (boolean) model.getValue(mappingType.offsetKey, expenseModel.getRowIndex(), expenseModel.getParentIndex());
                            BigDecimal deductibleTax = (BigDecimal) model.getValue("deductibletax", expenseModel.getRowIndex(), expenseModel.getParentIndex());
                            BigDecimal inoutAmount = (BigDecimal) model.getValue("iteminoutamount", expenseModel.getRowIndex(), expenseModel.getParentIndex());
                            boolean invoiceOffset = InvoiceOffsetUtils.isInvoiceOffset(model, invoiceId);

                            newOffset_invoice = expenseOffset && invoiceOffset && taxPayer;
                            deductibleTax_invoice = newOffset_invoice ? deductibleTax : BigDecimal.ZERO;
                            inoutAmount_invoice = inoutAmount;

                        } else if (ItemInvoiceRelationEnum.IsOneForN == relationEnum) {
                            // One expense shared by several invoices: the invoice's own
                            // taxamount_invoice goes wholly to deductible or to inout, depending
                            // on the offset.
                            Set<DetailExpenseModel> otherViewModels = invoiceRelation.getOtherViewModels();
                            // 只会有一条
                            DetailExpenseModel expenseModel = otherViewModels.iterator().next();

                            boolean expenseOffset = (boolean) model.getValue(mappingType.offsetKey, expenseModel.getRowIndex(), expenseModel.getParentIndex());
                            boolean invoiceOffset = InvoiceOffsetUtils.isInvoiceOffset(model, invoiceId);
                            BigDecimal invoiceTaxAmount = invoiceEntity.getBigDecimal("taxamount_invoice");

                            newOffset_invoice = expenseOffset && invoiceOffset && taxPayer;
                            deductibleTax_invoice = newOffset_invoice ? invoiceTaxAmount : BigDecimal.ZERO;
                            inoutAmount_invoice = newOffset_invoice ? BigDecimal.ZERO : invoiceTaxAmount;

                        } else if (ItemInvoiceRelationEnum.IsNForOne == relationEnum) {
                            // 任一费用项目抵扣则发票抵扣
                            Set<DetailExpenseModel> otherViewModels = invoiceRelation.getOtherViewModels();
                            // Several expenses on one invoice: the offset is true if any expense
                            // row qualifies. Deductible sums deductibletax over offset rows, and
                            // inout sums iteminoutamount over all rows. Row A (offset, 3, 0) and
                            // row B (not offset, 0, 4) give true, 3 and 4.
                            boolean invoiceOffset = InvoiceOffsetUtils.isInvoiceOffset(model, invoiceId);
                            for (DetailExpenseModel expenseModel : otherViewModels) {
                                boolean expenseOffset = (boolean) model.getValue(mappingType.offsetKey, expenseModel.getRowIndex(), expenseModel.getParentIndex());
                                BigDecimal deductibleTax = (BigDecimal) model.getValue("deductibletax", expenseModel.getRowIndex(), expenseModel.getParentIndex());
                                BigDecimal inoutAmount = (BigDecimal) model.getValue("iteminoutamount", expenseModel.getRowIndex(), expenseModel.getParentIndex());

                                newOffset_invoice = newOffset_invoice ? newOffset_invoice : expenseOffset && invoiceOffset && taxPayer;
                                deductibleTax_invoice = expenseOffset ? deductibleTax_invoice.add(deductibleTax) : deductibleTax_invoice;
                                inoutAmount_invoice = inoutAmount_invoice.add(inoutAmount);
                            }
                        } else if (ItemInvoiceRelationEnum.IsNForN == relationEnum) {
                            // Many-to-many: the offset is true if any linked expense row
                            // qualifies. The whole invoice tax then goes to either the deductible
                            // or the inout side.
                            Set<DetailExpenseModel> otherViewModels = invoiceRelation.getOtherViewModels();
                            boolean invoiceOffset = InvoiceOffsetUtils.isInvoiceOffset(model, invoiceId);
                            BigDecimal invoiceTaxAmount = invoiceEntity.getBigDecimal("taxamount_invoice");
                            for (DetailExpenseModel expenseModel : otherViewModels) {
                                boolean expenseOffset = (boolean) model.getValue(mappingType.offsetKey, expenseModel.getRowIndex(), expenseModel.getParentIndex());

                                newOffset_invoice = newOffset_invoice ? newOffset_invoice : expenseOffset && invoiceOffset && taxPayer;
                            }
                            if (newOffset_invoice) {
                                deductibleTax_invoice = invoiceTaxAmount;
                            } else {
                                inoutAmount_invoice = invoiceTaxAmount;
                            }
                        }
                    } else {
                        // Unlinked invoice: the offset depends only on the invoice's own
                        // deductibility.
                        boolean invoiceOffset = InvoiceOffsetUtils.isInvoiceOffset(model, invoiceId);
                        BigDecimal invoiceTaxAmount = invoiceEntity.getBigDecimal("taxamount_invoice");

                        newOffset_invoice = invoiceOffset;
                        if (newOffset_invoice) {
                            deductibleTax_invoice = invoiceTaxAmount;
                        } else {
                            inoutAmount_invoice = invoiceTaxAmount;
                        }
                    }
                }

                // 是否抵扣、抵扣额度、明细进项税额
                if (invoiceCloudDeductible && taxPayer) {
                    // Outside this condition the offset fields keep their earlier values, so
                    // disabling deduction leaves stale amounts untouched.
                    invoiceEntity.set("offset_invoice", newOffset_invoice);
                    invoiceEntity.set("offsetamount", deductibleTax_invoice);
                    invoiceEntity.set("inoutamount", inoutAmount_invoice);
                }

                // 是否已建立关联关系
                invoiceEntity.set("ismapexpense", isMapExpense);

            }
        }

        // Every invoice row may have changed, so the whole entry cache and view are refreshed once
        // after the loop.
        model.updateEntryCache(invoiceEntry);
        view.updateView("invoiceentry");
    }

    /**
     * @Description 根据发票行是否为空 设置容器的收缩状态
     */
    public static void setInvoiceContainCollapse(IFormView view) {
        // Expands the invoice container when invoiceentry has rows and collapses it when empty. It
        // does nothing if the control is not an AdvContainer or the entry property is absent.
        Control control = view.getControl("invoice_entry_container");
        if (!(control instanceof AdvContainer)) {
            return;
        }

        if (view.getModel().getProperty("invoiceentry") == null) {
            return;
        }

        if (view.getModel().getEntryRowCount("invoiceentry") > 0) {
            ((AdvContainer) control).setCollapse(false);
        } else {
            ((AdvContainer) control).setCollapse(true);
        }
    }

    /**
     * Description 对公报销单据：根据费用承担公司的开票池配置，设置导入开票池、新增发票按钮的可见性及人工维护标识
     *
     * @param view 视图
     */
    public static void setBillingPoolBtn(IFormView view) {
        // Applies only to public reimbursement bills. Both flags stay false when there is no cost
        // company or it has no pool configuration.
        IDataModel model = view.getModel();
        if (!ErEntityTypeUtils.isPublicReimburseBill(view.getEntityId())) {
            return;
        }

        Object costCompany = model.getValue("costcompany");
        Boolean canImport = false;
        Boolean canManualAdd = false;
        if (null != costCompany) {
            BillingPoolConfigModel config = null;
            List<BillingPoolConfigModel> poolConfigs = BillingPoolConfigUtils
                    .queryPoolConfigs(ErCommonUtils.getPk(costCompany));
            if (!poolConfigs.isEmpty()) {
                // Only the first configuration returned for the company is used.
                config = poolConfigs.get(0);
            }
            if (null != config) {
                canImport = config.canImport();
                canManualAdd = config.canManualAdd();
            }
        }
        // 同时允许导入和人工维护时，取消并隐藏【自动关联发票】
        if (model.getProperty("automapinvoice") != null) {
            // When both import and manual add are allowed, automapinvoice is forced to false and
            // hidden; otherwise it is shown without changing its value.
            if (canImport && canManualAdd) {
                model.setValue("automapinvoice", false);
                view.setVisible(false, new String[]{"automapinvoice"});
            } else {
                view.setVisible(true, new String[]{"automapinvoice"});
            }
        }
        // 是否显示导入开票池按钮
        view.setVisible(canImport, new String[]{"importbilling"});
        // 是否显示新增发票按钮
        view.setVisible(canManualAdd, new String[]{"addinvoicerow"});
        // 任一按钮可见时，展开关联发票容器
        if (canImport || canManualAdd) {
            // The container is cast without a type check, so on these bills
            // invoice_entry_container must be an AdvContainer.
            AdvContainer invoiceAdvContainer = (AdvContainer) view.getControl("invoice_entry_container");
            invoiceAdvContainer.setCollapse(false);
        }
        // The manual-add flag is stored on the model only when the form defines a canmanualadd
        // property.
        String proName = "canmanualadd";
        boolean hasProperty = model.getProperty(proName) != null;
        if (hasProperty) {
            model.setValue(proName, canManualAdd);
        }
    }
}
