/*
 * Prepares train ticket search and ordering for an assistant flow: it builds request parameters
 * and turns the raw responses into flat lists of rows. A caller first loads the trip request bill
 * with getReqBill. generateTrainSearchParams then fills stations and date from that bill or from
 * the model's prompt output, and cleanTrainSearch keeps only seats allowed by the user's travel
 * standard. For ordering, generateTrainSubmitParams builds the "Trip." keys, and cleanTrainSubmit
 * reads the submit response and fetches order detail through getFieldMapResult. Failures are
 * reported as a null return, with a localized "errorMsg" put into the caller's returnParams map.
 */
package kd.fi.er.business.trip.v2.server.fjtrip.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.url.UrlService;
import kd.fi.er.business.ai.common.AgentNumberEnum;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.tripstd.service.IErTripStdService;
import kd.fi.er.business.tripstd.service.imp.ErTripStdServiceImp;
import kd.fi.er.business.utils.ErAIUtils;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * @desc: 火车票分销
 */

public class FJtripDistributionUtils {

    private static Log logger = LogFactory.getLog(FJtripDistributionUtils.class);

    /**
     * Relative image path; cleanTrainSearch prefixes it with the mobile domain context URL and
     * stores the result as the "icon" of every row.
     */
    private static final String FANJIA_ICON_URL =  "/kingdee/er/images/fanjia_48_48.jpg?v=1.0";

    /**
     * 清洗掉火车票搜索无效数据
     */
    public static List<JSONObject> cleanTrainSearch(DynamicObject reqBill, Map<String, Object> trainSearchList, Map<String, Object> returnParams) {
        // A missing "data" entry returns null without setting errorMsg, unlike the missing "Data"
        // case below.
        if (null == trainSearchList.get("data")) {
            return null;
        }
        JSONObject trainSearch = (JSONObject) trainSearchList.get("data");
        if (null == trainSearch.get("Data")) {
            logger.info("trainSearch，searchResult为空。");
            returnParams.put("errorMsg", ResManager.loadKDString("火车查询失败，未查询到申请单信息,请重试。", "FJtripDistributionUtils_02", "fi-er-business"));
            return null;
        }
        // 获取用户车票标准
        Set<String> seats = new HashSet<>();
        // Allowed seat names come from the current user's train vehicle standard for the bill's
        // company, read as simplified Chinese names. Without a bill, a company or a standard, the
        // set stays empty. Because every seat must match a name in it, the search then yields an
        // empty list.
        if (reqBill != null) {
            DynamicObject company = reqBill.getDynamicObject("company");
            if (company != null) {
                IErTripStdService tripStdService = new ErTripStdServiceImp();
                DynamicObject airVehicle = tripStdService.getVehicleStdByUserIdAndVehicleType(RequestContext.get().getCurrUserId(), "train", ErCommonUtils.getPk(company));
                if (airVehicle != null) {
                    seats = (airVehicle.getDynamicObjectCollection("entry").stream()
                            .filter(entry -> entry.get("seat") != null && entry.getLocaleString("seat.name") != null)
                            // 简体中文翻译 TODO 国际化
                            .map(entry -> entry.getLocaleString("seat.name").getLocaleValue_zh_CN())
                            .collect(Collectors.toSet()));
                }
            }
        }
        // Dropping null and empty names stops a seat whose SeatName is missing or blank from
        // matching a standard entry that has no name.
        seats.remove(null);
        seats.remove("");


        try {
            JSONArray data = (JSONArray) trainSearch.get("Data");
            List<JSONObject> returnArray = new ArrayList<JSONObject>(data.size());
            for (int i = 0; i < data.size(); i++) {
                JSONObject trainInfo = data.getJSONObject(i);
                if (null == trainInfo.get("Seats")) {
                    continue;
                }
                JSONArray seatsArry = trainInfo.getJSONArray("Seats");
                if (seatsArry.isEmpty()) {
                    continue;
                }
                JSONArray seatArray = new JSONArray();
                for (Object seat : seatsArry) {
                    JSONObject seatjson = (JSONObject) seat;
                    // A seat is kept only when SeatRemaining is positive and its name is in the
                    // standard. A non-numeric SeatRemaining throws NumberFormatException, which
                    // the catch below turns into a null result for the whole search.
                    if (null != seatjson.get("SeatRemaining") && Integer.parseInt(seatjson.get("SeatRemaining").toString()) > 0) {
                        String seatName = seatjson.getString("SeatName");
                        if (!seats.contains(seatName)) {
                            continue;
                        }
                        seatArray.add(seat);
                    }
                }
                // A train with no qualifying seat is dropped entirely.
                if (seatArray.isEmpty()) {
                    continue;
                }
                // Rows are flattened to one per train and kept seat. For example, a train whose
                // second-class and first-class seats are both allowed and still available yields
                // two rows that differ only in SeatName and SeatPrice.
                for (Object o : seatArray) {
                    JSONObject seat = (JSONObject) o;
                    JSONObject train = new JSONObject();
                    train.put("FromStation", trainInfo.getString("FromStation"));
                    train.put("ToStation", trainInfo.getString("ToStation"));
                    train.put("TrainNumber", trainInfo.getString("TrainNumber"));
                    train.put("UseTime", trainInfo.getString("UseTime"));
                    train.put("FromTime", trainInfo.getString("FromTime"));
                    train.put("ToTime", trainInfo.getString("ToTime"));
                    train.put("FromTimeFull", trainInfo.getString("FromTimeFull"));
                    train.put("ToTimeFull", trainInfo.getString("ToTimeFull"));
                    train.put("SeatName", seat.get("SeatName"));
                    train.put("SeatPrice", seat.get("SeatPrice"));
                    train.put("IsStart", trainInfo.get("IsStart"));
                    train.put("IsEnd", trainInfo.get("IsEnd"));
                    train.put("icon", UrlService.getMobileDomainContextUrl() + FANJIA_ICON_URL);
                    returnArray.add(train);
                }
            }
            return returnArray;
        } catch (Exception e) {
            logger.error("cleanTrainSearch, parse train search result failed.", e);
            return null;
        }
    }

    /**
     * Loads the trip request bill (er_tripreqbill) whose id is in params "billId". A blank id
     * returns null, and errorMsg is set only when there is no "prompt_output". In that case
     * generateTrainSearchParams can read stations and date from the model output instead of a
     * bill.
     */
    public static DynamicObject getReqBill(Map<String, Object> params, Map<String, Object> returnParams) {
        String billId = (String) params.getOrDefault("billId", "");
        if (StringUtils.isBlank(billId)) {
            if (params.get("prompt_output") == null) {
                returnParams.put("errorMsg", ResManager.loadKDString("火车查询失败，未能从大模型获取到单据ID,请重试。", "FJtripDistributionUtils_01", "fi-er-business"));
            }
            return null;
        }
        // A non-numeric billId sets the error message and returns null.
        Long reqBillId;
        try {
            reqBillId = Long.valueOf(billId.trim());
        } catch (NumberFormatException e) {
            logger.info("getReqBill, billId is not a number: " + billId);
            returnParams.put("errorMsg", ResManager.loadKDString("火车查询失败，未查询到申请单信息,请重试。", "FJtripDistributionUtils_02", "fi-er-business"));
            return null;
        }
        // A well-formed id that matches no bill gets the same not-found message as a non-numeric
        // one.
        DynamicObject reqBill = BusinessDataServiceHelper.loadSingle("er_tripreqbill", new QFilter[]{new QFilter("id", "=", reqBillId)});
        if (reqBill == null) {
            returnParams.put("errorMsg", ResManager.loadKDString("火车查询失败，未查询到申请单信息,请重试。", "FJtripDistributionUtils_02", "fi-er-business"));
            return null;
        }
        return reqBill;
    }

    /**
     * Puts FromStation, ToStation and FromDate into params and returns the same map. With a bill
     * and any agent number other than the return-trip one, params come back unchanged.
     */
    public static Map<String, Object> generateTrainSearchParams(DynamicObject reqBill, Map<String, Object> params) {
        if (null != reqBill) {
            // For the return-trip agent number, the search goes back along the bill's last trip
            // entry. It departs on that entry's end date, from its "to" city towards its "from"
            // city. A last entry from A to B ending on day D gives FromStation B, ToStation A and
            // FromDate D.
            if (null != params.get("agentNumber") && AgentNumberEnum.TRAINBACK.getSearch().equals(params.get("agentNumber"))) {
                DynamicObjectCollection entrys = reqBill.getDynamicObjectCollection("tripentry");
                // Requires at least one trip entry; the last one is the leg being returned from.
                DynamicObject tripEntry = entrys.get(entrys.size() - 1);
                params.put("FromDate", TripCommonUtil.DateToShortStr(tripEntry.getDate("enddate")));
                params.put("FromStation", tripEntry.getDynamicObject("to").getLocaleString("name").getLocaleValue());
                params.put("ToStation", tripEntry.getDynamicObject("from").getLocaleString("name").getLocaleValue());
            }
        } else {
            // Without a bill, the model's prompt output is cleaned and parsed as JSON holding
            // "begin" and "end" objects, each with a "station", plus a "type" array.
            String prompt_output = (String) params.get("prompt_output");
            String cleanPromptOutput = ErAIUtils.cleanPromptOutput(prompt_output);
            JSONObject trainInfo = JSON.parseObject(cleanPromptOutput);
            JSONObject begin = trainInfo.getJSONObject("begin");
            JSONObject end = trainInfo.getJSONObject("end");
            JSONArray type = trainInfo.getJSONArray("type");
            params.put("FromStation", begin.getString("station"));
            params.put("ToStation", end.getString("station"));
            // The last element of "type" is used as the departure date, so a three-element array
            // gives its third element. With an empty array, FromDate is not set.
            if (!type.isEmpty()) {
                params.put("FromDate", type.get(type.size() - 1));
            }
        }
        return params;
    }

    /**
     * 调用字段映射接口并解析返回结果
     *
     * @param params         接口请求参数
     * @param fieldMapNumber 字段映射编码
     * @return 接口返回对象
     */
    public static Map<String, Object> getFieldMapResult(Map<String, Object> params, String fieldMapNumber) {
        Map<String, Object> result = new HashMap<>(8);
        // The mapped call must return a List. Only its first element is inspected.
        Object list = TripCommonUtil.invoke("", "", "", fieldMapNumber, params);
        if (null == list || !(list instanceof List)) {
            result.put("errorMsg", ResManager.loadKDString("请求参数缺失，请联系管理员。", "AITripReimburseSubmitApiPlugin_01", "fi-er-business"));
            return result;
        }
        List<Map<String, Object>> ls = (List<Map<String, Object>>) list;
        Map<String, Object> map = ls.isEmpty() ? null : ls.get(0);
        // An empty list, or a first element whose "success" is absent or false, gets the generic
        // missing-parameter message.
        if (null == map || !(Boolean) map.getOrDefault("success", Boolean.FALSE)) {
            result.put("errorMsg", ResManager.loadKDString("请求参数缺失，请联系管理员。", "AITripReimburseSubmitApiPlugin_01", "fi-er-business"));
            return result;
        }

        Map<String, Object> re = map;
        Object success = re.get("success");
        Object data = re.get("data");
        if (null == success || !(success instanceof Boolean) || null == data) {
            result.put("errorMsg", ResManager.loadKDString("请求参数缺失，请联系管理员。", "AITripReimburseSubmitApiPlugin_01", "fi-er-business"));
            return result;
        }
        // "data" is serialized and parsed back, so it must have the shape of a JSON array; only
        // its first element is used.
        JSONArray jsona = JSON.parseArray(JSON.toJSONString(data));
        if (jsona.isEmpty()) {
            result.put("errorMsg", ResManager.loadKDString("请求参数缺失，请联系管理员。", "AITripReimburseSubmitApiPlugin_01", "fi-er-business"));
            return result;
        }
        JSONObject json = jsona.getJSONObject(0);
        // ResultCode must be the string "1"; any other value gets a generic
        // contact-the-administrator message.
        if (!"1".equals(json.getString("ResultCode"))) {
            result.put("errorMsg", ResManager.loadKDString("请联系管理员查看。", "APIHelper_12", "fi-er-business"));
            return result;
        }

        if (!"1".equals(json.getString("ResultCode"))) {
            result.put("errorMsg", json.getString("errorMsg"));
            return result;
        }

        // On success the map holds only "data", the first array element. Callers read get("data")
        // and null-check it, as cleanTrainSubmit does.
        result.put("data", json);
        return result;
    }

    /**
     * 清洗掉火车票下单无效数据
     */
    public static List<JSONObject> cleanTrainSubmit(Map<String, Object> trainSubmit, Map<String, Object> returnParams) {
        List<JSONObject> returnArray = new ArrayList<JSONObject>(1);
        JSONObject jsonObject = new JSONObject();
        if (null == trainSubmit.get("data")) {
            return null;
        }
        JSONObject train = (JSONObject) trainSubmit.get("data");
        if (null == train.get("Data")) {
            logger.info("trainSearch，searchResult为空。");
            returnParams.put("errorMsg", ResManager.loadKDString("火车查询失败，未查询到申请单信息,请重试。", "FJtripDistributionUtils_02", "fi-er-business"));
            return null;
        }
        JSONObject data = (JSONObject) train.get("Data");
        // The checks run in a fixed order: a business error title first, then a non-empty Url.
        // Each is returned alone as a one-element list holding "errorMsg" or "url". Order detail
        // is fetched only when neither is present.
        if (null != data.get("BusinessError")) {
            JSONObject BusinessError = (JSONObject) data.get("BusinessError");
            if (null != BusinessError.get("ErrorTitle")) {
                jsonObject.put("errorMsg", BusinessError.get("ErrorTitle"));
                returnArray.add(jsonObject);
                return returnArray;
            }
        }
        if (null != data.get("Url") && !data.get("Url").toString().isEmpty()) {
            jsonObject.put("url", data.get("Url").toString());
            returnArray.add(jsonObject);
            return returnArray;
        }

        // The order id is sent as "OrderGuid" to the detail query and copied into every output
        // row.
        JSONObject order = data.getJSONObject("Order");

        Map<String, Object> params = new HashMap<>(8);
        String orderId = order.getString("OrderId");
        params.put("OrderGuid", orderId);

        // 查询火车详情
        Map<String, Object> fjTrainSearchDetail = getFieldMapResult(params, "FJ_TrainSearchDetail");
        // When getFieldMapResult fails, its map has no "data"; that case is reported here as the
        // generic not-found message.
        JSONObject traindetail = (JSONObject) fjTrainSearchDetail.get("data");
        if (null == traindetail || null == traindetail.get("Data")) {
            logger.info("trainSearch，searchResult为空。");
            returnParams.put("errorMsg", ResManager.loadKDString("火车查询失败，未查询到申请单信息,请重试。", "FJtripDistributionUtils_02", "fi-er-business"));
            return null;
        }
        JSONObject Data = (JSONObject) traindetail.get("Data");
        JSONArray Passengers = (JSONArray) Data.get("Passengers");
        // One row is built per passenger for each trip. "RescheduleTrips", when present, replaces
        // "OriginalTrips". So two passengers on a one-trip order give two rows that differ only in
        // GoSeatNo.
        for (Object object : Passengers) {
            JSONObject passenger = (JSONObject) object;
            if (null != Data.get("RescheduleTrips")) {
                JSONArray RescheduleTrips = (JSONArray) Data.get("RescheduleTrips");
                for (int i = 0; i < RescheduleTrips.size(); i++) {
                    JSONObject trainInfo = (JSONObject) RescheduleTrips.get(i);
                    JSONObject trainorder = new JSONObject();
                    trainorder.put("FromStation", trainInfo.getString("FromStation"));
                    trainorder.put("ToStation", trainInfo.getString("ToStation"));
                    trainorder.put("TrainNumber", trainInfo.getString("TrainNumber"));
                    trainorder.put("UseTime", trainInfo.getString("UseTime"));
                    // FromTime and TTime arrive as "yyyy-MM-dd HH:mm". The short fields keep only
                    // the HH:mm part, such as 08:30, while the Full fields keep the whole text.
                    trainorder.put("FromTime", TripCommonUtil.dateStr2DateStr(trainInfo.getString("FromTime"), "yyyy-MM-dd HH:mm", "HH:mm"));
                    trainorder.put("ToTime", TripCommonUtil.dateStr2DateStr(trainInfo.getString("TTime"), "yyyy-MM-dd HH:mm", "HH:mm"));
                    trainorder.put("FromTimeFull", trainInfo.getString("FromTime"));
                    trainorder.put("ToTimeFull", trainInfo.getString("TTime"));
                    trainorder.put("SeatName", trainInfo.get("SeatName"));
                    trainorder.put("SeatPrice", trainInfo.get("SeatPrice"));
                    trainorder.put("IsStart", trainInfo.get("IsStart"));
                    trainorder.put("IsEnd", trainInfo.get("IsEnd"));
                    trainorder.put("GoSeatNo", passenger.get("GoSeatNo"));
                    trainorder.put("OrderId", orderId);

                    returnArray.add(trainorder);
                }
            } else {
                JSONArray OriginalTrips = (JSONArray) Data.get("OriginalTrips");
                for (int i = 0; i < OriginalTrips.size(); i++) {
                    JSONObject trainInfo = (JSONObject) OriginalTrips.get(i);
                    JSONObject trainorder = new JSONObject();
                    trainorder.put("FromStation", trainInfo.getString("FromStation"));
                    trainorder.put("ToStation", trainInfo.getString("ToStation"));
                    trainorder.put("TrainNumber", trainInfo.getString("TrainNumber"));
                    trainorder.put("UseTime", trainInfo.getString("UseTime"));
                    trainorder.put("FromTime", TripCommonUtil.dateStr2DateStr(trainInfo.getString("FromTime"), "yyyy-MM-dd HH:mm", "HH:mm"));
                    trainorder.put("ToTime", TripCommonUtil.dateStr2DateStr(trainInfo.getString("TTime"), "yyyy-MM-dd HH:mm", "HH:mm"));
                    trainorder.put("FromTimeFull", trainInfo.getString("FromTime"));
                    trainorder.put("ToTimeFull", trainInfo.getString("TTime"));
                    trainorder.put("SeatName", trainInfo.get("SeatName"));
                    trainorder.put("SeatPrice", trainInfo.get("SeatPrice"));
                    trainorder.put("IsStart", trainInfo.get("IsStart"));
                    trainorder.put("IsEnd", trainInfo.get("IsEnd"));
                    trainorder.put("GoSeatNo", passenger.get("GoSeatNo"));
                    trainorder.put("OrderId", orderId);

                    returnArray.add(trainorder);
                }
            }
        }
        return returnArray;
    }

    /**
     * Builds order parameters under "Trip." keys from the JSON string in params "trainInfo", which
     * holds "begin", "end", "type" and "date".
     */
    public static Map<String, Object> generateTrainSubmitParams(DynamicObject reqBill, Map<String, Object> params) {
        String trainInfoStr = (String) params.get("trainInfo");
        JSONObject jsonObject = JSON.parseObject(trainInfoStr);
        JSONObject begin = jsonObject.getJSONObject("begin");
        JSONObject end = jsonObject.getJSONObject("end");
        JSONArray type = jsonObject.getJSONArray("type");
        String date = jsonObject.getString("date");
        String ftime = begin.getString("time");
        String ttime = end.getString("time");
        String price = end.getString("price");
        // Both times are prefixed with "date" and a space, so a begin time of 08:30 becomes the
        // date text followed by " 08:30".
        ftime = date + " " + ftime;
        ttime = date + " " + ttime;
        // "type" needs at least two elements: the first is the seat name and the second the train
        // number. A shorter array throws.
        String seatName = type.get(0).toString();
        params.put("Trip.SeatName", seatName);
        String trainNumber = type.get(1).toString();
        params.put("Trip.TrainNumber", trainNumber);
        params.put("Trip.FromStation", begin.getString("station"));
        params.put("Trip.ToStation", end.getString("station"));
        params.put("Trip.FromTime", ftime);
        params.put("Trip.ToTime", ttime);

        // Reads the currency with id 1 from cache and strips its sign from the price. With sign
        // "¥", a price of "¥553.5" becomes "553.5". When no currency or sign is found, the price
        // is passed on unchanged.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("bd_currency", new QFilter[]{new QFilter("id", "=", Long.valueOf(1L))});
        String sign = "";
        if (null != dynamicObject && null != dynamicObject.get("sign")) {
            sign = dynamicObject.getString("sign");
        }
        params.put("Trip.SeatPrice", price.replace(sign, ""));
        return params;
    }
}
