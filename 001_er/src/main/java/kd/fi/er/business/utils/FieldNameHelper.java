/*
 * Maps an entity name to the singleton object that holds the field names for that bill's head,
 * write-off rows or expense rows, using the predicates in ErEntityTypeUtils. Each method tests its
 * bill kinds in a fixed order and returns the first match. When nothing matches it returns null,
 * so callers must handle null for unsupported entity names.
 */
package kd.fi.er.business.utils;

import kd.fi.er.common.field.expenseentry.DailyReimburseExpenseEntry;
import kd.fi.er.common.field.expenseentry.ExpenseEntryFields;
import kd.fi.er.common.field.expenseentry.TripReimburseExpenseEntry;
import kd.fi.er.common.field.head.ApplyPayBillHeadFields;
import kd.fi.er.common.field.head.BillHeadFields;
import kd.fi.er.common.field.head.DailyLoanBillHeadFields;
import kd.fi.er.common.field.head.DailyReimBillHeadFields;
import kd.fi.er.common.field.head.PrePayBillHeadFields;
import kd.fi.er.common.field.head.PublicReimBillHeadFields;
import kd.fi.er.common.field.head.TripReimBillHeadFields;
import kd.fi.er.common.field.head.TripReqBillHeadFields;
import kd.fi.er.common.field.writeoffmoney.DailyReimburseWriteOffFields;
import kd.fi.er.common.field.writeoffmoney.WriteOffFields;
import kd.sdk.annotation.SdkDeprecated;

public class FieldNameHelper {

    @SdkDeprecated
    public static BillHeadFields getBillHeadInstance(String entityName) {
        if (ErEntityTypeUtils.isTripReqBill(entityName)) {
            return TripReqBillHeadFields.getInstance();
        }else if(ErEntityTypeUtils.isTripReimburseBill(entityName)){
            return TripReimBillHeadFields.getInstance();
        }else if(ErEntityTypeUtils.isCardGridTripReimburseBill(entityName)){
            return TripReimBillHeadFields.getInstance();
        }else if(ErEntityTypeUtils.isDailyReimburseBill(entityName)){
            return DailyReimBillHeadFields.getInstance();
        }else if(ErEntityTypeUtils.isPublicReimburseBill(entityName)){
            return PublicReimBillHeadFields.getInstance();
        }else if(ErEntityTypeUtils.isDailyLoanBill(entityName)){
            return DailyLoanBillHeadFields.getInstance();
        }else if(ErEntityTypeUtils.isPrePayBill(entityName)){
            return PrePayBillHeadFields.getInstance();
        }else if(ErEntityTypeUtils.isApplyPayBill(entityName)){
            return ApplyPayBillHeadFields.getInstance();
        }
        return null;
    }

    /**
     * Only daily and public reimbursement bills have write-off fields here, and both get the daily
     * reimbursement layout. Every other name yields null.
     */
    public static WriteOffFields getWriteOffFields(String entityName) {
        if(ErEntityTypeUtils.isDailyReimburseBill(entityName) || ErEntityTypeUtils.isPublicReimburseBill(entityName) ){
            return DailyReimburseWriteOffFields.getInstance();
        }
        return null;
    }



    /**
     * Loan, apply and prepay bills use the daily reimbursement expense layout, as do daily and
     * public reimbursement bills. The two trip reimbursement kinds use the trip layout, and any
     * other kind gets null.
     */
    public static ExpenseEntryFields getExpenseEntryFields(String entityName) {
        if (ErEntityTypeUtils.isDailyReimburseBill(entityName)
                || ErEntityTypeUtils.isPublicReimburseBill(entityName)
                || ErEntityTypeUtils.isDailyLoanBill(entityName)
                || ErEntityTypeUtils.isDailyApplyBill(entityName)
                || ErEntityTypeUtils.isPrePayBill(entityName)) {
            return DailyReimburseExpenseEntry.getInstance();
        }else if(ErEntityTypeUtils.isTripReimburseBill(entityName) || ErEntityTypeUtils.isCardGridTripReimburseBill(entityName) ){
            return TripReimburseExpenseEntry.getInstance();
        }
        return null;
    }
}
