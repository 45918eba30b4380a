/*
 * Decides whether a chosen hotel can be booked from the has_stock flag in the detailInfo JSON. In
 * stock, it echoes recommendHotel and the detail back with checkResult "true". Out of stock, it
 * returns checkResult "false" with hotelList minus the recommended hotel, so the caller can pick
 * another. Any exception in the outer block is logged and the map built so far is returned.
 */
package kd.fi.er.business.ai.cosmic.action.trip;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

public class HotelBookingCheckAction implements IGPTAction {
    private static final Log logger = LogFactory.getLog(HotelBookingCheckAction.class);

    @Override
    public Map<String, String> invokeAction(String actionName, Map<String, String> params) {
        Map<String, String> returnParams = new HashMap<>();
        String detailInfoStr = params.get("detailInfo");
        if (StringUtils.isBlank(detailInfoStr)
                && params.get("hotelList") != null) {
            // 没有详情数据但有酒店列表参数，直接返回
            logger.info("DtripHotelBookingCheck detailInfoStr is null");
            return returnParams;
        }

        try {
            JSONObject detailInfo = new JSONObject();
            JSONObject detail = JSON.parseObject(detailInfoStr);
            // Only the string "1" counts as in stock; a missing flag or any other value takes the
            // out-of-stock branch.
            if ("1".equals(detail.getString("has_stock"))) {
                // 直接把酒店详情放入结果集
                detailInfo.putAll(detail);
                returnParams.put("checkResult", "true");
            } else {
                returnParams.put("checkResult", "false");
                returnParams.put("errorMsg", "have not stock");
            }
            // Out of stock, detailInfo stays an empty JSONObject, so any later echo of it is "{}".
            if ("true".equals(returnParams.get("checkResult"))) {
                // 没问题，回传数据
                returnParams.put("recommendHotel", params.get("recommendHotel"));
                returnParams.put("detailInfo", detailInfo.toJSONString());
                return returnParams;
            } else {
                // 没库存，替换一家其它酒店重新预定
                String hotelList = params.getOrDefault("hotelList", "");
                if (StringUtils.isNotBlank(hotelList)) {
                    // 屏蔽当前酒店
                    try {
                        // 从列表中删除推荐酒店
                        JSONObject recommendHotel = JSON.parseObject(params.get("recommendHotel"));
                        JSONArray hotelListArray = JSON.parseArray(hotelList);
                        // Matching is by hotel_id, and indexOf finds only the first match; for ids
                        // [A, B, C] with B recommended, index is 1 and the returned list is [A,
                        // C].
                        int index = hotelListArray.stream().map(v -> ((JSONObject) v).getString("hotel_id")).collect(Collectors.toList())
                                .indexOf(recommendHotel.getString("hotel_id"));
                        if (index != -1) {
                            hotelListArray.remove(index);
                            returnParams.put("hotelList", hotelListArray.toString());
                        } else {
                            logger.info("DtripHotelBookingCheck hotelListArray remove error,没有匹配到需删除的酒店", hotelList);
                            // This replaces the "have not stock" message; checkResult stays
                            // "false" and no hotelList is returned.
                            returnParams.put("errorMsg", "index == -1");
                        }
                    } catch (Exception e) {
                        logger.info("删除JSON失败", e);
                        // If either JSON fails to parse, the original recommendation and an empty
                        // detail are sent back instead of a shortened list.
                        returnParams.put("recommendHotel", params.get("recommendHotel"));
                        returnParams.put("detailInfo", detailInfo.toJSONString());
                    }
                } else {
                    // No list to choose from, so only the retry message replaces the stock
                    // message.
                    returnParams.put("errorMsg", "retry please");
                }
            }
        } catch (Exception e) {
            logger.info("", e);
        }
        return returnParams;
    }
}
