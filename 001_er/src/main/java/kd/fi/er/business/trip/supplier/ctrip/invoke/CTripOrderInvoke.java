package kd.fi.er.business.trip.supplier.ctrip.invoke;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.er.business.servicehelper.HttpRetryServiceHelper;
import kd.fi.er.business.trip.exception.TripException;
import kd.fi.er.business.trip.model.AbstractOrderModel;
import kd.fi.er.business.trip.model.HotelOrderModel;
import kd.fi.er.business.trip.model.PlaneOrderModel;
import kd.fi.er.business.trip.model.VehicleOrderModel;
import kd.fi.er.business.trip.service.function.AbstractOrderInvoke;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.ctrip.invoke.convert.CTripCarOrderConvert;
import kd.fi.er.business.trip.supplier.ctrip.invoke.convert.CTripHotelOrderConvert;
import kd.fi.er.business.trip.supplier.ctrip.invoke.convert.CTripPlaneOrderConvert;
import kd.fi.er.business.trip.supplier.ctrip.systemexternal.CorpSync;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * 预订订单数据
 */
public class CTripOrderInvoke extends AbstractOrderInvoke<JSONObject> {

    private static final Log logger = LogFactory.getLog(CTripReqbillInvoke.class);

    @SdkDeprecated
    public CTripOrderInvoke() {
    }

    /**
     * Passes the parameter map on to AbstractOrderInvoke unchanged.
     */
    public CTripOrderInvoke(Map<String, ?> params) {
        super(params);
    }

    /**
     * 携程 酒店订单状态
     */
    private static final String[] HOTEL_ORDER_STATUS = new String[]{"Paid", "Dealt", "CheckIn", "CheckOut", "Cancelled"};

    /**
     * Names the supplier whose service settings TripCommonUtil.getTripServiceInfo reads in
     * process, where reservedfield1 and reservedfield3 hold the two signing secrets.
     */
    @Override
    protected String supplier() { return Supplier.XIECHENG.name(); }

    /**
     * Returns order JSON for convert, null from a failed search, or an empty JSONObject; convert
     * turns the last two into an empty list, since an empty object has no ItineraryList.
     */
    @Override
    protected JSONObject process(Map params) {

        String data = (String)params.get("jsondata");

        // Ready-made order data without the jsontest marker skips signing and searching and goes
        // straight back for convert.
        if (data != null && !JSONObject.parseObject(data).containsKey("jsontest")) {
            return JSONObject.parseObject(data);
        } else {
            if (params.containsKey("jsondata")) {

                String jsonData = (String)params.get("jsondata");
                JSONObject jsonObject = JSONObject.parseObject(jsonData);

                // With the jsontest marker, the callback fields are copied from jsondata into
                // params, overwriting same-named entries, so the branches below treat it like a
                // real callback.
                if (jsonObject.containsKey("jsontest")) {
                    params.put("orderStatus", jsonObject.get("orderStatus"));
                    params.put("corpId", jsonObject.get("corpId"));
                    params.put("productType", jsonObject.get("productType"));
                    params.put("sign", jsonObject.get("sign"));
                    params.put("orderId", jsonObject.get("orderId"));
                    params.put("segments", jsonObject.get("segments"));
                    params.put("ticketNo", jsonObject.get("ticketNo"));
                }
            }

            // A non-null segments entry marks a flight-segment callback; anything else falls to
            // the order-status callback or the plain query below.
            if (null != params.get("segments")) {

                //等待10秒钟后,再向对方请求订单
                try {
                    // Blocks the calling thread for ten seconds before searching; an interrupt
                    // ends the wait early, the interrupt flag is restored and the flow still
                    // continues to the signature check.
                    Thread.sleep(10000L);
                } catch (KDBizException | InterruptedException e) {
                    if (e instanceof InterruptedException) {
                        Thread.currentThread().interrupt();
                    }
                }

                String orderId = (String)params.get("orderId");
                String corpId = (String)params.get("corpId");
                String segments = (String)params.get("segments");
                String ticketNo = (String)params.get("ticketNo");
                String sign = (String)params.get("sign");

                Map<String, String> corpMap = TripCommonUtil.getTripServiceInfo(supplier());
                // The segment callback is signed with the secret in reservedfield3, not the
                // reservedfield1 secret used for status callbacks.
                String secret = corpMap.get("reservedfield3");

                // Set once the signature matches, so an exception thrown afterwards, for example
                // while parsing segments, still lets the order be searched, while one thrown
                // during signing returns an empty result.
                boolean signVerified = false;
                try {
                    HashMap<String, String> hashMap = new HashMap<>();
                    hashMap.put("secret", secret);
                    hashMap.put("corpId", corpId);
                    hashMap.put("segments", segments);
                    hashMap.put("orderId", orderId);
                    hashMap.put("ticketNo", ticketNo);

                    // Sorted keys give corpId, orderId, secret, segments, ticketNo, so the signed
                    // text is corpId=..&orderId=..&secret=..&segments=..&ticketNo=..; a missing
                    // value is written as the word null.
                    String expectedSign = getSign(hashMap);
                    if (!expectedSign.equals(sign)) {
                        //验证不通过
                        logger.info("商旅集成,携程订单,校验签名失败,携程返回sign:" + sign + ",系统生成sign:" + expectedSign + "入参:" + JSON.toJSONString(withoutSecret(hashMap)));
                        return new JSONObject();
                    }
                    signVerified = true;

                    JSONArray segmentArray = JSON.parseArray(segments);

                    // 只有航段存在以下状态时才继续获取订单
                    Boolean isNoStatus = true;

                    // Search only goes ahead if at least one segment has segStatus 2, 3, 4, 6 or
                    // 7; with an empty array, or only other values such as 1 or 5, isNoStatus
                    // stays true and an empty object is returned.
                    for (Object s : segmentArray) {
                        // Each element is written back to text and parsed again so it can be read
                        // as a JSONObject whatever type the array holds.
                        JSONObject json = JSON.parseObject(JSON.toJSONString(s));
                        Integer segStatus = json.getInteger("segStatus");

                        if (null != segStatus &&
                                (segStatus == 2    //出票失败
                                        || segStatus == 3   // 取消中
                                        || segStatus == 4   //已取消
                                        || segStatus == 6   // 作废中
                                        || segStatus == 7) //已作废
                        ) {
                            isNoStatus = false;
                            break;
                        }
                    }
                    if (isNoStatus) { return new JSONObject(); }
                } catch (Exception e) {
                    logger.error("商旅集成,携程订单,生成签名失败:", e);
                    if (!signVerified) {
                        return new JSONObject();
                    }
                }
                return searchOrder(orderId);
            } else {
                //订单异步回调并校验sign;
                if (null != params.get("orderId") && null != params.get("sign")) {

                    // The status callback signs corpId, orderId, orderStatus, productType and
                    // secret, in that sorted order, using the reservedfield1 secret.
                    String orderStatus = (String)params.get("orderStatus");
                    String orderId = (String)params.get("orderId");
                    String corpId = (String)params.get("corpId");
                    String productType = (String)params.get("productType");
                    String sign = (String)params.get("sign");

                    Map<String, String> corpMap = TripCommonUtil.getTripServiceInfo(supplier());
                    String secret = corpMap.get("reservedfield1");

                    try {
                        HashMap<String, String> hashMap = new HashMap<>();
                        hashMap.put("secret", secret);
                        hashMap.put("corpId", corpId);
                        hashMap.put("productType", productType);
                        hashMap.put("orderId", orderId);
                        hashMap.put("orderStatus", orderStatus);
                        logger.info("商旅集成,携程订单,生成签名,入参:" + JSON.toJSONString(withoutSecret(hashMap)));

                        // For the two hotel product types the status filter runs before the
                        // signature check, so an unwanted hotel status returns an empty object
                        // whether or not its sign matches.
                        if (Arrays.asList(new String[]{"HotelContract", "HotelMember"}).contains(productType)
                                && !judgeHotelIsNeedPull(orderId, orderStatus)) {
                            logger.info("商旅集成,携程酒店订单,无需继续获取");
                            return new JSONObject();
                        }

                        String expectedSign = getSign(hashMap);
                        if (!expectedSign.equals(sign)) {
                            //验证不通过
                            logger.info("商旅集成,携程订单,校验签名失败,携程返回sign:" + sign + ",系统生成sign:" + expectedSign);
                            return new JSONObject();
                        }
                    } catch (Exception e) {
                        logger.error("商旅集成,携程订单,生成签名失败:", e);
                        return new JSONObject();
                    }
                    return searchOrder(orderId);
                } else {
                    // Without both orderId and sign, the parameters are treated as a manual query
                    // and handled by the map overload of searchOrder.
                    return searchOrder(params);
                }
            }
        }
    }

    /**
     * 复制签名参数并去掉secret,用于日志输出
     */
    private Map<String, String> withoutSecret(HashMap<String, String> hashMap) {
        // Copies before removing so the map that is still used for signing keeps its secret.
        Map<String, String> logMap = new HashMap<>(hashMap);
        logMap.remove("secret");
        return logMap;
    }

    /**
     * 判断酒店类型是否需要拉取最新的酒店订单<br/>
     * 已支付、已经成交、入店打卡、离店打卡、已取消 <br/>
     * @param orderId
     * @param orderStatus
     * @return
     */
    private Boolean judgeHotelIsNeedPull(String orderId, String orderStatus) {
        // Statuses outside HOTEL_ORDER_STATUS, including a null status, are never pulled.
        if(!Arrays.asList(HOTEL_ORDER_STATUS).contains(orderStatus)) {
            logger.info("商旅集成,携程订单,酒店订单状态不属于已支付 已经成交 入店打卡 离店打卡 已取消,不需要获取订单");
            return Boolean.FALSE;
        }
        // 判断已取消的订单是否是已拉取订单(订单拉取过才需要拉取更新最新订单状态)
        if("Cancelled".equals(orderStatus)) {
            logger.info("商旅集成,携程订单,酒店订单状态为已取消,判断订单是否已拉取");
            // ordernum is matched with a like prefix, so a stored number made of orderId plus any
            // suffix, such as a - part, counts as pulled before.
            boolean exists = QueryServiceHelper.exists("er_hotelbill", new QFilter[] {
                    new QFilter("ordernum", "like", orderId + "%")
            });
            if(!exists) {
                logger.info("商旅集成,携程订单,酒店订单状态为已取消,未获取过该取消订单的其余状态,不需要拉取");
                return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }

    /**
     * Hashmap按照key的字典顺序排序<br/>
     * 拼接成字符串, 使用SHA1算法比对签名
     * @param hashMap
     * @return
     */
    private String getSign(HashMap<String, String> hashMap) {
        // Builds key=value pairs joined by & in ascending key order, with no trailing &, then
        // takes the SHA-1 hex digest in upper case; keys b and a with values 2 and 1 give a=1&b=2
        // before hashing.
        Collection<String> collection = hashMap.keySet();
        ArrayList<String> list = new ArrayList(collection);

        Collections.sort(list);

        StringBuilder strSb = new StringBuilder();

        for(int i = 0; i < list.size(); ++i) {
            strSb.append(list.get(i));
            strSb.append("=");
            strSb.append(hashMap.get(list.get(i)));
            if (i != list.size() - 1) {
                strSb.append("&");
            }
        }

        return DigestUtils.shaHex(strSb.toString()).toUpperCase();
    }

    /**
     * Builds the search request from optional criteria; each present value adds one field, and
     * Auth is always added.
     */
    private JSONObject searchOrder(Map<String, Object> params) {
        JSONObject postJson = new JSONObject();
        if (null != params.get("ordernum")) {
            postJson.put("OrderID", params.get("ordernum"));
            tripSyncLogParam.setBillid(params.get("ordernum").toString());
            tripSyncLogParam.setBillno(params.get("ordernum").toString());
        }

        if (null != params.get("beginDate") && null != params.get("endDate")) {
            // beginDate and endDate arrive as text in the Date.toString style, are parsed with the
            // US locale and reformatted to yyyy-MM-dd; both must be present or neither is sent.
            String dateFromStr = TripCommonUtil.date2TimeStamp(TripCommonUtil.strToDate(String.valueOf(params.get("beginDate")), "EEE MMM dd HH:mm:ss zzz yyyy", Locale.US), "yyyy-MM-dd");
            String dateToStr = TripCommonUtil.date2TimeStamp(TripCommonUtil.strToDate(String.valueOf(params.get("endDate")), "EEE MMM dd HH:mm:ss zzz yyyy", Locale.US), "yyyy-MM-dd");
            postJson.put("DateFrom", dateFromStr);
            postJson.put("DateTo", dateToStr);
        }

        // A non-empty reqnum is applied after ordernum, so when both are given the log's bill id
        // and number carry the journey number.
        if (null != params.get("reqnum") && !params.get("reqnum").toString().isEmpty()) {
            postJson.put("JourneyNo", params.get("reqnum"));
            tripSyncLogParam.setBillid(params.get("reqnum").toString());
            tripSyncLogParam.setBillno(params.get("reqnum").toString());
        }

        if (null != params.get("type") && !params.get("type").toString().isEmpty()) {
            postJson.put("SearchType", params.get("type"));
        }

        postJson.put("Auth", CorpSync.getAuthentification());

        logger.info("商旅集成,携程订单,入参:" + postJson.toJSONString());
        tripSyncLogParam.setRequestdata(postJson);
        //请求url
        tripSyncLogParam.setRequesturl("https://ct.ctrip.com/switchapi/Order/SearchOrder");
        String result = HttpRetryServiceHelper.PostData("https://ct.ctrip.com/switchapi/Order/SearchOrder", postJson.toJSONString());
        //返回值
        tripSyncLogParam.setResponsedata(result);
        // The log status starts as B and becomes A only when the response has Status.Success true;
        // a false Success, a missing Status or a null parse result returns null.
        tripSyncLogParam.setStatus("B");
        JSONObject backJson = JSONObject.parseObject(result);
        logger.info("商旅集成,携程订单,返回结果:" + JSON.toJSONString(backJson));
        if (backJson != null && backJson.getJSONObject("Status") != null) {
            JSONObject statusJson = backJson.getJSONObject("Status");
            Boolean sucess = (Boolean)statusJson.get("Success");
            if (sucess) {
                tripSyncLogParam.setStatus("A");
                return backJson;
            }
        }
        return null;
    }

    /**
     * Wraps a single order number as the ordernum criterion, so the request carries only OrderID
     * and Auth.
     */
    private JSONObject searchOrder(String orderNum) {
        Map<String, Object> params = new HashMap(8);
        params.put("ordernum", orderNum);
        return this.searchOrder(params);
    }

    /**
     * Returns a list of AbstractOrderModel; null input, a missing ItineraryList or an empty one
     * each give an empty list.
     */
    protected Object convert(Object json) throws TripException {
        if (json == null) {
            return new ArrayList();
        } else {
            // Writes the input to text and parses it again so any object, not only a JSONObject,
            // can be read.
            JSONObject jsonObject = JSON.parseObject(JSON.toJSONString(json));
            JSONArray orderDataArray = jsonObject.getJSONArray("ItineraryList");
            orderDataArray = orderDataArray == null ? new JSONArray() : orderDataArray;
            JSONArray hotelArray;

            if (orderDataArray != null && orderDataArray.size() >= 1) {
                List<AbstractOrderModel> orders = new ArrayList(4);

                try {
                    // 是否存在酒店订单
                    boolean existHotel = Boolean.FALSE;

                    // Each itinerary is scanned for hotel, then flight, then car lists, so results
                    // are grouped by itinerary and then by product; null itineraries and null or
                    // empty order entries are skipped.
                    for(int i = 0; i < orderDataArray.size(); ++i) {
                        JSONObject orderData = orderDataArray.getJSONObject(i);
                        if (null != orderData) {
                            hotelArray = orderData.getJSONArray("HotelOrderInfoList");
                            hotelArray = hotelArray == null ? new JSONArray() : hotelArray;
                            if (hotelArray != null && hotelArray.size() > 0) {

                                for(int j = 0; j < hotelArray.size(); ++j) {
                                    JSONObject hotelJsonObject = hotelArray.getJSONObject(j);
                                    if (null != hotelJsonObject && !hotelJsonObject.isEmpty()) {
                                        // existHotel is set only when the hotel converter yields
                                        // at least one model, which lets filterHotelData return at
                                        // once for itineraries without hotels.
                                        List<AbstractOrderModel> tempOrders = CTripHotelOrderConvert.convert(hotelJsonObject);
                                        orders.addAll(tempOrders);

                                        if (tempOrders != null && tempOrders.size() >= 1) {
                                            if (!existHotel) {
                                                existHotel = Boolean.TRUE;
                                            }
                                            // The first converted model and then the whole list
                                            // are passed to the extension hooks together with the
                                            // raw hotel JSON.
                                            HotelOrderModel hotelOrder = (HotelOrderModel)tempOrders.get(0);
                                            handleHotelOrderExtCovert(hotelOrder, hotelJsonObject);
                                            handleHotelOrderExtCovert(tempOrders, hotelJsonObject);
                                        }
                                    }
                                }
                            }

                            JSONArray fightArray = orderData.getJSONArray("FlightOrderInfoList");
                            fightArray = fightArray == null ? new JSONArray() : fightArray;
                            if (fightArray != null && fightArray.size() > 0) {

                                for(int j = 0; j < fightArray.size(); ++j) {
                                    JSONObject planeJsonObject = fightArray.getJSONObject(j);
                                    if (null != planeJsonObject && !planeJsonObject.isEmpty()) {
                                        List<AbstractOrderModel> tempOrders = CTripPlaneOrderConvert.convert(planeJsonObject);
                                        orders.addAll(tempOrders);
                                        if (tempOrders != null && tempOrders.size() >= 1) {
                                            PlaneOrderModel planeOrder = (PlaneOrderModel)tempOrders.get(0);
                                            handlePlaneOrderExtCovert(planeOrder, planeJsonObject);
                                            handlePlaneOrderExtCovert(tempOrders, planeJsonObject);
                                        }
                                    }
                                }
                            }

                            JSONArray carArray = orderData.getJSONArray("CarQuickOrderInfoList");
                            carArray = carArray == null ? new JSONArray() : carArray;
                            if (carArray != null && carArray.size() > 0) {

                                for(int j = 0; j < carArray.size(); ++j) {
                                    JSONObject carJsonObject = carArray.getJSONObject(j);
                                    if (null != carJsonObject && !carJsonObject.isEmpty()) {
                                        List<AbstractOrderModel> tempOrders = CTripCarOrderConvert.convert(carJsonObject);
                                        orders.addAll(tempOrders);
                                        if (tempOrders != null && tempOrders.size() >= 1) {
                                            VehicleOrderModel vehicleOrder = (VehicleOrderModel)tempOrders.get(0);
                                            handleCarOrderExtCovert(vehicleOrder, carJsonObject);
                                            handleCarOrderExtCovert(tempOrders, carJsonObject);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    //对拉取下来的订单,只对酒店做一次过滤
                    filterHotelData(orders, existHotel);
                    return orders;
                } catch (CloneNotSupportedException e) {
                    // A clone failure during conversion is logged and rethrown as TripException,
                    // so no partial list is returned.
                    logger.error("商旅集成,携程订单,CTripOrderInvoke.convert.CloneNotSupportedException", e);
                    throw new TripException(e.getMessage());
                }
            } else {
                return new ArrayList();
            }
        }
    }


    /**
     * 过滤取消状态的酒店订单:之前未拉取过同一订单号的取消订单从列表中删除
     * @param orders
     * @param existHotel
     */
    private void filterHotelData(List<AbstractOrderModel> orders, boolean existHotel) {
        // Nothing to filter when convert saw no hotel model or the list is empty.
        if (!existHotel || orders.size() == 0) {
            return;
        }
        //将所有的酒店订单筛选出来进行处理
        List<HotelOrderModel> hotelOrderModels = Lists.newArrayListWithCapacity(16);
        int size = orders.size();
        for (int i = 0; i < size; i++) {
            AbstractOrderModel abstractOrderModel = orders.get(i);
            if (null == abstractOrderModel) {
                continue;
            }
            if (abstractOrderModel instanceof HotelOrderModel) {
                HotelOrderModel hotel = (HotelOrderModel) abstractOrderModel;
                hotelOrderModels.add(hotel);
            }
        }
        //没有一个酒店,直接返回
        if (CollectionUtils.isEmpty(hotelOrderModels)) {
            return;
        }

        // Collects the numbers of hotel orders whose status key equals OrderStatus.I; orders with
        // an empty number are ignored and the set removes duplicates.
        Set<String> cancelHotelOrderNums = hotelOrderModels.stream()
                .filter(obj -> {
                    return obj != null && StringUtils.isNotEmpty(obj.getOrderNum())
                            && HotelOrderModel.OrderStatus.I.getKey().equals(obj.getOrderStatus().getKey());
                }).map(AbstractOrderModel::getOrderNum).collect(Collectors.toSet());
        // 不存在取消订单,直接返回
        if (CollectionUtils.isEmpty(cancelHotelOrderNums)) {
            return;
        }
        // 存在取消订单,查询之前是否已拉取过同一订单号的订单
        QFilter filter = new QFilter("1", "=", 1);

        // Starting from 1 = 1, the first number is joined with and, the rest with or, each as a
        // like prefix% condition cut at the first -; cancelled 12345-1 and 678 give ordernum like
        // 12345% and ordernum like 678%.
        int index = 0;
        for (String cancelHotelOrderNum : cancelHotelOrderNums) {
            if (cancelHotelOrderNum.contains("-")) {
                cancelHotelOrderNum = cancelHotelOrderNum.substring(0,cancelHotelOrderNum.indexOf("-"));
            }
            // 第一次要用And连接
            if (index == 0) {
                filter.and(QFilter.like("ordernum", cancelHotelOrderNum + "%"));
            } else {
                // 后续都用 Or 连接
                filter.or(QFilter.like("ordernum", cancelHotelOrderNum + "%"));
            }
            index++;
        }
        // Reads only the ordernum field of stored hotel bills that match any of the prefixes.
        DynamicObjectCollection dbDatas = QueryServiceHelper.query("er_hotelbill", "ordernum", new QFilter[]{filter});
        if (CollectionUtils.isNotEmpty(dbDatas)) {

            // Both sets are cut at the first - so that a stored 12345-0 matches a cancelled
            // 12345-1; matched prefixes leave the cancel set and their orders are kept.
            Set<String> existHotelOrderNums = dbDatas.stream().filter(Objects::nonNull).map(obj -> obj.getString("ordernum")).collect(Collectors.toSet());
            existHotelOrderNums = existHotelOrderNums.stream().map(obj -> {
                if (obj.contains("-")) {
                    return obj.substring(0,obj.indexOf("-"));
                }
                return obj;
            }).collect(Collectors.toSet());

            cancelHotelOrderNums = cancelHotelOrderNums.stream().map(obj -> {
                if (obj.contains("-")) {
                    return obj.substring(0,obj.indexOf("-"));
                }
                return obj;
            }).collect(Collectors.toSet());
            // 已拉取过的订单保留,不再删减
            cancelHotelOrderNums.removeAll(existHotelOrderNums);
        }
        // Removes every order of any product type whose number starts with a remaining entry. When
        // the query found nothing, the entries are still full numbers; after any match they are
        // cut prefixes, so a remaining 678 also removes 678-2.
        final Set<String> finalCancelHotelOrderNums = cancelHotelOrderNums;
        // 实现根据取消的订单编号进行删减列表
        orders.removeIf(obj -> finalCancelHotelOrderNums.stream().anyMatch(tmpOrderNum -> obj.getOrderNum() != null && obj.getOrderNum().startsWith(tmpOrderNum)));
    }

}
