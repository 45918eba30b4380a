/*
 * Fetches settlement (checking) bills from a travel supplier's HTTP API, converts them into
 * CheckingBillModel lists grouped by product type, and after a save copies order status "3" onto
 * matching train checking bills. process picks the data source from its params and the
 * "checkingdata_by_billno" switch: inline jsondata, prepared head and detail strings, or a live
 * query for one month. In bill-number mode the live query fetches headers, then pages each bill's
 * details on pool threads that convert and save each page themselves. Otherwise the headers go
 * back to convert, which reads the details embedded in each header. convertDetalData builds one
 * model per header and product type, then dealOrderNum renames train order numbers with uniqueId
 * suffixes by checking them against stored bills. The fields perioddate, productType and
 * settlemain carry filter values from process to the request builders and to convertDetalData.
 */
package kd.fi.er.business.trip.supplier.travelno1.invoke.checking;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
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
import kd.fi.er.business.trip.exception.TripSyncLogUtils;
import kd.fi.er.business.trip.model.AbstractCheckingBillDetailModel;
import kd.fi.er.business.trip.model.AbstractOrderModel;
import kd.fi.er.business.trip.model.CheckingBillHeaderModel;
import kd.fi.er.business.trip.model.CheckingBillModel;
import kd.fi.er.business.trip.model.HotelCheckingBillDetailModel;
import kd.fi.er.business.trip.model.MealCheckingBillDetailModel;
import kd.fi.er.business.trip.model.PlaneCheckingBillDetailModel;
import kd.fi.er.business.trip.model.TrainCheckingBillDetailModel;
import kd.fi.er.business.trip.model.VehicleCheckingBillDetailModel;
import kd.fi.er.business.trip.service.function.AbstractCheckingInvoke;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.travelno1.systemexternal.TravelNoOneSync;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

/**
 * 差旅壹号差旅结算单调用封装类
 */
public class TTripCheckingInvoke extends AbstractCheckingInvoke<JSONObject> {

    private static Log logger = LogFactory.getLog(TTripCheckingInvoke.class);

    /**
     * 差旅壹号获取结算单TOKEN存放缓存SIGN
     */
    protected String TTRIPSYNCCHECKINGBILLSIGN = "TTripSyncCheck";

    /**
     * Month as "yyyy-MM", used as both beginTime and endTime of the header query. Only set when
     * params carry a "perioddate" value, so it stays null otherwise.
     */
    private String perioddate;

    /**
     * Product code filter, read by buildPostParams to set includeProductId and by convertDetalData
     * to decide which product groups become models. Worker threads in bill-number mode read it
     * through convert.
     */
    private String productType;

    /**
     * Settlement subject sent as "becode" when not blank.
     */
    private String settlemain;

    /**
     * Creates an instance with no params; perioddate, productType and settlemain stay null until
     * process assigns them.
     */
    @SdkDeprecated
    public TTripCheckingInvoke() {

    }

    public TTripCheckingInvoke(Map<String, ? extends Object> params) {
        super(params);
    }

    /**
     * The returned name tags every per-page log entry and is compared against the same constant in
     * handleAfterSave.
     */
    @Override
    protected String supplier() {
        return Supplier.CHAILVYIHAO.name();
    }

    /**
     * Returns the raw payload that convert later turns into models. The switch read here is read
     * again in startQueryCheckingData and convert, and all three reads must agree within a run for
     * the payload shape to match.
     */
    @Override
    protected Object process(Map params) throws TripException {
        boolean aBoolean = TripSyncConfigUtil.getBoolean("checkingdata_by_billno");
        // With the switch off and jsondata supplied, no HTTP call is made. The "data" member is
        // handed on as is, and originalLogic expects it to be an array of headers.
        if (params != null && params.get("jsondata") != null && !aBoolean) {
            return JSONObject.parseObject((String) params.get("jsondata")).get("data");
        } else if (params != null && params.get("structrue_param") != null && params.get("detail_param") != null
            && aBoolean) {
            // Wraps the prepared strings into the {head, detail} object that convert's bill-number
            // branch reads. The key "structrue_param" must match what callers put in the map.
            JSONObject needDealDatas = new JSONObject();
            needDealDatas.put("head", JSONObject.parseObject((String) params.get("structrue_param")));
            needDealDatas.put("detail", JSONObject.parseObject((String) params.get("detail_param")));
            return needDealDatas;
        } else {
            // Live query path. In bill-number mode this array stays empty, because details are
            // saved inside the pool tasks rather than returned here.
            JSONArray dataArray = new JSONArray();
            if (params != null && params.size() > 0 && params.get("perioddate") != null) {
                // A new formatter is built per call, so no instance is shared between threads. The
                // value must be a Date or the cast throws; any day of a month formats to that
                // month's "yyyy-MM".
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM");
                perioddate = format.format((Date) params.get("perioddate"));
                productType = (String) params.get("productType");
                settlemain = (String) params.get("settlemain");
            }
            queryCheckingData(dataArray);
            return dataArray;
        }
    }

    /**
     * Clears the app-cache entry under TTRIPSYNCCHECKINGBILLSIGN before any request is built.
     * buildPostParams and buildRequestParams read the token with that same key.
     */
    private void queryCheckingData(JSONArray dataArray) {
        ErCommonUtils.removeKeyFromAppCache(TTRIPSYNCCHECKINGBILLSIGN);
        startQueryCheckingData(dataArray);
    }

    /**
     * 开始拉取结算单
     * @param dataArray
     */
    private void startQueryCheckingData(JSONArray dataArray) {
        // 拉取结算单
        String url = TripCommonUtil.getTravelNoOneApiUrl("querycheckingbillurlkey");
        // The body depends on perioddate, productType and settlemain, so process must set them
        // before this runs.
        String reqData = buildPostParams();

        // tripSyncLogParam is the inherited, instance-wide log holder. It records only the header
        // request here; detail pages get their own holders inside the tasks.
        tripSyncLogParam.setRequesturl(url);
        tripSyncLogParam.setRequestdata(reqData);
        // A null or unparseable result makes jsonObject null, which falls through to the failure
        // branch below.
        String result = HttpRetryServiceHelper.PostData(url, reqData);
        tripSyncLogParam.setResponsedata(result);
        JSONObject jsonObject = JSONObject.parseObject(result);
        // 拉取结算单成功后，得到结算单头, 再去拉取结算单明细
        if (jsonObject != null && "0".equals(jsonObject.getString("errcode"))) {
            // 拉取结算单
            JSONArray currDataArray = jsonObject.getJSONArray("data");
            // A success without a data array adds nothing, and the log status is left unset.
            if (currDataArray == null) {
                return;
            }
            // 按billno方式获取
            boolean checkingDataByBillNo = TripSyncConfigUtil.getBoolean("checkingdata_by_billno");
            // In bill-number mode the headers are not added to dataArray. Their details are
            // fetched and saved asynchronously, so the caller receives an empty array.
            if (checkingDataByBillNo) {
                getDetailDatsByBillNos(currDataArray);
            } else {
                // 按照返回的数据组织为结算中心数据格式
                dataArray.addAll(currDataArray);
            }
        } else {
            // Reached when the response is missing or errcode is anything but "0". The status "B"
            // marks the header query as failed.
            tripSyncLogParam.setStatus("B");
            logger.info("商旅集成" + ",差旅壹号结算单," + "获取差旅壹号结算单数据失败, " + "报错信息errmsg:" + result);
        }
    }

    /**
     * Builds the header query body from the three filter fields. For example, productType "8"
     * sends includeProductId "11,15" and productType "5" sends "5"; a blank productType or
     * settlemain omits that key entirely.
     */
    protected String buildPostParams() {
        JSONObject dataObject = new JSONObject();
        // 开始时间
        dataObject.put("beginTime", perioddate);
        // 结束时间
        dataObject.put("endTime", perioddate);

        // 查询类型
        dataObject.put("queryType", 6);

        // 根据产品类型查询 8 代表着多个产品id
        if (!StringUtils.isBlank(this.productType)) {
            // "8" is an aggregate code; convertDetalData also lets it keep the 11 and 15 groups.
            if ("8".equals(productType)) {
                dataObject.put("includeProductId", "11,15");
            } else {
                dataObject.put("includeProductId", productType);
            }
        }

        if (!StringUtils.isBlank(this.settlemain)) {
            dataObject.put("becode", settlemain);
        }

        JSONObject jsonObject = new JSONObject();

        jsonObject.put("access_token", TravelNoOneSync.getCacheToken(TTRIPSYNCCHECKINGBILLSIGN));
        jsonObject.put("data", dataObject);

        // Serialized with SerializationUtils, while buildRequestParams uses fastjson's
        // toJSONString.
        return SerializationUtils.toJsonString(jsonObject);
    }

    /**
     * Turns the payload from process, or from a pool task, into CheckingBillModel objects. The
     * shape of that payload depends on the same config switch.
     */
    @Override
    protected Object convert(Object object) throws TripException {
        // 按billno方式获取
        boolean checkingDataByBillNo = TripSyncConfigUtil.getBoolean("checkingdata_by_billno");
        // With the switch off, the payload is an array of headers that each embed their details.
        if (!checkingDataByBillNo) {
            return originalLogic(object);
        }

        // With the switch on, the payload must be a {head, detail} JSONObject; any other type
        // returns an empty list.
        List<CheckingBillModel> checkingBillModelList = new ArrayList<>();
        if (object instanceof JSONObject) {
            JSONObject dealData = (JSONObject) object;
            // The round trip through a JSON string yields a JSONObject whether head holds a
            // JSONObject or a plain Map.
            JSONObject headData = JSON.parseObject(JSON.toJSONString(dealData.get("head")));
            // Precondition: detail must be present and be a JSON array, since its size is read
            // right away.
            JSONArray detailsJsonArray = dealData.getJSONArray("detail");

            // Groups details by productType and keeps their order within each group. For example,
            // details typed 1, 3, 1 give {"1": [d0, d2], "3": [d1]}.
            Map<String, List<JSONObject>> detailsDataTyepMap = new HashMap();
            for (int j = 0; j < detailsJsonArray.size(); j++) {
                JSONObject detailsData = JSON.parseObject(JSON.toJSONString(detailsJsonArray.get(j)));
                String productType = detailsData.getString("productType");

                if (detailsDataTyepMap.get(productType) == null) {
                    List<JSONObject> detailsDataList = new ArrayList<>();
                    detailsDataList.add(detailsData);
                    detailsDataTyepMap.put(productType, detailsDataList);
                } else {
                    List<JSONObject> detailsDataList = detailsDataTyepMap.get(productType);
                    detailsDataList.add(detailsData);
                }
            }
            // Appends the models for this single head to checkingBillModelList.
            convertDetalData(checkingBillModelList, headData, detailsDataTyepMap);
        }

        return checkingBillModelList;
    }

    /**
     * 通过单号获取明细数据
     * @param currDataArray
     */
    private void getDetailDatsByBillNos(JSONArray currDataArray) {
        // Collects the distinct bill numbers and the header for each one; entries that are not
        // JSONObjects are skipped. When a bill number repeats, the later header replaces the
        // earlier one in billNoAndHeadMap.
        Set<String> billNos = new HashSet<>(currDataArray.size());
        Map<String, JSONObject> billNoAndHeadMap = new HashMap<>(currDataArray.size());
        for (Object o : currDataArray) {
            if (o instanceof JSONObject) {
                JSONObject json = (JSONObject) o;
                billNos.add(json.getString("billNo"));
                billNoAndHeadMap.put(json.getString("billNo"), JSON.parseObject(JSON.toJSONString(json)));
            }
        }

        // Thread budget is twice the core count plus one; 4 cores give 9.
        int cpus = Runtime.getRuntime().availableProcessors();
        int fixedThreads = cpus << 1;
        int totalFixedThread = fixedThreads + 1;

        String requestUrl = TripCommonUtil.getTravelNoOneApiUrl("querycheckingdetailbillurlkey");
        Map<String, Integer> billNoAndTotalMap = new HashMap<>(billNos.size());

        // 遍历单号获取单据下的总条数
        for (String billNo : billNos) {
            // A page of size 1 is requested only to read "total". Bills whose count request fails
            // are left out of every later step.
            String requestData = buildRequestParams(billNo, 1, 1);
            String result = HttpRetryServiceHelper.PostData(requestUrl, requestData);
            JSONObject jsonObject = JSONObject.parseObject(result);
            if (jsonObject != null && "0".equals(jsonObject.getString("errcode"))) {
                int totalSize = jsonObject.getInteger("total");
                billNoAndTotalMap.put(billNo, totalSize);
            }
        }
        // If no bill returned a count, no detail pages are fetched.
        if (billNoAndTotalMap.isEmpty()) {
            return;
        }
        Set<Map.Entry<String, Integer>> entries = billNoAndTotalMap.entrySet();

        // 按单号维度进行分页处理任务
        for (Map.Entry<String, Integer> entry : entries) {
            Integer total = entry.getValue();
            // Reset for each bill so that halving the budget for one bill does not carry over to
            // the next.
            int tmpTotalFixedThread = totalFixedThread;
            if (total > 0) {
                logger.info("billNo:{},total:{}", entry.getKey(), total);
                // 明细分页查询, 每页200条数据
                int totalPage = total / 200 + 1;
                if (total % 200 == 0) {
                    totalPage = total / 200;
                }

                int cycleCount = 0;
                // 线程数不少于总页数时每页一个线程, 否则使用一半的线程数分摊分页任务
                if (tmpTotalFixedThread >= totalPage) {
                    tmpTotalFixedThread = totalPage;
                    cycleCount = totalPage;
                }  else {
                    tmpTotalFixedThread = totalFixedThread >> 1;
                    cycleCount = tmpTotalFixedThread;
                }

                logger.info("当前使用线程数:{}", tmpTotalFixedThread);

                // 每个线程处理的分页任务
                int everyThreadNeedDealPages = 0;
                // Pages per task, rounded up. For 20 pages over 4 tasks this gives 5 each, so the
                // tasks cover pages 1-5, 6-10, 11-15 and 16-20.
                if (totalPage % tmpTotalFixedThread == 0) {
                    everyThreadNeedDealPages = totalPage / tmpTotalFixedThread;
                } else {
                    everyThreadNeedDealPages = (totalPage / tmpTotalFixedThread) + 1;
                }

                for (int index = 0; index < cycleCount; index++) {
                    int startIndex = 0;
                    if (index == 0) {
                        startIndex = 1;
                    } else {
                        startIndex = (everyThreadNeedDealPages * index + 1);
                    }
                    // endIndex is inclusive and is captured by the task as effectively final.
                    int endIndex = everyThreadNeedDealPages * index + everyThreadNeedDealPages;

                    // The anonymous class needs an effectively final copy of the start page.
                    int finalStartIndex = startIndex;

                    // Each task runs on the ThreadService pool with the caller's RequestContext.
                    // This method does not wait for the tasks, so process returns before any
                    // detail is saved.
                    ThreadService.execute(new Runnable() {
                        @Override
                        public void run() {
                            // 每次运行时重新初始化下开始下标

                            int threadStartIndex = finalStartIndex;
                            // Each page gets its own log holder rather than the instance's
                            // tripSyncLogParam, which every task would otherwise share.
                            List<TripSyncLogParam> logLists = Lists.newArrayListWithCapacity(16);

                            // The list receives one object per page, so each saved entry carries
                            // that page's request, response and status.
                            while (threadStartIndex <= endIndex) {
                                // 同一单号的不同pageIndex各用一个日志实体
                                TripSyncLogParam tripSyncLogParam = new TripSyncLogParam(
                                        RequestContext.get().getTraceId(),
                                        supplier(),
                                        function());
                                // The holder is added before the request is sent, so pages whose
                                // request fails are logged too.
                                logLists.add(tripSyncLogParam);
                                tripSyncLogParam.setRequesturl(requestUrl);
                                // The post-increment moves the loop to the next page on each pass.
                                String requestData = buildRequestParams(entry.getKey(), threadStartIndex++, 200);
                                tripSyncLogParam.setRequestdata(requestData);
                                String result = HttpRetryServiceHelper.PostData(requestUrl, requestData);
                                tripSyncLogParam.setResponsedata(result);
                                JSONObject jsonObject = JSONObject.parseObject(result);
                                // On success the page's data is paired with this bill's header and
                                // passed through convert. Because the switch is on, convert takes
                                // its bill-number branch, and saveInfos stores the page at once.
                                if (jsonObject != null && "0".equals(jsonObject.getString("errcode"))) {
                                    tripSyncLogParam.setStatus("A");
                                    JSONObject needDealDatas = new JSONObject();
                                    needDealDatas.put("head", billNoAndHeadMap.get(entry.getKey()));
                                    needDealDatas.put("detail", jsonObject.get("data"));
                                    saveInfos(convert(needDealDatas));
                                } else {
                                    // A failed page is only marked "B"; the task goes on to its
                                    // next page.
                                    tripSyncLogParam.setStatus("B");
                                }
                            }
                            // 保存分页日志
                            TripSyncLogUtils.saveErrorLog(logLists);
                        }
                    }, TaskType.ER_TRIP_CHECKING_TASK, RequestContext.get());
                }
            }
        }
    }

    /**
     * Builds a detail query body for one bill: condition "billNo", dataInfo holding only that
     * number, and the given page index and page size.
     */
    private String buildRequestParams(String billNo, int pageIndex, int pageSize) {
        // 组织结算单明细入参
        JSONObject dataObject = new JSONObject();
        dataObject.put("condition", "billNo");
        dataObject.put("pageIndex", pageIndex);
        dataObject.put("pageSize", pageSize);

        JSONArray dataInfo = new JSONArray();
        dataInfo.add(billNo);
        dataObject.put("dataInfo", dataInfo);

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("access_token", TravelNoOneSync.getCacheToken(TTRIPSYNCCHECKINGBILLSIGN));
        jsonObject.put("data", dataObject);

        return jsonObject.toJSONString();
    }

    /**
     * 原始逻辑
     * @param object
     * @return
     */
    private Object originalLogic(Object object) {
        // A null or empty payload returns null rather than an empty list.
        JSONArray resultJsonArray = JSON.parseArray(JSON.toJSONString(object));
        if (resultJsonArray == null || resultJsonArray.size() < 1) {
            return null;
        }

        List<CheckingBillModel> checkingBillModelList = new ArrayList<>();
        // 根据结算单头中携带的明细信息进行转换
        for (int i = 0; i < resultJsonArray.size(); i++) {
            // 头信息
            JSONObject headData = JSON.parseObject(JSON.toJSONString(resultJsonArray.get(i)));
            // 结算单明细
            JSONArray detailsJsonArray = headData.getJSONArray("relationConsumptionDetails");

            // Headers without relationConsumptionDetails produce no models.
            if (null == detailsJsonArray) {
                continue;
            }
            // Same grouping by productType as in convert, built fresh for each header.
            Map<String, List<JSONObject>> detailsDataTyepMap = new HashMap();
            for (int j = 0; j < detailsJsonArray.size(); j++) {
                JSONObject detailsData = JSON.parseObject(JSON.toJSONString(detailsJsonArray.get(j)));
                String productType = detailsData.getString("productType");

                if (detailsDataTyepMap.get(productType) == null) {
                    List<JSONObject> detailsDataList = new ArrayList<>();
                    detailsDataList.add(detailsData);
                    detailsDataTyepMap.put(productType, detailsDataList);
                } else {
                    List<JSONObject> detailsDataList = detailsDataTyepMap.get(productType);
                    detailsDataList.add(detailsData);
                }
            }
            // Models accumulate across headers in the same list, which convertDetalData passes
            // whole to dealOrderNum each time.
            convertDetalData(checkingBillModelList, headData, detailsDataTyepMap);
        }

        return checkingBillModelList;
    }

    /**
     * 具体转换方法
     *
     * @param checkingBillModelList
     * @param headData
     * @param detailsDataTyepMap
     */
    private void convertDetalData(List<CheckingBillModel> checkingBillModelList, JSONObject headData,
        Map<String, List<JSONObject>> detailsDataTyepMap) {

        // Maps productType codes to models: 1 and 2 to plane, 3 and 4 to hotel, 5 to train, 6 to
        // vehicle, and 11 and 15 to meal. Other codes are dropped. A blank productType field keeps
        // every code; otherwise only the code equal to it, ignoring case, is kept, and "8" keeps 11
        // and 15.
        detailsDataTyepMap.forEach((key, detailsList) -> {
            // Each kept group becomes one CheckingBillModel whose header comes from the same
            // headData and whose details are that group's entries.
            switch (key) {
                case "1":
                case "2":
                    // The match is exact apart from case: productType "1" keeps the "1" group but
                    // not the "2" group.
                    if (StringUtils.isBlank(productType) || productType.equalsIgnoreCase(key)) {
                        // 结算单模型
                        CheckingBillModel planeCheckingBillModel = new CheckingBillModel();
                        // 机票结算单头模型
                        CheckingBillHeaderModel planePheckingBillHeaderModel =
                                TTripCheckingHeaderConvert.convert(key, headData);

                        // 头部扩展转换
                        handleHeadCheckingExtCovert(planePheckingBillHeaderModel, headData);
                        // The header model is attached before the details, so a model still
                        // carries its header even when no details are set.
                        planeCheckingBillModel.setCheckingBillHeaderModel(planePheckingBillHeaderModel);
                        // 机票结算单明细模型
                        if (detailsList != null && detailsList.size() > 0) {
                            List<AbstractCheckingBillDetailModel> planeCheckingBillDetailModelList =
                                    new ArrayList<>(detailsList.size());
                            // 循环遍历明细，添加到list
                            for (int planeIndex = 0; planeIndex < detailsList.size(); planeIndex++) {
                                PlaneCheckingBillDetailModel planeCheckingDetailModel =
                                        new PlaneCheckingBillDetailModel();
                                // The loop reads the element at planeIndex from the returned list,
                                // which requires each converter call to append exactly one detail.
                                planeCheckingBillDetailModelList =
                                        TTripCheckingPlaneConvert.covert(planeCheckingDetailModel, headData,
                                                detailsList.get(planeIndex), planeCheckingBillDetailModelList);

                                // 机票附加信息补充
                                handlePlaneCheckingExtCovert(
                                        (PlaneCheckingBillDetailModel) planeCheckingBillDetailModelList.get(planeIndex),
                                        detailsList.get(planeIndex));
                            }
                            // The same list, filled and enriched by the loop, becomes the model's
                            // details.
                            planeCheckingBillModel.setCheckingBillDetailModels(planeCheckingBillDetailModelList);
                        }

                        checkingBillModelList.add(planeCheckingBillModel);
                    }
                    break;
                case "3":
                case "4":
                    // Hotel codes use the same productType rule as plane codes.
                    if (StringUtils.isBlank(productType) || productType.equalsIgnoreCase(key)) {
                        // 结算单模型
                        CheckingBillModel hotelCheckingBillModel = new CheckingBillModel();
                        // 酒店结算单头模型
                        CheckingBillHeaderModel hotelCheckingBillHeaderModel =
                                TTripCheckingHeaderConvert.convert(key, headData);

                        // 头部扩展转换
                        handleHeadCheckingExtCovert(hotelCheckingBillHeaderModel, headData);

                        hotelCheckingBillModel.setCheckingBillHeaderModel(hotelCheckingBillHeaderModel);
                        // 酒店结算单明细模型
                        if (detailsList != null && detailsList.size() > 0) {
                            List<AbstractCheckingBillDetailModel> hotelCheckingBillDetailModelList =
                                new ArrayList<>(detailsList.size());
                            for (int hotelIndex = 0; hotelIndex < detailsList.size(); hotelIndex++) {
                                HotelCheckingBillDetailModel hotelCheckingDetailModel =
                                    new HotelCheckingBillDetailModel();
                                // Same one-appended-detail-per-call requirement as the plane
                                // branch.
                                hotelCheckingBillDetailModelList =
                                    TTripCheckingHotelConvert.convert(hotelCheckingDetailModel, headData,
                                        detailsList.get(hotelIndex), hotelCheckingBillDetailModelList);

                                // 酒店附加信息补充
                                handleHotelCheckingExtCovert(
                                        (HotelCheckingBillDetailModel) hotelCheckingBillDetailModelList.get(hotelIndex),
                                        detailsList.get(hotelIndex));
                            }
                            hotelCheckingBillModel.setCheckingBillDetailModels(hotelCheckingBillDetailModelList);
                        }

                        checkingBillModelList.add(hotelCheckingBillModel);
                    }
                    break;
                // Code 6 builds vehicle models.
                case "6":
                    if (StringUtils.isBlank(productType) || productType.equalsIgnoreCase(key)) {
                        // 结算单模型
                        CheckingBillModel carCheckingBillModel = new CheckingBillModel();
                        // 用车结算单头模型
                        CheckingBillHeaderModel carCheckingBillHeaderModel =
                                TTripCheckingHeaderConvert.convert(key, headData);

                        // 头部扩展转换
                        handleHeadCheckingExtCovert(carCheckingBillHeaderModel, headData);
                        carCheckingBillModel.setCheckingBillHeaderModel(carCheckingBillHeaderModel);
                        // 用车结算单明细模型
                        if (detailsList != null && detailsList.size() > 0) {
                            List<AbstractCheckingBillDetailModel> carCheckingBillDetailModelList =
                                new ArrayList<>(detailsList.size());
                            for (int carIndex = 0; carIndex < detailsList.size(); carIndex++) {
                                VehicleCheckingBillDetailModel carCheckingBillDetailModel =
                                    new VehicleCheckingBillDetailModel();
                                carCheckingBillDetailModelList =
                                    TTripCheckingCarConvert.convert(carCheckingBillDetailModel, headData,
                                        detailsList.get(carIndex), carCheckingBillDetailModelList);

                                // 用车附加信息补充
                                handleCarCheckingExtCovert(
                                    (VehicleCheckingBillDetailModel) carCheckingBillDetailModelList.get(carIndex),
                                    detailsList.get(carIndex));
                            }
                            carCheckingBillModel.setCheckingBillDetailModels(carCheckingBillDetailModelList);
                        }

                        checkingBillModelList.add(carCheckingBillModel);
                    }
                    break;
                // Code 5 builds train models; only their details are later passed through
                // dealOrderNum.
                case "5":
                    if (StringUtils.isBlank(productType) || productType.equalsIgnoreCase(key)) {
                        // 结算单模型
                        CheckingBillModel trainCheckingBillModel = new CheckingBillModel();
                        // 火车票结算单头模型
                        CheckingBillHeaderModel trainCheckingBillHeaderModel =
                                TTripCheckingHeaderConvert.convert(key, headData);

                        // 头部扩展转换
                        handleHeadCheckingExtCovert(trainCheckingBillHeaderModel, headData);
                        trainCheckingBillModel.setCheckingBillHeaderModel(trainCheckingBillHeaderModel);
                        // 火车票结算单明细模型
                        if (detailsList != null && detailsList.size() > 0) {
                            List<AbstractCheckingBillDetailModel> trainCheckingBillDetailModelList =
                                new ArrayList<>(detailsList.size());
                            for (int trainIndex = 0; trainIndex < detailsList.size(); trainIndex++) {
                                TrainCheckingBillDetailModel trainCheckingBillDetailModel =
                                    new TrainCheckingBillDetailModel();
                                trainCheckingBillDetailModelList =
                                    TTripCheckingTrainConvert.convert(trainCheckingBillDetailModel, headData,
                                        detailsList.get(trainIndex), trainCheckingBillDetailModelList);

                                // 火车票附加信息补充
                                handleTrainCheckingExtCovert(
                                        (TrainCheckingBillDetailModel) trainCheckingBillDetailModelList.get(trainIndex),
                                        detailsList.get(trainIndex));
                            }
                            trainCheckingBillModel.setCheckingBillDetailModels(trainCheckingBillDetailModelList);
                        }

                        checkingBillModelList.add(trainCheckingBillModel);
                    }
                    break;
                case "11":
                case "15":
                    // Meal groups are also kept when the filter is the aggregate code "8".
                    if (StringUtils.isBlank(productType) || productType.equalsIgnoreCase(key)
                        || "8".equals(productType)) {
                        // 结算单模型
                        CheckingBillModel mealCheckingBillModel = new CheckingBillModel();
                        // 餐饮结算单头模型
                        CheckingBillHeaderModel mealCheckingBillHeaderModel =
                                TTripCheckingHeaderConvert.convert(key, headData);

                        // 头部扩展转换
                        handleHeadCheckingExtCovert(mealCheckingBillHeaderModel, headData);
                        mealCheckingBillModel.setCheckingBillHeaderModel(mealCheckingBillHeaderModel);
                        // 餐饮结算单明细模型
                        if (detailsList != null && detailsList.size() > 0) {
                            List<AbstractCheckingBillDetailModel> mealCheckingBillDetailModelList =
                                new ArrayList<>(detailsList.size());
                            for (int mealIndex = 0; mealIndex < detailsList.size(); mealIndex++) {
                                MealCheckingBillDetailModel mealCheckingBillDetailModel =
                                    new MealCheckingBillDetailModel();
                                mealCheckingBillDetailModelList =
                                    TTripCheckingMealConvert.convert(mealCheckingBillDetailModel, headData,
                                        detailsList.get(mealIndex), mealCheckingBillDetailModelList);

                                // 餐饮附加信息补充
                                handleMealCheckingExtCovert(
                                    (MealCheckingBillDetailModel) mealCheckingBillDetailModelList.get(mealIndex),
                                    detailsList.get(mealIndex));
                            }
                            mealCheckingBillModel.setCheckingBillDetailModels(mealCheckingBillDetailModelList);
                        }

                        checkingBillModelList.add(mealCheckingBillModel);
                    }
                    break;
                // Codes with no case here produce no model.
                default:
                    break;
            }
        });
        // 处理乱单号
        dealOrderNum(checkingBillModelList);
    }

    /**
     * 保存结算单之后同步更新火车结算单的订单状态
     *
     * @param checkingbillDetailMapping
     */
    @SdkDeprecated
    @Override
    protected void handleAfterSave(Map<String, DynamicObject> checkingbillDetailMapping) {
        // Any exception is logged and swallowed, so a failure here never reaches the save that
        // came before.
        try {
            // 判断是否为差旅壹号结算单
            if (!supplier().equals(Supplier.CHAILVYIHAO.name())) {
                return;
            }
            // 判断结算单是否为空
            if (checkingbillDetailMapping.isEmpty()) {
                return;
            }

            // The superclass runs its handling first; the train status sync only follows it.
            super.handleAfterSave(checkingbillDetailMapping);

            // 找到父订单号相同的列车订单中存在状态为3的, 将对应结算单的订单状态也更新为3
            Set<String> checkingBillNums = checkingbillDetailMapping.keySet();

            // 查询结算单数据
            DynamicObject[] checkingBills = BusinessDataServiceHelper.load("er_traincheckingbill",
                    "ordernum,orderstatus,allorderbase,parentordernum",
                    new QFilter[]{
                            new QFilter("ordernum", "in", checkingBillNums),
                            new QFilter("ordertype", "=", AbstractOrderModel.OrderType.O)
                    }
            );

            // The train checking bills loaded above are only those whose ordernum is in the saved
            // keys and whose ordertype is O.
            if (checkingBills == null || checkingBills.length == 0) {
                return;
            }

            // Walks from checking bill to the linked allorderbase records, then to their orderid,
            // then to the train order bills.
            Set<Object> allOrderIds = Arrays.stream(checkingBills).filter(dynamicObject ->
                            dynamicObject.get("allorderbase") != null)
                    .map(dynamicObject -> ErCommonUtils.getPk(dynamicObject.get("allorderbase"))).collect(Collectors.toSet());

            // 查询差旅申请与订单中关联的差旅订单ID
            DynamicObject[] allOrders = BusinessDataServiceHelper.load("er_allorderbill", "orderid,id",
                    new QFilter[]{new QFilter("id", "in", allOrderIds)});

            // If none of the linked records exist, there is nothing to compare.
            if (allOrders == null || allOrders.length == 0) {
                return;
            }

            // 查询出差订单ID
            Set<Object> orderIds = Arrays.stream(allOrders).filter(dynamicObject ->
                            dynamicObject.get("orderid") != null)
                    .map(dynamicObject -> dynamicObject.getLong("orderid"))
                    .collect(Collectors.toSet());

            // 查询订单表
            DynamicObject[] orderBills =  BusinessDataServiceHelper.load("er_trainbill",
                    "parentordernum,orderstatus,ordernum",
                    new QFilter[]{
                            new QFilter("id", "in", orderIds)
                    });

            // Train orders are grouped by parent order number; orders with an empty parent number
            // are left out.
            Map<String, List<DynamicObject>> sameParentDatas = Arrays.stream(orderBills).filter(dynamicObject ->
                            StringUtils.isNotEmpty(dynamicObject.getString("parentordernum")))
                    .collect(Collectors.groupingBy(dynamicObject -> dynamicObject.getString("parentordernum")));

            Set<Map.Entry<String, List<DynamicObject>>> sameEntrys = sameParentDatas.entrySet();
            // Collects the parent numbers under which at least one order has status "3". For
            // example, a parent whose orders have statuses "2" and "3" qualifies, and one with
            // only "2" does not.
            Set<String> fitParentOrderNums = Sets.newHashSetWithExpectedSize(16);
            // 循环查看相同的父订单号的列车订单中是否存在状态为3的订单
            for (Map.Entry<String, List<DynamicObject>> sameEntry : sameEntrys) {
                List<DynamicObject> orders = sameEntry.getValue();
                List<String> orderStatusList = orders.stream().filter(dynamicObject ->
                                StringUtils.isNotEmpty(dynamicObject.getString("orderstatus")))
                        .map(dynamicObject -> dynamicObject.getString("orderstatus")).collect(Collectors.toList());
                if (!orderStatusList.contains("3")) {
                    continue;
                }
                // 记录存在状态为3的订单的父订单号
                fitParentOrderNums.add(sameEntry.getKey());
            }

            // 查询结算单数据的父订单号是否也包含, 是的话再进行更新
            if (CollectionUtils.isEmpty(fitParentOrderNums)) {
                return;
            }

            // The loaded checking bills are grouped by parent order number in the same way.
            Map<String, List<DynamicObject>> sameParentCheckingBills = Arrays.stream(checkingBills).filter(dynamicObject ->
                            StringUtils.isNotEmpty(dynamicObject.getString("parentordernum")))
                    .collect(Collectors.groupingBy(dynamicObject -> dynamicObject.getString("parentordernum")));

            Set<Map.Entry<String, List<DynamicObject>>> sameCheckingEntrys = sameParentCheckingBills.entrySet();
            List<DynamicObject> needUpdateDatas = Lists.newArrayListWithCapacity(16);
            for (Map.Entry<String, List<DynamicObject>> sameCheckingEntry : sameCheckingEntrys) {
                String parentOrderNums = sameCheckingEntry.getKey();
                // Only parents found among the orders with status "3" lead to updates.
                if (!fitParentOrderNums.contains(parentOrderNums)) {
                    continue;
                }
                List<DynamicObject> fitCheckingBills = sameCheckingEntry.getValue();
                fitCheckingBills.forEach(dynamicObject -> {
                    // Every checking bill under a qualifying parent is set to "3", including bills
                    // that already have that value.
                    dynamicObject.set("orderstatus", "3");
                    needUpdateDatas.add(dynamicObject);
                });
            }

            // Nothing is saved when no checking bill shares a qualifying parent.
            if (CollectionUtils.isEmpty(needUpdateDatas)) {
                return;
            }
            // 更新结算单的订单状态, 将其订单状态都置为3
            SaveServiceHelper.save(needUpdateDatas.toArray(new DynamicObject[needUpdateDatas.size()]));

        } catch (Exception e) {
            // Errors are only logged at error level.
            logger.error("更新火车结算单订单状态失败:", e);
        }
    }

    /**
     * 处理乱单号
     *
     * @param checkingBillModelList
     */
    private void dealOrderNum(List<CheckingBillModel> checkingBillModelList) {
        // Reads "links_open" with default 0, limited to 0 or 1. The method works on the whole
        // list, including models added for earlier headers.
        int intValue = TripSyncConfigUtil.getIntValue("links_open", 0, Arrays.asList(0, 1));
        // 0:表示未打开, 不进行单号比对; 1:表示打开, 在需要的时候在单号后拼接uniqueId的后4位作为单号组成部分
        if (checkingBillModelList.isEmpty() || 0 == intValue) {
            return;
        }

        // 提取所有的火车票明细
        List<TrainCheckingBillDetailModel> detailModels = extractTrainDetails(checkingBillModelList);

        if (detailModels.isEmpty()) {
            return;
        }

        // Map<一单多人模型-新订单号(原订单号+uniqueId后四位), 根据新订单号整理好的模型集合>
        Map<String, List<TrainCheckingBillDetailModel>> uniqueKeyIdMap = detailModels.stream()
            .filter(obj -> StringUtils.isNotEmpty(obj.getOrderNum()))
            .collect(Collectors.groupingBy(obj -> {
                // Key formula used throughout: the order number, "-", and the last four characters
                // of uniqueId, or the whole uniqueId if it is shorter. For example, "T100" with
                // "ABC12345" gives "T100-2345", with "12" gives "T100-12", with an empty value
                // gives "T100-", and with null gives "T100-null".
                String uniqueId = obj.getUniqueId();
                return obj.getOrderNum() + "-" + (StringUtils.isEmpty(uniqueId) ? uniqueId :
                    uniqueId.length() >= 4 ? uniqueId.substring(uniqueId.length() - 4) : uniqueId);
            }));

        // 构建订单号映射关系，<订单号, 多个新订单号(原订单号+uniqueId后四位)>
        Map<String, Set<String>> checkingNumMap = buildOrderNumMap(detailModels);

        // 建立订单号(原订单号+uniqueId后四位), 原订单号
        Map<String, String> oldOrderNumAndNewOrderNumMap = buildOldAndNewOrderNumMap(detailModels);
        // keySet is a live view of the map. Removing keys from the map in processExistingOrderNums
        // also shrinks keySet, and the values passed to processDuplicateOrderNums are only the
        // original numbers still left. The three steps must run in this order because each works
        // on the set the previous one reduced.
        Set<String> keySet = oldOrderNumAndNewOrderNumMap.keySet();

        // 处理已存在的订单号(新的订单号)
        processExistingOrderNums(keySet, oldOrderNumAndNewOrderNumMap, detailModels, uniqueKeyIdMap);

        // 处理可能重复的订单号, 以剩余的原订单号作为查询条件
        processDuplicateOrderNums(new HashSet<>(oldOrderNumAndNewOrderNumMap.values()), keySet, detailModels);

        // 处理多个订单号关联的情况(新的订单号)
        processMultipleOrderNums(checkingNumMap, keySet, uniqueKeyIdMap);
    }

    /**
     * 提取所有的火车票明细
     *
     * @param checkingBillModelList
     * @return
     */
    private List<TrainCheckingBillDetailModel> extractTrainDetails(List<CheckingBillModel> checkingBillModelList) {
        // Flattens all train details across the models; plane, hotel, vehicle and meal details are
        // ignored.
        return checkingBillModelList.stream()
            .filter(model -> !model.getCheckingBillDetailModels().isEmpty())
            .flatMap(model -> model.getCheckingBillDetailModels().stream())
            .filter(detail -> detail instanceof TrainCheckingBillDetailModel)
            .map(detail -> (TrainCheckingBillDetailModel) detail)
            .collect(Collectors.toList());
    }

    /**
     * 构建订单号映射关系
     *
     * @param detailModels
     */
    private Map<String, Set<String>> buildOrderNumMap(List<TrainCheckingBillDetailModel> detailModels) {

        // Maps each original order number to all its suffixed keys in this batch, merging the sets
        // on repeats. For example, T100 seen with uniqueIds ending 2345 and 6789 gives {"T100":
        // {"T100-2345", "T100-6789"}}.
        return detailModels.stream()
            .filter(detail -> StringUtils.isNotEmpty(detail.getOrderNum()))
            .collect(Collectors.toMap(TrainCheckingBillDetailModel::getOrderNum, detail -> {
                Set<String> value = new HashSet<>();
                String uniqueId = detail.getUniqueId();
                value.add(detail.getOrderNum() + "-" + (StringUtils.isEmpty(uniqueId) ? uniqueId :
                    uniqueId.length() >= 4 ? uniqueId.substring(uniqueId.length() - 4) : uniqueId));
                return value;
            }, (existing, newSet) -> {
                existing.addAll(newSet);
                return existing;
            }));
    }

    /**
     * 建立订单号(原订单号+uniqueId后四位), 原订单号
     *
     * @param detailModels
     * @return
     */
    private Map<String, String> buildOldAndNewOrderNumMap(List<TrainCheckingBillDetailModel> detailModels) {
        // Maps each suffixed key back to its original order number; when a key repeats, the later
        // detail's value is kept.
        return detailModels.stream()
            .filter(detail -> StringUtils.isNotEmpty(detail.getOrderNum()))
            .collect(Collectors.toMap(detail -> {
                String uniqueId = detail.getUniqueId();
                return detail.getOrderNum() + "-" + (StringUtils.isEmpty(uniqueId) ? uniqueId :
                    uniqueId.length() >= 4 ? uniqueId.substring(uniqueId.length() - 4) : uniqueId);
            }, TrainCheckingBillDetailModel::getOrderNum, (exist, newData) -> newData));
    }

    /**
     * 处理已存在的订单号(新的订单号(原订单号+uniqueId后四位))
     *
     * @param keySet
     * @param oldOrderNumAndNewOrderNumMap
     * @param detailModels
     * @param uniqueKeyIdMap
     */
    private void processExistingOrderNums(Set<String> keySet, Map<String, String> oldOrderNumAndNewOrderNumMap,
                                          List<TrainCheckingBillDetailModel> detailModels,
                                          Map<String, List<TrainCheckingBillDetailModel>> uniqueKeyIdMap) {
        // 根据数据库查询已经存在的单号数据
        DynamicObjectCollection newOrderNumData = QueryServiceHelper.query("er_traincheckingbill", "ordernum",
                new QFilter[]{
                        new QFilter("ordernum", "in", keySet)
                });

        // Suffixed numbers already stored as train checking bills are given to every detail in
        // their group, and their keys are dropped so later steps skip them.
        if (!newOrderNumData.isEmpty()) {
            Set<String> existOrderNum =
                newOrderNumData.stream().map(obj -> obj.getString("ordernum")).collect(Collectors.toSet());

            existOrderNum.forEach(existUniqueKeyId -> {
                List<TrainCheckingBillDetailModel> orders = uniqueKeyIdMap.get(existUniqueKeyId);
                // map中可能取不到该key值
                if (orders == null || orders.isEmpty()) {
                    return;
                }
                orders.forEach(order -> order.setOrderNum(existUniqueKeyId));
                oldOrderNumAndNewOrderNumMap.remove(existUniqueKeyId);
            });
            // After this, keySet holds only suffixed numbers not yet stored.
            keySet.removeAll(existOrderNum);
        }
    }

    /**
     * 处理可能重复的订单号(老的订单号)
     *
     * @param filterKeySet
     * @param keySet
     * @param detailModels
     */
    private void processDuplicateOrderNums(Set<String> filterKeySet, Set<String> keySet,
                                          List<TrainCheckingBillDetailModel> detailModels) {

        // 查询结算总表
        DynamicObjectCollection datas = QueryServiceHelper.query("er_allcheckingbill",
            "ordernum,uniqueid",
            new QFilter[]{
                new QFilter("ordernum", "in", filterKeySet)
            });

        // filterKeySet holds the original numbers whose suffixed forms were not found stored; the
        // match here runs against the checking bill summary table.
        if (!datas.isEmpty()) {
            // An order number may have several er_allcheckingbill rows, so all stored uniqueIds
            // are kept per order number.
            Map<String, Set<String>> orderNumAndUniqueIdMap =
                datas.stream().collect(Collectors.groupingBy(obj -> obj.getString("ordernum"),
                    Collectors.mapping(obj -> obj.getString("uniqueid"), Collectors.toSet())));

            Set<String> existingOrderNumbers =
                datas.stream().map(obj -> obj.getString("ordernum")).collect(Collectors.toSet());

            // 对比结算总表数据更新数据模型
            existingOrderNumbers.forEach(
                (Consumer<String>) existingOrderNum -> {
                    // Details already renamed by the previous step carry a different number now,
                    // so they are not picked up here.
                    List<TrainCheckingBillDetailModel> orders = detailModels.stream()
                        .filter(detail -> existingOrderNum.equals(detail.getOrderNum()))
                        .collect(Collectors.toList());
                    orders.forEach(order -> {
                        // This lookup always succeeds, because the detail's number equals a key
                        // taken from the same rows. For example, stored {"AAAA1111"} and a detail
                        // uniqueId "BBBB2222" turn T100 into "T100-2222", while a detail uniqueId
                        // "aaaa1111" keeps T100.
                        Set<String> dbUniqueIds = orderNumAndUniqueIdMap.get(order.getOrderNum());
                        String uniqueId = order.getUniqueId();
                        // A detail is renamed to its suffixed number only when a stored uniqueId
                        // exists and none of the stored ones equals its own. A matching or empty
                        // stored uniqueId leaves the plain number.
                        if (dbUniqueIds.stream().anyMatch(StringUtils::isNotEmpty)
                            && dbUniqueIds.stream().noneMatch(id -> StringUtils.equalsIgnoreCase(id, uniqueId))) {
                            // 若结算总表中的uniqueId与接口返回的不一致, 修改对应的单号(订单号-uniqueId后四位)
                            order.setOrderNum(order.getOrderNum() + "-" + (StringUtils.isEmpty(uniqueId) ? uniqueId :
                                uniqueId.length() >= 4 ? uniqueId.substring(uniqueId.length() - 4) : uniqueId));
                        }
                    });
                });
            // The suffixed forms of the stored rows are dropped from keySet, so
            // processMultipleOrderNums leaves those numbers alone.
            Set<String> exist = new HashSet<>();
            datas.forEach(obj -> {
                String uniqueId = obj.getString("uniqueid");
                exist.add(obj.getString("ordernum") + "-" + (StringUtils.isEmpty(uniqueId) ? uniqueId :
                    uniqueId.length() >= 4 ? uniqueId.substring(uniqueId.length() - 4) : uniqueId));
            });
            keySet.removeAll(exist);
        }
    }

    /**
     * 处理多个订单号关联的情况
     *
     * @param checkingNumMap
     * @param keySet
     * @param uniqueKeyIdMap
     */
    private void processMultipleOrderNums(Map<String, Set<String>> checkingNumMap,
                                         Set<String> keySet,
                                         Map<String, List<TrainCheckingBillDetailModel>> uniqueKeyIdMap) {
        // Only original numbers that appear with more than one suffix in this batch are handled. A
        // number with a single uniqueId keeps whatever the earlier steps gave it.
        checkingNumMap.entrySet().stream()
            .filter(entry -> entry.getValue().size() > 1)
            .forEach(entry -> {
                Set<String> uniqueIdSet = entry.getValue();
                uniqueIdSet.forEach(orderWithUniqueId -> {
                    if (keySet.contains(orderWithUniqueId)) {
                        // The key is always present here, because uniqueKeyIdMap and
                        // checkingNumMap were built from the same details with the same key
                        // formula. For example, T100 with both "T100-2345" and "T100-6789" still
                        // in keySet has both groups renamed.
                        uniqueKeyIdMap.get(orderWithUniqueId)
                            .forEach(detail -> detail.setOrderNum(orderWithUniqueId));
                    }
                });
            });
    }
}
