/*
 * Fetches DiDi ride orders, turns each record into a VehicleOrderModel, and for scheduled runs
 * stores how far the sync got. process either unwraps a pushed JSON payload or calls
 * queryOrderData. queryOrderData works out the time window and starts startQueryOrderData, which
 * fetches one page per call, signing each request through buildPostParams and recursing while
 * pages come back full. convert maps the gathered records field by field. execute runs the parent
 * flow, then saveLastSyncOrderbilltTamp writes the window end back, but only when syncSuccessFlag
 * and bizInfoObject, both set during process, allow it.
 */
package kd.fi.er.business.trip.supplier.didi.invoke.order;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.HttpRetryServiceHelper;
import kd.fi.er.business.trip.exception.TripException;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.model.AbstractOrderModel;
import kd.fi.er.business.trip.model.VehicleOrderModel;
import kd.fi.er.business.trip.service.function.AbstractOrderInvoke;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.didi.systemexternal.DiDiServiceUtil;
import kd.fi.er.business.trip.supplier.didi.systemexternal.DiDiTripPropMapping;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.trip.util.TripSyncDataMappingUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.ExternalConstants;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang.StringUtils;

/**
 * Order fetch and conversion for the DiDi supplier; the window, mode and success state below live
 * on the instance between process and execute.
 */
public class DiDiTripOrderInvoke extends AbstractOrderInvoke<JSONObject> {
    private static final Log logger = LogFactory.getLog(DiDiTripOrderInvoke.class);
    /**
     * Start of the query window; taken from the caller's beginDate, the configured start date, the
     * stored er_biz_info value, or one month before now.
     */
    private Date lastSyncOrderBillTamp;
    /**
     * End of the query window; taken from the caller's endDate, or in scheduled mode recomputed by
     * buildPostParams on every page request.
     */
    private Date currSyncOrderBillTamp;
    /**
     * Success of the whole fetch: reset to TRUE before paging and set FALSE by any failed page;
     * the pushed-payload path sets it FALSE so that path never saves a timestamp.
     */
    private AtomicReference<Boolean> syncSuccessFlag;
    /**
     * The er_biz_info row for this supplier, loaded only in scheduled mode; when it is null, no
     * timestamp is saved.
     */
    private DynamicObject bizInfoObject = null;
    /**
     * TRUE unless process received both beginDate and endDate; decides whether stored or
     * configured window bounds are read and whether the end is saved.
     */
    private Boolean isScheduledTask = Boolean.TRUE;
    private static final String LASTSYNCORDERBILLTAMP_PROP = "lastsyncorderbilltamp";

    @SdkDeprecated
    public DiDiTripOrderInvoke() {
    }

    public DiDiTripOrderInvoke(Map<String, ? extends Object> params) {
        super(params);
    }

    @Override
    protected String supplier() {
        return Supplier.DIDI.name();
    }

    @Override
    protected Object process(Map map) throws TripException {
        // A pushed payload skips the HTTP query; only its data.records array is returned,
        // unchanged, for convert.
        if (map != null && map.get("jsondata") != null) {
            syncSuccessFlag = new AtomicReference<>(Boolean.FALSE);
            JSONObject currOrderObject = (JSONObject) JSONObject.parseObject((String) map.get("jsondata")).get("data");
            return (JSONArray) currOrderObject.get("records");
        } else {
            logger.info("商旅集成,滴滴订单,查询滴滴订单数据开始");
            // Both bounds must be present for a manual window; they are parsed in the format
            // Date.toString produces, with the US locale.
            if (map != null && map.size() > 0 && map.get("beginDate") != null && map.get("endDate") != null) {
                Date beginNewDate = TripCommonUtil.strToDate(String.valueOf(map.get("beginDate")), "EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
                Date endNewDate = TripCommonUtil.strToDate(String.valueOf(map.get("endDate")), "EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
                this.lastSyncOrderBillTamp = beginNewDate;
                this.currSyncOrderBillTamp = endNewDate;
                // Manual windows neither read nor save the stored timestamp.
                this.isScheduledTask = Boolean.FALSE;
            } else {
                this.isScheduledTask = true;
            }
            JSONArray dataArray = new JSONArray();
            this.queryOrderData(dataArray);
            logger.info("商旅集成,滴滴订单,查询滴滴订单数据结束");
            return dataArray;
        }
    }

    private void queryOrderData(JSONArray dataArray) {
        if (isScheduledTask) {
            this.getTripLastSyncOrderBillTamp();
        }
        // Set before the first page so that only a failure during this run can clear it.
        syncSuccessFlag = new AtomicReference<>(Boolean.TRUE);
        int index = 0;
        //每页查询100条
        int pageSize = 100;
        // Paging starts at offset 0 with a page length of 100.
        this.startQueryOrderData(index, pageSize, dataArray);
    }

    /**
     * 从 er_biz_info 表中查询滴滴最后订单同步时间戳
     */
    private void getTripLastSyncOrderBillTamp() {
        // bizInfo 表中查询最近订单同步时间戳
        bizInfoObject = BusinessDataServiceHelper.loadSingle("er_biz_info", LASTSYNCORDERBILLTAMP_PROP, new QFilter[]{new QFilter("number", "=", this.supplier())});
        // A missing row or an empty property leaves the start null, which the fallback below
        // replaces.
        lastSyncOrderBillTamp = bizInfoObject == null ? null : bizInfoObject.getDate(LASTSYNCORDERBILLTAMP_PROP);
        // 获取配置的开始时间
        String orderbillStartdate = TripSyncConfigUtil.getTripsyncSettingByKey("dtrip_orderbill_startdate");
        // A configured start date overrides the stored timestamp and also skips the year-2000
        // fallback.
        if (null != orderbillStartdate && !orderbillStartdate.trim().isEmpty()) {
            lastSyncOrderBillTamp = TripCommonUtil.strToDate(orderbillStartdate, "yyyy-MM-dd HH:mm:ss");
            return;
        }
        //如果获取的最后一次同步时间是2000年之前，默认从当前时间的上个月开始抓
        if (lastSyncOrderBillTamp == null || lastSyncOrderBillTamp.before(ErCommonUtils.getDateFromLocalDate(LocalDate.of(2000, 1, 1)))) {
            lastSyncOrderBillTamp = TripCommonUtil.delayByMonth(new Date(), -1);
        }
    }

    /**
     * Fetches one page at offset index and appends its records to dataArray, then recurses for the
     * next page while pages come back full.
     */
    private void startQueryOrderData(int index, int length, JSONArray dataArray) {
        String url = ExternalConstants.DIDIURLMAP.get("orderGetKey");
        Map<String, Object> getOrderparamMap = buildPostParams(index, length);
        // Each page gets its own copy of the shared log parameter, so request and response are
        // logged per page.
        TripSyncLogParam currentLog = tripSyncLogParam.clone();
        currentLog.setRequesturl(url);
        currentLog.setRequestdata(getOrderparamMap);
        JSONObject result = HttpRetryServiceHelper.doGet(url, getOrderparamMap, JSONObject.class);
        currentLog.setResponsedata(result);
        // No response marks the run failed, but no log entry is added and the pages gathered so
        // far stay in dataArray.
        if (result == null) {
            syncSuccessFlag.set(Boolean.FALSE);
            logger.info("商旅集成,滴滴订单,获取滴滴订单数据失败,报错信息errmsg:" + result);
        } else if (result != null && !result.getString("errno").equals("0")) {
            currentLog.setStatus("B");
            currentLog.setMessage(result.getString("errmsg"));
            syncSuccessFlag.set(Boolean.FALSE);
            dataArray.clear();
            logger.info("商旅集成,滴滴订单,获取滴滴订单数据失败, 报错信息errmsg:" + result);
            tripSyncLogParamList.add(currentLog);
        } else {
            currentLog.setStatus("A");
            syncSuccessFlag.set(Boolean.TRUE);
            tripSyncLogParamList.add(currentLog);
            // The response body is read as nested maps: data holds records and total.
            HashMap currOrderMap = (HashMap) result.get("data");
            ArrayList records = (ArrayList) currOrderMap.get("records");
            int total = (Integer) currOrderMap.get("total");
            // A page without records ends paging.
            if (records == null) {
                return;
            }
            dataArray.addAll(records);
            // A full page means more may follow: with 250 orders the offsets are 0, 100 and 200,
            // and the 50-record page stops it. With exactly 200, a third request is sent and stops
            // on a short or empty page. Each page adds one level of recursion.
            if (length == records.size()) {
                index += length;
                this.startQueryOrderData(index, length, dataArray);
            }
        }
    }

    private Map<String, Object> buildPostParams(int index, int length) {
        // Runs on every page request, so with no configured end date each page uses the time of
        // its own call.
        if (isScheduledTask) {
            // 获取配置的结束时间，未配置时取当前时间
            String orderbillEnddate = TripSyncConfigUtil.getTripsyncSettingByKey("dtrip_orderbill_enddate");
            if (null == orderbillEnddate || orderbillEnddate.trim().isEmpty()) {
                currSyncOrderBillTamp = new Date();
            } else {
                currSyncOrderBillTamp = TripCommonUtil.strToDate(orderbillEnddate, "yyyy-MM-dd HH:mm:ss");
            }

        }
        Map<String, String> supplierMap = TripCommonUtil.getTripServiceInfo(supplier());
        String client_id = supplierMap.get("appkey");
        String company_id = supplierMap.get("orationid");
        String access_token = DiDiServiceUtil.getCacheToken(new Date());
        // Without a token the message lands on the shared log parameter and null is returned in
        // place of the parameter map.
        if (access_token == null) {
            tripSyncLogParam.setMessage(ResManager.loadKDString("商旅集成，获取滴滴Token为空，请检查配置。", "DiDiTripOrderInvoke_1", "fi-er-business",  new Object[0]));
            return null;
        }
        // The signed map holds exactly the parameters sent below except sign itself; the two maps
        // must stay in step or the signature will not match.
        HashMap<String, Object> signMap = new HashMap<>();
        signMap.put("client_id", client_id);
        signMap.put("company_id", company_id);
        signMap.put("access_token", access_token);
        // The start is moved by addDayByHour with -1 before formatting.
        signMap.put("start_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(TripCommonUtil.addDayByHour(lastSyncOrderBillTamp, -1)));
        signMap.put("end_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(currSyncOrderBillTamp));
        signMap.put("need_approval_id", 1);
        signMap.put("offset", index);
        signMap.put("length", length);
        // Unix time in seconds, shared by the signed map and the sent parameters.
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);

        signMap.put("timestamp", timestamp);
        String signKey = supplierMap.get("reservedfield1");
        // Signature over all request fields, keyed with the supplier's reservedfield1 value.
        String getOrderSign = DiDiServiceUtil.genSign(signMap, signKey);
        Map<String, Object> getOrderparamMap = new HashMap<>();
        getOrderparamMap.put("client_id", client_id);
        getOrderparamMap.put("company_id", company_id);
        getOrderparamMap.put("access_token", access_token);
        getOrderparamMap.put("start_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(TripCommonUtil.addDayByHour(lastSyncOrderBillTamp, -1)));
        getOrderparamMap.put("end_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(currSyncOrderBillTamp));
        getOrderparamMap.put("need_approval_id", 1);
        getOrderparamMap.put("offset", index);
        getOrderparamMap.put("length", length);
        getOrderparamMap.put("timestamp", timestamp);
        getOrderparamMap.put("sign", getOrderSign);
        return getOrderparamMap;
    }

    /**
     * 将滴滴返回的报文信息，转换为标准VehicleOrderModel对象集合
     *
     * @throws TripException
     */
    @Override
    protected Object convert(Object o) throws TripException {
        // Serialising and re-parsing accepts either the JSONArray from the pushed path or the list
        // gathered by paging.
        JSONArray orderArray = JSON.parseArray(JSON.toJSONString(o));
        if (null == orderArray || orderArray.size() < 1) {
            return new ArrayList<VehicleOrderModel>();
        }

        List<VehicleOrderModel> carList = new ArrayList<>(orderArray.size());
        JSONObject didiOrderInfo;
        VehicleOrderModel carOrderModel;
        logger.info("商旅集成,滴滴订单,convert滴滴订单数据开始，订单数据：" + orderArray.size());
        for (int i = 0; i < orderArray.size(); i++) {
            // Each element is re-parsed the same way, so map entries and JSONObjects are read
            // alike.
            didiOrderInfo = JSON.parseObject(JSON.toJSONString(orderArray.get(i)));
            carOrderModel = new VehicleOrderModel();
            carOrderModel.setOrderNum(didiOrderInfo.getString("order_id"));
            // DiDi orders have no parent, so the order id is used as its own parent.
            carOrderModel.setParentOrderNum(didiOrderInfo.getString("order_id"));
            carOrderModel.setOaBillNum(didiOrderInfo.getString("out_approval_id"));
            carOrderModel.setDepartAddress(didiOrderInfo.getString("actual_start_name"));
            carOrderModel.setArriveAddress(didiOrderInfo.getString("actual_end_name"));
            carOrderModel.setPassegername(didiOrderInfo.getString("passenger_name"));
            carOrderModel.setUseTime(TripCommonUtil.convertToDate(didiOrderInfo.getString("departure_time")));
            carOrderModel.setOrderDate(TripCommonUtil.convertToDate(didiOrderInfo.getString("create_time")));
            carOrderModel.setHappendDate(TripCommonUtil.convertToDate(didiOrderInfo.getString("pay_time")));
            carOrderModel.setCityName(didiOrderInfo.getString("city_name"));
            carOrderModel.setServer(supplier());
            carOrderModel.setDistance(didiOrderInfo.getString("normal_distance"));
            //供应商名称为"滴滴"
            carOrderModel.setVendorName(ResManager.loadKDString("滴滴", "DiDiTripOrderInvoke_0", "fi-er-business",  new Object[0]));
            //结算类型
            carOrderModel.setProductType(DiDiTripPropMapping.getPayTypeEnumByKey(didiOrderInfo.getString("pay_type")));
            //按结算类型设置订单性质
            String productType = carOrderModel.getProductType().getKey();
            // Settlement type key "1" gives order nature A; any other key, including unmapped
            // ones, gives B.
            if (StringUtils.equals(productType, "1")) {
                carOrderModel.setOrderNatrue(AbstractOrderModel.OrderNatrue.A);
            } else {
                carOrderModel.setOrderNatrue(AbstractOrderModel.OrderNatrue.B);
            }
            carOrderModel.setVehicleType(DiDiTripPropMapping.setVehicleType(didiOrderInfo.getString("require_level")));
            carOrderModel.setOperationType(AbstractOrderModel.OperationType.C);
            // Personal fee is paid minus refunded, e.g. 30.00 − 5.00 = 25.00; a missing amount
            // field makes the BigDecimal constructor throw and stops the conversion.
            carOrderModel.setPersonalFee(new BigDecimal(didiOrderInfo.getString("personal_real_pay")).subtract(new BigDecimal(didiOrderInfo.getString("personal_real_refund"))));
            //成交金额（实际支付金额）
            carOrderModel.setDealAmount(new BigDecimal(didiOrderInfo.getString("actual_price")));
            //总金额（公司实付-公司退款）
            BigDecimal totalAmount = new BigDecimal(didiOrderInfo.getString("company_real_pay")).subtract(new BigDecimal(didiOrderInfo.getString("company_real_refund")));
            carOrderModel.setTotalAmount(totalAmount);
            String orderStatus = didiOrderInfo.getString("status");
            // The status must be numeric, or Integer.parseInt throws.
            carOrderModel.setOrderStatus(DiDiTripPropMapping.setOrderStatus(Integer.parseInt(orderStatus)));
            //服务费（订单状态为3或无服务费时为0）
            if ("3".equals(orderStatus)) {
                carOrderModel.setServiceFee(BigDecimal.ZERO);
            }
            else if (null == didiOrderInfo.getString("service_fee")) {
                carOrderModel.setServiceFee(BigDecimal.ZERO);
            }
            else {
                carOrderModel.setServiceFee(new BigDecimal(didiOrderInfo.getString("service_fee")));
            }
            carOrderModel.setOrderSort(AbstractOrderModel.OrderSort.A);
            //订单状态为3或7时为退款，其余为订单
            AbstractOrderModel.OrderType orderType = AbstractOrderModel.OrderType.O;
            // Statuses 3 and 7 are recorded as refunds (T); all others as orders (O).
            if ("3".equals(orderStatus) || "7".equals(orderStatus)) {
                orderType = AbstractOrderModel.OrderType.T;
            }
            carOrderModel.setOrderType(orderType);
            String member_id = didiOrderInfo.getString("member_id");
            // The member id is looked up in the bos_user data mapping. A mapping with no entry for
            // this id sets nothing, while an empty mapping falls back to phone lookups.
            if(StringUtils.isNotEmpty(member_id)){
                // A non-numeric member_id makes Long.valueOf throw.
                Long memberId = Long.valueOf(member_id);
                QFilter qFilter = new QFilter("outdataid", "=", memberId);
                qFilter.and("datatype", "=", "bos_user");
                Map<Object, Object> dataMapping = TripSyncDataMappingUtil.getDataMappingMapByFilter(qFilter, "outdataid", "number");
                if (!dataMapping.isEmpty()) {
                    // The mapping is keyed by the Long member id, matching the filter value.
                    Object userNumber = dataMapping.get(memberId);
                    if(userNumber!=null){
                        carOrderModel.setPasseger(String.valueOf(userNumber));
                        carOrderModel.setSourceBookedId(String.valueOf(userNumber));
                        carOrderModel.setBookedname(didiOrderInfo.getString("passenger_name"));
                    }
                } else {
                    // Booker comes from the calling phone and passenger from the passenger phone;
                    // each is set only when a user with that phone is found.
                    DynamicObject bookUser = CommonServiceHelper.getObjByProp("bos_user", "phone", didiOrderInfo.getString("call_phone"));
                    if (bookUser != null) {
                        carOrderModel.setSourceBookedId(String.valueOf(bookUser.getString("number")));
                        carOrderModel.setBookedname(bookUser.getString("name"));
                    }
                    DynamicObject passegarUser = CommonServiceHelper.getObjByProp("bos_user", "phone", didiOrderInfo.getString("passenger_phone"));
                    if (passegarUser != null) {
                        carOrderModel.setPasseger(String.valueOf(passegarUser.getString("number")));
                    }
                }
            }
            // Set again here, so the passenger name is filled even when no member id was given.
            carOrderModel.setPassegername(didiOrderInfo.getString("passenger_name"));
            //预算中心判断
            String expDetOuterOrgId = String.valueOf(didiOrderInfo.get("budget_center_id"));
            QFilter uFilter = new QFilter("server", "=", supplier());
            uFilter.and(new QFilter("datatype", "=", "bos_org"));
            Map<Object, Object> dataMappingMap = TripSyncDataMappingUtil.getDataMappingMapByFilter(uFilter, "outdataid", "innerdataid");
            // Mapping entries are keyed by the outer org id and hold the inner org id, which
            // becomes the department and is resolved to its company.
            Object settleDept = dataMappingMap.get(expDetOuterOrgId);
            if (null != dataMappingMap && dataMappingMap.size() > 0 && null != settleDept) {
                carOrderModel.setExpcommitdepnum(String.valueOf(settleDept));
                Map<String, Object> companyfromOrg = OrgUnitServiceHelper.getCompanyfromOrg(settleDept);
                carOrderModel.setExpcommitcomnum((String) companyfromOrg.get("id"));
            }
            //开票信息中设置公司、部门以及成本中心等信息
            if (null == didiOrderInfo.get("invoice_info") || didiOrderInfo.getString("invoice_info").trim().isEmpty()) {
            } else {
                String invoiceInfo = didiOrderInfo.getString("invoice_info");
                JSONObject jsonObject = JSON.parseObject(invoiceInfo);
                carOrderModel.setExpcommitcomnum(jsonObject.getString("costCompanyId"));
                carOrderModel.setExpcommitdepnum(jsonObject.getString("dptId"));
                // dptId fills both the department number and the org id.
                carOrderModel.setOrg(jsonObject.getLong("dptId"));
                carOrderModel.setCompany(jsonObject.getLong("companyId"));
                carOrderModel.setStd_costcenter(jsonObject.getLong("stdCostcenterId"));
            }
            //扩展字段处理
            handleCarOrderExtCovert(carOrderModel, didiOrderInfo);
            carList.add(carOrderModel);
        }
        return carList;
    }

    /**
     * The parent flow runs first; only scheduled runs then persist the window end.
     */
    @Override
    public void execute() {
        super.execute();
        //保存同步完成时间
        logger.info("商旅集成,滴滴订单,save滴滴订单数据开始");
        if (isScheduledTask) {
            this.saveLastSyncOrderbilltTamp();
        }
        logger.info("商旅集成,滴滴订单,save滴滴订单数据结束");
    }

    private void saveLastSyncOrderbilltTamp() {
        // Saving needs every page to have succeeded and the er_biz_info row to exist; the end is
        // stored as a formatted string and becomes the next scheduled run's start.
        if (syncSuccessFlag.get() && bizInfoObject != null) {
            logger.info("商旅集成,滴滴订单,更新同步订单时间戳为：" + currSyncOrderBillTamp);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String currentTime = sdf.format(currSyncOrderBillTamp);
            bizInfoObject.set(LASTSYNCORDERBILLTAMP_PROP, currentTime);
            SaveServiceHelper.save(new DynamicObject[]{bizInfoObject});
        }
    }
}
