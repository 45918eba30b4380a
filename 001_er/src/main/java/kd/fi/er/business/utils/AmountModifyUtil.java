/*
 * Keeps the balance and payment amounts on request and loan bills in step with the reimbursement
 * bills that write them off and with the payments made on them. initAmountFields resets a bill's
 * entry and header balances from its approved amounts. doBalanceReverse applies the write-off rows
 * of a reimbursement bill to the source bills, or reverses them. It loads the source bills through
 * getSourceBillInfos and saves them. doPaymentReverse moves an amount between the not-paid and
 * paid fields of a bill and, optionally, of one accountentry row.
 */
package kd.fi.er.business.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.servicehelper.ReverseBillServiceHelper;

/**
 * 日常借款单
 * 差旅申请单
 */
public class AmountModifyUtil {

    /**  源单相关字段*/
    private static String sourceTripBillProperties = "id,billno,balanceamount,usedamount," +
            "tripentry,tripentry.oriaccbalamount,tripentry.accbalamount,tripentry.oriaccbalanceamount,tripentry.accbalanceamount," +
            "clearloanentry,clearloanentry.loanoribalanceamount,clearloanentry.loanclearamount,clearloanentry.loanaccbalanceamount";
    /**
     * Fields loaded for daily loan source bills, including the header balances and the entry
     * balance fields that doBalanceReverse reads and updates.
     */
    private static String sourceBillProperties = "id,billno,balanceamount,usedamount,"+
            "expenseentryentity,expenseentryentity.oriaccbalamount,expenseentryentity.accbalamount,"+
            "writeoffmoney.loanbillno,expenseentryentity.orgiexpebalanceamount,expenseentryentity.expebalanceamount";

    /**
     * 初始化借款单上的金额字段
     * @param bill
     */
    public static void initAmountFields(DynamicObject bill, String operation){
        // Stays null when the bill is neither a trip request nor a daily loan.
        String sourceEntryKey = null;
        if(ErEntityTypeUtils.isTripReqBill(bill.getDataEntityType().getName())){// 差旅申请单
            sourceEntryKey = "tripentry";
        }else if(ErEntityTypeUtils.isDailyLoanBill(bill.getDataEntityType().getName())){// 日常借款单
            sourceEntryKey = "expenseentryentity";
        }
        //分录原币可用余额 = 原币申请金额，分录本位币可用余额 = 申请本位币
        DynamicObjectCollection entrys = bill.getDynamicObjectCollection(sourceEntryKey);
        // Each entry's original and local available balance restarts at that entry's trip
        // application amounts.
        for(DynamicObject entry : entrys){
            entry.set("oriaccbalamount",entry.getBigDecimal("triporiaccappamount"));
            entry.set("accbalamount",entry.getBigDecimal("tripaccappamount"));
        }
        //整单相关金额
        bill.set("balanceamount",bill.getBigDecimal("approveamount"));
        //核销贷款数据相关
        DynamicObjectCollection clearLoanEntrys = bill.getDynamicObjectCollection("clearloanentry");
        // Each clearloanentry row's not-paid amounts start equal to its received amounts.
        for(DynamicObject clearLoanEntry : clearLoanEntrys){
            clearLoanEntry.set("oriaccnotpayamount",clearLoanEntry.getBigDecimal("orireceiveamount"));
            clearLoanEntry.set("accnotpayamount",clearLoanEntry.getBigDecimal("receiveamount"));
        }
        //整单未付金额
        bill.set("notpayamount",bill.getBigDecimal("approveamount"));
    }

    /**
     * 差旅报销单、日常费用报销单冲销借款金额回写
     * @param targetBill 目标单据
     * @param operation return 反写    其他 正写
     */
    public static void doBalanceReverse(DynamicObject targetBill, String operation){
        String sourceEntryKey = null;
        String sourceEntityNumber = null;
        String selectProperties = null;
        String loanClearKey = null;
        String checkAmtOriKey = null;
        String checkAmtKey = null;
        String oriloanamountKey = null;
        String loanamountKey = null;
        String oriaccbalanceamountKey = null;
        String accbalanceamountKey = null;
        String loanbillnoKey = null;
        String reqaccountentryIdKey = null;

        // Trip and daily reimbursement bills use different source entities, collections and field
        // keys. The rest of the method works only from the keys chosen here.
        if(ErEntityTypeUtils.isTripReimburseBill(targetBill.getDataEntityType().getName())){// 差旅报销单
            sourceEntityNumber = "er_tripreqbill";
            loanClearKey = "clearloanentry";
            sourceEntryKey = "tripentry";
            selectProperties = sourceTripBillProperties;
            checkAmtOriKey = "loanclearoriamount";
            checkAmtKey = "loanclearamount";
            reqaccountentryIdKey = "reqaccountentryid";
            oriloanamountKey = "loanoribalanceamount";
            loanamountKey = "loanaccbalanceamount";
            oriaccbalanceamountKey = "oriaccbalanceamount";
            accbalanceamountKey = "accbalanceamount";
            loanbillnoKey = "loanbillno";
        }else if(ErEntityTypeUtils.isDailyReimburseBill(targetBill.getDataEntityType().getName())){// 日常费用报销单
            sourceEntityNumber = "er_dailyloanbill";
            loanClearKey = "writeoffmoney";
            sourceEntryKey = "expenseentryentity";
            selectProperties = sourceBillProperties;
            checkAmtOriKey = "accloanamount";
            checkAmtKey = "curraccloanamount";
            reqaccountentryIdKey = "sourceentryid";
            oriloanamountKey = "loanamount";
            loanamountKey = "currloanamount";
            oriaccbalanceamountKey = "orgiexpebalanceamount";
            accbalanceamountKey = "expebalanceamount";
            loanbillnoKey = "loanbillnov1";
        }

        DynamicObjectCollection clearLoanEntrys = targetBill.getDynamicObjectCollection(loanClearKey);
        // Source bills are keyed by bill number, so rows pointing at the same bill update one
        // loaded object.
        Map<String, DynamicObject> sourceBillMap = getSourceBillInfos(clearLoanEntrys,sourceEntityNumber, selectProperties, loanbillnoKey);

        // Null means no write-off row carried a bill number, so nothing is loaded or saved.
        if(sourceBillMap == null)return;
        for(DynamicObject clearLoanEntry : clearLoanEntrys){
            // 获取目标单据对应的原单信息
            String sourceBillNo = "";
            sourceBillNo = clearLoanEntry.getString(loanbillnoKey);

            DynamicObject sourceBill = sourceBillMap.get(sourceBillNo);
            // Rows whose bill number matched no loaded source bill are skipped.
            if(sourceBill == null) continue;
            // 更新原单整单参数
            BigDecimal balanceAmount = sourceBill.getBigDecimal("balanceamount");
            BigDecimal usedAmount = sourceBill.getBigDecimal("usedamount");
            // 更新原单分录金额字段
            String sourceAccEntryId = clearLoanEntry.getString(reqaccountentryIdKey);
            // The source entry is found by the id stored on the write-off row, which must be a
            // numeric string for Long.valueOf.
            DynamicObject sourceEntry = ReverseBillServiceHelper.getEntryById(sourceBill.getDynamicObjectCollection(sourceEntryKey),
                    Long.valueOf(sourceAccEntryId));

            BigDecimal loanClearOriAmount = clearLoanEntry.getBigDecimal(checkAmtOriKey);
            BigDecimal loanClearAmount = clearLoanEntry.getBigDecimal(checkAmtKey);
            // New source entry balances are computed from the source entry's current value.
            BigDecimal oriAccBalamount = sourceEntry.getBigDecimal(oriaccbalanceamountKey);
            BigDecimal accBalanceAmount = sourceEntry.getBigDecimal(accbalanceamountKey);

            // Negating makes the same subtraction below add the amount back. For example, an entry
            // balance of 300 with a 200 write-off becomes 500 on "return", or 100 on a forward
            // write.
            if(operation.equals("return")){// 反写冲销本金 即反写回可用余额
                loanClearOriAmount = loanClearOriAmount.negate();
                loanClearAmount = loanClearAmount.negate();
            }else {// 冲销本金 即更新可用余额
                // 校验冲销金额不能大于原单可用余额
                if(loanClearOriAmount.compareTo(oriAccBalamount) > 0)
                    throw new KDBizException(ResManager.loadKDString("冲销金额不能大于源单可用余额。","AmountModifyUtil_0","fi-er-business"));
            }
            // The original-currency amount is checked above only on forward writes. The header
            // balanceamount and usedamount below move by the local amount.
            sourceEntry.set(oriaccbalanceamountKey, oriAccBalamount.subtract(loanClearOriAmount));
            sourceEntry.set(accbalanceamountKey, accBalanceAmount.subtract(loanClearAmount));
            sourceBill.set("balanceamount",balanceAmount.subtract(loanClearAmount));
            sourceBill.set("usedamount",usedAmount.add(loanClearAmount));
        }
        //保存源单修改
        if(sourceBillMap != null && sourceBillMap.size() > 0)
            SaveServiceHelper.save(sourceBillMap.values().toArray(new DynamicObject[0]));
    }
    /**
     * 原借款单付款
     * @param bill
     * @param operation cancel 取消付款  submit 支付
     * @param payAmount 本位币金额
     * @param payAmountOri 原币金额
     * @param billEntryId
     */
    public static void doPaymentReverse(DynamicObject bill, String operation, BigDecimal payAmount,
                                        BigDecimal payAmountOri, Long billEntryId){
        // For "cancel", the amount is checked against balanceamount and then negated, so that the
        // updates below reverse a payment. For "submit", it is checked against notpayamount. Any
        // other operation applies the amount unchecked and positive.
        BigDecimal billNotPayAmount = bill.getBigDecimal("notpayamount");
        BigDecimal billPayAmount = bill.getBigDecimal("payamount");
        BigDecimal balanceamount = bill.getBigDecimal("balanceamount");
        if(operation.equals("cancel")){
            // 校验取消的付款金额不能大于可用付款金额
            if(payAmount.compareTo(balanceamount) > 0)
                throw new KDBizException(ResManager.loadKDString("取消付款金额不能大于单据可用余额。","AmountModifyUtil_1","fi-er-business"));
            payAmount = payAmount.negate();
            payAmountOri = payAmountOri.negate();
        } else if(operation.equals("submit")){//提交支付
            // 校验支付金额不能大于可用付款金额
            if(payAmount.compareTo(billNotPayAmount) > 0)
                throw new KDBizException(ResManager.loadKDString("付款金额不能大于未付金额。","AmountModifyUtil_2","fi-er-business"));
        }
        // The accountentry row is updated only when an entry id is given; the header totals below
        // are always updated.
        if(billEntryId != null){
            DynamicObjectCollection accountEntrys = bill.getDynamicObjectCollection("accountentry");
            DynamicObject sourceEntry = ReverseBillServiceHelper.getEntryById(accountEntrys, billEntryId);
            // 更新原单分录金额字段
            BigDecimal notPayAmountOri = sourceEntry.getBigDecimal("oriaccnotpayamount");
            BigDecimal notPayAmount = sourceEntry.getBigDecimal("accnotpayamount");
            BigDecimal paidAmountOri = sourceEntry.getBigDecimal("oriaccpayedamount");
            BigDecimal paidAmount = sourceEntry.getBigDecimal("accpayedamount");
            sourceEntry.set("oriaccnotpayamount",notPayAmountOri.subtract(payAmountOri));
            sourceEntry.set("accnotpayamount",notPayAmount.subtract(payAmount));
            sourceEntry.set("oriaccpayedamount",paidAmountOri.add(payAmountOri));
            sourceEntry.set("accpayedamount",paidAmount.add(payAmount));
        }
        // Example: notpayamount 1000 and payamount 0 with a 300 submit give 700 and 300. A later
        // 300 cancel restores 1000 and 0.
        bill.set("notpayamount",billNotPayAmount.subtract(payAmount));
        bill.set("payamount",billPayAmount.add(payAmount));
        // balanceamount receives the same sum as the new payamount.
        bill.set("balanceamount",billPayAmount.add(payAmount));
    }

    /** 根据目标单据获取源单信息 */
    public static Map<String,DynamicObject> getSourceBillInfos(DynamicObjectCollection clearLoanEntrys, String entityName
            , String sourceBillProperties,String loanbillnoKey){
        // Collects the non-null bill numbers from the write-off rows and loads the matching bills
        // with one "in" query. The bills are returned keyed by billno.
        Map<String,DynamicObject> infoMap = new HashMap<>();
        List<Object> values = new ArrayList<>();
        for(DynamicObject clearLoanEntry : clearLoanEntrys){
            if(clearLoanEntry.get(loanbillnoKey)!= null)
                values.add(clearLoanEntry.get(loanbillnoKey));
        }
        if(values.size() > 0){
            QFilter f = new QFilter("billno", "in", values);
            DynamicObject[] infos = BusinessDataServiceHelper.load(entityName, sourceBillProperties, new QFilter[]{f});
            for(DynamicObject info : infos){
                infoMap.put(info.getString("billno"), info);
            }
        }else{
            // With no bill numbers the method returns null rather than an empty map, and callers
            // test for that.
            return null;
        }
        return infoMap;
    }



}
