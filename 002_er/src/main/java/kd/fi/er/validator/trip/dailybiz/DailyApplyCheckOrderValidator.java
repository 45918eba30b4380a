/*
 * Checks, during unaudit of an expense application, whether the travel service suppliers will
 * allow it. When CHAILVYIHAO is enabled and the company maps meetings to trips, meeting and
 * entertainment bills are sent to that supplier, and a negative answer blocks the unaudit. When
 * ALIQIYEMA is enabled and the bill is not a loan, the bill's quota is queried first. Used quota
 * blocks the unaudit; otherwise a second call asks the supplier to delete the quota. Each failed
 * step records a matching error. The two checks are independent, so one bill can collect errors
 * from both.
 */
package kd.fi.er.validator.trip.dailybiz;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.v2.server.number.TripMappingNumber;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

/**
 * @Description  申请单反审核校验服务商预订、额度是否被占用
 */
public class DailyApplyCheckOrderValidator extends AbstractValidator {

    /**
     * Logs a skip, the CHAILVYIHAO request and response, and each malformed ALIQIYEMA reply.
     */
    private static final Log logger = LogFactory.getLog(DailyApplyCheckOrderValidator.class);
    @Override
    public void validate() {
        //判断是否启用
        Boolean isEnble = TripCommonUtil.isEnbleServer(Supplier.CHAILVYIHAO.name());
        // Returns here only when neither this supplier nor the quota supplier is enabled.
        if (!isEnble && !TripCommonUtil.isEnbleServer(Supplier.ALIQIYEMA.name())) {
            // This is reached only when both suppliers are disabled, and then no entity gets any
            // error.
            logger.info("商旅集成,服务商未启用，费用申请单反审核校验未执行");
            return;
        }
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // The unaudit opinion comes from the operation option "msg", defaults to an empty string,
        // and is passed on to CHAILVYIHAO.
        String unauditmsg = getOption().getVariableValue("msg", "");
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            // With a null company, both supplier checks below are skipped for this bill.
            Object companyId = dynamicObject.get("company");
            //判断单据申请类型
            if(isEnble && null!=companyId && SystemParamterUtil.getMeettingToTrip(ErCommonUtils.getPk(companyId))){
                // This block runs only when CHAILVYIHAO is enabled and the company parameter for
                // meetings-to-trips is on.
                String reimbursetype =  dynamicObject.getString("reimbursetype");
                logger.info("费用申请单反审核校验_申请类型："+reimbursetype+"反审核意见为："+unauditmsg);
                if("meetting".equals(reimbursetype) || "entertainment".equals(reimbursetype)){
                    Map<String,Object> params = new HashMap<String, Object>();
                    params.put("billno", dynamicObject.getString("billno"));
                    params.put("unauditmsg",unauditmsg);
                    // The supplier is called with the bill number and the unaudit opinion.
                    Object list = TripCommonUtil.invoke(Supplier.CHAILVYIHAO.getValue(), "er_dailyapplybill", null, "T_UnauditMettOrEntertain", params);
                    logger.info("DailyApplyCheckOrderValidator"+ JSON.toJSONString(list));
                    // A null or non-list reply adds no error, so the unaudit is not blocked by
                    // this check.
                    if (null != list && list instanceof List) {
                        List<Map<String, Object>> ls = (List<Map<String, Object>>) list;
                        // Only the first map is read. A null map, or a missing or false "success",
                        // means an order exists and blocks the unaudit.
                        Map<String, Object> result = ls.get(0);
                        //反审核校验未通过
                        if (null == result || !(boolean) result.getOrDefault("success", Boolean.FALSE)) {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("已在差旅壹号预订，存在商旅订单，无法反审核。",
                                    "DailyApplyCheckOrderValidator_0", "fi-er-opplugin"));
                        }
                    }
                }
            }
            //企业码额度反审核校验
            if(null!=companyId && TripCommonUtil.isEnbleServer(Supplier.ALIQIYEMA.name()) && !dataEntity.getDataEntity().getBoolean("isloan")){
                Map<String,Object> params = new HashMap<String, Object>();
                params.put("billno", dynamicObject.getString("billno"));
                params.put("id", ErCommonUtils.getPk(dynamicObject));
                // The quota query sends both the bill number and the bill's primary key.
                Object list = TripCommonUtil.invoke(Supplier.ALIQIYEMA.getValue(), "er_trainbill", null, TripMappingNumber.ALIQYM_SYNCTRIPAPPLYQUOTA_QUE.getCode(),params );
                if (null != list && list instanceof List) {
                    List<Map<String, Object>> ls = (List<Map<String, Object>>) list;
                    Map<String, Object> result = ls.get(0);
                    // A false or missing "success" falls to the query-error branch further down.
                    if (null != result && (boolean) result.getOrDefault("success", Boolean.FALSE)) {
                        Map<String, Object> re = result;
                        Object success = re.get("success");
                        Object dataob = re.get("data");
                        if (null != success && (success instanceof Boolean) && null != dataob) {
                            // "data" is serialized and then parsed again, so whatever object type
                            // it holds is read as a JSON array.
                            JSONArray jsona = JSON.parseArray(JSON.toJSONString(dataob));
                            // An empty array is treated as a failed query.
                            if(jsona.isEmpty()){
                                //查询异常
                                this.addErrorMessage(dataEntity, ResManager.loadKDString("额度查询异常，无法反审核。",
                                        "DailyApplyCheckOrderValidator_1", "fi-er-opplugin"));
                            }else {
                                JSONObject json=jsona.getJSONObject(0);
                                // Only the first array element is read, and its quota query
                                // response must have msg exactly "Success".
                                JSONObject alipay_ebpp_invoice_expensecontrol_quota_query_response=json.getJSONObject("alipay_ebpp_invoice_expensecontrol_quota_query_response");
                                if(!"Success".equals(alipay_ebpp_invoice_expensecontrol_quota_query_response.getString("msg"))){
                                    //查询异常
                                    this.addErrorMessage(dataEntity, ResManager.loadKDString("额度查询异常，无法反审核。",
                                            "DailyApplyCheckOrderValidator_1", "fi-er-opplugin"));
                                }else {
                                    // A missing or empty quota list is not an error, and the flow
                                    // goes straight on to the delete call.
                                    JSONArray expenseQuotaInfoList=alipay_ebpp_invoice_expensecontrol_quota_query_response.getJSONArray("expense_quota_info_list");
                                    if(null!=expenseQuotaInfoList && !expenseQuotaInfoList.isEmpty()) {
                                        JSONObject expenseQuotaInfo = (JSONObject) expenseQuotaInfoList.get(0);
                                        // quota_used is compared as text, so only the exact string
                                        // "0" counts as unused. For example, "100" blocks the
                                        // unaudit.
                                        if (null != expenseQuotaInfo.get("quota_used") && !"0".equals(expenseQuotaInfo.getString("quota_used"))){
                                            this.addErrorMessage(dataEntity, ResManager.loadKDString("额度已被使用，无法反审核。",
                                                    "DailyApplyCheckOrderValidator_3", "fi-er-opplugin"));
                                            // continue skips the delete call for this bill once
                                            // used quota has been reported.
                                            continue;
                                        }
                                    }
                                    // The delete call reuses the same params and overwrites list,
                                    // ls, result and the other locals from the query.
                                    list = TripCommonUtil.invoke(Supplier.ALIQIYEMA.getValue(), "er_trainbill", null, TripMappingNumber.ALIQYM_SYNCTRIPAPPLY_UPDATE.getCode(),params );
                                    if (null != list && list instanceof List) {
                                        ls = (List<Map<String, Object>>) list;
                                        result = ls.get(0);
                                        if (null != result && (boolean) result.getOrDefault("success", Boolean.FALSE)) {
                                            re = result;
                                            success = re.get("success");
                                            dataob = re.get("data");
                                            if (null != success && (success instanceof Boolean) && null != dataob) {
                                                jsona = JSON.parseArray(JSON.toJSONString(dataob));
                                                // An empty reply array from the delete call is
                                                // reported as a failed deletion.
                                                if(jsona.isEmpty()){
                                                    this.addErrorMessage(dataEntity, ResManager.loadKDString("额度删除异常，无法反审核。",
                                                            "DailyApplyCheckOrderValidator_2", "fi-er-opplugin"));
                                                }else {
                                                    json = jsona.getJSONObject(0);
                                                    JSONObject alipay_ebpp_invoice_institution_delete_response = json.getJSONObject("alipay_ebpp_invoice_institution_delete_response");
                                                    // The delete response must also carry msg exactly
                                                    // "Success".
                                                    if(!"Success".equals(alipay_ebpp_invoice_institution_delete_response.getString("msg"))){
                                                        //额度删除失败
                                                        this.addErrorMessage(dataEntity, ResManager.loadKDString("额度删除异常，无法反审核。",
                                                                "DailyApplyCheckOrderValidator_2", "fi-er-opplugin"));
                                                    }
                                                }
                                            }else {
                                                //额度删除失败
                                                logger.info("商旅集成,方案返回数据异常3:{}",list);
                                                // This is reached when "data" or "success" is
                                                // missing from an otherwise successful delete reply.
                                                this.addErrorMessage(dataEntity, ResManager.loadKDString("额度删除异常，无法反审核。",
                                                        "DailyApplyCheckOrderValidator_2", "fi-er-opplugin"));
                                            }
                                        }else {
                                            //额度删除失败
                                            logger.info("商旅集成,方案返回数据异常2:{}",list);
                                            // A null first map, or a false "success", on the
                                            // delete reply ends up here.
                                            this.addErrorMessage(dataEntity, ResManager.loadKDString("额度删除异常，无法反审核。",
                                                    "DailyApplyCheckOrderValidator_2", "fi-er-opplugin"));
                                        }
                                    }else {
                                        //额度删除失败
                                        logger.info("商旅集成,方案返回数据异常1:{}",list);
                                        // A null or non-list delete reply ends up here. Unlike the
                                        // CHAILVYIHAO check, this does block the unaudit.
                                        this.addErrorMessage(dataEntity, ResManager.loadKDString("额度删除异常，无法反审核。",
                                                "DailyApplyCheckOrderValidator_2", "fi-er-opplugin"));
                                    }
                                }
                            }
                        }else {
                            //查询异常
                            logger.info("商旅集成,方案返回数据异常3:{}",list);
                            // This is reached when the query reply lacks "data", or "success" is
                            // not a Boolean.
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("额度查询异常，无法反审核。",
                                    "DailyApplyCheckOrderValidator_1", "fi-er-opplugin"));
                        }
                    }else {
                        //查询异常
                        logger.info("商旅集成,方案返回数据异常2:{}",list);
                        // A null first map, or a false "success", on the query reply ends up here.
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("额度查询异常，无法反审核。",
                                "DailyApplyCheckOrderValidator_1", "fi-er-opplugin"));
                    }
                }else{
                    //查询异常
                    logger.info("商旅集成,方案返回数据异常1:{}",list);
                    // A null or non-list query reply also blocks the unaudit with a query error.
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("额度查询异常，无法反审核。",
                            "DailyApplyCheckOrderValidator_1", "fi-er-opplugin"));
                }
            }
        }
    }
}
