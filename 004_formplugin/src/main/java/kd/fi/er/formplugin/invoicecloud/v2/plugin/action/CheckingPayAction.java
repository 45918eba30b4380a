/*
 * Invoice action for checking-pay bills, using the CheckingPayInvoiceMappingType mapping and its
 * expense entity key. The two relation-deletion methods map the incoming keys to the primary keys
 * of matching rows, turn those into row indexes with InvoiceUtils2.getIndexes, delete between
 * beginInit and endInit, then clear InvoiceUtils2's index and relation caches. beforeDeleteInvoice
 * works on "entryentity" by invoice number. It resets the flags on rows whose "ticketnum" matches
 * and clears "invoicenum" on matching travel rows. It then lets delNotTravelBillData remove the
 * number from the comma-separated "invoicenum_tag" of non-travel rows.
 */
package kd.fi.er.formplugin.invoicecloud.v2.plugin.action;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.util.CollectionUtils;
import kd.fi.er.common.invoice.model.InvoiceRelation;
import kd.fi.er.common.invoice.model.mapping.CheckingPayInvoiceMappingType;
import kd.fi.er.common.invoice.model.mapping.InvoiceBillMappingType;
import kd.fi.er.common.invoice.utils.InvoiceUtils2;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 票据报账单的操作
 */
public class CheckingPayAction extends CommonAction {

    public CheckingPayAction(IFormView formView) {
        super(formView);
    }

    @Override
    public InvoiceBillMappingType getFieldMappingType() {
        return CheckingPayInvoiceMappingType.getInvoiceBillMappingType();
    }

    @Override
    public String getEntryKey() {
        // The key is read from the same mapping that getFieldMappingType returns, so the two
        // cannot disagree.
        return getFieldMappingType().expenseEntityKey;
    }

    /**
     * 删除费用关联的非自动关联的关系
     * 当删除分录
     * @param view
     * @param deleteExpenseRelationMap 删除的费用关联关系，key:费用分录id,value:关联关系
     */
    @Override
    public void deleteNonAutoRelationWhenDelExpense(IFormView view, Map<Long,InvoiceRelation> deleteExpenseRelationMap) {

        // A null or empty map returns before the model or any cache is touched.
        if(MapUtils.isEmpty(deleteExpenseRelationMap)){
            return;
        }
        IDataModel model = view.getModel();
        // 发票和费用分录表
        DynamicObjectCollection invoiceAndExpense = model.getEntryEntity("invoiceandexpense");
        // Keys are expense entry ids; for example, keys {11, 12} select every relation row whose
        // "expenseentryid" is 11 or 12.
        Set<Long> expenseIdSet = deleteExpenseRelationMap.keySet();
        //需要删除分录id
        Set<Long> invoiceAndExpenseIds = invoiceAndExpense.stream().filter(relation -> expenseIdSet.contains(relation.getLong("expenseentryid")))
                .map(relation -> (Long) relation.getPkValue()).collect(Collectors.toSet());

        int[] relationIndexs = InvoiceUtils2.getIndexes(model, "invoiceandexpense", invoiceAndExpenseIds);
        // Deletion runs in the model's init mode, and the caches are cleared only after endInit,
        // once the rows are gone.
        model.beginInit();
        model.deleteEntryRows("invoiceandexpense",relationIndexs);
        model.endInit();
        //清除缓存
        InvoiceUtils2.clearIndexesCache("invoiceandexpense");
        InvoiceUtils2.clearCacheRelation();
    }

    @Override
    public void deleteNonAutoRelationWhenDelInvoice(IFormView view, Map<Long,InvoiceRelation> deleteInvoiceRelationMap){
        if(MapUtils.isEmpty(deleteInvoiceRelationMap)){
            return;
        }
        IDataModel model = view.getModel();
        // 发票项目分录
        DynamicObjectCollection invoiceItemEntry = model.getEntryEntity("invoiceitementry");
        // 发票和费用分录表
        DynamicObjectCollection invoiceAndExpense = model.getEntryEntity("invoiceandexpense");
        //需要删除的发票id
        Set<Long> invoiceIdSet = deleteInvoiceRelationMap.keySet();
        //需要删除分录发票项目分录id
        Set<Long> invoiceItemIds = invoiceItemEntry.stream()
                .filter(invoiceItem -> invoiceIdSet.contains(invoiceItem.getLong("invoiceheadentryid")))
                .map(relation -> (Long) relation.getPkValue()).collect(Collectors.toSet());
        //需要删除分录id
        Set<Long> invoiceAndExpenseIds = invoiceAndExpense.stream().filter(relation -> invoiceIdSet.contains(relation.getLong("invoiceentryid")))
                .map(relation -> (Long) relation.getPkValue()).collect(Collectors.toSet());

        // Both index arrays are resolved before any row is deleted, each from its own entry.
        int [] invoiceItemIndex = InvoiceUtils2.getIndexes(model, "invoiceitementry", invoiceItemIds);
        int[] relationIndexs = InvoiceUtils2.getIndexes(model, "invoiceandexpense", invoiceAndExpenseIds);
        model.beginInit();
        model.deleteEntryRows("invoiceitementry",invoiceItemIndex);
        model.deleteEntryRows("invoiceandexpense",relationIndexs);
        model.endInit();
        //清除缓存
        InvoiceUtils2.clearIndexesCache("invoiceitementry");
        InvoiceUtils2.clearIndexesCache("invoiceandexpense");
        InvoiceUtils2.clearCacheRelation();
    }

    /**
     * 删除发票
     * @param view
     * @param rowIndexs
     */
    @Override
    public void beforeDeleteInvoice(IFormView view,int[] rowIndexs) {

        IDataModel model = view.getModel();
        DynamicObjectCollection invoiceEntries = model.getEntryEntity("invoiceentry");
        DynamicObjectCollection entryEntities = model.getEntryEntity("entryentity");
        // Each index is read from "invoiceentry", so this must run while the rows being deleted
        // are still in that entry.
        for(int index : rowIndexs){
            DynamicObject invoiceentry = invoiceEntries.get(index);
            String invoiceno = invoiceentry.getString("invoiceno");
            for(DynamicObject entryentity : entryEntities){
                String ticketnum = entryentity.getString("ticketnum");
                // This check applies to every expense row, travel or not, and a match only resets
                // the upload and match flags.
                if(StringUtils.equals(invoiceno, ticketnum)){
                    //关联发票为本发票，将关联发票取消，修正状态
                    entryentity.set("isuploadinvoicecloud",false);
                    entryentity.set("match",false);
                }
                //差旅行的发票号与本发票一致时清除发票号
                if(entryentity.getBoolean("travelbill") && StringUtils.equals(invoiceno, entryentity.getString("invoicenum"))){
                    entryentity.set("invoicenum","");
                    entryentity.set("invoicenum_tag","");
                }

            }
        }

        //非差旅的时候需要判断标签内容来判断是否需要清除
        delNotTravelBillData(rowIndexs,invoiceEntries,entryEntities);
    }

    /**
     * 如果差标不涉及到差旅单，需要判断发票号来进行处理，避免多余的数据的出现
     * @param deleteIndex
     * @param invoiceentries
     * @param entryentities
     */
    private void delNotTravelBillData(int[] deleteIndex, DynamicObjectCollection invoiceentries, DynamicObjectCollection entryentities) {

        // The non-travel list decides the early return and is the set of rows the loop below
        // walks.
        List<DynamicObject> notTravelBills = entryentities.stream()
                .filter(dynamicObject -> !dynamicObject.getBoolean("travelbill"))
                .collect(Collectors.toList());
        // With only travel rows present, the loop above has already done all the work.
        if(CollectionUtils.isEmpty(notTravelBills)){
            //没有涉及到非差旅费用，不需要进行处理
            return;
        }

        for(int index : deleteIndex){
            DynamicObject invoiceentry = invoiceentries.get(index);
            String invoiceno = invoiceentry.getString("invoiceno");
            for (DynamicObject entry : notTravelBills) {
                String invoicenum = entry.getString("invoicenum_tag");
                // A non-travel row with no tag has its flags reset once for each deleted invoice,
                // whether or not it referred to it.
                if(StringUtils.isEmpty(invoicenum)){
                    entry.set("isuploadinvoicecloud", false);
                    entry.set("match", false);
                    continue;
                }

                // This is a substring test; for tag "1234,555" and invoice "123" it passes, the
                // remove below finds no exact "123", and "invoicenum" becomes "1234".
                if(!invoicenum.contains(invoiceno)){
                    //不包含的发票不需要进行处理
                    continue;
                }
                // For example, tag "A1,B2,C3" minus "B2" gives invoicenum "A1" and tag "A1,C3";
                // removing the only number empties both fields. remove drops only the first equal
                // element.
                String[] invoiceNums = invoicenum.split(",");
                ArrayList<String> invoiceNumList = new ArrayList<>(Arrays.asList(invoiceNums));
                invoiceNumList.remove(invoiceno);
                if(CollectionUtils.isEmpty(invoiceNumList)){
                    entry.set("invoicenum","");
                    entry.set("invoicenum_tag","");
                }else {
                    entry.set("invoicenum",invoiceNumList.get(0));
                    entry.set("invoicenum_tag",String.join(",", invoiceNumList));
                }
            }
        }
    }


}
