/*
 * Converts invoice data from the CHAILVYIHAO travel supplier into lists of InvoiceModel. process
 * finds the raw data in one of three ways: it unwraps a pushed "jsondata" payload, passes through
 * a supplied "data" list, or fetches image info over HTTP for the given "batchnos". convert then
 * picks a parser by the shape of the value. A List goes to receiveInvoice, which reads pushed
 * image records. A Map goes to getInvoice, which reads fetched travelInfo and invoiceInfo
 * sections. Every model is keyed as businessCode&serviceitem, and the inherited tripSyncLogParam
 * collects the request URL, request and response bodies, and a "B" status on failure.
 */
package kd.fi.er.business.trip.supplier.travelno1.invoke;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.servicehelper.HttpRetryServiceHelper;
import kd.fi.er.business.trip.exception.TripException;
import kd.fi.er.business.trip.model.InvoiceModel;
import kd.fi.er.business.trip.service.function.AbstractInvoiceReceiveInvoke;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.travelno1.systemexternal.TTripPropMapping;
import kd.fi.er.business.trip.supplier.travelno1.systemexternal.TravelNoOneSync;
import kd.fi.er.business.trip.util.TripCommonUtil;

import org.apache.commons.lang3.StringUtils;

public class TTripInvoiceReceiveInvoke extends AbstractInvoiceReceiveInvoke<JSONObject> {
    private final static Log logger = LogFactory.getLog(TTripInvoiceReceiveInvoke.class);
    /**
     * Both constants are matched case-insensitively against the end of a record's imageType in
     * receiveInvoice, so a value such as "e_invoice" also counts as INVOICE.
     */
    private static final String TRAVEL_ITINERARY = "TRAVEL_ITINERARY";
    private static final String INVOICE = "INVOICE";

    @Override
    protected String supplier() {
        // Stamped onto every InvoiceModel through setServer in all three parsers.
        return Supplier.CHAILVYIHAO.name();
    }

    @Override
    protected Object process(Map params) throws TripException {
        // Pushed payload: jsondata is re-serialized and parsed as a JSON array, and only element 0
        // is kept. That element is serialized again, parsed as an object, and its "data" member is
        // returned, so any later array elements are ignored.
        if (null != params.get("jsondata")) {//推送
            return (Map) JSON.parseObject(JSON.toJSONString(JSON.parseArray(JSON.toJSONString(params.get("jsondata"))).get(0)))
                    .get("data");
        }

        // With neither jsondata nor data present, the invoices are pulled from the supplier by
        // getData.
        if (null == params.get("data"))
            return getData(params);

        // Records the supplied data as the response body so the sync log shows what was converted.
        tripSyncLogParam.setResponsedata(params);

        // The cast assumes the caller put a List under "data"; convert then routes it to
        // receiveInvoice.
        return (List<Map<String, Object>>) params.get("data");
    }

    /**
     * Builds the fetchImageInfo request, posts it, and returns the "data" object of the reply as a
     * Map. Both the token failure and an empty reply set status "B" and throw KDBizException.
     */
    private Map<String, Object> getData(Map params) {

        JSONObject bodyDataJson = new JSONObject();
        // The batch numbers are sent unchanged as the request's "data" field.
        bodyDataJson.put("data", params.get("batchnos"));
        SimpleDateFormat dataFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        // requestid is the current time as 17 digits, from year down to milliseconds; the
        // formatter is local, so no instance is shared between threads.
        String datestr = dataFormat.format(new Date());
        bodyDataJson.put("requestid", datestr);
        bodyDataJson.put("version", "0.0.1");
        bodyDataJson.put("dataType", "1");
        bodyDataJson.put("mark", "0");
        bodyDataJson.put("withDetail", true);

        String token;
        try {
            // A token is fetched for every request; the request body is not built further until it
            // succeeds.
            token = TravelNoOneSync.getLoginToken();
            bodyDataJson.put("access_token", token);
        } catch (KDBizException e) {
            // On token failure the log shows the token endpoint rather than fetchImageInfo, since
            // no invoice request was sent. The cause is formatted into the localized message.
            tripSyncLogParam.setRequesturl(TripCommonUtil.getTravelNoOneApiUrl("tokenurlkey"));
            tripSyncLogParam.setStatus("B");
            throw new KDBizException(
                    new ErrorCode("doPost", String.format(
                            ResManager.loadKDString("执行请求过程中出现异常。%s", "TTripInvoiceReceiveInvoke_2", "fi-er-business",
                                    new Object[0]), e)), new Object[0]);
        }

        // DisableCircularReferenceDetect makes fastjson write repeated references in full instead
        // of "$ref" placeholders.
        String jsonStr =
                JSON.toJSONString(bodyDataJson, SerializerFeature.DisableCircularReferenceDetect);
        String url = TripCommonUtil.getTravelNoOneApiUrl("fetchImageInfo");

        tripSyncLogParam.setRequestdata(bodyDataJson);
        tripSyncLogParam.setRequesturl(url);

        // The helper's name indicates a POST with retries; its result is the raw response text.
        String result = HttpRetryServiceHelper.PostData(url, jsonStr);//提交请求

        // The raw response is logged before parsing, so replies that fail the check below are
        // still recorded.
        tripSyncLogParam.setResponsedata(result);

        JSONObject jsonObject = JSONObject.parseObject(result);
        // getString returns null when "data" is absent. A null parse result, from an empty
        // response, also skips to the failure path.
        if (jsonObject != null && null != jsonObject.getString("data")) {
            return (Map<String, Object>) JSON.parseObject(jsonObject.getString("data"), Map.class);
        }
        // A reply without "data" marks the sync as failed ("B") and aborts with a localized error.
        tripSyncLogParam.setRequesturl(url);
        tripSyncLogParam.setStatus("B");
        throw new KDBizException(new ErrorCode("500",
                ResManager.loadKDString("差旅壹号获取发票失败。", "TTripInvoiceReceiveInvoke_3", "fi-er-business",
                        new Object[0])), new Object[0]);
    }

    /**
     * 转化为List<InvoiceModel>，按传入数据的类型分开处理
     */
    @Override
    protected Object convert(Object value) throws TripException {
        // List input is the pushed image-record form; Map input is the fetched form with
        // travelInfo, invoiceInfo and trainInfo sections.
        if (value instanceof List) {
            return receiveInvoice(value);
        } else if (value instanceof Map) {
            return getInvoice(value);
        }
        // Any other value is logged and yields an empty list rather than an exception.
        logger.info("发票数据异常：{}", JSON.toJSONString(value));
        return new ArrayList<InvoiceModel>();
    }

    /**
     * get发票Info
     */
    private Object getInvoice(Object value) {
        Map<String, Object> objectmap = (Map<String, Object>) value;

        // Adds up the number of entries in each present section to pre-size the result list. Each
        // entry may produce several models, so this is only a capacity hint.
        int size = 0;
        if (null != objectmap.get("travelInfo")) {
            List<Object> travelInfos =
                    JSON.parseObject(JSON.toJSONString(objectmap.get("travelInfo")), List.class);
            size += travelInfos.size();
        }
        if (null != objectmap.get("trainInfo")) {
            List<Object> trainInfo =
                    JSON.parseObject(JSON.toJSONString(objectmap.get("trainInfo")), List.class);
            size += trainInfo.size();
        }
        if (null != objectmap.get("invoiceInfo")) {
            List<Object> invoiceInfos =
                    JSON.parseObject(JSON.toJSONString(objectmap.get("invoiceInfo")), List.class);
            size += invoiceInfos.size();
        }
        // Sections are appended in a fixed order: travel itineraries first, then invoices.
        List<InvoiceModel> invoiceDataList = Lists.newArrayListWithExpectedSize(size);
        if (null != objectmap.get("travelInfo")) {
            getTravelInfo(objectmap, invoiceDataList);
        }
        if (null != objectmap.get("trainInfo")) {
            List trainInfos =
                    JSON.parseObject(JSON.toJSONString(objectmap.get("trainInfo")), List.class);
        }
        if (null != objectmap.get("invoiceInfo")) {
            getInvoiceInfo(objectmap, invoiceDataList);
        }
        // The extension hook gets the finished list together with the whole source map as a
        // JSONObject.
        handleInvoiceGetExtConvert(invoiceDataList, JSON.parseObject(JSON.toJSONString(value)));
        return invoiceDataList;
    }

    /**
     * get行程单列表
     */
    private void getTravelInfo(Map<String, Object> objectmap, List<InvoiceModel> invoiceDataList) {
        // Each bill must carry billNo and infoList. Each entry in infoList yields one itinerary
        // model keyed "<billNo>-1&<itinerary service item>".
        List<Object> travelInfos =
                JSON.parseObject(JSON.toJSONString(objectmap.get("travelInfo")), List.class);
        for (Object bill : travelInfos) {
            Map<String, Object> billMap = JSON.parseObject(JSON.toJSONString(bill), Map.class);
            // A missing field throws, which aborts the whole conversion, not just this bill. The
            // offending bill's JSON is logged and included in the error.
            if (null == billMap.get("billNo")) {
                logger.info("商旅集成，获取发票，发票数据缺失 billNo：{}", JSON.toJSONString(bill));
                throw new KDBizException(new ErrorCode("500", String.format(ResManager
                        .loadKDString("差旅壹号获取发票数据缺失billNo“%s”。", "TTripInvoiceReceiveInvoke_4", "fi-er-business",
                                new Object[0]), JSON.toJSONString(bill))), new Object[0]);
            }
            if (null == billMap.get("infoList")) {
                logger.info("商旅集成，获取发票，发票数据缺失 infoList：{}", JSON.toJSONString(bill));
                throw new KDBizException(new ErrorCode("500", String.format(
                        ResManager.loadKDString("差旅壹号获取发票数据缺失infoList。",
                                "TTripInvoiceReceiveInvoke_5", "fi-er-business", new Object[0]),
                        JSON.toJSONString(bill))), new Object[0]);
            }
            // billNo is read only after the null checks above, so toString cannot fail here.
            String billNo = billMap.get("billNo").toString();
            BigDecimal invoiceamount = BigDecimal.ZERO;
            List<Object> infoList =
                    JSON.parseObject(JSON.toJSONString(billMap.get("infoList")), List.class);
            for (Object info : infoList) {
                Map<String, Object> infoMap =
                        JSON.parseObject(JSON.toJSONString(info), Map.class);
                String businessCode = billNo + "-1";// 机票
                // ticketTotalMoney must have been parsed by fastjson as a BigDecimal for this cast
                // to succeed.
                invoiceamount = invoiceamount.add((BigDecimal) infoMap.get("ticketTotalMoney"));
                String invoicenum = ResManager
                        .loadKDString("行程单", "TTripInvoiceReceiveInvoke_0", "fi-er-business",
                                new Object[0]);
                String serviceitem = ResManager.loadKDString("机票行程单",
                        "TTripInvoiceReceiveInvoke_1", "fi-er-business", new Object[0]);

                InvoiceModel model = new InvoiceModel();
                model.setServer(supplier());
                model.setInvoiceamount(invoiceamount);//发票金额
                // The same string serves as both the customer sequence and the third-party invoice
                // id.
                model.setCustInvSequence(businessCode + "&" + serviceitem);//单号+服务项目
                model.setTrdInvoiceId(businessCode + "&" + serviceitem);//单号+服务项目
                model.setInvoicenum(invoicenum);

                invoiceDataList.add(model);
            }
        }
    }

    /**
     * get发票列表
     */
    private void getInvoiceInfo(Map<String, Object> objectmap, List<InvoiceModel> invoiceDataList) {
        // Walks bill → infoList → invoiceProjects and produces one model per project line. Each
        // invoice must have invoiceCode, invoiceNum and invoiceProjects, and each project must
        // have projectType, or the whole conversion throws.
        List<Object> invoiceInfos =
                JSON.parseObject(JSON.toJSONString(objectmap.get("invoiceInfo")), List.class);
        for (Object bill : invoiceInfos) {
            Map<String, Object> billMap = JSON.parseObject(JSON.toJSONString(bill), Map.class);
            if (null == billMap.get("billNo")) {
                logger.info("商旅集成，获取发票，发票数据缺失 billNo：{}", JSON.toJSONString(bill));
                throw new KDBizException(new ErrorCode("500", String.format(ResManager
                        .loadKDString("差旅壹号获取发票数据缺失billNo“%s”。", "TTripInvoiceReceiveInvoke_4", "fi-er-business",
                                new Object[0]), JSON.toJSONString(bill))), new Object[0]);
            }
            if (null == billMap.get("infoList")) {
                logger.info("商旅集成，获取发票，发票数据缺失 infoList：{}", JSON.toJSONString(bill));
                throw new KDBizException(new ErrorCode("500", String.format(
                        ResManager.loadKDString("差旅壹号获取发票数据缺失infoList。",
                                "TTripInvoiceReceiveInvoke_5", "fi-er-business", new Object[0]),
                        JSON.toJSONString(bill))), new Object[0]);
            }
            String billNo = billMap.get("billNo").toString();
            List<Object> infoList =
                    JSON.parseObject(JSON.toJSONString(billMap.get("infoList")), List.class);
            for (Object info : infoList) {
                Map<String, Object> infoMap =
                        JSON.parseObject(JSON.toJSONString(info), Map.class);
                if (null == infoMap.get("invoiceCode")) {
                    // The log and error message carry the whole bill's JSON, not only the invoice
                    // entry that lacks the field.
                    logger.info("商旅集成，获取发票，发票数据缺失 invoiceCode：{}", JSON.toJSONString(bill));
                    throw new KDBizException(new ErrorCode("500", String.format(ResManager
                            .loadKDString("差旅壹号获取发票数据缺失invoiceCode。", "TTripInvoiceReceiveInvoke_6",
                                    "fi-er-business", new Object[0]), JSON.toJSONString(bill))),
                            new Object[0]);
                }
                if (null == infoMap.get("invoiceNum")) {
                    logger.info("商旅集成，获取发票，发票数据缺失 invoiceNum：{}", JSON.toJSONString(bill));
                    throw new KDBizException(new ErrorCode("500", String.format(ResManager
                            .loadKDString("差旅壹号获取发票数据缺失invoiceNum。", "TTripInvoiceReceiveInvoke_7",
                                    "fi-er-business", new Object[0]), JSON.toJSONString(bill))),
                            new Object[0]);
                }
                if (null == infoMap.get("invoiceProjects")) {
                    logger.info("商旅集成，获取发票，发票数据缺失 invoiceProjects：{}", JSON.toJSONString(bill));
                    throw new KDBizException(new ErrorCode("500", String.format(ResManager
                            .loadKDString("差旅壹号获取发票数据缺失invoiceProjects。", "TTripInvoiceReceiveInvoke_8",
                                    "fi-er-business", new Object[0]), JSON.toJSONString(bill))),
                            new Object[0]);
                }
                String invoiceNum = infoMap.get("invoiceNum").toString();
                // Every project line of this invoice gets the same number and code.
                String invoiceCode = infoMap.get("invoiceCode").toString();

                List<Object> invoiceProjects = JSON.parseObject(
                        JSON.toJSONString(infoMap.get("invoiceProjects")), List.class);
                for (Object invoiceProject : invoiceProjects) {
                    Map<String, Object> invoiceProjectMap =
                            JSON.parseObject(JSON.toJSONString(invoiceProject), Map.class);
                    // taxRate arrives as a fraction and is stored as a percentage; for example,
                    // 0.06 × 100 gives 6.00. A missing rate becomes 0.
                    BigDecimal invoicetaxrate = ((BigDecimal) invoiceProjectMap.getOrDefault("taxRate", BigDecimal.ZERO))
                            .multiply(BigDecimal.valueOf(100L));
                    // The invoice amount is the pre-tax amount of the project line; tax is stored
                    // separately.
                    BigDecimal invoiceamount = (BigDecimal) invoiceProjectMap.get("amountWithOutTax");
                    BigDecimal taxAmount = (BigDecimal) invoiceProjectMap.get("taxAmount");
                    if (null == invoiceProjectMap.get("projectType")) {
                        logger.info("商旅集成，获取发票，发票数据缺失 projectType：{}", JSON.toJSONString(bill));
                        throw new KDBizException(new ErrorCode("500", String.format(ResManager
                                .loadKDString("差旅壹号获取发票数据缺失projectType。", "TTripInvoiceReceiveInvoke_9",
                                        "fi-er-business", new Object[0]), JSON.toJSONString(bill))),
                                new Object[0]);
                    }
                    // This unboxing cast needs fastjson to have parsed projectType as an Integer.
                    int projectType = (int) invoiceProjectMap.get("projectType");
                    // The service item comes from the projectType mapping. An unmapped type gives
                    // null, which ends up in the key as "&null".
                    String serviceitem = TTripPropMapping.getProjectTypeRelateServiceitemMap()
                            .get(String.valueOf(projectType));
                    String businessCode = billNo;
                    // Suffixes by projectType: 0, 1 and 7 get "-1"; 4 and 8 get "-3"; 5 gets "-6";
                    // any other type keeps the bare billNo. For example, bill "B1" with type 4
                    // gives "B1-3". The three tests exclude each other, so at most one suffix is
                    // added.
                    if (projectType == 0 || projectType == 1 || projectType == 7) {
                        businessCode = businessCode + "-1";// 机票
                    }
                    if (projectType == 4 || projectType == 8) {
                        businessCode = businessCode + "-3";
                    }
                    if (projectType == 5) {
                        businessCode = businessCode + "-6";
                    }
                    InvoiceModel model = new InvoiceModel();
                    model.setServer(supplier());
                    model.setInvoiceamount(invoiceamount);//发票金额
                    model.setTaxamount(taxAmount);
                    model.setInvoicetaxrate(invoicetaxrate);
                    model.setCustInvSequence(businessCode + "&" + serviceitem);//单号+服务项目
                    model.setTrdInvoiceId(businessCode + "&" + serviceitem);//单号+服务项目
                    model.setInvoicenum(invoiceNum);
                    model.setInvoicecode(invoiceCode);

                    invoiceDataList.add(model);
                }
            }
        }
    }

    /**
     * receive发票Info
     */
    private Object receiveInvoice(Object value) {
        // Each element is one pushed record with businessCode, imageType and an imageInfo list.
        // Itinerary images give one model per image, and invoice images give one model per project
        // line.
        List<Object> objects = (List<Object>) value;
        int length = objects.size();
        List<InvoiceModel> invoiceDataList = Lists.newArrayListWithExpectedSize(length);

        for (int i = 0; i < length; i++) {
            // The casts require each record, its imageInfo list and its entries to be HashMap and
            // ArrayList instances.
            HashMap<String, Object> invoiceDetailMap = (HashMap<String, Object>) objects.get(i);
            BigDecimal invoiceamount = BigDecimal.ZERO;
            String imageType = (String) invoiceDetailMap.get("imageType");
            // Remembers where this record's models begin, so the extension hook below touches only
            // the models created from this record.
            int firstModelIndex = invoiceDataList.size();
            List imageInfoList = (ArrayList) invoiceDetailMap.get("imageInfo");

            for (int imageInfoIndex = 0; imageInfoIndex < imageInfoList.size(); imageInfoIndex++) {
                HashMap<String, Object> imageInfo = (HashMap<String, Object>) imageInfoList
                        .get(imageInfoIndex);
                // Itinerary records use the same key form as getTravelInfo: businessCode plus "-1"
                // and the itinerary service item.
                if (StringUtils.endsWithIgnoreCase(imageType, TRAVEL_ITINERARY)) {
                    String businessCode =
                            invoiceDetailMap.get("businessCode") + "-1";// 机票
                    // totalMoney must be a BigDecimal for this cast to succeed.
                    invoiceamount = invoiceamount.add((BigDecimal) imageInfo.get("totalMoney"));
                    String invoicenum = ResManager
                            .loadKDString("行程单", "TTripInvoiceReceiveInvoke_0", "fi-er-business",
                                    new Object[0]);
                    String serviceitem = ResManager.loadKDString("机票行程单",
                            "TTripInvoiceReceiveInvoke_1", "fi-er-business", new Object[0]);

                    InvoiceModel model = new InvoiceModel();
                    model.setServer(supplier());
                    model.setInvoiceamount(invoiceamount);//发票金额
                    model.setCustInvSequence(businessCode + "&" + serviceitem);//单号+服务项目
                    model.setTrdInvoiceId(businessCode + "&" + serviceitem);//单号+服务项目
                    model.setInvoicenum(invoicenum);

                    invoiceDataList.add(model);

                } else if (StringUtils.endsWithIgnoreCase(imageType, INVOICE)) {
                    // Invoice records mirror getInvoiceInfo but read invoiceNum and invoiceCode
                    // directly from each image entry.
                    List invoiceProjectList = (ArrayList) imageInfo.get("invoiceProjects");
                    String invoicenum = (String) imageInfo.get("invoiceNum");// 发票号
                    String invoiceCode = (String) imageInfo.get("invoiceCode");// 发票代码

                    // Every image except the last gets a trailing comma on its number and code.
                    // With two images, the first is stored as "123," and the last as "456".
                    if (imageInfoIndex < imageInfoList.size() - 1) {
                        invoicenum = invoicenum + ",";
                        invoiceCode = invoiceCode + ",";
                    }
                    for (int invoiceProjectIndex =
                         0; invoiceProjectIndex < invoiceProjectList.size(); invoiceProjectIndex++) {
                        // businessCode starts from the detail's businessCode and gets a suffix by
                        // projectType, as in getInvoiceInfo.
                        String businessCode = String.valueOf(invoiceDetailMap.get("businessCode"));
                        HashMap<String, Object> invoiceProjectMap =
                                (HashMap<String, Object>) invoiceProjectList.get(invoiceProjectIndex);
                        BigDecimal invoicetaxrate =
                                ((BigDecimal) invoiceProjectMap.getOrDefault("taxRate", BigDecimal.ZERO)).multiply(BigDecimal.valueOf(100L));
                        // For invoice images, the amount is reassigned from each project line, not
                        // added up.
                        invoiceamount = (BigDecimal) invoiceProjectMap.get("amountWithOutTax");
                        BigDecimal taxAmount = (BigDecimal) invoiceProjectMap.get("taxAmount");
                        // There is no null check on projectType here, unlike getInvoiceInfo;
                        // unboxing fails if it is absent.
                        int projectType = (int) invoiceProjectMap.get("projectType");
                        String serviceitem = TTripPropMapping.getProjectTypeRelateServiceitemMap()
                                .get(String.valueOf(projectType));
                        if (projectType == 0 || projectType == 1 || projectType == 7) {
                            businessCode = businessCode + "-1";// 机票
                        }
                        if (projectType == 4 || projectType == 8) {
                            businessCode = businessCode + "-3";
                        }
                        if (projectType == 5) {
                            businessCode = businessCode + "-6";
                        }
                        InvoiceModel model = new InvoiceModel();
                        model.setServer(supplier());
                        model.setInvoiceamount(invoiceamount);//发票金额
                        model.setTaxamount(taxAmount);
                        model.setInvoicetaxrate(invoicetaxrate);
                        model.setCustInvSequence(businessCode + "&" + serviceitem);//单号+服务项目
                        model.setTrdInvoiceId(businessCode + "&" + serviceitem);//单号+服务项目
                        model.setInvoicenum(invoicenum);
                        model.setInvoicecode(invoiceCode);

                        invoiceDataList.add(model);
                    }
                }
            }

            // Each model from this record gets its own call to the extension hook, together with
            // the record serialized to a JSONObject.
            for (int modelIndex = firstModelIndex; modelIndex < invoiceDataList.size(); modelIndex++) {
                handleInvoiceReceiveExtConvert(invoiceDataList.get(modelIndex),
                        JSON.parseObject(JSON.toJSONString(invoiceDetailMap)));
            }
        }

        return invoiceDataList;
    }

}
