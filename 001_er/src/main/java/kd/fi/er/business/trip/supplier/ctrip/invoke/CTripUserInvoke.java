/*
 * Syncs staff to the travel platform. convert turns users into batched personnel messages, and
 * batPushProcess posts each batch and logs its outcome. Users without a usable employee ID are
 * dropped before batching, and one authentication object is shared by every batch. The batches sit
 * in a HashSet, so they are posted in no set order.
 */
package kd.fi.er.business.trip.supplier.ctrip.invoke;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.servicehelper.HttpRetryServiceHelper;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.model.UserModel;
import kd.fi.er.business.trip.service.function.AbstractUserInvoke;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.ctrip.systemexternal.CorpSync;

/**
 * 携程 人员同步：人员按批（每批 100 人）封装为人事信息报文推送携程
 */
public class CTripUserInvoke extends AbstractUserInvoke<Set<JSONObject>> {

    private static final Log logger = LogFactory.getLog(CTripUserInvoke.class);

    private static final String SAVE_URL = "https://ct.ctrip.com/corpservice/CorpCustService/SaveCorpCustInfoList";

    private static final int BATCH_SIZE = 100;

    @Override
    protected String supplier() {
        return Supplier.XIECHENG.name();
    }

    @Override
    protected boolean syncUserByPage() {
        return true;
    }

    /**
     * 人员转人事信息报文；工号为空的人员不同步
     */
    @Override
    public Set<JSONObject> convert(Object info) {
        Set<JSONObject> result = new HashSet<>();
        // Anything other than a Set, including null, gives an empty result, so the push reports
        // 200 without sending anything.
        if (!(info instanceof Set)) {
            return result;
        }
        Set<UserModel> users = (Set<UserModel>) info;
        List<UserModel> userList = Lists.newArrayListWithCapacity(users.size());
        for (UserModel user : users) {
            // Skips null users and IDs that are null or only whitespace; the ID that is kept is
            // sent untrimmed.
            if (user != null && user.getEmployeeID() != null && !user.getEmployeeID().trim().isEmpty()) {
                userList.add(user);
            }
        }
        JSONObject auth = CorpSync.getAuthentification();
        // Each batch holds at most 100 users, so 250 valid users give batches of 100, 100 and 50.
        for (List<UserModel> batch : Lists.partition(userList, BATCH_SIZE)) {
            JSONArray infoList = new JSONArray();
            // The sequence restarts at 1 in every batch, so the three batches above are numbered
            // 1–100, 1–100 and 1–50.
            int sequence = 0;
            for (UserModel user : batch) {
                JSONObject authentication = new JSONObject();
                authentication.put("EmployeeID", user.getEmployeeID());
                authentication.put("Name", user.getName());
                authentication.put("MobilePhone", user.getMobilePhone());
                authentication.put("Email", user.getEmail());
                authentication.put("Dept1", user.getDept1());
                authentication.put("CostCenter", user.getCostCenter());
                authentication.put("RankName", user.getReimburseleveName());
                // 停用（N）的人员无效（I），其它有效（A）
                authentication.put("Valid", "N".equals(user.getEnableFlag()) ? "I" : "A");
                JSONObject authenticationInfo = new JSONObject();
                authenticationInfo.put("Sequence", String.valueOf(++sequence));
                authenticationInfo.put("Authentication", authentication);
                infoList.add(authenticationInfo);
            }
            JSONObject postJson = new JSONObject();
            postJson.put("Auth", auth);
            postJson.put("AuthenticationInfoList", infoList);
            result.add(postJson);
        }
        return result;
    }

    /**
     * 逐批推送；携程返回 Result 不是 Success 的批次记为失败，返回 300
     */
    @Override
    protected String batPushProcess(Object data) {
        Set<JSONObject> postJsons = (Set<JSONObject>) data;
        String code = "200";
        // Null data counts as success, and no request is sent.
        if (postJsons == null) {
            return code;
        }
        for (JSONObject postJson : postJsons) {
            TripSyncLogParam currentLog = tripSyncLogParam.clone();
            currentLog.setRequesturl(SAVE_URL);
            // The logged request is the info list only, without the Auth block.
            currentLog.setRequestdata(postJson.getJSONArray("AuthenticationInfoList"));
            String result = HttpRetryServiceHelper.PostData(SAVE_URL, postJson.toJSONString());
            currentLog.setResponsedata(result);
            JSONObject backJson = JSONObject.parseObject(result);
            // A null parse result, or a Result other than "Success", fails the batch. The loop
            // goes on, so later batches are still posted and the method returns "300".
            if (backJson == null || !"Success".equals(backJson.getString("Result"))) {
                code = "300";
                currentLog.setStatus("B");
                // The message is the platform's ErrorMessageList when the body parsed, otherwise
                // the raw response text.
                currentLog.setMessage(backJson == null ? result : backJson.get("ErrorMessageList"));
                logger.info("商旅集成,携程人事同步返回失败:" + result);
            }
            // Successful batches are recorded too, each with its own cloned log.
            addTripSyncLogParam(currentLog);
        }
        return code;
    }
}
