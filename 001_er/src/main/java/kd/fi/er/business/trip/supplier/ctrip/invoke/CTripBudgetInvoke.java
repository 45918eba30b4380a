/*
 * Sends a trip request bill's approved amount to Ctrip as a budget. getInnerData loads the bill's
 * number and approved amount using the billId parameter. convert turns that bill into a signed
 * request holding one budget line, or into null when there is nothing to send. batPushProcess
 * posts the request and returns "200" on success. All three steps record ids, status, request and
 * response in the inherited tripSyncLogParam, and batPushProcess also uses its status to judge a
 * null input.
 */
package kd.fi.er.business.trip.supplier.ctrip.invoke;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.business.trip.service.function.AbstractTripBudgetInvoke;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.ctrip.systemexternal.CorpSync;
import kd.fi.er.business.trip.util.TripCommonUtil;

import org.apache.commons.codec.digest.DigestUtils;

/**
 *
 * @description 携程预算落地接口
 */
public class CTripBudgetInvoke extends AbstractTripBudgetInvoke {

    private static final Log logger = LogFactory.getLog(CTripBudgetInvoke.class);


    @Override
    protected String supplier() {
        return Supplier.XIECHENG.name();
    }

    @Override
    protected Object getInnerData() {
        // The billId parameter must be present and numeric, otherwise parsing throws before
        // anything is logged.
        Long billId = Long.parseLong(this.getParams().get("billId").toString());
        tripSyncLogParam.setBillid(String.valueOf(billId));
        QFilter qFilter = new QFilter("id", "=", billId);
        DynamicObject info = QueryServiceHelper.queryOne("er_tripreqbill", "billno,approveamount", new QFilter[] { qFilter});
        // A missing bill sets status B and returns null. convert passes the null through, and
        // batPushProcess then returns null because the status is not A.
        if (info == null) {
            tripSyncLogParam.setStatus("B");
            tripSyncLogParam.setMessage(String.format(ResManager.loadKDString("根据出差单ID：%s，未找到出差单数据。", "AbstractTripReqBillInvoke_0", "fi-er-business"), billId));
        } else {
            tripSyncLogParam.setBillno((String) info.get("billno"));
        }
        return info;
    }

    @Override
    protected Object convert(Object info){
        if (info == null) {
            return null;
        }
        logger.info("商旅集成,携程预算落地接口数据同步,convert");
        DynamicObject reqBill = (DynamicObject) info;
        String billNo=reqBill.getString("billno");
        Map<String, String> corpMap = TripCommonUtil.getTripServiceInfo(Supplier.XIECHENG.name());
        // Without Ctrip service settings, no request is built and the status is left as it was.
        if (corpMap == null) {
            return null;
        }
        String appSecurity=corpMap.get("appsecurity");
        JSONObject data=new JSONObject();
        JSONObject budgetInfo=new JSONObject();
        // The product code is sent as a fixed string and also becomes part of the signature.
        budgetInfo.put("Products","543");
        BigDecimal amount=reqBill.getBigDecimal("approveamount");
        // compareTo ignores scale, so 0.00 also counts as zero. Status A together with a null
        // return makes batPushProcess report "200" without posting anything.
        if(BigDecimal.ZERO.compareTo(amount)==0){
            tripSyncLogParam.setStatus("A");
            logger.info("商旅集成,携程预算落地接口数据同步,金额为0,不同步,视作调用成功,单据编号：{}",billNo);
            return null;
        }
        // String.valueOf keeps the BigDecimal scale, so 1200.50 is sent as "1200.50", which is the
        // same text that createSign signs.
        budgetInfo.put("BudgetAmount",String.valueOf(amount));
        //必填,携程的预算明细，这里只传一条
        List<JSONObject> budgetInfoList= Collections.singletonList(budgetInfo);
        data.put("BudgetInfoList",budgetInfoList);
        //必填,用户权限认证信息
        try {
            JSONObject auth=CorpSync.getAuthentification();
            data.put("Auth",auth);
        }catch (KDBizException e){
            tripSyncLogParam.setRequesturl("https://ct.ctrip.com/SwitchAPI/Order/Ticket");
            tripSyncLogParam.setStatus("B");
            throw new KDBizException(new ErrorCode("doPost", String.format(ResManager.loadKDString("执行请求过程中出现异常。%s", "CTripReqbillInvoke_0", "fi-er-business"),e)));
        }
        //必填
        data.put("ApprovalNumber",billNo);
        // The signature is computed from the same budget list that is sent, so the signed amount
        // text matches the request.
        data.put("Signature",createSign(billNo,appSecurity,budgetInfoList));
        //可选
        data.put("ActionType","cover");
        return data;
    }

    @Override
    protected String batPushProcess(Object object) {
        // A null input means convert sent nothing; the result is "200" only if convert set status
        // A for a zero amount.
        if (object == null) {
            String code = null;
            if ("A".equals(tripSyncLogParam.getStatus())) {
                code = "200";
            }
            return code;
        }
        String reqString = JSONObject.toJSONString(object);
        String url="https://corpsz.ctrip.com/PreApproval/saveBudget";
        tripSyncLogParam.setRequestdata(object);
        tripSyncLogParam.setRequesturl(url);
        // The raw response is logged before parsing, so it is kept even when it cannot be read as
        // success.
        String result= HttpServiceHelper.PostData(url,reqString);
        tripSyncLogParam.setResponsedata(result);
        com.alibaba.fastjson.JSONObject resultObject= com.alibaba.fastjson.JSONObject.parseObject(result);
        if (resultObject != null) {
            com.alibaba.fastjson.JSONObject status = resultObject.getJSONObject("status");
            if (status != null) {
                Boolean success = status.getBoolean("success");
                Integer errorCode = status.getInteger("errorCode");
                //成功时 success=true 且 errorCode=0
                if (Boolean.TRUE.equals(success) && errorCode !=null && errorCode==0) {
                    return "200";
                }
            }
        }
        return null;
    }

    /**
     * 携程自定义加密算法
     * Sha1(ApprovalNumber+Products+BudgetAmount+Sha1(AppSecurity))
     * @param approvalNumber 单据号
     * @param appSecurity 供应商安全id信息
     * @param budgetInfoList 预算集合
     * @return 签名，参数异常时为空字符串
     */
    private static String createSign(String approvalNumber,String appSecurity,List<JSONObject> budgetInfoList){
        // Missing inputs give an empty signature, and the request is still returned with it.
        if(approvalNumber==null||appSecurity==null||budgetInfoList==null||budgetInfoList.size()==0){
            logger.error("携程预算落地，加密参数异常");
            return "";
        }
        StringBuilder budgetStr=new StringBuilder();
        for(JSONObject budgetInfo:budgetInfoList){
            budgetStr.append(budgetInfo.get("Products")).append(budgetInfo.get("BudgetAmount"));
        }
        // For example, approval number B1 with product 543 and amount 100.00 gives the plain text
        // "B1543100.00" followed by the lowercase hex SHA-1 of the secret, and that whole text is
        // hashed again.
        String plainText=approvalNumber+budgetStr+DigestUtils.sha1Hex(appSecurity);
        return DigestUtils.sha1Hex(plainText);
    }
}
