/*
 * Keeps the invoice entry area of an expense form in step with its data, and all three methods
 * read the "invoiceentry" collection of the current model. refreshLinkage walks each invoice row
 * and its linked expense items and sets the row's islinkagedetail flag from
 * OffsetUtils.itemIsOne2One. updateInvoiceValidateSummary writes the numbers of NOT_OK invoices
 * into a summary label. updateInvoiceContainerCollapse expands the invoice container when rows
 * exist. The methods share no state and can be called in any order.
 */
package kd.fi.er.business.invoicecloud.util;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.control.Label;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.common.model.invoice.CheckStatus;
import kd.fi.er.formplugin.util.OffsetUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 发票共有工具类
 */
public class InvoiceProcessUtil {

    /**
     * 联动报销明细指定行
     */
    public static void refreshLinkage(IFormView view) {
        // 获取单据所有发票分录ID，可能单据存在重复发票
        DynamicObject dataEntity = view.getModel().getDataEntity(true);
        DynamicObjectCollection invoiceEntry = dataEntity.getDynamicObjectCollection("invoiceentry");
        // Primary keys are cast to Long. Duplicates are kept, so a repeated invoice repeats the
        // whole inner work.
        List<Long> invoiceHeadIds = invoiceEntry.stream().map(entry -> (Long) entry.getPkValue()).collect(Collectors.toList());
        for (Long invoiceHeadId : invoiceHeadIds){
            // 获取发票关联的一条或多条费用明细
            Set<Long> expenseIds = InvoiceUtils.getExpenseEntryByInvoiceEntryId(dataEntity,invoiceHeadId);
            for (Long expenseId : expenseIds) {
                // A one-element set restricts getInvoiceIdsOfItems to the invoices of this single
                // expense item.
                Set<Long> ids = Arrays.stream(new Long[]{expenseId}).collect(Collectors.toSet());
                Set<Long> invoiceIds = InvoiceUtils.getInvoiceIdsOfItems(dataEntity, ids);
                boolean isOne2One = OffsetUtils.itemIsOne2One(view, view.getModel(), invoiceIds);
                // Every row whose key is among the item's invoices is marked; when an invoice
                // serves several items, the value set by the last item processed wins.
                for(int i=0;i<invoiceEntry.size();i++){
                    Long invoiceObjID = (Long) invoiceEntry.get(i).getPkValue();
                    if (invoiceIds.contains(invoiceObjID)) {
                        IDataModel model = view.getModel();
                        // Forms whose metadata lacks islinkagedetail are skipped rather than
                        // failing in setValue.
                        if (model.getProperty("islinkagedetail") !=null ) {
                            model.setValue("islinkagedetail", isOne2One, i);
                        }
                    }
                }
            }
        }
    }

    /**
     * 用发票自身数据更新查验结果概要信息
     *
     * @param view 视图
     */
    public static void updateInvoiceValidateSummary( IFormView view) {
        IDataModel model = view.getModel();
        // Returns early when the invoice entry has no ie_validatest property. The entry itself
        // must exist in the entity type.
        if (model.getDataEntityType().getAllEntities().get("invoiceentry").getProperty("ie_validatest") == null) {
            return;
        }
        DynamicObjectCollection invoiceHeadDOs = model.getDataEntity(true).getDynamicObjectCollection("invoiceentry");
        // Numbers are joined with a full-width comma, for example "001，002"; if none failed, the
        // result is empty.
        String notOKInvoiceNos = invoiceHeadDOs.stream().filter(entry -> StringUtils
                .equals(entry.getString("ie_validatest"), CheckStatus.NOT_OK.getValue()))
                .map(entry->entry.getString("invoiceno")).collect(Collectors.joining("，"));
        // An empty summary clears any earlier text from the label.
        String validateSummary = "";
        if (StringUtils.isNotBlank(notOKInvoiceNos)) {
            validateSummary = String.format(ResManager.loadKDString("发票“%1$s”%2$s", "AbstractImportInvoiceForReimPCByItemEntry_0", "fi-er-formplugin"), notOKInvoiceNos,
                    ResManager.loadKDString("查验不通过。", "AbstractImportInvoiceForReimPCByItemEntry_4", "fi-er-formplugin"));
        }
        Label label = view.getControl("invoice_validate_summary");
        if (label != null) {
            label.setText(validateSummary);
        }
    }

    /**
     * 存在发票时展开发票容器
     */
    public static void updateInvoiceContainerCollapse(IFormView view) {
        int entryRowCount = view.getModel().getEntryRowCount("invoiceentry");
        AdvContainer invoiceAdvContainer = view.getControl("invoice_entry_container");
        // The container is only ever expanded, never collapsed, and the control must exist when
        // rows are present.
        if (entryRowCount > 0) {
            invoiceAdvContainer.setCollapse(false);
        }
    }
}
