/*
 * Fetches flight itinerary and train ticket image records from a travel platform, turns them into
 * invoice rows on reconciliation bills, and uploads the image files to the file service.
 * getTripResponseData splits bill numbers into requests of at most ten, and sendRequest posts each
 * one with a shared token header, calling itself for further pages. dealJSON and dealInvoiceJSON
 * turn the collected responses into models. innerHandleFieldValue groups those models by bill
 * number and product type, loads the matching bills, and hands them to finalDeal. finalDeal
 * appends one invoice row per model and calls dealDownLoadUrl, which decrypts the addresses and
 * uploads the files on worker threads, blocking on a latch until every task ends. delData and
 * deleteOldData delete existing invoice rows whose invoice number and bill id match the models.
 */
package kd.fi.er.business.trip.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.er.business.dao.impl.ErOrm;
import kd.fi.er.business.fileservice.ErFileServiceHelper;
import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.business.trip.annotation.KDTripField;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.exception.TripSyncLogUtils;
import kd.fi.er.business.trip.model.FlightItineraryImageAndTrainImageModel;
import kd.fi.er.business.trip.model.TTripCheckingBillImageModel;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.travelno1.systemexternal.TravelNoOneSync;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.RSAUtils;
import kd.fi.er.common.utils.ThrowableHelper;

/**
 * 商旅集成,获取机票行程单/火车票根影像信息工具类
 *
 * @param <T>
 */
public class TripCheckingInvoiceImageInfoUtil<T> {
    private static Log logger = LogFactory.getLog(TripCheckingInvoiceImageInfoUtil.class);

    /**
     * Default alternation of file extensions, placed unescaped inside a regex group;
     * convertKDDownLoadLink always uses it, and convertInnerDownLoadLink uses it unless the model
     * supplies its own list.
     */
    private static final String suffixes = "jpeg|jpg|png|pdf|gif|ofd";

    /**
     * 商旅集成，每次请求的单号数量上限
     */
    public static final Integer EXPECT_SIZE = 10;

    /**
     * Application cache key that getTripResponseData clears first and then immediately passes to
     * TravelNoOneSync.getCacheToken to obtain the tokenId header.
     */
    private static final String ABSTRACTCHECKINGBILLIMAGEINVOKE =
            "AbstractCheckingBillImageInvoke";

    /**
     * Columns loaded by innerHandleFieldValue, including every invoiceentry column that finalDeal
     * and dealDownLoadUrl write to; a column written to a row but missing here may not be part of
     * the loaded entry. The field is public and not final, so other code can reassign it.
     */
    public static String SELECT_FIELDS = "billno,server,billnum,settlemain,isreconciliation,iscreatevoucher,operationtype,billstatusname,currency,settlementamount,periodstartdate,periodenddate,invoiceentry.invoicetype,invoiceentry.invoicecode,invoiceentry.invoiceno,invoiceentry.flightitineraryandtrain,invoiceentry.totalamount,invoiceentry.taxamount_invoice,invoiceentry.checkingbillno,invoiceentry.passengername,invoiceentry.invoicefromcity,invoiceentry.invoicetocity,invoiceentry.buyerorgname,invoiceentry.makeoutcompname,invoiceentry.downloadurl,invoiceentry.innerdownloadurl";

    /**
     * 获取上个月第一天的日期(yyyy-MM-dd)
     * @return
     */
    public static String getMonthOfDay() {
        // 获得上个月第一天的日期
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        // Starts from the current moment in the default time zone and locale.
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        // Calendar.add rolls the year back when needed, so a call made in January yields December
        // of the previous year.
        cal.add(Calendar.MONTH, -1);
        // The actual minimum of DAY_OF_MONTH is 1, so the result is always the first day of that
        // previous month.
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMinimum(Calendar.DAY_OF_MONTH));
        return format.format(cal.getTime());
    }

    /**
     * 处理单号
     * @param billnum
     * @return
     */
    public static String dealBillNum(String billnum) {
        // Cuts at the first dash, so "B1-T" becomes "B1" and "A-B-C" becomes "A"; a value without
        // a dash is returned unchanged, and a null value throws NullPointerException. delData uses
        // this to map a bill's billnum back to the bare bill number.
        if (billnum.contains("-")) {
            billnum = billnum.substring(0, billnum.indexOf("-"));
        }
        return billnum;
    }

    /**
     * 处理字段值
     * @param declaredFields
     * @param model
     * @param dynamicObject
     */
    public static void dealFieldValue(Field[] declaredFields, Object model, DynamicObject dynamicObject) {
        // Copies every field that carries KDTripField from the model into the row by reflection;
        // fields without the annotation are skipped.
        Stream.of(declaredFields).forEach(field -> {
            try {
                KDTripField annotation = field.getAnnotation(KDTripField.class);
                if (annotation == null) {
                    return;
                }
                String fieldName = annotation.alias();
                String trueFieldName = annotation.name();
                boolean ignore = annotation.ignore();
                // The value is read even when the field is ignored, so a reflection failure is
                // logged for ignored fields too.
                Object value = getFiledValue(field, model);
                // A non-empty name takes precedence and the alias is then never consulted; in
                // either branch ignored fields and null values leave the row's existing value
                // untouched.
                if (StringUtils.isNotEmpty(trueFieldName)) {
                    if (!ignore && value != null) {
                        dynamicObject.set(trueFieldName, value);
                    }
                } else {
                    if (StringUtils.isNotEmpty(fieldName) && !ignore && value != null) {
                        dynamicObject.set(fieldName, value);
                    }
                }

            } catch (Exception e) {
                // The failure is confined to this one field, and the remaining fields are still
                // copied.
                logger.error("TripCheckingInvoiceImageInfoUtil dealFieldValue error", e);
            }
        });
    }

    /**
     * 转换下载链接
     *
     * @param decryptImageAddress
     * @param modelSuffixes
     * @return
     */
    public static String convertInnerDownLoadLink(String decryptImageAddress, String modelSuffixes, String server,
                                                  String orderNum) {
        String tempSuffixes = suffixes;
        // A model-supplied suffix list replaces the default entirely, so it must also be a valid
        // regex alternation such as "png|pdf".
        if (StringUtils.isNotEmpty(modelSuffixes)) {
            tempSuffixes = modelSuffixes;
        }
        // 提取文档名称
        String type = "pdf";
        // Matches word characters, a dot and a listed extension with no word boundary at the end,
        // and each later match overwrites type, so the last match wins. For example, "dir/img.png"
        // gives "png", and "x.pdfa" matches "x.pdf" and gives "pdf".
        Pattern pat = Pattern.compile("[\\w]+" + "[\\.]" + "(" + tempSuffixes + ")");// 正则判断
        Matcher mc = pat.matcher(decryptImageAddress);// 条件匹配
        while (mc.find()) {
            String name = mc.group();// 截取文档名称
            logger.info("TripCheckingInvoiceImageInfoUtil>>> matchname{}", name);
            type = name.substring(name.lastIndexOf(".") + 1);
        }

        // The stored name is server_orderNum.type under the fixed checkinginvoices folder, and
        // whatever uploadFile returns is passed straight back.
        return ErFileServiceHelper.uploadFile(decryptImageAddress, server + "_" + orderNum + "." + type,
                "/travelnoone/checkinginvoices/");
    }

    /**
     * 获取查询机票行程单/火车票根影像信息的请求数据集合
     *
     * @param billNums
     * @return
     */
    public static HashSet<List<String>> getReqDataSet(List<String> billNums) {
        HashSet<List<String>> set = Sets.newHashSetWithExpectedSize(16);
        // Lists.partition cuts the list into consecutive slices of ten with a shorter last slice,
        // so 23 numbers become 10, 10 and 3; ten or fewer numbers, including an empty list, give
        // one request carrying the whole list.
        if (billNums.size() > EXPECT_SIZE) {
            List<List<String>> lists = Lists.partition(billNums, EXPECT_SIZE);
            // A HashSet holds the slices, so iteration order is not slice order, and two slices
            // with equal contents in the same order collapse into one request.
            set.addAll(lists);
        } else {
            set.addAll(Collections.singleton(billNums));
        }

        return set;
    }

    /**
     * 根据请求web服务查询到响应信息
     *
     * @param planeBillNums
     * @return
     */
    public static HashSet<JSONObject> getTripResponseData(List<String> planeBillNums, String url, String key) {
        // 每次清除缓存中的token数据
        ErCommonUtils.removeKeyFromAppCache(ABSTRACTCHECKINGBILLIMAGEINVOKE);
        // Each element of this set becomes one request chain in sendRequest.
        HashSet<List<String>> reqDataSet = getReqDataSet(planeBillNums);
        Iterator<List<String>> iterator = reqDataSet.iterator();

        // Gets one entry per request, extra pages included, and is saved in a single call after
        // every batch finishes.
        List<TripSyncLogParam> logLists = Lists.newArrayListWithCapacity(reqDataSet.size());
        // JSONObject equality compares contents, so two identical responses are kept only once.
        HashSet<JSONObject> resultSet = Sets.newHashSetWithExpectedSize(reqDataSet.size());
        Map<String, String> headMap = new HashMap<>();
        // The same header map, and so the same token, is reused for every batch and page.
        headMap.put("tokenId", TravelNoOneSync.getCacheToken(ABSTRACTCHECKINGBILLIMAGEINVOKE));
        while (iterator.hasNext()) {
            // 分页从1开始
            int pageIndex = 1;
            List<String> reqData = iterator.next();
            // 发送请求
            sendRequest(reqData, url, logLists, resultSet, headMap, pageIndex);
        }
        logger.info("机票行程单信息,需要添加的数据长度:{}", resultSet.size());
        // 统一保存日志数据
        TripSyncLogUtils.saveErrorLog(logLists);

        return resultSet;
    }

    /**
     * 发送请求获取响应数据
     *
     * @param reqData
     * @param url
     * @param logLists
     * @param resultSet
     * @param headMap
     * @param pageIndex
     */
    private static void sendRequest(List<String> reqData, String url, List<TripSyncLogParam> logLists,
                                    HashSet<JSONObject> resultSet, Map<String, String> headMap, int pageIndex) {
        // Each call, including each page, makes its own log entry and adds it to the shared list
        // before posting.
        TripSyncLogParam tripSyncLogParam =
                new TripSyncLogParam(RequestContext.get().getTraceId(), Supplier.CHAILVYIHAO.name(), "imageInvoke");
        logLists.add(tripSyncLogParam);
        tripSyncLogParam.setRequesturl(url);

        String reqJson = buildRequestParams(reqData, pageIndex);
        tripSyncLogParam.setRequestdata(reqJson);
        JSONObject jsonObject = HttpServiceHelper.doPost(url, headMap, reqJson, JSONObject.class, "application/json");
        tripSyncLogParam.setResponsedata(jsonObject);
        logger.info("商旅集成,根据编号获取获取飞机行程单/火车票根影像信息");
        // Only an errcode string equal to "0" counts as success; a null response or any other code
        // marks the entry "B", adds nothing and requests no further pages for this batch.
        if (jsonObject == null || !"0".equals(jsonObject.getString("errcode"))) {
            tripSyncLogParam.setStatus("B");
            logger.info("商旅集成,根据编号获取获取飞机行程单/火车票根影像信息,continue");
        } else {
            tripSyncLogParam.setStatus("A");
            // The whole response is kept, not just its data, and callers later pick the array out
            // by key with dealJSON or dealInvoiceJSON.
            resultSet.add(jsonObject);
            // 对接的平台可能没有返回是否需要获取多页数据的字段，此处根据返回的数据集合判断
            boolean hasNextPage = judgeHasNextPage(jsonObject);
            // Another page is requested when the platform's hasNextPage flag is true or the page
            // came back full. For example, 1200 records take pages of 500, 500 and 200, and 1000
            // records take a third request that returns fewer than 500 and stops. Each page adds
            // one level of recursion.
            if ((jsonObject.get("hasNextPage") != null && jsonObject.getBoolean("hasNextPage")) || hasNextPage) {
                pageIndex = pageIndex + 1;
                sendRequest(reqData, url, logLists, resultSet, headMap, pageIndex);
            }
        }
    }

    /**
     * 判断是否需要翻页
     *
     * @param jsonObject
     * @return
     */
    private static boolean judgeHasNextPage(JSONObject jsonObject) {
        logger.info("判断是否需要继续读取下一页");
        // Only data.travelInfo is checked; a missing data object or array ends paging.
        JSONObject data = jsonObject.getJSONObject("data");
        if (data != null) {
            JSONArray travelInfo = data.getJSONArray("travelInfo");
            if (travelInfo == null) {
                return false;
            }
            int size = travelInfo.size();
            logger.info("返回数据集合size{}", size);
            // 500 matches the pageSize sent by buildRequestParams, and the two must change
            // together or a full page would no longer be recognised.
            return size == 500;
        }
        return false;
    }

    /**
     * 构建满足查询机票行程单/火车票根影像信息的json参数
     *
     * @param billNos
     * @param pageIndex
     * @return
     */
    private static String buildRequestParams(List<String> billNos, int pageIndex) {

        // Produces a body shaped as {"dataInfo":[numbers], "condition":"BusinessBillNo",
        // "pageSize":500, "pageIndex":n}.
        JSONArray dataInfo = new JSONArray();
        dataInfo.addAll(billNos);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("dataInfo", dataInfo);
        jsonObject.put("condition", "BusinessBillNo");
        jsonObject.put("pageSize", 500);
        jsonObject.put("pageIndex", pageIndex);

        String reqJson = SerializationUtils.toJsonString(jsonObject);
        logger.info("商旅集成,差旅壹号获取影像信息，上送数据postdata: " + reqJson);
        return reqJson;
    }

    /**
     * 处理接口返回的数据
     *
     * @return
     */
    public static List<FlightItineraryImageAndTrainImageModel> dealJSON(JSONObject jsonObject, String key) {
        // The response must contain a data object, since a missing one makes the next line throw
        // NullPointerException; key picks which array under data is read.
        JSONObject data = jsonObject.getJSONObject("data");
        JSONArray travelInfo = data.getJSONArray(key);
        // A missing array yields an empty list, never null.
        if (travelInfo != null) {
            List<FlightItineraryImageAndTrainImageModel> models = Lists.newArrayListWithCapacity(16);
            int size = travelInfo.size();
            for (int i = 0; i < size; i++) {
                // Each element is converted with fastjson's field mapping into a model, in array
                // order.
                models.add(JSON.toJavaObject(travelInfo.getJSONObject(i), FlightItineraryImageAndTrainImageModel.class));
            }
            logger.info("convert java obj size{}", models.size());
            return models;
        }
        return Lists.newArrayList();
    }

    /**
     * 处理接口返回的数据
     *
     * @return
     */
    public static List<TTripCheckingBillImageModel> dealInvoiceJSON(JSONObject jsonObject, String key) {
        // Same shape as dealJSON but produces bill image models, with the same requirement that
        // data be present.
        JSONObject data = jsonObject.getJSONObject("data");
        JSONArray info = data.getJSONArray(key);
        if (info != null) {
            List<TTripCheckingBillImageModel> models = Lists.newArrayListWithCapacity(16);
            int size = info.size();
            for (int i = 0; i < size; i++) {
                models.add(JSON.toJavaObject(info.getJSONObject(i), TTripCheckingBillImageModel.class));
            }
            logger.info("TTripCheckingBillImageModel convert java obj size{}", models.size());
            return models;
        }
        return Lists.newArrayList();
    }

    /**
     * 处理数据,将集合以单据编号分类,将响应数据转换成DynamicObject数组
     *
     * @param models
     * @return
     */
    public static List<DynamicObject> innerHandleFieldValue(List<FlightItineraryImageAndTrainImageModel> models,
                                                            ErOrm erDao) throws ParseException {
        // 查询出需要填充的字段

        String selectFields = SELECT_FIELDS;
        // getDeclaredFields returns only fields declared in this class itself, not inherited ones,
        // so only those are copied by dealFieldValue.
        Class<FlightItineraryImageAndTrainImageModel> clazz = FlightItineraryImageAndTrainImageModel.class;
        Field[] declaredFields = clazz.getDeclaredFields();

        // 将影像信息分类到单据编号
        // 根据单号和产品类型区分对应的行程单或者火车票
        Map<String, List<FlightItineraryImageAndTrainImageModel>> billNoMap =
                models.stream().filter((model) -> StringUtils.isNotEmpty(model.getBillNo())).collect(
                        Collectors.groupingBy(
                                model -> model.getBillNo() + "-" + model.getProductType()));
        // 查询出对应的对账单
        Set<String> billNos = billNoMap.keySet();
        // Loads every bill whose billnum is one of the group keys, with the columns in
        // SELECT_FIELDS.
        DynamicObject[] checkingBills = erDao.query(selectFields, new QFilter[] {new QFilter("billnum", "in", billNos)});

        // 将对账单按照单据编号分类
        Map<String, List<DynamicObject>> checkingBillMap = Arrays.stream(checkingBills)
                .collect(Collectors.groupingBy((dynamicObject -> dynamicObject.getString("billnum"))));

        // 行程单中根据单据编号和出行人编号两个信息区分
        Set<Map.Entry<String, List<FlightItineraryImageAndTrainImageModel>>> entries = billNoMap.entrySet();
        // Holds the filled bills; the capacity is only a sizing hint.
        List<DynamicObject> resultList = Lists.newArrayListWithCapacity(models.size());
        finalDeal(declaredFields, checkingBillMap, entries, resultList);
        logger.info("need save datas size{}", resultList.size());
        return resultList;
    }

    /**
     * 最终处理数据
     *
     * @param declaredFields
     * @param checkingBillMap
     * @param entries
     * @param resultList
     * @throws ParseException
     */
    private static void finalDeal(Field[] declaredFields, Map<String, List<DynamicObject>> checkingBillMap,
                                  Set<Map.Entry<String, List<FlightItineraryImageAndTrainImageModel>>> entries,
                                  List<DynamicObject> resultList) throws ParseException {
        // Every model handled here gets this supplier name as its server, which later forms part
        // of the uploaded file name.
        String supplier = Supplier.CHAILVYIHAO.name();
        long startTime = System.currentTimeMillis();
        for (Map.Entry<String, List<FlightItineraryImageAndTrainImageModel>> entry : entries) {
            String billNo = entry.getKey();
            List<DynamicObject> checkingBill = checkingBillMap.get(billNo);
            // Groups with no matching bill are skipped, so their models produce no rows.
            if (CollectionUtils.isEmpty(checkingBill)) {
                continue;
            }
            DynamicObject dynamicObject = checkingBill.get(0);
            if (dynamicObject == null) {
                continue;
            }
            List<FlightItineraryImageAndTrainImageModel> tmpModels = entry.getValue();

            // The HashSet removes models that are equal under the model's equals method, and its
            // iteration order decides the order of the new rows.
            HashSet<FlightItineraryImageAndTrainImageModel> sets = Sets.newHashSet(tmpModels);
            Iterator<FlightItineraryImageAndTrainImageModel> iterator = sets.iterator();
            // 源单字段信息,名称invoiceentry
            DynamicObjectCollection invoiceentry = dynamicObject.getDynamicObjectCollection("invoiceentry");

            long whileStartTime = System.currentTimeMillis();
            // Records models in the same order as their rows are appended, which dealDownLoadUrl
            // relies on to pair each model with its row.
            List<FlightItineraryImageAndTrainImageModel> models = Lists.newArrayListWithCapacity(16);
            while (iterator.hasNext()) {
                // The row is added before it is filled, keeping rows and the models list in step.
                DynamicObject newEntry = invoiceentry.addNew();
                FlightItineraryImageAndTrainImageModel model = iterator.next();
                models.add(model);
                long dealFieldValueStartTime = System.currentTimeMillis();
                dealFieldValue(declaredFields, model, newEntry);
                long dealFieldValueEndTime = System.currentTimeMillis();
                logger.info("dealFieldValue usedtime{}", (dealFieldValueEndTime - dealFieldValueStartTime));

                // 设置对账单号:订单号-出行人编号
                newEntry.set("checkingbillno", model.getOrderId() + "-" + model.getPassengerOutStaffNo());
                // Set after the row was filled by reflection, so it reaches the row only through
                // the upload file name in dealDownLoadUrl.
                model.setServer(supplier);
                Integer imageType = model.getImageType();
                // The comparison unboxes imageType, so a null image type throws
                // NullPointerException out of finalDeal; type 3 gets invoice type 10 and the
                // ticket total, type 6 gets invoice type 9, and any other type keeps only what
                // dealFieldValue copied.
                if (imageType == 3) {
                    newEntry.set("invoicetype", 10);
                    newEntry.set("totalamount", model.getTicketTotalPrice());
                } else if (imageType == 6) {
                    newEntry.set("invoicetype", 9);
                    SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
                    // A missing travel time is replaced on the model itself by the current date,
                    // so the invoice code then falls back to today's date as yyyyMMdd.
                    if (model.getTravelTime() == null) {
                        model.setTravelTime(new Date());
                    }
                    String invoicecode = format.format(model.getTravelTime());
                    newEntry.set("invoicecode", invoicecode);
                    newEntry.set("invoiceno", model.getRealOrderId());
                }
                // Set on every row whatever its image type.
                newEntry.set("flightitineraryandtrain", 1);
            }
            // Runs only after every row for this bill is appended, since it locates rows by
            // counting back from the end of the collection.
            dealDownLoadUrl(models, invoiceentry);
            long whileEndTime = System.currentTimeMillis();
            logger.info("当前checkingbillno{},while usedtime{}", billNo, (whileEndTime - whileStartTime));
            // The same bill object, now carrying the new rows, is returned so the caller can save
            // it.
            resultList.add(dynamicObject);
        }
        long endTime = System.currentTimeMillis();
        logger.info("finalDeal usedtime{}", (endTime - startTime));
    }

    /**
     * 处理下载地址
     *
     * @param models
     * @param invoiceEntry
     */
    private static void dealDownLoadUrl(List<FlightItineraryImageAndTrainImageModel> models,
                                        DynamicObjectCollection invoiceEntry) {
        // Nothing to upload, and no tasks or latch are created.
        if (CollectionUtils.isEmpty(models)) {
            return;
        }

        // The rows appended by finalDeal are the last models.size() rows of invoiceEntry, in the
        // same order as models, so each model is written to the row appended for it.
        // Work is split into tasks of 10 models each, and all tasks run with the caller's
        // RequestContext. Each model writes only the new row appended for it.
        List<List<FlightItineraryImageAndTrainImageModel>> partition = Lists.partition(models, 10);
        int size = partition.size();
        // For example, with 4 existing rows and 23 new models the collection holds 27 rows, offset
        // is 4, and task 2 writes rows 24 to 26; the chunk size of 10 here must equal the 10 used
        // in the rowIndex calculation.
        int offset = invoiceEntry.size() - models.size();
        // One count per task; each task counts down in its finally block, so a failing task still
        // releases the waiting thread.
        CountDownLatch countDownLatch = new CountDownLatch(size);
        for (int i = 0; i < size; i++) {
            // Copied into an effectively final local so the anonymous Runnable can capture the
            // index.
            int finalI = i;
            ThreadService.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        List<FlightItineraryImageAndTrainImageModel> taskModels = partition.get(finalI);
                        int rowIndex = offset + finalI * 10;
                        for (FlightItineraryImageAndTrainImageModel imageModel : taskModels) {
                            DynamicObject newEntry = invoiceEntry.get(rowIndex++);
                            // A failed decrypt or upload leaves this row's download fields unset
                            // and moves on to the next model in the task.
                            try {
                                long decryptStartTime = System.currentTimeMillis();
                                String decryptImageAddress = RSAUtils.decrypt(imageModel.getImageAddress());
                                long decryptEndTime = System.currentTimeMillis();
                                logger.info("decrypt usedtime{}", (decryptEndTime - decryptStartTime));
                                // The model's address is overwritten with the decrypted form,
                                // which the upload and the downloadurl column then use.
                                imageModel.setImageAddress(decryptImageAddress);
                                long convertDownLinkStartTime = System.currentTimeMillis();
                                String innerUrl = convertInnerDownLoadLink(decryptImageAddress, imageModel.getImageSuffixes(),
                                        imageModel.getServer(), imageModel.getOrderId());
                                // 源单字段"innerdownloadurl"->内部下载地址，即商旅集成之后会替换下载链接地址
                                newEntry.set("innerdownloadurl", innerUrl);
                                long convertDownLinkEndTime = System.currentTimeMillis();
                                logger.info("convertInnerDownLoadLink usedtime{}",
                                        (convertDownLinkEndTime - convertDownLinkStartTime));

                                // 源单字段"downloadurl"->外部下载地址
                                newEntry.set("downloadurl", decryptImageAddress);
                                logger.info("sub thread downloadUrl{}", innerUrl);
                            } catch (Exception e) {
                                logger.error("线程执行异常", e);
                            }
                        }
                    } catch (Exception e) {
                        logger.error("线程执行异常", e);
                    } finally {
                        countDownLatch.countDown();
                    }
                }
            }, TaskType.ER_LOWFREQUENCYTASK_TASK, RequestContext.get());
        }
        try {
            // Blocks until every task has counted down; if this thread is interrupted, the error
            // is logged and the method returns without waiting further.
            countDownLatch.await();
        } catch (InterruptedException e) {
            logger.error("线程等待异常", e);
        }
    }

    /**
     * 删除重复数据
     *
     * @param billNoAndInvoiceNosMap 机票行程单/火车票根信息,其中key->单号,value->行程单或者火车票号
     * @param checkingBillMap        需要修改的单据,key->单号,value->单据id
     */
    public static void deleteOldData(Map<String, Set<String>> billNoAndInvoiceNosMap, Map<String, Long> checkingBillMap) {
        // For example, {"B1": {"N1", "N2"}} with B1 mapped to id 77 yields the pairs (N1, 77) and
        // (N2, 77), one delete each.
        Set<Map.Entry<String, Set<String>>> entries = billNoAndInvoiceNosMap.entrySet();
        List<Object[]> paramList = Lists.newArrayListWithCapacity(16);
        for (Map.Entry<String, Set<String>> entry : entries) {
            String key = entry.getKey();
            // A bill number missing from the id map falls back to id 0, so its deletes only match
            // rows whose fid is 0.
            Long id = checkingBillMap.getOrDefault(key, 0L);
            Set<String> invoiceNos = entry.getValue();
            Iterator<String> iterator = invoiceNos.iterator();
            while (iterator.hasNext()) {
                paramList.add(new Object[] {iterator.next(), id});
            }
        }
        // No invoice numbers means no statement is sent to the database.
        if (CollectionUtils.isEmpty(paramList)) {
            return;
        }
        // Runs the parameterised delete once per pair on the er route, removing invoice rows by
        // invoice number within the given bill.
        DB.executeBatch(DBRoute.of("er"), "delete from t_er_checkinginvoice where finvoiceno = ? and fid= ? ",
                paramList);
    }

    /**
     * 删除相关的重复数据
     *
     * @param models
     */
    public static void delData(List<FlightItineraryImageAndTrainImageModel> models, String productType) {
        //检查是否有之前的单据和发票号，去重
        Map<String, List<FlightItineraryImageAndTrainImageModel>> collect =
                models.stream().collect(Collectors.groupingBy(FlightItineraryImageAndTrainImageModel::getBillNo));
        // Grouping by bill number alone, so one group can hold models of different product types;
        // a null bill number makes groupingBy throw NullPointerException.
        Set<Map.Entry<String, List<FlightItineraryImageAndTrainImageModel>>> entries = collect.entrySet();
        Map<String, Set<String>> paramMap = Maps.newHashMapWithExpectedSize(16);
        for (Map.Entry<String, List<FlightItineraryImageAndTrainImageModel>> entry : entries) {
            String key = entry.getKey();
            List<FlightItineraryImageAndTrainImageModel> value = entry.getValue();
            if (CollectionUtils.isEmpty(value)) {
                continue;
            }
            Set<String> invoiceNos = Sets.newHashSetWithExpectedSize(16);
            // Train models are matched by real order id and plane models by otherNo; any other
            // product type stores an empty set, which adds no deletes.
            if ("train".equals(productType)) {
                invoiceNos =
                        value.stream().map(FlightItineraryImageAndTrainImageModel::getRealOrderId).collect(Collectors.toSet());

            } else if ("plane".equals(productType)) {
                invoiceNos = value.stream().map(FlightItineraryImageAndTrainImageModel::getOtherNo).collect(Collectors.toSet());
            }
            paramMap.put(key, invoiceNos);
        }

        // Built with each model's own product type, the same "billNo-productType" form
        // innerHandleFieldValue queries with.
        Set<String> billNos = models.stream().map(model -> model.getBillNo() + "-" + model.getProductType())
                .collect(Collectors.toSet());

        DynamicObjectCollection checkingBills =
                QueryServiceHelper.query("er_checkingbill", "id,billnum", new QFilter[] {new QFilter("billnum", "in",
                        billNos)});
        // dealBillNum turns each billnum back into the bare bill number so it lines up with
        // paramMap's keys; two bills such as "B1-X" and "B1-Y" both become "B1", and toMap then
        // throws IllegalStateException on the duplicate key.
        Map<String, Long> checkingBillMap = checkingBills.stream().collect(
                Collectors.toMap((dynamicObject) -> dealBillNum(dynamicObject.getString("billnum")),
                        dynamicObject -> dynamicObject.getLong("id")));
        deleteOldData(paramMap, checkingBillMap);
    }

    /**
     * 获取字段值
     *
     * @param field
     * @param obj
     * @return
     * @throws IllegalAccessException
     */
    private static Object getFiledValue(Field field, Object obj) throws IllegalAccessException {
        // The original accessibility flag is restored in finally, even when the read throws.
        boolean access = field.isAccessible();
        try {
            field.setAccessible(true);
            return field.get(obj);
        } finally {
            field.setAccessible(access);
        }
    }

    /**
     * 上传文件并转换下载链接
     *
     * @param url
     * @return
     */
    public static String convertKDDownLoadLink(String url, String number, String server) {
        // 提取文档名称 返回类型
        url = ensureProtocol(url, "https");
        String type = "";
        // Unlike convertInnerDownLoadLink, the name may also contain CJK unified ideographs, the
        // default suffix list is always used, and type starts empty rather than "pdf".
        Pattern pat = Pattern.compile("[\\w\\u4e00-\\u9fa5]+" + "[\\.]" + "(" + suffixes + ")");// 正则判断
        Matcher mc = pat.matcher(url);// 条件匹配
        while (mc.find()) {
            String name = mc.group();// 截取文档名称
            logger.info("TripCheckingInvoiceImageInfoUtil>>> matchname{}", name);
            type = name.substring(name.lastIndexOf(".") + 1);
        }
        // With no extension in the URL, the server's content type decides the type by taking the
        // text after its last slash, so "application/pdf" gives "pdf" and "image/png" gives "png".
        if (type.trim().isEmpty()) {

            URLConnection connection = null;
            try {
                URL uri = new URL(url);
                // openConnection does not connect yet; getContentType below performs the request.
                connection = uri.openConnection();
                String contentType = connection.getContentType();
                String[] parts = contentType.split("/");
                type = parts[parts.length - 1];
            } catch (Exception e) {
                // A failed connection or a null content type ends up here, leaving type empty so
                // the "pdf" fallback applies.
                logger.info("TripCheckingInvoiceImageInfoUtil>>> matchnameerror", ThrowableHelper.toString(e));
            } finally {
                // Only HTTP connections are explicitly disconnected.
                if (connection instanceof HttpURLConnection) {
                    ((HttpURLConnection) connection).disconnect();
                }
            }
        }

        if (type.trim().isEmpty()) {
            type = "pdf";
        }
        if (null != url && !url.trim().isEmpty()) {
            logger.info("yinxiangurl{}", url);
            // The target folder is tenant id / account id / the formatted date with its dashes
            // removed / er/trip/.
            String patch = RequestContext.get().getTenantId() + "/" + RequestContext.get().getAccountId() + "/"
                    + TripCommonUtil.date2TimeStamp(new Date(), "yyyy-MM-dd").replace("-", "") + "/er/trip/";
            String kdDownLoadLink = ErFileServiceHelper.uploadFile(url, server + "_" + number + "." + type, patch);
            // An empty result triggers exactly one retry with the same arguments, and the second
            // result is returned whatever it is.
            if (kdDownLoadLink.isEmpty()) {
                kdDownLoadLink = ErFileServiceHelper.uploadFile(url, server + "_" + number + "." + type, patch);
            }
            return kdDownLoadLink;
        }

        return "";
    }

    /**
     * 检查URL是否携带了协议
     *
     * @param url
     * @return
     */
    public static boolean hasProtocol(String url) {
        // A parseable string is treated as carrying a protocol whenever it has any scheme, so
        // "host:8080/x" counts as having the scheme "host".
        try {
            URI uri = new URI(url);
            return uri.getScheme() != null;
        } catch (Exception ex) {
            // A string that cannot be parsed as a URI is treated as having no protocol.
            logger.error("不携带协议http或者https");
            return false;
        }
    }

    /**
     * 确保URL携带协议,如果没有则添加默认协议
     *
     * @param url
     * @param defaultProtocol
     * @return
     */
    public static String ensureProtocol(String url, String defaultProtocol) {
        // URLs that already carry a scheme are returned unchanged; otherwise defaultProtocol and
        // "://" are put in front, with no check that the result parses.
        if (hasProtocol(url)) {
            return url;
        } else {
            return defaultProtocol + "://" + url;
        }

    }
}
