/*
 * Adapts the shared invoice handling of CommonAction to a daily reimbursement bill, whose expense
 * rows live in the entry named by the mapping type's expenseEntityKey. Form events (binding,
 * property changes, added rows, clicks and hyperlink clicks) come in through the overridden
 * methods and are routed to small per-field handlers. Those handlers keep invoice rows
 * ("invoiceentry"), invoice item rows ("invoiceitementry"), relation rows ("invoiceandexpense")
 * and expense rows consistent, and these entries are linked to one another by entry ids. Each
 * deleteEntryRows call here is followed by clearing InvoiceUtils2's index cache and relation
 * cache, so positions cached before the deletion are not reused afterwards.
 */
package kd.fi.er.formplugin.invoicecloud.v2.plugin.action;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.invoicecloud.kingdee.InvoiceTypeEnum;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.util.InvoiceTypeUtils;
import kd.fi.er.business.invoicecloud.v2.InvoiceFrom;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.common.invoice.model.InvoiceRelation;
import kd.fi.er.common.invoice.model.RelationMainView;
import kd.fi.er.common.invoice.model.mapping.DailyReimburseInvoiceMappingType;
import kd.fi.er.common.invoice.model.mapping.InvoiceBillMappingType;
import kd.fi.er.common.invoice.utils.InvoiceUtils2;
import kd.fi.er.common.model.invoice.ItemInvoiceRelationEnum;
import kd.fi.er.formplugin.invoicecloud.model.AdjustItemEntryModel;
import kd.fi.er.formplugin.invoicecloud.usecase.ShowInvoiceCloudPageUtil;
import kd.fi.er.formplugin.invoicecloud.v2.util.RelateExpenseOrTripItemAndInvoiceUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class DailyReimburseAction extends CommonAction {
    /**
     * Tells whether the current form model defines a property with the given key. It reads
     * formView on each call, so the answer reflects the model at that moment. Handlers use it to
     * skip optional fields such as "oribalanceamount", "poolreimburseamount" and "billingpoolid".
     */
    private Function<String, Boolean> HasProperty = p -> formView.getModel().getProperty(p) != null;


    public DailyReimburseAction(IFormView formView) {
        super(formView);
    }

    /**
     * The mapping type from DailyReimburseInvoiceMappingType supplies the expense entry key and
     * the cost company key that the rest of this class reads.
     */
    @Override
    public InvoiceBillMappingType getFieldMappingType() {
        return DailyReimburseInvoiceMappingType.getInvoiceBillMappingType();
    }

    @Override
    public String getEntryKey() {
        // Derived on every call from the mapping type. Most expense-row operations here use it,
        // but updateGoodsName reads "expenseentryentity" by its literal name.
        return getFieldMappingType().expenseEntityKey;
    }

    @Override
    public List<DynamicObject> getExpenseEntryDetails(IFormView view) {
        // Returns the expense rows of the given view's model, looked up under getEntryKey().
        return (List<DynamicObject>) view.getModel().getEntryEntity(this.getEntryKey());
    }

    @Override
    public void afterBindData(EventObject e) {
        // The parent's binding runs first, so the multi-occupancy control update reads the model
        // as it is once bound.
        super.afterBindData(e);
        // 根据是否多占显示控件
        updateMultiReimburseControl(formView.getModel());
    }

    /**
     * 更新商品名称
     *
     * @param view FormView
     */
    @Override
    public void updateGoodsName(IFormView view) {
        // Builds a map from expense row id to goods name out of the invoice items, then writes a
        // value into every expense row. Rows with no match get an empty string, so names left over
        // from earlier are overwritten.
        IDataModel model = view.getModel();

        // 单据上没有商品名称字段，直接返回
        if (model.getProperty("expensegoodsname") == null) {
            return;
        }

        // 根据发票明细给商品名称赋值
        DynamicObjectCollection invoiceEntryDOs = model.getEntryEntity("invoiceentry");
        DynamicObjectCollection invoiceItemDOs = model.getEntryEntity("invoiceitementry");
        // 发票在关联区里面存在
        Set<Long> existInvoiceIds = invoiceEntryDOs.stream()
                .map(entry -> (Long) entry.getPkValue())
                .filter(id -> !Objects.equals(id, 0L))
                .collect(Collectors.toSet());
        // An invoice item counts only if its head invoice id is among the invoice rows whose
        // primary key is non-zero, its itementryid is non-zero and its goodsname is not blank.
        // When several items point to the same expense row, the merge keeps the first one met. For
        // example, items "A" then "B" for row 5 give row 5 the name "A".
        Map<Long, String> expenseEntryIdToGoodName = invoiceItemDOs.stream()
                .filter(entry -> existInvoiceIds.contains(entry.getLong("invoiceheadentryid"))
                        && !Objects.equals(entry.getLong("itementryid"), 0L)
                        && StringUtils.isNotBlank(entry.getString("goodsname")))
                .collect(Collectors.toMap(entry -> entry.getLong("itementryid"), entry -> entry.getString("goodsname"), (existing, newValue) -> existing));

        // 根据商品名称给费用单据明细的商品名称赋值
        DynamicObjectCollection expenseEntryDOs = model.getEntryEntity("expenseentryentity");
        // The loop runs by index because setValue addresses the row by its position in the entry.
        for (int i = 0; i < expenseEntryDOs.size(); i++) {
            DynamicObject dynamicObject = expenseEntryDOs.get(i);
            Long expenseEntryId;
            // A row flagged invoicefromparent is looked up by the id stored as text in its
            // "splitline" field rather than by its own primary key. It therefore shows the goods
            // name mapped to that other row id.
            if (dynamicObject.getBoolean("invoicefromparent")){
                expenseEntryId = Long.valueOf(dynamicObject.getString("splitline"));
            } else {
                expenseEntryId = (Long) dynamicObject.getPkValue();
            }
            String goodName = expenseEntryIdToGoodName.get(expenseEntryId);
            // defaultIfBlank turns a missing (null) name into "", so the field is cleared rather
            // than set to null.
            model.setValue("expensegoodsname", StringUtils.defaultIfBlank(goodName, ""), i);
        }
    }

    /**
     * 删除费用单据明细
     *
     * @param view                  View
     * @param needDeleteItemEntryIds 需要删除的费用单据明细ID
     */
    @Override
    public void deleteExpenseItem(IFormView view, Set<Long> needDeleteItemEntryIds) {
        // An empty id set returns at once, leaving the model and both caches untouched.
        if (needDeleteItemEntryIds.isEmpty()) {
            return;
        }

        IDataModel model = view.getModel();
        // 费用单据上的费用明细数据
        DynamicObjectCollection entry = model.getEntryEntity(this.getEntryKey());
        List<Integer> deleteIndexList = new ArrayList<>();
        for (int entryIndex = 0; entryIndex < entry.size(); entryIndex++) {
            DynamicObject dynamicObject = entry.get(entryIndex);
            // Matching works because the entry primary keys are Long values, the same type as the
            // set's elements. Null rows are skipped.
            if (dynamicObject != null && needDeleteItemEntryIds.contains(dynamicObject.getPkValue())) {
                deleteIndexList.add(entryIndex);
            }
        }
        if (deleteIndexList.isEmpty()) {
            return;
        }
        // The indexes are collected in ascending row order and removed in a single deleteEntryRows
        // call, so no index shifts between separate deletions.
        int[] deleteIndex = deleteIndexList.stream().mapToInt(Integer::intValue).toArray();

        model.deleteEntryRows(this.getEntryKey(), deleteIndex);
        // Once rows are gone, the remaining rows change position, so the cached indexes for this
        // entry and the cached expense–invoice relations are dropped.
        InvoiceUtils2.clearIndexesCache(this.getEntryKey());
        InvoiceUtils2.clearCacheRelation();
    }

    /**
     * 调整费用单据明细
     * 金额全部减去，发票字段赋上最新值
     * 发票相关字段也要更新,增加发票链接、发票号码、特殊发票判断
     *
     * @param view View
     * @param adjustModels 调整后的行信息
     * @param needAdjustAmount 是否需要调整金额
     */
    @Override
    public void adjustItemEntry(IFormView view,  Map<Long, AdjustItemEntryModel> adjustModels, boolean needAdjustAmount) {
        // Only expense rows whose primary key is a key of adjustModels are touched. When
        // needAdjustAmount is true, the model's amounts are subtracted from the row's current
        // amounts, and the row's offset flag, special-invoice flag and invoice type are
        // recomputed. The invoice link and invoice number are written whether or not amounts are
        // adjusted.
        IDataModel model = view.getModel();
        DynamicObjectCollection entryEntity = model.getEntryEntity(this.getEntryKey());
        // The flag stays false when the bill has no "automapinvoice" field. It decides which of
        // the two InvoiceUtils lookups finds the row's related invoices further down.
        boolean autoMapInvoice =  false;
        if(model.getProperty("automapinvoice") != null){
             autoMapInvoice = (boolean) model.getValue("automapinvoice");
        }

        // The special invoice types are loaded once, before the loop, and then reused for every
        // row.
        Set<String> specialInvoiceTypes = InvoiceTypeUtils.loadSpecialInvoiceTypes();
        for (int index = 0; index < entryEntity.size(); index++) {
            DynamicObject dynamicObject = entryEntity.get(index);
            Object pkValue = dynamicObject.getPkValue();
            if (adjustModels.containsKey(pkValue)) {
                AdjustItemEntryModel adjustModel = adjustModels.get(pkValue);
                // 金额字段全部减去

                // 调整常规金额等字段
                if (needAdjustAmount){
                    // All four old values are read before any field of this row is written, so
                    // each subtraction starts from the row as it was before this adjustment.
                    BigDecimal oldTotalAmount = (BigDecimal) model.getValue("expenseamount", index);
                    BigDecimal oldTaxAmount = (BigDecimal) model.getValue("taxamount", index);
                    BigDecimal oldExcludeTaxAmount = (BigDecimal) model.getValue("orientryamount", index);
                    BigDecimal oldDeductibleTax = (BigDecimal)  model.getValue("deductibletax", index);

                    if (StringUtils.isNotEmpty(adjustModel.getItemFrom())){
                        model.setValue("itemfrom", adjustModel.getItemFrom(), index);
                    }
                    // 计算金额
                    if (adjustModel.getTotalAmount() != null){
                        // The total is not clamped at zero, unlike the tax, excluded-tax and
                        // deductible-tax fields. For example, 100 minus 120 is stored as -20.
                        BigDecimal newTotalAmount = oldTotalAmount.subtract(adjustModel.getTotalAmount());
                        model.setValue("expenseamount", newTotalAmount, index);
                    }
                    if (adjustModel.getTaxRate() != null){
                        // The model holds the rate as a fraction and the row holds it as a
                        // percentage. For example, 0.13 is stored as 13.
                        model.setValue("taxrate", BigDecimal.valueOf(100).multiply(adjustModel.getTaxRate()), index);
                    }
                    if (adjustModel.getTaxAmount() != null){
                        BigDecimal newTaxAmount = oldTaxAmount.subtract(adjustModel.getTaxAmount());
                        // A negative result is stored as zero. For example, an old tax of 10 with
                        // an adjustment of 13 gives -3, which is written as 0.
                        if (newTaxAmount.compareTo(BigDecimal.ZERO) < 0){
                            model.setValue("taxamount", BigDecimal.ZERO, index);
                        } else {
                            model.setValue("taxamount", newTaxAmount, index);
                        }
                    }
                    if (adjustModel.getExcludeTaxAmount() != null){
                        BigDecimal newExcludeTaxAmount = oldExcludeTaxAmount.subtract(adjustModel.getExcludeTaxAmount());
                        if (newExcludeTaxAmount.compareTo(BigDecimal.ZERO) < 0){
                            model.setValue("orientryamount", BigDecimal.ZERO, index);
                        } else {
                            model.setValue("orientryamount", newExcludeTaxAmount, index);
                        }
                    }
                    if (adjustModel.getAirportConstructionFee() != null){
                        // The airport construction fee is overwritten with the model's value, not
                        // subtracted.
                        model.setValue("airportconstructionfee", adjustModel.getAirportConstructionFee(), index);
                    }
                    if (adjustModel.getDeductibleTax() != null){
                        BigDecimal newDeductibleTax = oldDeductibleTax.subtract(adjustModel.getDeductibleTax());
                        if (newDeductibleTax.compareTo(BigDecimal.ZERO) < 0){
                            model.setValue("deductibletax", BigDecimal.ZERO, index);
                        } else {
                            model.setValue("deductibletax", newDeductibleTax, index);
                        }
                    }

                    // 费用项目是否冲销
                    boolean offset = false;
                    DynamicObject expenseItem = (DynamicObject)  model.getValue("expenseitem", index);
                    if (expenseItem != null && expenseItem.containsProperty("offset")) {
                        // The row is marked as offset only when the expense item itself has offset
                        // set and the adjustment model also asks for it. An item without an
                        // "offset" property leaves the flag false.
                        offset = expenseItem.getBoolean("offset") && adjustModel.isOffset();
                    }
                    model.setValue("offset", offset, index);

                    // 根据调整后的行信息获取关联发票的发票种类
                    Set<String> invoiceTypeSet = new HashSet<>(1);
                    List<DynamicObject> invoiceEntry;
                    // The lookup follows the bill-level automapinvoice flag read above:
                    // auto-mapped invoice rows are used when it is set, and the other relations
                    // when it is not.
                    if (autoMapInvoice) {
                        // 获取该费用单据明细行关联的自动映射发票行
                        invoiceEntry = InvoiceUtils.getAutoInvoiceInfoByItemId(model, (Long) pkValue);
                    }
                    else {
                        // 获取该费用单据明细行关联发票行
                        invoiceEntry = InvoiceUtils.getNonAutoInvoiceInfoByItemId(model, (Long) pkValue);
                    }
                    // 将发票的发票种类复制到费用明细上，并对是否特殊发票字段赋值
                    boolean isSpecialType = true;
                    if (CollectionUtils.isNotEmpty(invoiceEntry)) {
                        for (DynamicObject invoiceObj : invoiceEntry) {
                            String invoiceTypeStr = invoiceObj.getString("invoicetype");
                            invoiceTypeSet.add(invoiceTypeStr);
                            if (!specialInvoiceTypes.contains(invoiceTypeStr)) {
                                isSpecialType = false;
                            }
                        }
                    }
                    else {
                        isSpecialType = false;
                    }
                    model.setValue("is_special_invoice", isSpecialType, index);
                    // invoicetypeitem is filled only when all related invoices share a single
                    // type. Mixed types, or no invoices, clear the field to "".
                    if (invoiceTypeSet.size() == 1){
                        String next = invoiceTypeSet.iterator().next();
                        model.setValue("invoicetypeitem", next, index);
                    }else {
                        model.setValue("invoicetypeitem", "", index);
                    }
                }
                // 两个字段都是单据体上的字段，设置发票链接/发票号码
                model.setValue("invoicelink", InvoiceUtils.getLimitedInvoiceCode(adjustModel.getUnionInvoiceCode()), index);
                model.setValue("invoiceno_entry", InvoiceUtils.getLimitedInvoiceNo(adjustModel.getUnionInvoiceNo()), index);
            }
        }

    }

    /**
     * 清理费用单据明细录入数据
     *
     * @param view View
     */
    @Override
    public void autoDeleteInvoiceExpenseItem(IFormView view) {
        // Removes every expense row whose itemfrom equals the InvoiceCloud source value. Rows from
        // any other source stay.
        IDataModel model = view.getModel();
        DynamicObjectCollection entryEntity = model.getEntryEntity(this.getEntryKey());
        // 要清除的行id
        Set<Long> pkSet = entryEntity.stream()
                // 发票录入操作，自动生成的费用项目删除之前发票生成的费用项目
                .filter(item -> ItemFrom.InvoiceCloud.getValue().equals(item.getString("itemfrom")))
                .map(item -> (Long) item.getPkValue())
                .collect(Collectors.toSet());

        // 删除发票生成的费用项目行
        int[] deleteIndex = InvoiceUtils2.getIndexes(model, this.getEntryKey(), pkSet);
        // When no row matches, nothing is deleted and the caches are left as they are.
        if (deleteIndex.length > 0) {
            model.deleteEntryRows(this.getEntryKey(), deleteIndex);
            InvoiceUtils2.clearIndexesCache(this.getEntryKey());
            // 清空费用项目-发票关联关系缓存
            InvoiceUtils2.clearCacheRelation();
        }
    }

    /**
     * The map's keys are the ids of the invoices being removed. This deletes the invoice item rows
     * under those invoices and the relation rows that point to them; invoice rows and expense rows
     * themselves are not deleted here.
     */
    @Override
    public void deleteNonAutoRelationWhenDelInvoice(IFormView view,
                                                    Map<Long, InvoiceRelation> deleteInvoiceRelationMap) {
        if (MapUtils.isEmpty(deleteInvoiceRelationMap)) {
            return;
        }
        // 1.1 构建要清理的发票信息行
        IDataModel model = view.getModel();
        DynamicObjectCollection invoiceItemEntry = model.getEntryEntity("invoiceitementry");
        DynamicObjectCollection invoiceAndExpense = model.getEntryEntity("invoiceandexpense");
        DynamicObjectType invoiceExpenseType = invoiceAndExpense.getDynamicObjectType();
        // 发票ID
        Set<Long> invoiceIdSet = deleteInvoiceRelationMap.keySet();
        Set<Long> invoiceItemIdSet = invoiceItemEntry
                .stream()
                .filter(invoiceItem -> invoiceIdSet.contains(invoiceItem.getLong("invoiceheadentryid")))
                .map(relation -> (Long) relation.getPkValue())
                .collect(Collectors.toSet());
        // Both index arrays are computed before any deletion. They refer to two different entries,
        // so removing item rows does not shift the relation indexes.
        int[] invoiceItemIndex = InvoiceUtils2.getIndexes(model, "invoiceitementry", invoiceItemIdSet);
        Set<Long> relationIdSet = invoiceAndExpense.stream()
                .filter(relation -> {
                    // A relation row for a removed invoice is kept only when the relation entry
                    // has an "invoiceexpisunbind" property and that row has it set. Without the
                    // property, every relation row for the invoice is deleted.
                    if (invoiceIdSet.contains(relation.getLong("invoiceentryid"))) {
                        if (invoiceExpenseType.getProperty("invoiceexpisunbind") != null) {
                            return !relation.getBoolean("invoiceexpisunbind");
                        }
                        return true;
                    } else {
                        return false;
                    }
                })
                .map(relation -> (Long) relation.getPkValue())
                .collect(Collectors.toSet());

        int[] relationIndexs = InvoiceUtils2.getIndexes(model, "invoiceandexpense", relationIdSet);
        // 1.2 删除发票明细行及发票关联行
        model.beginInit();
        // Both deletions are made while the model is between beginInit and endInit.
        model.deleteEntryRows("invoiceitementry", invoiceItemIndex);
        model.deleteEntryRows("invoiceandexpense", relationIndexs);
        model.endInit();
        // 清除索引缓存
        InvoiceUtils2.clearIndexesCache("invoiceitementry");
        InvoiceUtils2.clearIndexesCache("invoiceandexpense");
        InvoiceUtils2.clearCacheRelation();
    }

    /**
     * The map's keys are expense row ids. Only the relation rows that reference those expense rows
     * are removed; the invoice rows and invoice item rows are kept.
     */
    @Override
    public void deleteNonAutoRelationWhenDelExpense(IFormView view,
                                                    Map<Long, InvoiceRelation> deleteExpenseRelationMap) {
        if (MapUtils.isEmpty(deleteExpenseRelationMap)) {
            return;
        }
        // 3.1 构建要清理的发票信息行
        IDataModel model = view.getModel();
        DynamicObjectCollection invoiceAndExpense = model.getEntryEntity("invoiceandexpense");
        Set<Long> expenseIdSet = deleteExpenseRelationMap.keySet();
        // 3.1.1 发票关联费用分摊行
        Set<Long> relationIdSet = invoiceAndExpense.stream()
                .filter(relation -> expenseIdSet.contains(relation.getLong("expenseentryid")))
                .map(relation -> (Long) relation.getPkValue())
                .collect(Collectors.toSet());
        int[] relationIndexs = InvoiceUtils2.getIndexes(model, "invoiceandexpense", relationIdSet);
        // 3.2 删除发票关联行
        model.beginInit();
        model.deleteEntryRows("invoiceandexpense", relationIndexs);
        model.endInit();
        // 3.3清除索引缓存
        InvoiceUtils2.clearIndexesCache("invoiceandexpense");
        InvoiceUtils2.clearCacheRelation();
    }

    /**
     * Runs the parent's update first, then recomputes the invoices' pool reimbursable amount using
     * the same relation map.
     */
    @Override
    public void updateInvoiceDetails_nonauto(IFormView view, Map<Long, InvoiceRelation> deleteExpenseRelationMap) {
        super.updateInvoiceDetails_nonauto(view, deleteExpenseRelationMap);
        // 重新计算发票的可报销金额
        IDataModel model = view.getModel();
        this.calPoolReimburseAmountAfterDeleteExpense(view, deleteExpenseRelationMap);
    }

    /**
     * The steps run in order: the parent deletes the invoice items and adjusts expenses, the
     * multi-occupancy control is refreshed on the resulting model, and the reimbursable amount is
     * recomputed last.
     */
    @Override
    public void deleteNonAutoInvoiceItemAndAdjustExpense(IFormView view,
                                                         Map<Long, InvoiceRelation> deleteInvoiceRelationMap) {
        // 4.1 删除发票下的明细
        super.deleteNonAutoInvoiceItemAndAdjustExpense(view, deleteInvoiceRelationMap);

        // 4.2 发票关联多占链接显示隐藏
        IDataModel dataModel = view.getModel();
        updateMultiReimburseControl(dataModel);
        // 4.3 计算删除发票后的可报销金额
        this.calPoolReimburseAmountAfterDeleteInvoice(view, deleteInvoiceRelationMap);
    }


    /**
     * Every handler is called on each change and checks the property name itself, so at most the
     * handlers for that name act. "totalamount" triggers two of them: totalAmountChanged first,
     * then invoiceTotalAmountChanged.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataEntityProperty property = e.getProperty();
        String name = property.getName();

        ChangeData[] changeSet = e.getChangeSet();
        // Only the first entry of the change set gives the row index. The handlers that read a new
        // value also take it from changeSet[0].
        ChangeData changeData = changeSet[0];
        int rowIndex = changeData.getRowIndex();

        buyerNameChanged(e, name, rowIndex);
        sellerNameChanged(e, name, rowIndex);
        currentReimburseAmountChanged(e, name, rowIndex);
        totalAmountChanged(e, name, rowIndex);

        oriApproveAmountChanged(e, name, rowIndex);
        sellerChanged(e, name, rowIndex);
        buyerChanged(e, name, rowIndex);

        multiReimburseChanged(e, name, rowIndex);
        invoiceTaxChanged(e, name, rowIndex);
        invoiceTaxRateChanged(e, name, rowIndex);
        invoiceTotalAmountChanged(e, name, rowIndex);
        invoiceOffsetChanged(e, name, rowIndex);

    }

    /**
     * Reacts only when rows are added to "invoiceentry". Additions to any other entry are ignored
     * here.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        String entryName = e.getEntryProp().getName();
        IDataModel model = formView.getModel();
        if (entryName.equals("invoiceentry")) {
            initInvoiceEntryRow(e, model);
            initInvoiceItemEntryRow(e, model);
        }
    }

    /**
     * After the parent's handling, a click on "invoiceno_entry" finds the invoices related to the
     * clicked expense row and opens them by serial number. The cost company read from the mapping
     * type's key selects the configuration used for the page.
     */
    @Override
    public void invoiceHyperLinkClick(AbstractFormPlugin plugin, String fieldName, int rowIndex) {
        super.invoiceHyperLinkClick(plugin, fieldName, rowIndex);
        IFormView view = plugin.getView();
        IDataModel model = view.getModel();

        InvoiceBillMappingType mappingType = getFieldMappingType();
        String costCompanyKey = mappingType.costCompanyKey;
        Object costCompany = model.getValue(costCompanyKey);

        if (StringUtils.equals(fieldName, "invoiceno_entry")) {
            DynamicObject expenseEntryDO = model.getEntryEntity(getEntryKey()).get(rowIndex);

            Long expenseItemEntryId = (Long) expenseEntryDO.getPkValue();
            Long invoiceFromEntryId = expenseItemEntryId;
            // A split row looks up its relations by the row id held in "splitline" instead of its
            // own primary key.
            if (expenseEntryDO.getBoolean("invoicefromparent")) {
                invoiceFromEntryId = Long.parseLong(expenseEntryDO.getString("splitline"));
            }

            // In the expense view, the relation map is keyed by expense row id, and
            // getOtherViewIds gives the ids of the related invoice rows.
            Map<Long, InvoiceRelation> allInvoiceRelationGroup =
                    InvoiceUtils2.getAllInvoiceRelationGroup(view, RelationMainView.VIEW_EXPENSE);
            if (MapUtils.isNotEmpty(allInvoiceRelationGroup)) {
                if (allInvoiceRelationGroup.containsKey(invoiceFromEntryId)) {
                    InvoiceRelation relation = allInvoiceRelationGroup.get(invoiceFromEntryId);
                    Set<Long> relateInvoiceIds = relation.getOtherViewIds();
                    List<Long> invoiceIdStrList = relateInvoiceIds.stream().collect(Collectors.toList());
                    // 获取发票序号serialno
                    DynamicObjectCollection invoiceEntry = model.getEntryEntity("invoiceentry");
                    // The serial numbers come out in the order of the invoice entry, not the order
                    // of the relation's id set. Invoices not found in the entry are skipped.
                    List<String> serialNos = invoiceEntry.stream()
                            .filter(invoice -> invoiceIdStrList.contains((Long)invoice.getPkValue()))
                            .map(invoice -> invoice.getString("serialno"))
                            .collect(Collectors.toList());
                    // A mobile view opens the invoice list in the mini program using the cost
                    // company's invoice cloud configuration. Any other view opens the PC list
                    // page.
                    if (view instanceof IMobileView) {
                        ShowInvoiceCloudPageUtil.showInvoiceListInMiniProgram(plugin,
                                KingdeeInvoiceCloudConfig.getConfig(ErCommonUtils.getPk(costCompany)), serialNos, model);
                    } else {
                        ShowInvoiceCloudPageUtil.viewInvoiceLst_pc(plugin, model, serialNos, ErCommonUtils.getPk(costCompany));
                    }
                }
            }
        }




    }

    /**
     * Does the same lookup as invoiceHyperLinkClick, but is triggered by the "image_invoice"
     * control. It works on the expense entry's current row rather than a passed-in index.
     */
    @Override
    public void click(AbstractFormPlugin plugin, IFormView view, Control source) {
        super.click(plugin, view, source);
        IDataModel model = view.getModel();

        InvoiceBillMappingType mappingType = getFieldMappingType();
        String costCompanyKey = mappingType.costCompanyKey;
        Object costCompany = model.getValue(costCompanyKey);

        String key = source.getKey();
        if ("image_invoice".equals(key)) {
            int rowIndex = model.getEntryCurrentRowIndex(getEntryKey());
            DynamicObject expenseEntryDO = model.getEntryRowEntity(getEntryKey(), rowIndex);

            Long expenseItemEntryId = (Long) expenseEntryDO.getPkValue();
            Long invoiceFromEntryId = expenseItemEntryId;
            // Unlike the hyperlink path, this checks that the row has an "invoicefromparent"
            // property before reading it.
            if (expenseEntryDO.containsProperty("invoicefromparent")) {
                if (expenseEntryDO.getBoolean("invoicefromparent")) {
                    invoiceFromEntryId = Long.parseLong(expenseEntryDO.getString("splitline"));
                }
            }

            Map<Long, InvoiceRelation> allInvoiceRelationGroup =
                    InvoiceUtils2.getAllInvoiceRelationGroup(view, RelationMainView.VIEW_EXPENSE);
            if (MapUtils.isNotEmpty(allInvoiceRelationGroup)) {
                if (allInvoiceRelationGroup.containsKey(invoiceFromEntryId)) {
                    InvoiceRelation relation = allInvoiceRelationGroup.get(invoiceFromEntryId);
                    Set<Long> relateInvoiceIds = relation.getOtherViewIds();
                    List<Long> invoiceIdStrList = relateInvoiceIds.stream().collect(Collectors.toList());
                    // 获取发票序号serialno
                    DynamicObjectCollection invoiceEntry = model.getEntryEntity("invoiceentry");
                    List<String> serialNos = invoiceEntry.stream()
                            .filter(invoice -> invoiceIdStrList.contains((Long)invoice.getPkValue()))
                            .map(invoice -> invoice.getString("serialno"))
                            .collect(Collectors.toList());
                    if (view instanceof IMobileView) {
                        ShowInvoiceCloudPageUtil.showInvoiceListInMiniProgram(plugin,
                                KingdeeInvoiceCloudConfig.getConfig(ErCommonUtils.getPk(costCompany)), serialNos, model);
                    } else {
                        ShowInvoiceCloudPageUtil.viewInvoiceLst_pc(plugin, model, serialNos, ErCommonUtils.getPk(costCompany));
                    }
                }
            }
        }

    }

    /**
     * Handles invoice rows added with the ManualAdd source. Each such row gets a pre-generated id
     * if it has none, and its currency and buyer org are defaulted from the bill header. It
     * returns early when there is no mapping type or the bill lacks the cost company field.
     */
    private void initInvoiceEntryRow(AfterAddRowEventArgs e, IDataModel model) {
        InvoiceBillMappingType mappingType = getFieldMappingType();
        if (mappingType == null) {
            return;
        }
        String costCompanyKey = mappingType.costCompanyKey;
        if (model.getProperty(costCompanyKey) == null) {
            return;
        }

        Object costCompany = model.getValue(costCompanyKey);
        DynamicObject currency = (DynamicObject)model.getValue("currency");

        RowDataEntity[] rowDataEntities = e.getRowDataEntities();
        if (rowDataEntities != null && rowDataEntities.length > 0) {
            // One id is generated per added row in a single batch for the form's entity. Only
            // manual rows whose id is null or 0 take the id at their position.
            long[] ids = ORM.create().genLongIds(formView.getEntityId(), rowDataEntities.length);
            for (int i = 0; i < rowDataEntities.length; i++) {
                DynamicObject entry = rowDataEntities[i].getDataEntity();
                if (InvoiceFrom.ManualAdd.equalsFrom(entry.getString("invoicefrom"))) { // 手工新增
                    Long id = (Long)entry.get("id");
                    if (id == null || id == 0) {
                        entry.set("id", ids[i]);
                    }
                    int rowIndex = rowDataEntities[i].getRowIndex();
                    Object entryCurrency = model.getValue("invoicecurrency", rowIndex);
                    // Each default is applied only when the row's own value is empty and the
                    // header value exists, so a value already on the row is kept.
                    if (entryCurrency == null && currency != null){
                        model.setValue("invoicecurrency", ErCommonUtils.getPk(currency), rowIndex);
                    }

                    Object entryBuyerOrg = model.getValue("buyerorg", rowIndex);
                    if (entryBuyerOrg == null && costCompany != null) {
                        model.setValue("buyerorg", ErCommonUtils.getPk(costCompany), rowIndex);
                    }
                }
            }
        }
    }

    private void initInvoiceItemEntryRow(AfterAddRowEventArgs e, IDataModel model) {
    }

    /**
     * Looks up a "bos_org" record whose name equals the typed buyer name exactly, and passes the
     * result to setValueIfExist for "buyerorg" while the model is between beginInit and endInit.
     */
    private void buyerNameChanged(PropertyChangedArgs e, String name, int rowIndex) {
        if ("buyerorgname".equals(name)) {
            IDataModel model = formView.getModel();
            String value = (String)e.getChangeSet()[0].getNewValue();
            DynamicObject org = QueryServiceHelper.queryOne("bos_org", "id",
                    new QFilter[] {new QFilter("name", "=", value)});
            model.beginInit();
            setValueIfExist(model, "buyerorg", org, rowIndex);
            model.endInit();
        }
    }

    /**
     * Looks up a "bd_supplier" record whose name equals the typed seller name exactly, and passes
     * the result to setValueIfExist for "sellerorg" while the model is between beginInit and
     * endInit.
     */
    private void sellerNameChanged(PropertyChangedArgs e, String name, int rowIndex) {
        if ("makeoutcompname".equals(name)) {
            IDataModel model = formView.getModel();
            String value = (String) e.getChangeSet()[0].getNewValue();
            DynamicObject org = QueryServiceHelper.queryOne("bd_supplier", "id",
                    new QFilter[]{new QFilter("name", "=", value)});
            model.beginInit();
            setValueIfExist(model, "sellerorg", org, rowIndex);
            model.endInit();
        }
    }

    /**
     * Copies a new invoice total into "oribalanceamount" and, for rows that are not
     * multi-occupancy, into "poolreimburseamount". Manual rows always get the copy. Invoice-cloud
     * rows get it only for types key_30, key_31 and key_21, and rows from other sources are left
     * unchanged. For example, a manual row whose total becomes 500 gets 500 in both fields.
     */
    private void totalAmountChanged(PropertyChangedArgs e, String name, int rowIndex) {
        if ("totalamount".equals(name)) {
            IDataModel model = formView.getModel();
            BigDecimal value = (BigDecimal) e.getChangeSet()[0].getNewValue();

            String invoiceFrom = (String) model.getValue("invoicefrom", rowIndex);
            if (InvoiceFrom.ManualAdd.equalsFrom(invoiceFrom)) {
                if (HasProperty.apply("oribalanceamount")){
                    model.setValue("oribalanceamount", value, rowIndex);
                }
                if (HasProperty.apply("poolreimburseamount")){
                    boolean isMultiReimburse = (boolean) (model.getValue("ismutilreimburse", rowIndex));
                    if (! isMultiReimburse) {    // 不是多占的才需要给默认值
                        model.setValue("poolreimburseamount", value, rowIndex);
                    }
                }
            } else if (InvoiceFrom.InvoiceCloud.equalsFrom(invoiceFrom)) {
                String invoiceTypeStr = (String) model.getValue("invoicetype", rowIndex);
                if (StringUtils.equalsAny(invoiceTypeStr,
                        new CharSequence[]{InvoiceTypeEnum.key_30.getValue(), InvoiceTypeEnum.key_31.getValue(), InvoiceTypeEnum.key_21.getValue()})) {
                    if (HasProperty.apply("oribalanceamount")){
                        model.setValue("oribalanceamount", value, rowIndex);
                    }
                    if (HasProperty.apply("poolreimburseamount")){
                        boolean isMultiReimburse = (boolean) (model.getValue("ismutilreimburse", rowIndex));
                        if (! isMultiReimburse) {    // 不是多占的才需要给默认值
                            model.setValue("poolreimburseamount", value, rowIndex);
                        }
                    }
                }
            }
        }
    }

    /**
     * When an expense row's approved amount changes, this recomputes the current expense amount of
     * the invoice bound to that row. It applies only to one-invoice-to-one-row and
     * N-invoices-to-one-row relations, and only when the bill has "billingpoolid".
     */
    private void oriApproveAmountChanged(PropertyChangedArgs e, String name, int rowIndex) {
        if ("expeapproveamount".equals(name)) {
            // 费用明细的核定金额发生变化
            if (! HasProperty.apply("billingpoolid")) return;
            IDataModel model = formView.getModel();
            ChangeData changeData = e.getChangeSet()[0];
            Long expEntryId = (Long) changeData.getDataEntity().getPkValue();
            InvoiceRelation expenseViewRelation =
                    InvoiceUtils2.getInvoiceRelation(formView, RelationMainView.VIEW_EXPENSE, expEntryId);
            if (expenseViewRelation == null) {
                return;
            }
            if (expenseViewRelation.getRelationEnum() == ItemInvoiceRelationEnum.IsOneForOne  // 一发票对一费用分摊行
                    || expenseViewRelation.getRelationEnum() == ItemInvoiceRelationEnum.IsNForOne    // N发票占用1费用
            ) {
                // 修改发票绑定的费用分摊行的本次可报销金额

                Set<Long> invoiceHeadIds = expenseViewRelation.getOtherViewIds();
                // Only the first id from the relation's invoice set is used. With an N-to-one
                // relation, the other invoices are not recomputed by this call.
                Long invoiceHeadId = invoiceHeadIds.iterator().next();
                int[] invoiceIndexes = InvoiceUtils2.getIndexes(model, "invoiceentry", invoiceHeadIds);
                int invoiceIndex = invoiceIndexes[0];

                // From that invoice's side of the relation, all of its linked expense row ids are
                // collected and passed to the recalculation together with the invoice's row index.
                InvoiceRelation invoiceViewRelation =
                        InvoiceUtils2.getInvoiceRelation(formView, RelationMainView.VIEW_INVOICE, invoiceHeadId);
                Set<Long> expenseIds = invoiceViewRelation.getOtherViewIds();
                int[] expenseIndexes = InvoiceUtils2.getIndexes(model, getEntryKey(), expenseIds);

                RelateExpenseOrTripItemAndInvoiceUtil.updateInvoiceInfoCurrentExpenseAmount(
                        ErEntityTypeUtils.getInvoiceMappingType(formView), model, expenseIds, invoiceIndex);
            }

        }

    }

    /**
     * Passes "sellerorg" and "makeoutcompname" to the shared valueChanged helper.
     */
    private void sellerChanged(PropertyChangedArgs e, String name, int rowIndex) {
        valueChanged(e, name, rowIndex, "sellerorg", "makeoutcompname");
    }

    /**
     * Passes "buyerorg" and "buyerorgname" to the shared valueChanged helper.
     */
    private void buyerChanged(PropertyChangedArgs e, String name, int rowIndex) {
        valueChanged(e, name, rowIndex, "buyerorg", "buyerorgname");
    }

    /**
     * After the parent's handling, a change of "ismutilreimburse" recomputes the current expense
     * amount for that single invoice row, identified by its "id".
     */
    @Override
    void multiReimburseChanged(PropertyChangedArgs e, String name, int rowIndex){
        super.multiReimburseChanged(e, name, rowIndex);
        if ("ismutilreimburse".equals(name)) {
            ChangeData[] changeSet = e.getChangeSet();
            Long invoiceEntryId = (Long) changeSet[0].getDataEntity().getLong("id");
            RelateExpenseOrTripItemAndInvoiceUtil.updateInvoiceInfoCurrentExpenseAmountByInvoiceId(formView,
                    Collections.singletonList(invoiceEntryId).stream().collect(Collectors.toSet()));
        }
    }

    /**
     * For invoice rows not from the invoice cloud, a new tax sets the amount excluding tax to the
     * total minus the tax; for example, 113 - 13 gives 100. The deductible amount equals the tax
     * when "offset_invoice" is set and zero otherwise, and the transfer-in/out amount is reset to
     * zero.
     */
    private void invoiceTaxChanged(PropertyChangedArgs e, String name, int rowIndex) {
        if (name.equals("taxamount_invoice")) {
            IDataModel model = formView.getModel();
            // 普通录入
            if (!InvoiceFrom.InvoiceCloud.equalsFrom((String) model.getValue("invoicefrom", rowIndex))) {
                // 发票税额变更，发票不含税金额需同步变更
                ChangeData[] changeSet = e.getChangeSet();
                BigDecimal totalAmount = (BigDecimal) model.getValue("totalamount", rowIndex);
                BigDecimal taxAmount = (BigDecimal) changeSet[0].getNewValue();
                BigDecimal noTaxAmount = totalAmount.subtract(taxAmount);
                model.setValue("invoicenotaxamount", noTaxAmount, rowIndex);
                // 可抵扣金额
                boolean offset = (boolean) model.getValue("offset_invoice", rowIndex);
                if (offset) {
                    model.setValue("offsetamount", taxAmount, rowIndex);
                } else {
                    model.setValue("offsetamount", BigDecimal.ZERO, rowIndex);
                }
                // 转入转出金额
                model.setValue("inoutamount", BigDecimal.ZERO, rowIndex);
            }
        }
    }

    /**
     * Runs for every row whose "totalamount" changes, whatever the source. It refreshes the
     * invoice tax and then the withholding tax through AmountChangeUtil.
     */
    private void invoiceTotalAmountChanged(PropertyChangedArgs e, String name, int rowIndex) {
        if (name.equals("totalamount")) {
            AmountChangeUtil.updateInvoiceTaxAmount(formView, rowIndex) ;
           // 重新计算代扣税金额
            AmountChangeUtil.updateWithholdingTax(this.formView, rowIndex, -1,true);
        }
    }

    /**
     * For invoice rows not from the invoice cloud, the rate is typed as a percentage string and
     * the tax is extracted from a tax-inclusive total.
     */
    private void invoiceTaxRateChanged(PropertyChangedArgs e, String name, int rowIndex) {
        if (name.equals("alltaxrate")) {
            IDataModel model = formView.getModel();
            // 普通录入
            if (!InvoiceFrom.InvoiceCloud.equalsFrom((String) model.getValue("invoicefrom", rowIndex))) {
                // 税率变更，发票税额需同步变更
                ChangeData changeData = e.getChangeSet()[0];
                String newValue = (String)changeData.getNewValue();
                BigDecimal totalAmount = (BigDecimal) model.getValue("totalamount", rowIndex);
                BigDecimal taxRate;
                // A null or non-numeric string raises an exception that is caught, and the method
                // returns without changing anything. Division by 100 always terminates, so no
                // rounding is needed at this step.
                try {
                    taxRate = (new BigDecimal(newValue)).divide(new BigDecimal(100));
                } catch (Exception exception) {
                    return;
                }
                // 税率为负数
                if (BigDecimal.ZERO.compareTo(taxRate) > 0) {
                    return;
                }

                // tax = total × rate ÷ (1 + rate), rounded to 4 decimals with HALF_EVEN. For
                // example, a total of 113 at "13" gives 113 × 0.13 = 14.69, and 14.69 ÷ 1.13 =
                // 13.0000.
                BigDecimal taxAmount = totalAmount
                        .multiply(taxRate)
                        .divide(BigDecimal.ONE.add(taxRate), 4, RoundingMode.HALF_EVEN);

                // 税额不做校验，只做计算
                model.setValue("taxamount_invoice", taxAmount, rowIndex);
            }
        }
    }

    /**
     * For invoice rows not from the invoice cloud, switching deduction on copies the current
     * "taxamount_invoice" into "offsetamount", and switching it off sets it to zero. The
     * transfer-in/out amount is reset to zero either way.
     */
    private void invoiceOffsetChanged(PropertyChangedArgs e, String name, int rowIndex) {
        if (name.equals("offset_invoice")) {
            IDataModel model = formView.getModel();
            // 普通录入
            if (!InvoiceFrom.InvoiceCloud.equalsFrom((String) model.getValue("invoicefrom", rowIndex))) {
                // 是否抵扣变化，设置可抵扣金额
                boolean offset = (boolean) e.getChangeSet()[0].getNewValue();
                BigDecimal offsetAmount = BigDecimal.ZERO;
                if (offset) {
                    offsetAmount = (BigDecimal) model.getValue("taxamount_invoice", rowIndex);
                }
                model.setValue("offsetamount", offsetAmount, rowIndex);
                // 转入转出金额
                model.setValue("inoutamount", BigDecimal.ZERO, rowIndex);
            }
        }
    }

}
