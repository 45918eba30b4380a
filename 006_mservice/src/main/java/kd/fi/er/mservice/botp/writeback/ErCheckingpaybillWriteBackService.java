/*
 * Applies cashier operations to a business-travel payment request bill, choosing the behaviour by
 * the current operate name. Pay/sync sums the actual amounts of the payment bill entries that
 * point to this bill and marks it paid. Cancel-pay resets the bill. Refund and re-note recompute
 * the paid amount after refunds. The cancel-validate operations only block when a new payment was
 * already issued. Cancel-refund and cancel-renote restore the status from the recomputed amount.
 * For the six listed operations it then confirms that the payment bill references this bill,
 * records the write-back once, and sets each linked checking bill's pay status from the resulting
 * bill status.
 */
package kd.fi.er.mservice.botp.writeback;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.refund.RefundEntryInfo;
import kd.fi.cas.refund.SourceBillInfo;
import kd.fi.er.business.dao.IErDao;
import kd.fi.er.business.dao.factory.ErDaoFactory;
import kd.fi.er.common.integrationenum.CasWriteBackOperateEnum;
import kd.fi.er.mservice.param.ErRefundEntryInfo;

import org.apache.commons.lang3.StringUtils;

/**
 * 商旅付款申请单反写
 *
 */
public class ErCheckingpaybillWriteBackService extends AbstractWriteBackServcie {

    private static Log logger = LogFactory.getLog(ErCheckingpaybillWriteBackService.class);

    /**
     * Returns false to reject the write-back after recording an error. It returns true otherwise,
     * including when an unrelated or already-processed entry is skipped.
     */
    @Override
    protected boolean writeBack(DynamicObject sourceBill, Object tarBillEntryInfo, Object targetPkId) {

        //出纳提供的反写状态下写方法
        String operate = getOperateName();
        if ("payOrSync".equals(operate)) {
            String select = "id, actpayamt, billstatus,entry.e_actamt,entry.e_sourcebillid";
            // Loads the payment bill from cache together with its entries, so their actual amounts
            // can be summed for this source bill.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(targetPkId, "cas_paybill", select);
            DynamicObjectCollection entry = dynamicObject.getDynamicObjectCollection("entry");
            // A null primary key becomes 0, which matches no map key, so the summed amount falls
            // back to zero.
            Long billid = Long.parseLong(null == sourceBill.getPkValue() ? "0" : sourceBill.getPkValue().toString());
            if (entry != null && entry.size() > 0) {
                // Only entries whose e_sourcebillid equals this bill's key are added, so the map
                // holds at most one key. For example, entries of 300 and 200 for this bill give
                // 500, and a null e_actamt counts as 0.
                Map<Long, BigDecimal> sourAmoutMap = new HashMap<>(8);
                for (int i = 0; i < entry.size(); i++) {
                    DynamicObject en = entry.get(i);
                    Object e_sourcebillid = en.get("e_sourcebillid");
                    if (e_sourcebillid != null) {
                        logger.info("entry sourceBillId:{}", e_sourcebillid);
                        Long sourceBillId = Long.valueOf(e_sourcebillid.toString());
                        logger.info("Line 43 origin sourceBillId:{}", sourceBill.getPkValue());
                        if (sourceBillId.equals(sourceBill.getPkValue())) {
                            logger.info("Line 45 origin sourceBillId:{}", sourceBill.getPkValue());
                            String e_actamt = en.get("e_actamt") == null ? "0" : en.get("e_actamt").toString();
                            if (sourAmoutMap.containsKey(sourceBillId)) {
                                sourAmoutMap.put(sourceBillId, sourAmoutMap.get(sourceBillId).add(new BigDecimal(e_actamt)));
                            } else {
                                sourAmoutMap.put(sourceBillId, new BigDecimal(e_actamt));
                            }
                        }
                    }
                }
                BigDecimal amount = sourAmoutMap.get(billid) == null ? BigDecimal.ZERO : sourAmoutMap.get(billid);
                // If the payable total is below the summed payment, e.g. 400 due against 500 paid,
                // the error is stored under the target id and the write-back is refused.
                if(sourceBill.getBigDecimal("totalamount_head").compareTo(amount)<0){
                    logger.info("付款处理已付金额：{}，应付金额：{}",sourceBill.getBigDecimal("totalamount_head"),amount);
                    getErrorCollection().put(String.valueOf(targetPkId), ResManager.loadKDString("该笔付款关联的付款申请单已付金额大于应付金额。", "ErCheckingpaybillWriteBackService_01", "fi-er-mservice", new Object[0]));
                    return false;
                }
                sourceBill.set("payamount",amount);
            }

            // Status G is set even when the payment bill has no entries; in that case payamount is
            // left as it was.
            sourceBill.set("billstatus", "G");
            // A HashMap entry may carry a paydate, and the current time is used when it has none.
            if (tarBillEntryInfo instanceof HashMap) {
                HashMap<String, Object> dataMap = (HashMap<String, Object>)tarBillEntryInfo;
                sourceBill.set("paydate", dataMap.getOrDefault("paydate", new Date()));
            }
        } else if (CasWriteBackOperateEnum.CANCELPAY.getValue().equals(operate)) {
            // Cancel-pay clears the paid amount and the pay date and returns the status to F.
            sourceBill.set("payamount", BigDecimal.ZERO);
            sourceBill.set("billstatus", "F");
            sourceBill.set("paydate", "");
        } else if (CasWriteBackOperateEnum.REFUND.getValue().equals(operate) || CasWriteBackOperateEnum.RENOTE.getValue().equals(operate)) {
            if (tarBillEntryInfo instanceof ErRefundEntryInfo) {
                ErRefundEntryInfo refundEntryInfo = (ErRefundEntryInfo) tarBillEntryInfo;
                RefundEntryInfo tarBillEntry = refundEntryInfo.getRefundEntryInfo();
                BigDecimal actpayAmount = tarBillEntry.getAmount();
                BigDecimal refundingAmount = tarBillEntry.getEntryRefundedAmt();

                //付款金额 = 本次付款金额 - 退款金额，大于0为部分付款
                BigDecimal paybillWriteBackAmount = actpayAmount.subtract(refundingAmount);
                sourceBill.set("payamount", paybillWriteBackAmount);
                sourceBill.set("paybillwriteback", paybillWriteBackAmount);
                // For example, 1000 paid with 1000 refunded gives 0, so the status becomes E and
                // the payment bill number is cleared. With 300 refunded, 700 remains as a partial
                // payment under status F.
                if(paybillWriteBackAmount.compareTo(BigDecimal.ZERO)>0){
                    sourceBill.set("billstatus", "F");
                }else{
                    sourceBill.set("billstatus", "E");
                    sourceBill.set("paybillnum", null);
                }
                sourceBill.set("paydate", "");
            }
        } else if (CasWriteBackOperateEnum.CANCELREFUNDVALIDATE.getValue().equals(operate) || CasWriteBackOperateEnum.CANCELRENOTEVALIDATE.getValue().equals(operate)) {
            if (tarBillEntryInfo instanceof ErRefundEntryInfo) {
                ErRefundEntryInfo refundEntryInfo = (ErRefundEntryInfo) tarBillEntryInfo;
                RefundEntryInfo tarBillEntry = refundEntryInfo.getRefundEntryInfo();
                //差旅申请单据状态为：部分付款且付款单号为重新发起付款生成的付款单，此时取消重新发起的付款单退票/取消退款受理时，需要校验
                //已经重新发起付款的单据，不允许取消重新发起的付款单
                if ("F".equals(sourceBill.getString("billstatus")) && !StringUtils.equals(sourceBill.getString("paybillnum"), tarBillEntry.getTargetBillNo())) {
                    // The message names the business bill number, while the error is keyed by the
                    // target payment bill id.
                    addErrorCode(String.valueOf(targetPkId), String.format(ResManager.loadKDString("业务单据“%1$s”已重新发起付款，不允许取消退款退票。", "ErCheckingpaybillWriteBackService_02", "fi-er-mservice", new Object[0]), sourceBill.getString("billno")));
                    return false;
                }
            }
        } else if (CasWriteBackOperateEnum.CANCELREFUND.getValue().equals(operate) || CasWriteBackOperateEnum.CANCELRENOTE.getValue().equals(operate)) {
            ErRefundEntryInfo refundEntryInfo = (ErRefundEntryInfo) tarBillEntryInfo;
            RefundEntryInfo tarBillEntry = refundEntryInfo.getRefundEntryInfo();
            BigDecimal actpayAmount = tarBillEntry.getAmount();             //本次付款金额
            BigDecimal refundingAmount = tarBillEntry.getEntryRefundedAmt(); //退款金额
            //差旅取消退款退票反写逻辑：
            //【付款金额】=【本次付款金额】-【退款金额】
            //【可用金额】=【付款金额】
            BigDecimal paybillWriteBackAmount = actpayAmount.subtract(refundingAmount);
            sourceBill.set("payamount", paybillWriteBackAmount);
            sourceBill.set("paybillwriteback", paybillWriteBackAmount);
            //可用(可结算)金额 = 应付金额 => 已付款
            BigDecimal totalamount_head = sourceBill.getBigDecimal("totalamount_head");  //单据头-应付金额：totalamount_head
            // compareTo ignores scale, so 500.00 equals 500. An amount equal to the payable total
            // restores status G with the payment bill number and date. A positive amount below the
            // total gives partial status F with no date. Zero, or more than the total, leaves the
            // status and number unchanged.
            if (paybillWriteBackAmount.compareTo(totalamount_head) == 0) {
                sourceBill.set("billstatus", "G");
                sourceBill.set("paybillnum", tarBillEntry.getTargetBillNo());
                sourceBill.set("paydate", tarBillEntry.getPaydate());
            } else if (paybillWriteBackAmount.compareTo(BigDecimal.ZERO) > 0 && paybillWriteBackAmount.compareTo(totalamount_head) < 0) {
                sourceBill.set("billstatus", "F");
                sourceBill.set("paybillnum", tarBillEntry.getTargetBillNo());
                sourceBill.set("paydate", "");
            }
        }

        // Only these six operate names continue to the parameter check, the write-back record and
        // the checking-bill update. Any other name, including the cancel-validate ones, returns
        // true here.
        if (Arrays.asList("payOrSync", "cancelPay", "renote", "refund", "cancelRefund", "cancelRenote").contains(operate)) {
            //校验出纳集成传递参数是否正确
            Object srcEntryMapPkId = null;
            // The source entry key is read according to the entry info's runtime type:
            // sourceentryid for a DynamicObject, the first source entry key of the first source
            // info for a refund entry, or sourceentrypk from a map otherwise.
            if (tarBillEntryInfo instanceof DynamicObject) {
                // 此类型单据分录的srcEntryPk保存在sourceentryid字段
                DynamicObject tarBillEntry = (DynamicObject) tarBillEntryInfo;
                srcEntryMapPkId = tarBillEntry.get("sourceentryid");
            } else if (tarBillEntryInfo instanceof ErRefundEntryInfo) {
                ErRefundEntryInfo tarBillEntry = (ErRefundEntryInfo) tarBillEntryInfo;
                srcEntryMapPkId = tarBillEntry.getRefundEntryInfo().getSourceInfos().get(0).getSourceEntryPks().toArray()[0];
            } else {
                Map<String, Object> tarBillEntry = (Map<String, Object>) tarBillEntryInfo;
                srcEntryMapPkId = tarBillEntry.get("sourceentrypk");
            }

            // 校验出纳集成传递参数是否正确
            String select = "id,entry.e_sourcebillid";
            // Reloads the payment bill without the cache, with only its entries' source bill ids,
            // to confirm that it really references this bill.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(targetPkId, "cas_paybill", select);
            DynamicObjectCollection entrys = dynamicObject.getDynamicObjectCollection("entry");
            boolean match = false;
            if (entrys != null && entrys.size() > 0) {
                match = entrys.stream().anyMatch((m) -> {
                    return Objects.equals(m.get("e_sourcebillid"), sourceBill.getPkValue());
                });
            }

            // If no entry points to this bill, the passed parameters are wrong, so an error is
            // recorded and the write-back is rejected.
            if (!match) {
                addErrorCode(String.valueOf(targetPkId), ResManager.loadKDString(
                    "未找到源单，或传递参数对应的下游分录不正确。"
                    , "AbstractWriteBackServcie_0", "fi-er-mservice", new Object[0]));
                return false;
            }

            // When the passed source entry key differs from this bill's key, the call is accepted
            // and the record and checking-bill steps are skipped. Fields already set above stay on
            // the bill.
            if (!Objects.equals(sourceBill.getPkValue(), srcEntryMapPkId)) {
                logger.info("出纳集成,商旅付款申请单，源单id和传入的参数源单id不匹配");
                return true;
            }

            //校验是否已经反写过
            boolean check = this.checkCanWriteBack(getBillType(tarBillEntryInfo), (Long)targetPkId, getEntryId(tarBillEntryInfo), getRecId(tarBillEntryInfo));
            if(!check){
                logger.info("出纳集成,已经反写过，不再反写，目标单：{}， 分录：{} ",targetPkId,SerializationUtils.toJsonString(tarBillEntryInfo));
                return true;
            }
            saveWriteBackRecord(getBillType(tarBillEntryInfo), (Long)targetPkId, getEntryId(tarBillEntryInfo), getRecId(tarBillEntryInfo));
            String orderformid = "";
            // 按分录业务类型更新对应对账单的付款状态
            DynamicObjectCollection entryentity = sourceBill.getDynamicObjectCollection("entryentity");
            if(null != entryentity && !entryentity.isEmpty()){
                // Source entries are grouped by operation type, so each checking-bill form is
                // updated once per type rather than once per entry.
                Map<String,List<DynamicObject>> fOperationtypeMap = entryentity.parallelStream().collect(Collectors.groupingBy(entry -> entry.getString("entry_operationtype"), Collectors.toList()));
                Iterator<Map.Entry<String, List<DynamicObject>>> iterator = fOperationtypeMap.entrySet().iterator();
                while (iterator.hasNext()){
                    Map.Entry<String, List<DynamicObject>> next = iterator.next();
                    String foperationtype = next.getKey();
                    // Type codes 1 to 5 map to the hotel, plane, vehicle, train and meal
                    // checking-bill forms. Other codes leave orderformid as it was.
                    switch (foperationtype){
                        //酒店
                        case "1":
                            orderformid = "er_hotelcheckingbill";
                            break;
                        //机票
                        case "2":
                            orderformid = "er_planecheckingbill";
                            break;
                        //用车
                        case "3":
                            orderformid =  "er_vehiclecheckingbill";
                            break;
                        //火车票
                        case "4":
                            orderformid =  "er_traincheckingbill";
                            break;
                        //用餐
                        case "5":
                            orderformid =  "er_mealcheckingbill";
                            break;
                        default:
                            break;
                    }
                    if(!StringUtils.isNotEmpty(orderformid)){
                        continue;
                    }
                    // Every checking bill whose paybillid equals this bill's key gets
                    // paybillstatus "1" when the bill is now in status G, and "0" otherwise.
                    IErDao CheckingBillDao = ErDaoFactory.getInstance(orderformid);
                    QFilter filter = new QFilter("paybillid","=",sourceBill.getPkValue());
                    CheckingBillDao.update("paybillstatus","G".equals(sourceBill.getString("billstatus"))?"1":"0",filter);
                }
                return true;
            }else{
                return true;
            }
        }else {
            return true;
        }
    }

    @Override
    public String getSelectFileds() {
        // Includes totalamount_head for the amount checks and the entries' operation types so the
        // checking-bill update can group them.
        return "id, billno, billstatus, totalamount_head, payamount, modifytime,paybillwriteback, orderformid, paybillnum, paydate, entryentity.entry_operationtype";
    }
}
