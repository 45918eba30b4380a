/*
 * Pushes one meal-application bill to MeiTuan. getInnerData loads the er_mealapplication_bill
 * named by the "billId" parameter and records its bill number in the sync log. convert turns that
 * bill into request JSON through dealBillData. batPushProcess posts the JSON to the
 * /repast/apply/sync endpoint and maps the reply to a result code. The shared tripSyncLogParam
 * collects the status, request, response and failure text across these steps.
 */
package kd.fi.er.business.trip.supplier.meituan.invoke;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.business.trip.service.function.AbstractMealApplicationBillInvoke;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.meituan.utils.MeiTuanTripUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.http.NameValuePair;

public class MeiTuanMealApplicationBillInvoke extends AbstractMealApplicationBillInvoke {
    private static final Log logger = LogFactory.getLog(MeiTuanMealApplicationBillInvoke.class);
    @Override
    protected String supplier() {
        return Supplier.MEITUAN.name();
    }

    @Override
    protected String function() {
        return "mealApplicationBillInvoke";
    }

    @Override
    protected Object getInnerData() {
        Object billId = this.getParams().get("billId");
        // Without a billId nothing is loaded; the null passes through convert, and batPushProcess
        // returns "300" for it.
        if (Objects.isNull(billId)){
            return null;
        }

        DynamicObject info = BusinessDataServiceHelper.loadSingle(billId, "er_mealapplication_bill");
        if (info == null){
            // A bill that cannot be found is marked "B" with a message, and the null info is still
            // returned.
            this.tripSyncLogParam.setStatus("B");
            this.tripSyncLogParam.setMessage(String.format(ResManager.loadKDString("未找到ID为“%s”的用餐申请单数据。", "MeiTuanMealApplicationBillInvoke_0", "fi-er-business", new Object[0]), billId));

        } else{
            tripSyncLogParam.setBillno(info.getString("billno"));
        }
        return info;
    }

    @Override
    protected Object convert(Object info) {
        // Passes null through, so a missing bill yields a null request.
        if(info==null){
            return null;
        }
        return dealBillData((DynamicObject) info);
    }

    @Override
    protected String batPushProcess(Object o) {
        // "300" is the failure code and "200" marks success.
        if (o == null) {
            logger.info("美团用餐申请单同步,请求报文为空");
            return "300";
        }

        JSONObject t = (JSONObject) o;
        String successCode;

        //请求路径
        String requestUrl = MeiTuanTripUtil.getMeiTuanUrl() + "/repast/apply/sync";

        // 记录请求数据
        tripSyncLogParam.setRequestdata(o);
        tripSyncLogParam.setRequesturl(requestUrl);

        // The JSON is turned into form pairs by the utility before posting; a null reply map is
        // treated as failure below.
        List<NameValuePair> bodyParams = MeiTuanTripUtil.getBodyParams(t);

        //同步数据到美团
        Map<String, Object> resultMap = HttpServiceHelper.httpPost(requestUrl, bodyParams);
        // 记录返回数据
        tripSyncLogParam.setResponsedata(resultMap);
        // 同步结果判断
        if (resultMap != null) {
            // Starts empty, so a status of "0" with no data returns "" rather than "200" or "300".
            successCode = "";
            Object status = resultMap.get("status");
            // The status is compared as text, so a missing status becomes "null" and counts as
            // failure.
            if (!"0".equals(String.valueOf(status))) {
                //同步结果码失败
                successCode = "300";
                //同步失败，记录失败原因，便于查找原因
                tripSyncLogParam.setMessage(resultMap.get("msg"));
            } else {
                if(!resultMap.containsKey("data") || resultMap.get("data")==null){
                    return successCode;
                }
                List data = (List) resultMap.get("data");
                // Each entry overwrites successCode, so the last entry decides the result: results
                // [0, 1, 0] end as "200", and the message keeps the last failure text.
                for (Object obj: data){
                    LinkedHashMap<String,Object> json = (LinkedHashMap<String,Object>)obj;
                    String result = json.get("result").toString();
                    // result为0表示同步成功
                    if ("0".equals(result)){
                        successCode = "200";
                    }else{
                        //同步结果码失败
                        successCode = "300";
                        //同步失败，记录失败原因，便于查找原因
                        tripSyncLogParam.setMessage(String.format(ResManager.loadKDString("用餐申请单:%1$s,同步失败,失败原因:%2$s", "MeiTuanMealApplicationBillInvoke_2", "fi-er-business", new Object[0]), json.get("outRepastApplyNo"), json.get("msg")));
                    }
                }
            }

        } else {
            // 接口无返回结果，视为同步失败
            successCode = "300";
        }
        return successCode;
    }

    private JSONObject dealBillData(DynamicObject dynamicObject) {
        JSONObject data = new JSONObject();
        //场景
        data.put("sceneType", dynamicObject.getInt("dinnerscene"));
        //外部业务单号：单据编号
        data.put("outRepastApplyNo", dynamicObject.getString("billno"));
        //提交人信息
        JSONObject submitStaffJson = new JSONObject();
        // The applier is sent as the submitting staff member, by number and localized name.
        submitStaffJson.put("entStaffNum", dynamicObject.get("applier.number"));
        //姓名:用户的姓名
        submitStaffJson.put("name", dynamicObject.getLocaleString("applier.name").getLocaleValue());
        //提交人信息
        data.put("submitStaff", submitStaffJson);
        //用餐开始时间:日期和开始时间
        Date startDate = dynamicObject.getDate("startdate");
        //用餐结束时间:日期和结束时间
        Date endDate = dynamicObject.getDate("enddate");
        //结束日期加一天，覆盖结束当天整天
        endDate = TripCommonUtil.addDayByDate(endDate, 1);
        //用餐理由:用餐申请单的内容 超过100字节时截断
        String description = dynamicObject.getString("description");
        // Example: a description of 120 single-byte letters is cut to its first 100 characters.
        int length = description.getBytes(Charset.defaultCharset()).length;
        if (length > 100){
            description = truncateStr(description, 100);
        }
        //额度
        BigDecimal dinnerAmount = dynamicObject.getBigDecimal("dinneramount");
        //协同人员
        JSONObject assistantStaffJson = new JSONObject();
        //员工编号
        assistantStaffJson.put("entStaffNum", dynamicObject.get("creator.number"));
        //姓名:用户的姓名
        assistantStaffJson.put("name", dynamicObject.getLocaleString("creator.name").getLocaleValue());
        // The bill's creator is sent as the only assistant staff member.
        JSONArray assistantStaffJsonArray = new JSONArray();
        assistantStaffJsonArray.add(assistantStaffJson);
        //协同人员数组
        data.put("assistantStaffList", assistantStaffJsonArray);
        //内部用餐人员
        DynamicObject[] load = BusinessDataServiceHelper.load("er_mealapplication_bill", "internalusers",
                new QFilter[]{new QFilter("id", "=", ErCommonUtils.getPk(dynamicObject))});

        // Internal diners are reloaded from the bill by primary key with only the internalusers
        // field, then resolved to user numbers and names.
        JSONArray innerStaffJsonArray = new JSONArray();
        dealInnerStaffs(innerStaffJsonArray, load);
        data.put("innerStaffList", innerStaffJsonArray);
        // 发票信息
        Long accountOrgId = CoreBaseBillServiceHelper.getAccountOrgId(ErCommonUtils.getPk(dynamicObject.get("costcompany")), true);
        DynamicObject orgInfo = BusinessDataServiceHelper.loadSingle("bos_org", "ftaxregnum", new QFilter[]{new QFilter("id", "=", accountOrgId)});

        if(orgInfo!=null){
            JSONObject invoiceJson = new JSONObject();
            invoiceJson.put("taxNum", orgInfo.get("ftaxregnum"));
            data.put("invoiceInfo", invoiceJson);
        }

        JSONArray requestJson = new JSONArray();
        //毫秒时间戳
        data.put("startTime", startDate.getTime());
        // endDate was moved forward one day, so subtracting 1000 ms gives the last second before
        // that next day; for an end date at midnight this is 23:59:59 on the end date.
        data.put("endTime", endDate.getTime() - 1000);
        data.put("reason", description);
        data.put("limitAmount", dinnerAmount);
        requestJson.add(data);
        JSONObject resJson = new JSONObject();
        // The utility fills the common request fields into resJson under the "sync_bill" tag
        // before the bill list is added.
        MeiTuanTripUtil.delaCommonParams(resJson, "sync_bill");
        resJson.put("outRepastApplyList", requestJson);
        return resJson;
    }

    private void dealInnerStaffs(JSONArray innerStaffJsonArray, DynamicObject[] load) {
        if (load == null || load.length == 0){
            return;
        }
        // A set, so a user listed twice on the bill is sent once.
        Set<Long> userIdSet = new HashSet<>();
        for (DynamicObject row : load){
            DynamicObjectCollection dynamicObjectCollection = (DynamicObjectCollection)row.get("internalusers");
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                Long fbasedataid = ErCommonUtils.getPk(dynamicObject.get("fbasedataid"));
                userIdSet.add(fbasedataid);
            }
        }
        // The users are looked up in one query, and the output follows the order of the loaded
        // array, not the bill's row order.
        QFilter qFilter = new QFilter("id", "in", userIdSet);
        DynamicObject[] userArr = BusinessDataServiceHelper.load("bos_user", "number,name", new QFilter[]{qFilter});
        if (userArr == null || userArr.length == 0){
            return;
        }
        for (int i=0; i<userArr.length; i++){
            DynamicObject dynamicObject = userArr[i];
            JSONObject userJson = new JSONObject();
            userJson.put("entStaffNum", dynamicObject.get("number"));
            userJson.put("name", dynamicObject.getLocaleString("name").getLocaleValue());
            innerStaffJsonArray.add(userJson);
        }
    }
    /**
     * Counts a character that needs more than one byte as 2 and any other as 1, and stops before
     * len would be exceeded.
     */
    private String truncateStr(String description, int len) {
        // 汉字计2，字母计1
        char[] chrArr = description.toCharArray();
        StringBuilder sb = new StringBuilder();
        int count = 0;
        for (char cc:chrArr){
            if(count >= len){
                break;
            }
            if(isChinese(cc)){
                // 是中文
                if(count + 1 == len){
                    break;
                }else{
                    count += 2;
                    sb = sb.append(cc);
                }

            }else{
                // 是字母
                count++;
                sb = sb.append(cc);
            }
        }
        return sb.toString();
    }

    public boolean isChinese(char c) {
        // Any character whose default-charset encoding takes more than one byte counts here, not
        // only Chinese characters.
        return String.valueOf(c).getBytes().length > 1;
    }
}
