/*
 * Picks the amount-calculation implementation for a bill from its entity id, and each private
 * getter builds a new object, so every call hands back a fresh instance with no caching. The type
 * checks in getService run in a fixed order and the first match wins. An id that matches none of
 * them yields null.
 */
package kd.fi.er.business.domain.amount;

import kd.fi.er.business.domain.amount.imp.DailyLoanBillAmountServiceImp;
import kd.fi.er.business.domain.amount.imp.DailyReimBillAmountServiceImp;
import kd.fi.er.business.domain.amount.imp.TripReimBillAmountServiceImp;
import kd.fi.er.business.domain.amount.imp.TripReqBillAmountServiceImp;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 单据金额逻辑服务
 */
public  class  BillAmountServiceFacade {


    /**
     * 根据单据type获取单据service，未匹配时返回null
     */
    @SdkDeprecated
    public static IBillAmountService getService(String entityId) {
        // Daily and public reimbursement bills share the daily reimbursement implementation.
        if (ErEntityTypeUtils.isDailyReimburseBill(entityId) || ErEntityTypeUtils.isPublicReimburseBill(entityId)) {
            return getDailyReimService();
        } else if (ErEntityTypeUtils.isTripReimburseBill(entityId) || ErEntityTypeUtils.isCardGridTripReimburseBill(entityId)) {
            return getTripReimService();
        } else if (ErEntityTypeUtils.isTripReqBill(entityId)) {
            return getTripReqService();
        } else if (ErEntityTypeUtils.isDailyLoanBill(entityId) || ErEntityTypeUtils.isPrePayBill(entityId)) {
            return getDailyLoanService();
        } else {
            // Callers must check the returned service for null before calling it.
            return null;
        }
    }


    /**
     * 日常借款单、预付单的金额service
     */
    private static IBillAmountService getDailyLoanService() {
        return new DailyLoanBillAmountServiceImp();
    }

    /**
     * 出差申请单的金额service
     */
    private static IBillAmountService getTripReqService() {
        return new TripReqBillAmountServiceImp();
    }

    /**
     * 差旅报销单的金额计算service
     */
    private static IBillAmountService getTripReimService() {
        return new TripReimBillAmountServiceImp();
    }


    /**
     * 日常报销单/对公报销单的金额计算service
     */
    public static IBillAmountService getDailyReimService() {
        // This is the only public getter, so callers can reach the daily reimbursement service
        // without going through the type checks.
        return new DailyReimBillAmountServiceImp();
    }

}
