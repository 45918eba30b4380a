/*
 * Returns the hotel landmark recorded for a bill in the agent records. It queries every record for
 * the given bill id, parses each record's extra-info JSON, and takes the landmark of the first
 * trip entry. If no bill id or no record is found, "landmark" is set to null.
 */
package kd.fi.er.business.ai.cosmic.action;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class CosmicHotelLandmarkOutput implements IGPTAction {
    private static final Log logger = LogFactory.getLog(CosmicHotelLandmarkOutput.class);
    public Map<String, String> invokeAction(String action, Map<String, String> params) {
        Map<String,String> returnParams = new HashMap<>(16);
        logger.info("CosmicHotelLandmarkOutput.params{}", SerializationUtils.toJsonString(params));

        // A missing or blank bill id returns the "landmark" key mapped to null, not an empty
        // string.
        String billid = params.getOrDefault("billid", "");
        if(StringUtils.isBlank(billid)){
            returnParams.put("landmark", null);
            logger.info("CosmicHotelLandmarkOutput str is null");
            return returnParams;
        }

        // The bill id must parse as a long; a non-numeric value throws NumberFormatException out
        // of this method.
        QFilter billFilter = new QFilter("billid", "=", Long.valueOf(billid));
        DynamicObjectCollection querys = QueryServiceHelper.query("er_intel_agent_record", "id,extra_info_tag", new QFilter[]{billFilter});
        if(null ==querys || querys.isEmpty()){
            returnParams.put("landmark", null);
            logger.info("CosmicHotelLandmarkOutput str is null");
            return returnParams;
        }
        String landmark = "";
        // Each record whose first trip entry has a non-blank landmark overwrites the earlier
        // value, so the last such record in query order wins.
        for (DynamicObject query : querys){
            String extraInfoTag = query.getString("extra_info_tag");
            // Records with null or whitespace-only tags are skipped before JSON parsing.
            if(null == query.get("extra_info_tag") || query.getString("extra_info_tag").trim().isEmpty()){
                continue;
            }
            JSONObject jsonObject = JSON.parseObject(extraInfoTag);
            if(null == jsonObject.get("tripentry")){
                continue;
            }
            JSONArray tripentry = jsonObject.getJSONArray("tripentry");
            // Only the first element of the tripentry array is inspected; landmarks in later
            // entries are ignored.
            if(!tripentry.isEmpty() && StringUtils.isNotBlank(tripentry.getJSONObject(0).getString("landmark"))){
                landmark = tripentry.getJSONObject(0).getString("landmark").trim();
            }
        }

        // When records exist but none holds a landmark, the result is an empty string rather than
        // null.
        returnParams.put("landmark", landmark);

        return returnParams;
    }





}
