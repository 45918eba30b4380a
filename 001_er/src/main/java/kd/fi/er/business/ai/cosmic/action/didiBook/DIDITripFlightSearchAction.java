/*
 * Looks up flights for a chat action. It checks the from, to and date parameters and resolves both
 * names to city records through ErAIUtils.getCity. It then reads each record's er_city code from
 * the cache and sends both codes with the date to the D_FlightSearch call of
 * TripCommonUtil.invoke. A failure returns at once with a numeric errorNo and an errorMsg. A
 * successful search returns errorNo "0" and the flight_list array as a JSON string under
 * flightList.
 */
package kd.fi.er.business.ai.cosmic.action.didiBook;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.ErAIUtils;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * description:滴滴公务机票查询参与点
 */
public class DIDITripFlightSearchAction implements IGPTAction {

    @Override
    public Map<String, String> invokeAction(String actionName, Map<String, String> params) {
        Map<String, String> returnParams = Maps.newHashMapWithExpectedSize(2);

        String from = params.get("from");
        // errorNo starts at "0", so a run that reaches the end keeps it; each check below
        // overwrites it with its own code before returning.
        returnParams.put("errorNo","0");
        if (StringUtils.isBlank(from)) {
            returnParams.put("errorNo","1001");
            returnParams.put("errorMsg","from is null");
            return returnParams;
        }

        String to = params.get("to");
        if (StringUtils.isBlank(to)) {
            returnParams.put("errorNo","1002");
            returnParams.put("errorMsg","to is null");
            return returnParams;
        }

        String date = params.get("date");
        if (StringUtils.isBlank(date)) {
            returnParams.put("errorNo","1003");
            returnParams.put("errorMsg","date is null");
            return returnParams;
        }

        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            // With non-lenient parsing and the end-position test, impossible fields such as a
            // month of 13 are rejected, and so is any text after the ten date characters, because
            // parsing then stops before date.length(); the thrown exception sends these cases to
            // the 1004 branch.
            sdf.setLenient(false);
            ParsePosition pos = new ParsePosition(0);
            if (sdf.parse(date, pos) == null || pos.getIndex() != date.length()) {
                throw new IllegalArgumentException(date);
            }
        } catch (Exception e) {
            returnParams.put("errorNo","1004");
            returnParams.put("errorMsg","from date formate exception,【yyyy-MM-dd】");
            return returnParams;
        }
        // Both city misses use code 1005; only errorMsg tells which side failed.
        DynamicObject fromCity = ErAIUtils.getCity(from);
        if (fromCity == null) {
            returnParams.put("errorNo","1005");
            returnParams.put("errorMsg","fromCity is null");
            return returnParams;
        }

        DynamicObject toCity = ErAIUtils.getCity(to);
        if (toCity == null) {
            returnParams.put("errorNo","1005");
            returnParams.put("errorMsg","toCity is null");
            return returnParams;
        }

        Long fromId = ErCommonUtils.getPk(fromCity);
        Long toId = ErCommonUtils.getPk(toCity);
        // When from and to resolve to the same city, the set holds one id and both lookups below
        // read the same cached row.
        HashSet<Long> set = new HashSet<>();
        set.add(fromId);
        set.add(toId);
        // Only the code field is loaded; the map is read with the Long primary keys taken above.
        Map<Object, DynamicObject> cityCache = BusinessDataServiceHelper.loadFromCache("er_city", "code",
                new QFilter[]{new QFilter("id", "in", set)});
        DynamicObject erFromCity = cityCache.get(fromId);
        if (erFromCity == null || StringUtils.isBlank(erFromCity.getString("code"))) {
            returnParams.put("errorNo","1006");
            returnParams.put("errorMsg","erFromCity code is null");
            return returnParams;
        }
        DynamicObject erToCity = cityCache.get(toId);
        if (erToCity == null || StringUtils.isBlank(erToCity.getString("code"))) {
            returnParams.put("errorNo","1007");
            returnParams.put("errorMsg","erToCity code is null");
            return returnParams;
        }
        Map<String, Object> fieldParams = new HashMap<>();
        fieldParams.put("req_json.departure_city_code",erFromCity.getString("code"));
        fieldParams.put("req_json.arrival_city_code",erToCity.getString("code"));
        fieldParams.put("req_json.date",date);
        // search_type is passed through from the caller and is "1" when absent.
        fieldParams.put("req_json.search_type",params.getOrDefault("search_type","1"));
        Object flightSearchResult = TripCommonUtil.invoke("", "", "", "D_FlightSearch", fieldParams);
        // Only an ArrayList result is read; any other result, or a data value that is not an
        // ArrayList, falls through and returns errorNo "0" with no flightList.
        if (flightSearchResult instanceof ArrayList) {
            ArrayList<Map<String, Object>> result = (ArrayList<Map<String, Object>>) flightSearchResult;
            Map<String, Object> map = result.get(0);
            if (!(Boolean) map.get("success")) {
                returnParams.put("errorNo","1008");
                returnParams.put("errorMsg","fail to logger debug");
                return returnParams;
            }
            Object dataValue = map.get("data");
            if (dataValue instanceof ArrayList) {
                ArrayList<JSONObject> data = (ArrayList<JSONObject>) dataValue;
                JSONObject responseData = data.get(0);
                String errno = responseData.getString("errno");
                // The supplier reply counts as success only when errno is the string "0"; a
                // missing errno also becomes 1009.
                if (!"0".equals(errno)) {
                    returnParams.put("errorNo","1009");
                    returnParams.put("errorMsg","DiDi response:" + responseData.getString("errmsg"));
                    return returnParams;
                }
                // The reply's data field holds JSON text, so it is parsed a second time to reach
                // flight_list, which is turned back into a string because the returned map holds
                // only strings.
                String searchResult = responseData.getString("data");
                JSONArray flight_list = JSONObject.parseObject(searchResult).getJSONArray("flight_list");
                returnParams.put("flightList", flight_list.toJSONString());
            }
        }
        return returnParams;
    }
}
