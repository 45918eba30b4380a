/*
 * Converts an expense or trip entry row on a mobile form into an ExpenseEntryBO for incremental
 * invoice merging. The constructor picks expense or trip mode from which entry properties the
 * model declares. changeVOToBO hands expense rows to the parent class and builds trip rows itself
 * from row fields, seat grades and offset flags. Invoice offset status is read from the parent
 * page's data model, so this view needs a parent page id that resolves to a view.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.incrementalService;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.utils.InvoiceOffsetUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.common.model.invoice.bo.ExpenseEntryBO;

import org.apache.commons.lang3.StringUtils;

public class IncrementalMergeExpenseOrTripItemInvoiceForMobServiceImp extends IncrementalMergeExpenseOrTripItemInvoiceServiceImp{


    public IncrementalMergeExpenseOrTripItemInvoiceForMobServiceImp(InvoiceContext invoiceContext, int index,
                                                                    int parentIndex) {
        // The model always comes from the context's view, and the invoice currency comes from the
        // context's invoice config.
        super(invoiceContext, invoiceContext.getView().getModel());
        this.invoiceContext = invoiceContext;
        this.setInvoiceCurrencyId(invoiceContext.getInvoiceConfig().getInvoiceCurrencyId());
        // Only a model with "expenseentryentity" runs in expense mode. Every other model, whether
        // or not it has "tripentry", is treated as trip.
        if(this.getModel().getProperty("expenseentryentity") != null){
            this.setTripItem(false);
        }
        else if(this.getModel().getProperty("tripentry") != null){
            this.setTripItem(true);
        }
        else {
            this.setTripItem(true);
        }
    }

    @Override
    public ExpenseEntryBO changeVOToBO(DynamicObject oldItem) {

        DynamicObject oldEntry = oldItem;
        if (!this.isTripItem()) {
            return super.changeVOToBO(oldEntry);
        } else {
            ExpenseEntryBO expenseEntryBO = new ExpenseEntryBO();
            // The id from "enpenseid" is also the key used further down to find the invoices
            // linked to this row.
            expenseEntryBO.setEntryId(oldEntry.getLong("enpenseid"));
            expenseEntryBO.setInvoiceType(oldEntry.getString("invoicetypeitem"));
            expenseEntryBO.setIsOffset(oldEntry.getBoolean("offset"));
            expenseEntryBO.setIsSpecialInvoice(oldEntry.getBoolean("isvactax"));
            expenseEntryBO.setOffsetAmount(oldEntry.getBigDecimal("deductibletax"));
            expenseEntryBO.setItemInOutAmount(oldEntry.getBigDecimal("iteminoutamount"));
            // Each optional field is checked on the row type before it is read. A missing
            // happendate falls back to the current time.
            if(oldEntry.getDynamicObjectType().getProperty("happendate") != null){
                expenseEntryBO.setHappenDate(oldEntry.getDate("happendate"));
            }else{
                expenseEntryBO.setHappenDate(new Date());
            }
            if(oldEntry.getDynamicObjectType().getProperty("orientryamount") != null){
                expenseEntryBO.setTotalAmount(oldEntry.getBigDecimal("orientryamount"));
            }
            expenseEntryBO.setAirportConstructionFee(oldEntry.getBigDecimal("airportconstructionfee"));
            // The rate is stored as a percentage and kept here as a fraction, so 13 becomes 0.13.
            expenseEntryBO.setTaxRate(oldEntry.getBigDecimal("taxrate").divide(BigDecimal.valueOf(100)));
            expenseEntryBO.setTaxAmount(oldEntry.getBigDecimal("taxamount"));
            DynamicObject taxClassCode = oldEntry.getDynamicObject("taxclasscode");
            if(null != taxClassCode){
                expenseEntryBO.setTaxClassCodeId((Long) taxClassCode.getPkValue());
            }
            expenseEntryBO.setInvoiceCodeUnion(oldEntry.getString("invoicelink"));
            expenseEntryBO.setInvoiceNoUnion(oldEntry.getString("invoiceno_entry"));
            if(oldEntry.getDynamicObjectType().getProperty("expensegoodsname") != null){
                expenseEntryBO.setGoodName(oldEntry.getString("expensegoodsname"));
            }
            // The remark comes from "comment" when that field exists, otherwise from "remark", and
            // is left unset when neither exists.
            if(oldEntry.getDynamicObjectType().getProperty("comment") != null){
                expenseEntryBO.setRemark(oldEntry.getString("comment"));
            }else if(oldEntry.getDynamicObjectType().getProperty("remark") != null){
                expenseEntryBO.setRemark(oldEntry.getString("remark"));
            }
            if (oldEntry.getDynamicObjectType().getProperty("expenseitem") != null) {
                DynamicObject item = oldEntry.getDynamicObject("expenseitem");
                // The expense item id and seat grades are set only when the item type has
                // "attribute". Seat names are collected into a set keyed by attribute "2" or "4".
                // For example, attribute "2" with seats A and B gives {"2": {A, B}}. Any other
                // attribute leaves the map empty.
                if (item != null && item.getDynamicObjectType().getProperty("attribute") != null) {
                    expenseEntryBO.setExpenseItemId((Long) item.getPkValue());
                    String attribute = item.getString("attribute");

                    DynamicObjectCollection seatGradeDC = oldEntry.getDynamicObjectCollection("mulseatgrade");
                    Set<String> seat = seatGradeDC.stream().map(seatGrade ->
                            seatGrade.getDynamicObject("fbasedataid").getString("name"))
                            .collect(Collectors.toSet());
                    Map<String, Set<String>> seatGrades = Maps.newHashMapWithExpectedSize(2);

                    if (StringUtils.equals(attribute, "2")) {
                        seatGrades.put("2", seat);
                    } else if (StringUtils.equals(attribute, "4")) {
                        seatGrades.put("4", seat);
                    }

                    expenseEntryBO.setSeatGrades(seatGrades);
                }
            }

            // Offset status lives on the parent bill, so its model is loaded through the parent
            // page id.
            String parentPageId = this.invoiceContext.getView().getFormShowParameter().getParentPageId();
            IDataModel parentDataModel = invoiceContext.getView().getViewNoPlugin(parentPageId).getModel();
            DynamicObject parentObj = parentDataModel.getDataEntity(true);

            // When no invoice heads map to this row, isInvoiceOffset stays null and is still
            // stored on the BO.
            Set<Long> invoiceHeadIds = InvoiceUtils.mapInvoiceSet(parentObj, oldItem.getLong("enpenseid"));
            Boolean isInvoiceOffset = null;
            if(!CollectionUtils.isEmpty(invoiceHeadIds)){
                isInvoiceOffset = InvoiceOffsetUtils.isInvoiceOffset(parentDataModel,invoiceHeadIds);
            }
            expenseEntryBO.setInvoiceIsOffset(isInvoiceOffset);
            // With no expense item, the item offset flag is false. When getItemOffset returns
            // null, the flag is left unset.
            DynamicObject expenseItem = oldItem.getDynamicObject("expenseitem");
            if(null != expenseItem){
                Boolean expenseItemOffset = this.getItemOffset(expenseItem);
                if(null != expenseItemOffset){
                    expenseEntryBO.setExpenseItemIsOffset(expenseItemOffset);
                }
            }else{
                expenseEntryBO.setExpenseItemIsOffset(false);
            }
            return expenseEntryBO;
        }
    }
}
