/*
 * Maps employee data for Ali trip sync after filtering it to granted users, then normalizes the
 * employee's thirdpart_corp_id_list. Entries are collapsed to unique pairs of corp id and position
 * level, and entries with corp id "-1" are dropped. One leave status is applied to every remaining
 * entry. The request still goes through ALiTripPushCommonInvoke, which adds the app key and token
 * to the URL.
 */
package kd.fi.er.business.trip.v2.server.alitrip;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashSet;

import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.v2.utils.SyncUserUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 阿里商旅员工同步自定义
 * 用于部分授信
 */
public class ALiTripSyncUserInvoke extends ALiTripPushCommonInvoke {

    @Override
    public Object fieldmapping(Object datas) {
        String serverName = Supplier.ALI.name();
        // checkGrantUser yields null when there is nothing to sync; that null is returned as is
        // and mapping is skipped.
        Object grantData = SyncUserUtils.checkGrantUser(serverName, datas, tripSyncLogParam);
        if (grantData == null) {
            return grantData;
        }
        Object t = super.fieldmapping(grantData);
        // Only a single JSON object is normalized; any other shape from the base mapping is
        // returned untouched.
        if(!(t instanceof JSONObject)) {
            return t;
        }
        JSONObject json = (JSONObject) t;
        //列表，一对多
        JSONArray oldThirdpartCorpIdList = json.getJSONArray("thirdpart_corp_id_list");
        if (oldThirdpartCorpIdList == null || oldThirdpartCorpIdList.isEmpty()) {
            return t;
        }
        json.remove("thirdpart_corp_id_list");

        HashSet<String> set = new HashSet<>();
        String leaveStatus = "";
        for (Object entry : oldThirdpartCorpIdList) {
            if (entry instanceof JSONObject) {
                JSONObject corpEntry = (JSONObject)entry;
                // The "^"-joined key lets the set drop duplicates: corp 10 at level 3 listed twice
                // yields one "10^3". The rebuilt list follows HashSet iteration order, not input
                // order.
                String corpLevelKey = corpEntry.getString("thirdpart_corp_id") + "^" + corpEntry.getString("position_level");
                set.add(corpLevelKey);
                // The first non-blank leave_status found is kept and copied into every rebuilt
                // entry.
                if(StringUtils.isBlank(leaveStatus)){
                    leaveStatus = corpEntry.getString("leave_status");
                }
            }
        }
        JSONArray newThirdpartCorpIdList = new JSONArray();
        for (String s : set) {
            JSONObject jsonObject = new JSONObject();
            // "10^3" splits into ["10","3"]. A null level makes the key "10^null", so the level
            // becomes the text "null".
            String[] keyParts = s.split("\\^");
            if (keyParts.length > 0) {
                // Entries whose corp id is "-1" are left out of the rebuilt list.
                if ("-1".equals(keyParts[0])) {
                    continue;
                }
                jsonObject.put("thirdpart_corp_id", keyParts[0]);
            } else {
                jsonObject.put("thirdpart_corp_id", "");
            }

            if (keyParts.length > 1) {
                jsonObject.put("position_level", keyParts[1]);
            } else {
                jsonObject.put("position_level", "");
            }

            jsonObject.put("leave_status", leaveStatus);
            newThirdpartCorpIdList.add(jsonObject);
        }

        json.put("thirdpart_corp_id_list", newThirdpartCorpIdList);
        return t;
    }

}
