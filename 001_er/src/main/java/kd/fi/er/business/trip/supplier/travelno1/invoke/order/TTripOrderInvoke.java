/*
 * Pulls order records from the travel supplier's paged HTTP API, turns them into plane, hotel,
 * car, train and meal order models, and afterwards copies refund or cancel status from child
 * orders onto their parent orders. process picks one of four modes from the incoming map: raw JSON
 * passed in, an explicit begin/end window, a query by request number and date, or a scheduled run
 * whose window starts at a timestamp stored in er_biz_info. Pages are fetched recursively through
 * sendRequest, which appends each successful page to one shared array, and on any error clears
 * that array and drops the success flag. convert maps each order by productType and may renumber
 * train orders in dealOrderNum. execute then stores the window end as the next start, but only
 * while isScheduledTask is true and the success flag still holds.
 */
package kd.fi.er.business.trip.supplier.travelno1.invoke.order;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.servicehelper.HttpRetryServiceHelper;
import kd.fi.er.business.trip.exception.TripException;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.model.AbstractOrderModel;
import kd.fi.er.business.trip.model.HotelOrderModel;
import kd.fi.er.business.trip.model.MealOrderModel;
import kd.fi.er.business.trip.model.PlaneOrderModel;
import kd.fi.er.business.trip.model.TrainOrderModel;
import kd.fi.er.business.trip.model.VehicleOrderModel;
import kd.fi.er.business.trip.service.function.AbstractOrderInvoke;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.travelno1.systemexternal.TravelNoOneSync;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

/**
 * @description : 差旅壹号订单同步接口（分页查询）
 */
public class TTripOrderInvoke extends AbstractOrderInvoke<JSONObject> {

    private static Log logger = LogFactory.getLog(TTripOrderInvoke.class);

    /**
     * Start of the modify-time window sent to the API; loaded from er_biz_info on scheduled runs,
     * taken from beginDate otherwise.
     */
    private Date lastSyncOrderBillTamp;

    /**
     * End of the window; on scheduled runs buildPostParams resets it to the current time on every
     * page request, so the value saved afterwards is the one sent with the last page.
     */
    private Date currSyncOrderBillTamp;

    /**
     * 同步成功标志,只有同步成功后保存数据并修改标记时间
     */
    private AtomicReference<Boolean> syncSuccessFlag;

    /**
     * Field of er_biz_info holding the stored window end; used both to select that field and to
     * write it back.
     */
    private static final String LASTSYNCORDERBILLTAMP_PROP = "lastsyncorderbilltamp";

    /**
     * Key used in two places: queryOrderData removes the app-cache entry under it before the first
     * page, and buildPostParams reads the token under it.
     */
    private static final String TTRIPSYNCORDERBILLSIGN = "TTripSyncOrder";
    @SdkDeprecated
    public TTripOrderInvoke(){

    }

    public TTripOrderInvoke(Map<String, ? extends Object> params){
        super(params);
    }

    /**
     * The er_biz_info record loaded by getTTripLastSyncOrderBillTamp; saveLastSyncOrderbilltTamp
     * writes into this same instance, so it must have been loaded earlier in the run.
     */
    private DynamicObject bizInfoObject = null;

    /**
     * Starts true, so a run that passes neither a window nor a request number counts as scheduled,
     * and so does the raw-JSON path, which never changes it.
     */
    private Boolean isScheduledTask = true;

    @Override
    protected String supplier() {
        return Supplier.CHAILVYIHAO.name();
    }

    @Override
    protected Object process(Map map) throws TripException {
        if(map != null && map.get("jsondata") != null){
            // A false flag keeps execute from overwriting the stored timestamp, since this path
            // fetches nothing and leaves isScheduledTask unchanged.
            syncSuccessFlag = new AtomicReference(false);
            //直接使用传入的订单数据
            return JSONObject.parseObject((String) map.get("jsondata")).getJSONArray("data");
        }
        JSONArray dataArray = new JSONArray();
        //按指定时间段查询订单
        if(map != null && map.size() > 0 && map.get("beginDate") != null && map.get("endDate") != null){
            // Both dates arrive in the default java.util.Date text form and are parsed with the US
            // locale so that day and month names match.
            Date beginNewDate = TripCommonUtil.strToDate(String.valueOf(map.get("beginDate")), "EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
            Date endNewDate = TripCommonUtil.strToDate(String.valueOf(map.get("endDate")), "EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
            lastSyncOrderBillTamp = beginNewDate;
            currSyncOrderBillTamp = endNewDate;
            // Turning scheduled mode off keeps the given window from being replaced by the stored
            // timestamp and the current time, and stops execute from saving it.
            isScheduledTask = false;
        }else if(map != null && map.size() > 0 && map.containsKey("reqnum") && map.containsKey("date")){
            //按申请单号查询订单
            tripSyncLogParam.setBillid(map.get("reqnum").toString());
            tripSyncLogParam.setBillno(map.get("reqnum").toString());
            isScheduledTask = false;
            // Paging by request number starts at page 1 and returns at once, skipping the
            // time-window query below.
            queryOrderData(dataArray,map,1);
            return dataArray;
        }else{
            isScheduledTask = true;
        }
        queryOrderData(dataArray);
        return dataArray;
    }

    private void queryOrderData(JSONArray dataArray,Map map, int index){
        // Each page call resets the flag to true; a failing page sets it false inside sendRequest
        // and also ends the recursion, so no later call can reset it.
        this.syncSuccessFlag = new AtomicReference<>(true);
        String url = TripCommonUtil.getTravelNoOneApiUrl("queryorderbillurlbyreqkey");
        JSONObject dataObject = new JSONObject();
        int pageSize = TripSyncConfigUtil.getIntValue("ttrip_sync_orderbill_size", 50);
        //分页大小上限为50
        if(pageSize>50){
            pageSize=50;
        }
        dataObject.put("orderId", map.get("reqnum"));
        dataObject.put("tradeStartTime", map.get("date"));
        dataObject.put("pageIndex", index);
        dataObject.put("pageSize", pageSize);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("access_token", TravelNoOneSync.getLoginToken());
        jsonObject.put("data", dataObject);
        JSONArray currDataArray = sendRequest(dataArray, url, jsonObject.toJSONString());
        if (currDataArray == null){
            return;
        }

        // A full page means more may follow, so the next index is requested; a shorter page, e.g.
        // 37 rows with size 50, ends paging. Each full page adds one level of recursion.
        if (pageSize == currDataArray.size()){
            queryOrderData(dataArray,map, ++index);
        }
    }

    private void queryOrderData(JSONArray dataArray) {
        if (isScheduledTask) {
            // Only scheduled runs read the stored start; explicit windows were already set by
            // process.
            getTTripLastSyncOrderBillTamp();
        }
        this.syncSuccessFlag = new AtomicReference(true);
        int index = 1;
        int pageSize = TripSyncConfigUtil.getIntValue("ttrip_sync_orderbill_size", 500);
        ErCommonUtils.removeKeyFromAppCache(TTRIPSYNCORDERBILLSIGN);
        startQueryOrderData(index, pageSize, dataArray);
    }

    private void getTTripLastSyncOrderBillTamp(){
        bizInfoObject = BusinessDataServiceHelper.loadSingle("er_biz_info",LASTSYNCORDERBILLTAMP_PROP, new QFilter[]{
                new QFilter("number", "=", supplier())
        });
        lastSyncOrderBillTamp = bizInfoObject.getDate(LASTSYNCORDERBILLTAMP_PROP);
        // A stored time earlier than 2000-01-01 is treated as never set, and the window starts one
        // month before now instead.
        if (lastSyncOrderBillTamp.before(ErCommonUtils.getDateFromLocalDate(LocalDate.of(2000, 1, 1)))){
            lastSyncOrderBillTamp = TripCommonUtil.delayByMonth(new Date(), -1);
        }
    }

    private void startQueryOrderData(int index, int pageSize, JSONArray dataArray) {
        String url = TripCommonUtil.getTravelNoOneApiUrl("queryorderbillurlkey");

        String reqData = buildPostParams(index, pageSize);

        JSONArray currDataArray = sendRequest(dataArray, url, reqData);
        if (currDataArray == null){
            return;
        }

        // Same paging rule as the request-number query: recurse while a page comes back exactly
        // full.
        if (pageSize == currDataArray.size()){
            startQueryOrderData(++index, pageSize, dataArray);
        }
    }

    private JSONArray sendRequest(JSONArray dataArray, String url, String reqData){
        // Each request gets its own copy of the log parameters, so the url, payload, response and
        // status are recorded per page.
        TripSyncLogParam currentLog = tripSyncLogParam.clone();
        currentLog.setRequesturl(url);
        currentLog.setRequestdata(reqData);
        String result = HttpRetryServiceHelper.PostData(url, reqData);
        currentLog.setResponsedata(result);
        JSONObject jsonObject = JSONObject.parseObject(result);
        // Only errcode "0" counts as success; a null parse result also takes the failure branch.
        if (jsonObject != null && "0".equals(jsonObject.getString("errcode"))) {
            tripSyncLogParamList.add(currentLog);
            JSONArray currDataArray = jsonObject.getJSONArray("data");
            // A success without a data array returns null, which ends paging but keeps the rows
            // gathered so far.
            if (currDataArray == null){
                return null;
            }
            dataArray.addAll(currDataArray);
            return currDataArray;
        } else {
            currentLog.setStatus("B");
            this.syncSuccessFlag.set(false);
            // Clearing the shared array discards rows from earlier pages as well, so a failed page
            // yields an empty result rather than a partial one.
            dataArray.clear();
            logger.info("商旅集成,差旅壹号订单,获取差旅壹号订单数据失败, 报错信息errmsg: %s" + result);
            tripSyncLogParamList.add(currentLog);
            return null;
        }
    }

    protected String buildPostParams(int index, int pageSize) {
        if (isScheduledTask){
            // 当前修改时间,下次查询的起始;
            currSyncOrderBillTamp = new Date();
        }
        JSONObject dataObject = new JSONObject();
        dataObject.put("pageIndex", index);
        dataObject.put("pageSize", pageSize);
        // Both ends are formatted by TripCommonUtil.DateToStr, so lastSyncOrderBillTamp must be
        // set before the first page is built.
        dataObject.put("modifyStartingTime", TripCommonUtil.DateToStr(lastSyncOrderBillTamp));
        dataObject.put("modifyEndTime", TripCommonUtil.DateToStr(currSyncOrderBillTamp));
        JSONObject jsonObject = new JSONObject();
        // Uses the token read under the TTripSyncOrder key, whereas the request-number query calls
        // getLoginToken.
        jsonObject.put("access_token", TravelNoOneSync.getCacheToken(TTRIPSYNCORDERBILLSIGN));
        jsonObject.put("data", dataObject);
        return jsonObject.toJSONString();
    }

    @Override
    protected Object convert(Object o) {
        // Expects the JSONArray produced by process; null or empty input yields an empty list.
        JSONArray billArray = (JSONArray) o;
        if (billArray == null || billArray.size() < 1) {
            return new ArrayList<AbstractOrderModel>();
        }
        List<AbstractOrderModel> orderModels = new ArrayList<>();
        for (int i = 0; i < billArray.size(); i++) {
            JSONObject orderJson = billArray.getJSONObject(i);
            String productType = orderJson.getString("productType");
            if(null == productType){
                //忽略productType为空的订单
                continue;
            }
            //机票productType=1/2
            //用车productType=6
            switch (productType){
                // Each case runs the type's converter, then the matching ext hook, e.g.
                // productType "4" becomes a HotelOrderModel.
                case "1":
                case "2":
                    PlaneOrderModel planeOrderModel = TTripOrderPlaneConvert.convert(orderJson);
                    handlePlaneOrderExtCovert(planeOrderModel,orderJson);
                    orderModels.add(planeOrderModel);
                    break;
                case "3":
                case "4":
                    HotelOrderModel hotelOrderModel = TTripOrderHotelConvert.convert(orderJson);
                    handleHotelOrderExtCovert(hotelOrderModel,orderJson);
                    orderModels.add(hotelOrderModel);
                    break;
                case "6":
                    VehicleOrderModel vehicleOrderModel = TTripOrderCarConvert.convert(orderJson);
                    handleCarOrderExtCovert(vehicleOrderModel,orderJson);
                    orderModels.add(vehicleOrderModel);
                    break;
                case "5":
                    TrainOrderModel trainOrderModel = TTripOrderTrainConvert.convert(orderJson);
                    handleTrainOrderExtCovert(trainOrderModel,orderJson);
                    orderModels.add(trainOrderModel);
                    break;
                case "11":
                case "15":
                    MealOrderModel mealOrderModel = TTripOrderMealConvert.convert(orderJson);
                    handleMealOrderExtCovert(mealOrderModel,orderJson);
                    orderModels.add(mealOrderModel);
                    break;
                // Any other productType is skipped without a log entry.
                default:
                    break;
            }
        }
        // Train orders in the list may have their order numbers changed in place before it is
        // returned.
        dealOrderNum(orderModels);
        return orderModels;
    }

    @Override
    public void execute() throws TripException {
        super.execute();
        // The timestamp is saved only after the base execution returns, and only in scheduled
        // mode.
        if (isScheduledTask) {
            saveLastSyncOrderbilltTamp();
        }
    }

    //同步成功时保存本次同步截止时间
    private void saveLastSyncOrderbilltTamp(){
        // Skipped when any page failed or on the raw-JSON path, so the next scheduled run queries
        // from the same start again.
        if (syncSuccessFlag.get()){
            //保存当前修改时间;
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // Written as a yyyy-MM-dd HH:mm:ss string into the record loaded at the start of the
            // run.
            String currentTime = sdf.format(currSyncOrderBillTamp);
            bizInfoObject.set(LASTSYNCORDERBILLTAMP_PROP, currentTime);
            SaveServiceHelper.save(new DynamicObject[]{bizInfoObject});
        }
    }

    @Override
    @SdkDeprecated
    protected void handleAfterSave(Map<String, Map<String, DynamicObject>> orderMapping) {
        // supplier() here returns exactly this name, so the early return can only trigger in a
        // subclass that overrides supplier().
        if(!Supplier.CHAILVYIHAO.name().equals(supplier())){
            return;
        }
        // orderMapping is keyed by entity name; each inner map holds the saved order objects.
        Map<String, DynamicObject> planeBillMap = orderMapping.get("er_planebill");
        Map<String, DynamicObject> hotelBillMap = orderMapping.get("er_hotelbill");
        Map<String, DynamicObject> trainBillMap = orderMapping.get("er_trainbill");
        // 处理机票(差旅壹号)退票,修改父订单，如果子订单为退票，父订单需改为退票状态
        if (planeBillMap != null && !planeBillMap.isEmpty()) {
            List<String> planeParentOrderNums = Lists.newArrayListWithCapacity(planeBillMap.size());
            Set<Map.Entry<String, DynamicObject>> entries = planeBillMap.entrySet();
            for (Map.Entry<String, DynamicObject> entry : entries) {
                DynamicObject dynamicObject = entry.getValue();
                if (dynamicObject == null) {
                    continue;
                }
                // 退订状态
                String orderStatus = dynamicObject.getString("orderstatus");
                // Only children with orderstatus 50302 and ticketstatus REFOUND contribute their
                // parent number; those parents then get ticketstatus REFOUND.
                if (StringUtils.isEmpty(orderStatus) ||
                        !"50302".equals(orderStatus)) {
                    continue;
                }
                // 退票状态
                String ticketStatus = dynamicObject.getString("ticketstatus");
                if (StringUtils.isEmpty(ticketStatus) ||
                        !"REFOUND".equals(ticketStatus)) {
                    continue;
                }
                // 父订单号
                String parentOrderNum = dynamicObject.getString("parentordernum");
                if (StringUtils.isEmpty(parentOrderNum)) {
                    continue;
                }
                planeParentOrderNums.add(parentOrderNum);
            }

            // update returns null for an empty list, so nothing is loaded or saved when no child
            // qualified.
            DynamicObject[] orderBillData=update(planeParentOrderNums,"er_planebill");
            if(orderBillData!=null){
                //更新主订单为退票
                for(DynamicObject orderBillDatum : orderBillData){
                    orderBillDatum.set("ticketstatus","REFOUND");
                }
                SaveServiceHelper.save(orderBillData);
            }
        }
        // 酒店主订单取消标识
        if(null!=hotelBillMap && !hotelBillMap.isEmpty()){
            // Hotel children with orderstatus 10 pass that status on to their parents.
            setParentOrderStatus(hotelBillMap,"10","er_hotelbill");
        }
        // 火车主订单取消标识
        if(null!=trainBillMap && !trainBillMap.isEmpty()){
            // Train children with orderstatus 3 pass that status on to their parents.
            setParentOrderStatus(trainBillMap,"3","er_trainbill");
        }
    }

    private void setParentOrderStatus(Map<String, DynamicObject> orderBillMap,String tmpOrderStatus,String entityName) {
        List<String> trainParentOrderNums = Lists.newArrayListWithCapacity(orderBillMap.size());
        Set<Map.Entry<String, DynamicObject>> entries = orderBillMap.entrySet();
        for (Map.Entry<String, DynamicObject> entry : entries) {
            DynamicObject dynamicObject = entry.getValue();
            // 退订状态
            String orderStatus = dynamicObject.getString("orderstatus");
            // Matching ignores case, and children without a parent number are skipped.
            if (!StringUtils.isEmpty(orderStatus) &&
                    tmpOrderStatus.equalsIgnoreCase(orderStatus)) {
                // 父订单号
                String parentOrderNum = dynamicObject.getString("parentordernum");
                if (StringUtils.isEmpty(parentOrderNum)) {
                    continue;
                }
                trainParentOrderNums.add(parentOrderNum);
            }
        }

        DynamicObject[] orderBillData=update(trainParentOrderNums,entityName);
        if(orderBillData!=null){
            //更新主订单状态
            for(DynamicObject orderBillDatum : orderBillData){
                // Every loaded parent receives the status value the children matched, then all are
                // saved in one call.
                orderBillDatum.set("orderstatus",tmpOrderStatus);
            }
            SaveServiceHelper.save(orderBillData);
        }
    }

    private DynamicObject[] update(List<String> parentOrderNums,String entityName){
        // 查询出对应主订单
        if(CollectionUtils.isNotEmpty(parentOrderNums)){
            // Loads full business objects rather than query rows, so the returned parents can be
            // changed and saved.
            return BusinessDataServiceHelper.load(entityName, "orderstatus,id,orderstatusname,ticketstatus", new QFilter[]{
                    new QFilter("ordernum", "in", parentOrderNums)
            });
        }
        return null;
    }

    /**
     * 差旅壹号的火车票存在同一个订单号下存在多张火车票重复生成订单信息记录的问题，此处判断生成的订单是否重复，若不重复，则重新修改订单号再保存修改后的订单号
     */
    private void dealOrderNum(List<AbstractOrderModel> orderModels) {
        // links_open accepts 0 or 1 and defaults to 0, so renumbering runs only when it is set to
        // 1.
        int intValue = TripSyncConfigUtil.getIntValue("links_open", 0, Arrays.asList(0, 1));
        if (orderModels.isEmpty() || 0 == intValue) {
            return;
        }
        //查出所有的火车订单
        List<AbstractOrderModel> trainOrders = orderModels.stream().filter(obj -> obj instanceof TrainOrderModel).collect(Collectors.toList());
        if (trainOrders.isEmpty()) {
            return;
        }
        //存储拼接后的订单号与原始订单的关系，便于根据原始订单号，找到以及拼接了的的订单号
        Map<String, Set<String>> ordernumMap = new HashMap<>(16);
        //存储订单号和订单的关系，便于单独修改该订单的订单号
        Map<String, List<AbstractOrderModel>> uniqueKeyIdMap = new HashMap<>(16);
        for (AbstractOrderModel order : trainOrders) {
            //拼出最终订单号
            String uniqueId = order.getUniqueId();
            // The composite key is the order number, a dash and the last four characters of
            // uniqueId; shorter or empty ids are used whole. Example: T100 with 987654321 gives
            // T100-4321, and with 12 gives T100-12.
            String uniqueKeyId = order.getOrderNum() + "-" + (StringUtils.isEmpty(uniqueId) || uniqueId.length() < 4 ? uniqueId : uniqueId.substring(uniqueId.length() - 4));
            // ordernumMap lists each distinct composite per original number in this batch;
            // uniqueKeyIdMap groups the orders that share a composite.
            ordernumMap.computeIfAbsent(order.getOrderNum(), k -> new HashSet<>()).add(uniqueKeyId);
            uniqueKeyIdMap.computeIfAbsent(uniqueKeyId, k -> new ArrayList<>()).add(order);
        }
        //获取到所有火车订单的orderNum Map(最终订单号，原始订单号)
        Map<String, String> oldOrderNumAndNewOrderNumMap = trainOrders.stream().collect(Collectors.toMap(obj -> {
            // Maps each composite to its original order number; if two orders yield the same
            // composite, the later one's number is kept.
            String uniqueId = obj.getUniqueId();
            String orderNum = obj.getOrderNum();
            return orderNum + "-" + (StringUtils.isEmpty(uniqueId) || uniqueId.length() < 4 ? uniqueId : uniqueId.substring(uniqueId.length() - 4));
        }, AbstractOrderModel::getOrderNum, (existing, newData) -> newData));
        //和数据库做比较，判断订单是新增或更新
        Set<String> keySet = oldOrderNumAndNewOrderNumMap.keySet();
        // keySet is a live view of that map, so removals through either one affect both; the
        // er_allorderbill query below therefore sees only numbers whose composite was not found in
        // er_trainbill.
        DynamicObjectCollection newOrderNumData = QueryServiceHelper.query("er_trainbill", "ordernum", new QFilter[]{
                new QFilter("ordernum", "in", keySet)
        });
        if (!newOrderNumData.isEmpty()) {
            Set<String> existOrderNum = newOrderNumData.stream().map(obj -> obj.getString("ordernum")).collect(Collectors.toSet());
            //修改已处于更新状态的订单的订单号
            existOrderNum.forEach(existUniqueKeyId -> {
                List<AbstractOrderModel> orders = uniqueKeyIdMap.get(existUniqueKeyId);
                if (orders != null) {
                    // Orders whose composite is already stored as an er_trainbill order number
                    // take that number, e.g. an incoming T100 order with id ending 4321 becomes
                    // T100-4321 when T100-4321 exists.
                    orders.forEach(order -> order.setOrderNum(existUniqueKeyId));
                    oldOrderNumAndNewOrderNumMap.remove(existUniqueKeyId);
                }
            });
            //剩余的为新增的订单，获取到没有重复的订单对应的唯一键
            keySet.removeAll(existOrderNum);
        }
        //新增的订单中也包含了更新的订单，且更新的订单不止一个，对于属于更新的订单也是需要进行更改订单号操作
        DynamicObjectCollection datas = QueryServiceHelper.query("er_allorderbill", "ordernum,uniqueid", new QFilter[]{
                new QFilter("ordernum", "in", oldOrderNumAndNewOrderNumMap.values())
        });
        // This query by original number finds stored orders still carrying the plain number,
        // together with their uniqueid.
        if (!datas.isEmpty()) {
            Map<String, Set<String>> orderNumAndUniqueIdMap = datas.stream().collect(Collectors.groupingBy(obj -> obj.getString("ordernum"), Collectors.mapping(obj -> obj.getString("uniqueid"), Collectors.toSet())));
            Set<String> exist = new HashSet<>();
            datas.forEach(obj -> {
                String uniqueId = obj.getString("uniqueid");
                // Composites of the stored rows are built the same way and removed from keySet, so
                // those orders are not renamed in the final step.
                exist.add(obj.getString("ordernum") + "-" + (StringUtils.isEmpty(uniqueId) || uniqueId.length() < 4 ? uniqueId : uniqueId.substring(uniqueId.length() - 4)));
            });
            //将已经存在的排除
            keySet.removeAll(exist);
            //转换拼接后的订单号，需要判断是否为新增数据
            trainOrders.stream().filter(order -> orderNumAndUniqueIdMap.containsKey(order.getOrderNum())).forEach(order -> {
                Set<String> dbUniqueIds = orderNumAndUniqueIdMap.get(order.getOrderNum());
                String uniqueId = order.getUniqueId();
                // Renamed only when the stored rows under its number have some non-empty uniqueid
                // and none equals its own, ignoring case. Example: stored T100 with 111122223333
                // and incoming 999988887777 gives T100-7777; an incoming 111122223333 keeps T100.
                if (dbUniqueIds.stream().anyMatch(StringUtils::isNotEmpty) && dbUniqueIds.stream().noneMatch(id -> StringUtils.equalsIgnoreCase(id, uniqueId))) {
                    order.setOrderNum(order.getOrderNum() + "-" + (StringUtils.isEmpty(uniqueId) || uniqueId.length() < 4 ? uniqueId : uniqueId.substring(uniqueId.length() - 4)));
                }
            });

        }
        //对于新增的订单中，若该子订单已存在，则订单生成新的订单号
        //将在拼接后订单号中包含较多的订单号的子订单订单号修改
        ordernumMap.entrySet().stream().filter(entry -> entry.getValue().size() > 1)
                .forEach(entry -> entry.getValue().forEach(orderWithUniqueId -> {
                    // Only numbers with more than one composite in this batch are split, using
                    // composites still in keySet, found in neither table. Example: T200 arriving
                    // with ids ending 1111 and 2222, both unknown, becomes T200-1111 and
                    // T200-2222; a lone composite keeps the plain number.
                    if (keySet.contains(orderWithUniqueId)) {
                        List<AbstractOrderModel> orders = uniqueKeyIdMap.get(orderWithUniqueId);
                        if (orders != null) {
                            orders.forEach(order -> order.setOrderNum(orderWithUniqueId));
                        }
                    }
                }));
    }
}
