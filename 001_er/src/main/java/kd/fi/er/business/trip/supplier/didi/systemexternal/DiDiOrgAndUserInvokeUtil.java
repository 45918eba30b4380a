/*
 * Pushes organization and user changes to DiDi one record at a time, and turns successful
 * additions into mappings between internal and DiDi ids. For each record, postChangeData takes a
 * cached token from DiDiServiceUtil, renews the timestamp, re-signs the payload, posts it and logs
 * the exchange on a clone of the caller's log template. A failure clears the shared success flag.
 * The exception is adding a user that DiDi reports as already existing: that counts as success,
 * and redoUpdateApi re-sends the record to the member edit endpoint. Logs go into the caller's
 * list and, when one is given, into a second referenced list.
 */
package kd.fi.er.business.trip.supplier.didi.systemexternal;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.servicehelper.HttpRetryServiceHelper;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.model.TripSyncDataMappingModel;
import kd.fi.er.common.ExternalConstants;

import org.apache.commons.lang3.StringUtils;

public class DiDiOrgAndUserInvokeUtil {

    private static Log logger = LogFactory.getLog(DiDiOrgAndUserInvokeUtil.class);
    //提交同步状态：添加
    public static final String ADDSIGN = "add";
    //提交同步状态：编辑
    public static final String EDITSIGN = "edit";
    //提交同步状态：删除
    public static final String DELETESIGN = "del";
    //提交同步类型：组织
    public static final String ORGSIGN = "bos_org";
    //提交同步类型：人员
    public static final String USERSIGN = "bos_user";

    /**
     * 提交数据
     * @param successflag
     * @param syncKey 同步状态 {ADDSIGN 表示新增、EDITSIGN 表示更新、DELETESIGN 表示删除}
     * @param syncType 同步类型 {ORGSIGN 表示组织、USERSIGN 表示员工}
     * @param postDataJSONArray
     * @param url
     * @param server
     * @param tripSyncLogParam
     * @param tripSyncLogParamList
     * @param signKey
     * @return
     */
    public static List<TripSyncDataMappingModel> postChangeData(AtomicReference<Boolean> successflag,String syncKey,String syncType,JSONArray postDataJSONArray,
                                                                String url, String server, TripSyncLogParam tripSyncLogParam,
                                                                List<TripSyncLogParam> tripSyncLogParamList, String signKey) {
        // Passes no referenced list, so log entries only go into tripSyncLogParamList.
        return postChangeData(successflag, syncKey, syncType, postDataJSONArray, url, server, tripSyncLogParam, tripSyncLogParamList, signKey, null);
    }


    /**
     * Returns mappings only for successful adds; edits and deletes add log entries and can clear
     * the flag, but return an empty list. The flag is only set to false here, or restored to its
     * prior value on the existing-user path, so a caller that starts it at true reads false after
     * any failed record. Records are posted in array order.
     */
    public static List<TripSyncDataMappingModel> postChangeData(AtomicReference<Boolean> successflag, String syncKey, String syncType, JSONArray postDataJSONArray,
                                                                String url, String server, TripSyncLogParam tripSyncLogParam,
                                                                List<TripSyncLogParam> tripSyncLogParamList, String signKey, RefObject<List<TripSyncLogParam>> refLogList) {

        List<TripSyncDataMappingModel> dataMappingList = new ArrayList<>();

        // A null or empty array returns at once, without fetching a token or touching the flag.
        if (postDataJSONArray == null || postDataJSONArray.size() < 1) {
            return dataMappingList;
        }

        for (int i = 0; i < postDataJSONArray.size(); i++) {
            JSONObject postDataObj = (JSONObject) postDataJSONArray.get(i);
            //日志需要"员工编号"
            if (null != postDataObj.get("data")){
                JSONObject data = postDataObj.getJSONObject("data");
                if (null != data.get("employee_number")){
                    // The employee number is written onto the shared template, so it carries into
                    // every later clone until another record replaces it.
                    tripSyncLogParam.setBillno(data.getString("employee_number"));
                }
            }
            
            // The token is fetched for every record because its cache key changes with each half
            // hour, so a long batch can pick up a newer token partway through.
            String access_token = DiDiServiceUtil.getCacheToken(new Date());
            if (access_token == null) {
                tripSyncLogParam.setMessage(ResManager.loadKDString("商旅集成，获取滴滴Token为空，请检查配置。", "DiDiOrgAndUserInvokeUtil_0", "fi-er-business", new Object[0]));
                tripSyncLogParam.setStatus("B");
                successflag.set(false);
                // The record is skipped without a post or its own log entry, and the batch counts
                // as failed. The message and status "B" go onto the shared template, so logs
                // cloned for later records inherit them.
                continue;
            }
            //更新参数中的token时间戳,重新生成签名
            postDataObj.put("access_token", access_token);
            // The old sign is dropped and the timestamp (epoch seconds) renewed, so the new
            // signature covers the fields actually sent.
            postDataObj.remove("sign");
            postDataObj.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
            // signMap is a separate map parsed from the payload's JSON, so genSign's temporary
            // sign_key never reaches postDataObj; redoUpdateApi later re-signs from this same map.
            Map<String, Object> signMap = JSON.parseObject(JSON.toJSONString(postDataObj), Map.class);
            postDataObj.put("sign", DiDiServiceUtil.genSign(signMap, signKey));
            String currentPostData = postDataObj.toString();

            // Each request gets its own clone, so the URL, request and response of one record
            // never overwrite another's.
            TripSyncLogParam currentLog = tripSyncLogParam.clone();
            currentLog.setRequesturl(url);
            currentLog.setRequestdata(currentPostData);
            String result = HttpRetryServiceHelper.PostData(url, currentPostData);
            currentLog.setResponsedata(result);
            JSONObject resultJsonObject = null;
            try {
                resultJsonObject = JSONObject.parseObject(result);
            } catch (JSONException e) {
                // An unparseable response, such as an error page, is kept as null.
            }
            // Success requires errno to be the string "0"; a null or unparseable response goes to
            // the failure branch.
            if (resultJsonObject != null && "0".equals(resultJsonObject.getString("errno"))) {
                //新增时需要拿到滴滴返回的id写进映射表
                if (StringUtils.equals(syncKey, ADDSIGN)) {
                    TripSyncDataMappingModel TripSyncDataMappingObj = new TripSyncDataMappingModel(syncType, server);
                    JSONObject data = (JSONObject) resultJsonObject.get("data");
                    String outdataid = data.getString("id");
                    if (StringUtils.equals(syncType, ORGSIGN)) {
                        // Organization mappings take the internal id from the top-level
                        // out_budget_id; Long.parseLong throws NumberFormatException when it is
                        // missing or not numeric, which stops the rest of the batch.
                        String innerdataid = postDataObj.getString("out_budget_id");
                        //innerdataid外部传入是String实体是LONG类型，将String转换成LONG
                        TripSyncDataMappingObj.setInnerdataid(Long.parseLong(innerdataid));
                    } else if (StringUtils.equals(syncType, USERSIGN)) {
                        String userNumber = postDataObj.getJSONObject("data").getString("employee_number");
                        TripSyncDataMappingObj.setNumber(userNumber);
                    }

                    // DiDi's returned id must be numeric for the same reason.
                    TripSyncDataMappingObj.setOutdataid(Long.parseLong(outdataid));
                    dataMappingList.add(TripSyncDataMappingObj);

                }
            } else {
                //判断在循环同步人员的时候有员工存在，并且结果对象resultJsonObject不为空，区分errmsg和其他字符串
                //走了编辑人员接口，同步成功，需回写
                logger.info(String.format("商旅集成,滴滴人员或组织,同步 [%s] 数据到滴滴失败,上送数据postdata: %s,报错信息errmsg:%s", syncType,
                        currentPostData.replaceAll("\"access_token\":\"[^\"]*\"", "\"access_token\":\"*******\""), resultJsonObject));
                // getAndSet keeps the prior value so the existing-user case can undo only this
                // record's failure: a flag that was true becomes true again, while a flag that was
                // already false stays false.
                Boolean earlierSuccess = successflag.getAndSet(false);
                currentLog.setStatus("B");
                //存在的标识 同步人员到外部组织存在的话用户视为存在的，就走编辑接口,结果对象resultJsonObject不为空，并且errmsg为"添加员工失败 (员工已存在)"
                String msg = ResManager.loadKDString("添加员工失败 (员工已存在)", "DiDiOrgAndUserInvokeUtil_01", "fi-er-business", new Object[0]);
                if (StringUtils.equals(syncKey, ADDSIGN) && StringUtils.equals(syncType, USERSIGN) && null != resultJsonObject && msg.equals(resultJsonObject.getString("errmsg"))) {
                    // An existing user counts as success: the mapping uses DiDi's member_id, and
                    // the record is then re-sent to the edit endpoint. An earlier failure stays.
                    successflag.set(earlierSuccess);
                    currentLog.setStatus("A");
                    TripSyncDataMappingModel TripSyncDataMappingObj = new TripSyncDataMappingModel(syncType, server);
                    JSONObject data = (JSONObject) resultJsonObject.get("data");
                    // Here DiDi's id is read from member_id rather than id.
                    String outdataid = data.getString("member_id");

                    String userNumber = postDataObj.getJSONObject("data").getString("employee_number");
                    TripSyncDataMappingObj.setNumber(userNumber);
                    TripSyncDataMappingObj.setOutdataid(Long.parseLong(outdataid));
                    dataMappingList.add(TripSyncDataMappingObj);
                    //走了编辑人员接口
                    redoUpdateApi(tripSyncLogParam, tripSyncLogParamList, signKey, postDataObj, signMap, outdataid, refLogList);
                }
            }
            // When a referenced list is supplied, each log goes into both lists; on the
            // existing-user path, the edit log from redoUpdateApi is added before this record's
            // log.
            if (refLogList != null) {
                refLogList.getValue().add(currentLog);
            }
            tripSyncLogParamList.add(currentLog);
            //防止并发过高
            try {
                // A 150 ms pause between records limits the request rate; an interruption is only
                // logged, the loop continues, and sleep leaves the thread's interrupt status
                // cleared.
                Thread.sleep(150);
            } catch (InterruptedException e) {
                logger.error(e);
            }
        }
        return dataMappingList;
    }

    /**
     * 走了编辑人员接口
     *
     * @param tripSyncLogParam
     * @param tripSyncLogParamList
     * @param signKey
     * @param postDataObj
     * @param signMap
     * @param outdataid
     * @param refLogList
     */
    private static void redoUpdateApi(TripSyncLogParam tripSyncLogParam, List<TripSyncLogParam> tripSyncLogParamList,
                                      String signKey, JSONObject postDataObj, Map<String, Object> signMap, String outdataid,
                                      RefObject<List<TripSyncLogParam>> refLogList) {

        // Re-sends an add payload to the member edit endpoint. It reuses the add's signMap, so the
        // token and timestamp match the body, and only member_id is added before re-signing. The
        // response is logged on a fresh clone of the template but not checked, so the edit result
        // never changes the success flag.
        logger.info("滴滴人员同步执行更新接口:{}", outdataid);

        String updateUrl = ExternalConstants.DIDIURLMAP.get("memberEditKey");
        postDataObj.remove("sign");
        // member_id goes into both signMap and the body so the signature covers exactly the fields
        // that are sent.
        signMap.put("member_id", outdataid);
        postDataObj.put("member_id", outdataid);
        postDataObj.put("sign", DiDiServiceUtil.genSign(signMap, signKey));
        String currentPostData = postDataObj.toString();
        TripSyncLogParam updateLog = tripSyncLogParam.clone();
        updateLog.setRequesturl(updateUrl);
        updateLog.setRequestdata(currentPostData);
        String updateResult = HttpRetryServiceHelper.PostData(updateUrl, currentPostData);
        updateLog.setResponsedata(updateResult);

        if (refLogList != null) {
            refLogList.getValue().add(updateLog);
        }
        tripSyncLogParamList.add(updateLog);

    }

}
