/*
 * Checks whether an operation on a trip request bill may go ahead, given the travel orders booked
 * from it and, when the ALIQIYEMA supplier is enabled, that supplier's quota. For each bill an
 * extension plugin may decide first, and the built-in checks run only when no plugin answers or it
 * answers false. Those checks look up orders by bill number and block most operations once an
 * order exists. A close is allowed only when isCloseable accepts the loaded orders, and unsubmit
 * is checked against the bill status. The supplier quota is then queried and deleted, and orders
 * that isCloseable marked are saved at the end of a successful close.
 */
package kd.fi.er.validator.trip.dailybiz;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Objects;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.v2.server.number.TripMappingNumber;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.sdk.fi.er.extpoint.trip.ITripCheckReqBillCloseService;

/**
 * 检查是否允许进行拟操作，如生成预订后不允许进行单据的重新审核。
 *
 */
public class TripReqCheckOrderValidator extends AbstractValidator {

    /**
     * Used only to record the raw supplier response when a quota query or delete result has the
     * wrong shape.
     */
    private static final Log logger = LogFactory.getLog(TripReqCheckOrderValidator.class);

    /**
     * Runs once per bill in the batch. Each failed check adds an error and moves on to the next
     * bill with continue, so the later steps for that bill are skipped.
     */
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntitys = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntitys) {
            // A new proxy is made for every bill, so the extension sees each bill with the current
            // operation key.
            PluginProxy<ITripCheckReqBillCloseService> tripCheckReqBillCloseService = PluginProxy.create(null, ITripCheckReqBillCloseService.class, "FI_ER_TRIP_CHECKREQBILLCLOSE",null);
            // A one-slot array lets the lambda write a result. The slot stays null when no
            // extension implementation is called.
            AtomicReference<Boolean>[] callreplace = new AtomicReference[]{null};
            tripCheckReqBillCloseService.callReplace(service -> {
                callreplace[0] = new AtomicReference<>(service.checkReqBillClose(dataEntity.getDataEntity(), getOperateKey()));
                return callreplace[0].get();
            });
            // Built-in checks run when no extension answered or it returned false. A true answer
            // skips everything for this bill, including the quota deletion and the order save.
            if (null == callreplace[0] || !callreplace[0].get()) {
                String billNo = dataEntity.getBillNo();
                Long companyId = ErCommonUtils.getPk(dataEntity.getDataEntity().get("company"));
                QFilter[] qFilters = new QFilter[]{
                        new QFilter("oabillnum", "=", billNo)
                };
                // Any order summary row carrying this bill number is taken to mean bookings exist.
                // Only its presence matters.
                DynamicObject orderBill = QueryServiceHelper.queryOne("er_allorderbill", "id", qFilters);
                // Checks are skipped only for unsubmit of a change bill that has orders. Any other
                // operation, a bill with no orders, or ischange false goes through the checks.
                if (!getOperateKey().equals("unsubmit") || orderBill == null || !(boolean) dataEntity.getValue("ischange")) {
                    // Slots are fixed as 0 plane, 1 hotel, 2 vehicle, 3 train and 4 meal. They
                    // start empty, so the final save writes nothing unless closebill loads them.
                    DynamicObject[][] ordersArray = new DynamicObject[5][0];
                    if (orderBill != null) {

                        if (getOperateKey().equals("closebill")) {// 出差关闭
                            // 查询订单处理
                            String sic = "isreimburse,isapprove,totalamount,oabillnum,ordernum";
                            // These loaded objects are passed to isCloseable, which may clear
                            // slots or set flags on them. The same objects are saved at the end.
                            ordersArray[0] = BusinessDataServiceHelper.load("er_planebill", sic, qFilters);
                            ordersArray[1] = BusinessDataServiceHelper.load("er_hotelbill", sic, qFilters);
                            ordersArray[2] = BusinessDataServiceHelper.load("er_vehiclebill", sic, qFilters);
                            ordersArray[3] = BusinessDataServiceHelper.load("er_trainbill", sic, qFilters);
                            ordersArray[4] = BusinessDataServiceHelper.load("er_mealbill", sic, qFilters);
                            if (!isCloseable(ordersArray, companyId)) {
                                addErrorMessage(dataEntity, ResManager.loadKDString("出差申请发生预订，存在未报销审核通过的商旅订单，不允许进行处理。", "TripReqCheckOrderValidator_3", "fi-er-opplugin"));
                                continue;
                            }
                        } else if (!"noapproval".equals(getOperateKey()) && !"tripchange".equals(getOperateKey())) {
                            addErrorMessage(dataEntity, ResManager.loadKDString("出差申请发生预订，存在商旅订单，不允许进行处理。", "TripReqCheckOrderValidator_0", "fi-er-opplugin"));
                            continue;
                        }

                    }


                    DynamicObject tripReqData = dataEntity.getDataEntity();
                    // The company's revocation setting decides which bill statuses the invalidbtn
                    // and unsubmit rules accept below.
                    boolean isAuditRevocationBill = SystemParamterUtil.getIsAuditRevocationBill(tripReqData.getLong("company.id"));
                    // When revocation is off, invalidbtn on a bill whose status is neither B nor D
                    // ends this bill's checks with no error, so the quota steps do not run.
                    if (getOperateKey().equals("invalidbtn") && !isAuditRevocationBill && !Objects.equal("B", tripReqData.get("billstatus")) && !Objects.equal("D", tripReqData.get("billstatus"))) {
                        continue;
                    }
                    String entityId = tripReqData.getDynamicObjectType().getName();
                    if (getOperateKey().equals("unsubmit")) {
                        // International trip requests skip the status rules. Others need status B
                        // when revocation is off, or status B or C when it is on.
                        if (ErEntityTypeUtils.isTripReqBillInter(entityId)) {
                            // 国际出差申请单不用判断
                        } else if (!isAuditRevocationBill && !Objects.equal("B", tripReqData.get("billstatus"))) {
                            // 未开启撤销审核，审核后不能撤销，
                            addErrorMessage(dataEntity, ResManager.loadKDString("只有提交状态的单据才可以撤销。", "TripReqCheckOrderValidator_1", "fi-er-opplugin"));
                            continue;
                        } else if (isAuditRevocationBill && !Objects.equal("B", tripReqData.get("billstatus")) && !Objects.equal("C", tripReqData.get("billstatus"))) {
                            // 开启撤销审核
                            addErrorMessage(dataEntity, ResManager.loadKDString("只有“提交”和“审核中”状态的单据才能撤销。", "TripReqCheckOrderValidator_2", "fi-er-opplugin"));
                            continue;
                        }
                    }

                    // 阿里企业码：检查额度使用情况并删除额度
                    if(TripCommonUtil.isEnbleServer(Supplier.ALIQIYEMA.name()) && !dataEntity.getDataEntity().getBoolean("isloan")) {
                        // The quota is queried first and deleted only after it proves unused. A
                        // failed query therefore never leads to a delete.
                        DynamicObject dynamicObject = dataEntity.getDataEntity();
                        Map<String, Object> params = new HashMap<>();
                        params.put("billno", dynamicObject.getString("billno"));
                        params.put("id", ErCommonUtils.getPk(dynamicObject));
                        // The bill number and primary key are the only parameters, and the same
                        // map is reused for the delete call.
                        Object invokeResult = TripCommonUtil.invoke(Supplier.ALIQIYEMA.getValue(),"er_trainbill",null, TripMappingNumber.ALIQYM_SYNCTRIPAPPLYQUOTA_QUE.getCode(),params);
                        if(null == invokeResult || !(invokeResult instanceof List)) {
                            logger.info("商旅集成,方案返回数据异常1:{}",invokeResult);
                            addErrorMessage(dataEntity, ResManager.loadKDString("额度查询异常，无法反审核。", "DailyApplyCheckOrderValidator_1", "fi-er-opplugin"));
                            continue;
                        }
                        List<Map<String,Object>> ls = (List<Map<String,Object>>) invokeResult;
                        // Only the first element of the returned list is read.
                        Map<String,Object> result = ls.get(0);
                        // A missing success key defaults to false, which is treated as a failed
                        // query.
                        if(null == result || !(boolean) result.getOrDefault("success", Boolean.FALSE)) {
                            logger.info("商旅集成,方案返回数据异常2:{}",invokeResult);
                            addErrorMessage(dataEntity, ResManager.loadKDString("额度查询异常，无法反审核。", "DailyApplyCheckOrderValidator_1", "fi-er-opplugin"));
                            continue;
                        }
                        Map<String,Object> re = result;
                        Object success = re.get("success");
                        Object dataob = re.get("data");
                        // The success value must be a Boolean and data must be present before data
                        // is parsed.
                        if(null == success || !(success instanceof Boolean)||null == dataob) {
                            logger.info("商旅集成,方案返回数据异常3:{}",invokeResult);
                            addErrorMessage(dataEntity, ResManager.loadKDString("额度查询异常，无法反审核。", "DailyApplyCheckOrderValidator_1", "fi-er-opplugin"));
                            continue;
                        }
                        // data is serialized and re-parsed so that any list-like value becomes a
                        // fastjson array.
                        JSONArray jsona = JSON.parseArray(JSON.toJSONString(dataob));
                        if(jsona.isEmpty()) {
                            addErrorMessage(dataEntity, ResManager.loadKDString("额度查询异常，无法反审核。", "DailyApplyCheckOrderValidator_1", "fi-er-opplugin"));
                            continue;
                        }
                        JSONObject json = jsona.getJSONObject(0);
                        JSONObject alipay_ebpp_invoice_expensecontrol_quota_query_response = json.getJSONObject("alipay_ebpp_invoice_expensecontrol_quota_query_response");
                        // The msg value must equal Success exactly, with matching case.
                        if(!"Success".equals(alipay_ebpp_invoice_expensecontrol_quota_query_response.getString("msg"))){
                            addErrorMessage(dataEntity, ResManager.loadKDString("额度查询异常，无法反审核。", "DailyApplyCheckOrderValidator_1", "fi-er-opplugin"));
                            continue;
                        }
                        JSONArray expenseQuotaInfoList = alipay_ebpp_invoice_expensecontrol_quota_query_response.getJSONArray("expense_quota_info_list");
                        // An absent or empty info list counts as unused quota, and only the first
                        // entry is checked.
                        if(null != expenseQuotaInfoList && !expenseQuotaInfoList.isEmpty()) {
                            JSONObject expenseQuotaInfo = (JSONObject) expenseQuotaInfoList.get(0);
                            // quota_used is compared as text, so only the exact string 0, or a
                            // missing value, counts as unused.
                            if(null != expenseQuotaInfo.get("quota_used") && !"0".equals(expenseQuotaInfo.getString("quota_used"))) {
                                addErrorMessage(dataEntity, ResManager.loadKDString("额度已被使用，无法反审核。", "DailyApplyCheckOrderValidator_3", "fi-er-opplugin"));
                                continue;
                            }
                        }
                        // 当且仅当额度未被使用时才删除额度
                        invokeResult = TripCommonUtil.invoke(Supplier.ALIQIYEMA.getValue(),"er_trainbill",null, TripMappingNumber.ALIQYM_SYNCTRIPAPPLY_UPDATE.getCode(),params);
                        if(null == invokeResult || !(invokeResult instanceof List)) {
                            logger.info("商旅集成,方案返回数据异常1:{}",invokeResult);
                            addErrorMessage(dataEntity, ResManager.loadKDString("额度删除异常，无法反审核。", "DailyApplyCheckOrderValidator_2", "fi-er-opplugin"));
                            continue;
                        }
                        ls = (List<Map<String,Object>>) invokeResult;
                        result = ls.get(0);
                        if(null == result || !(boolean) result.getOrDefault("success", Boolean.FALSE)) {
                            logger.info("商旅集成,方案返回数据异常2:{}",invokeResult);
                            addErrorMessage(dataEntity, ResManager.loadKDString("额度删除异常，无法反审核。", "DailyApplyCheckOrderValidator_2", "fi-er-opplugin"));
                            continue;
                        }
                        re = result;
                        success = re.get("success");
                        dataob = re.get("data");
                        if(null == success || !(success instanceof Boolean)||null == dataob) {
                            logger.info("商旅集成,方案返回数据异常3:{}",invokeResult);
                            addErrorMessage(dataEntity, ResManager.loadKDString("额度删除异常，无法反审核。", "DailyApplyCheckOrderValidator_2", "fi-er-opplugin"));
                            continue;
                        }
                        jsona = JSON.parseArray(JSON.toJSONString(dataob));
                        if(jsona.isEmpty()) {
                            addErrorMessage(dataEntity, ResManager.loadKDString("额度删除异常，无法反审核。", "DailyApplyCheckOrderValidator_2", "fi-er-opplugin"));
                            continue;
                        }
                        json = jsona.getJSONObject(0);
                        // The delete response sits under its own key and is judged only by its msg
                        // value.
                        JSONObject alipay_ebpp_invoice_institution_delete_response = json.getJSONObject("alipay_ebpp_invoice_institution_delete_response");
                        if(!"Success".equals(alipay_ebpp_invoice_institution_delete_response.getString("msg"))){
                            addErrorMessage(dataEntity, ResManager.loadKDString("额度删除异常，无法反审核。", "DailyApplyCheckOrderValidator_2", "fi-er-opplugin"));
                            continue;
                        }
                    }
                    // This save persists the isreimburse and isapprove flags set by isCloseable on
                    // a zero-amount close. For other closes it writes the loaded orders unchanged.
                    if (getOperateKey().equals("closebill")) {
                        for (DynamicObject[] orders : ordersArray) {
                            SaveServiceHelper.save(orders);
                        }
                    }

                }
            }
        }
    }

    /**
     * 是否允许关闭
     *
     * @param ordersArray 各类商旅订单
     * @param companyId   公司ID
     * @return 是否允许关闭
     */
    private boolean isCloseable(DynamicObject[][] ordersArray, Long companyId) {
        // A parameter value of 0 empties the slots it governs, so those order types no longer
        // block the close. ordertripreimburse governs plane, hotel and train, the car parameter
        // governs vehicle, and the meal parameter governs meal.
        if (SystemParamterUtil.getcheckparamDefaute(companyId, "ordertripreimburse") == 0) {
            ordersArray[0] = new DynamicObject[0];
            ordersArray[1] = new DynamicObject[0];
            ordersArray[3] = new DynamicObject[0];
        }
        if (SystemParamterUtil.getcheckparamDefaute(companyId, "carordertripreimburse") == 0) {
            ordersArray[2] = new DynamicObject[0];
        }
        if (SystemParamterUtil.getcheckparamDefaute(companyId, "mealOrderTripReimburse") == 0) {
            ordersArray[4] = new DynamicObject[0];
        }
        // When every remaining order is both reimbursed and approved, the close passes without
        // changing anything. Empty slots pass this check.
        if (isAllAudit(ordersArray)) {
            return true;
        }
        // Otherwise the close still passes when the unreimbursed amounts total zero in every slot.
        // For example, an unreimbursed plane order of 0 plus a reimbursed but unapproved hotel
        // order of 500 gives sums of 0 and 0.
        if (isZeroAllAmount(ordersArray)) {
            for (DynamicObject[] orders : ordersArray) {
                for (DynamicObject order : orders) {
                    // Every remaining order gets both flags set, including ones already
                    // reimbursed. The flags are persisted by the save in validate.
                    order.set("isreimburse", "1");
                    order.set("isapprove", "1");
                }
            }
            return true;
        }
        return false;
    }

    /**
     * 每类订单中未报销订单的金额总和均为零
     *
     * @param ordersArray 各类商旅订单
     * @return 是否均为零
     */
    private boolean isZeroAllAmount(DynamicObject[][] ordersArray) {
        // Each slot is summed on its own. For example, unreimbursed orders of 100 and -100 in one
        // slot sum to zero and pass, while one unreimbursed order of 50 fails.
        for (DynamicObject[] orders : ordersArray) {
            BigDecimal totalamount = BigDecimal.ZERO;
            for (DynamicObject order : orders) {
                if (!order.getBoolean("isreimburse")) {
                    totalamount = totalamount.add(order.getBigDecimal("totalamount"));
                }
            }
            // compareTo ignores scale, so 0.00 counts as zero.
            if (totalamount.compareTo(BigDecimal.ZERO) != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * 所有订单均已报销且已审核
     *
     * @param ordersArray 各类商旅订单
     * @return 是否全部已报销且已审核
     */
    private boolean isAllAudit(DynamicObject[][] ordersArray) {
        // A single order that is not reimbursed or not approved fails the check. Empty slots pass
        // it.
        for (DynamicObject[] orders : ordersArray) {
            for (DynamicObject order : orders) {
                if (!order.getBoolean("isreimburse") || !order.getBoolean("isapprove")) {
                    return false;
                }
            }
        }
        return true;
    }
}
