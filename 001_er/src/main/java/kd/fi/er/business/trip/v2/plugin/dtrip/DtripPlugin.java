/*
 * Resolves individual field values for a travel-supplier sync driven by field mappings. Every
 * public method takes the shared mapping context map and a TripSyncLogParam and returns one value
 * to send or store. The context keys read here are "params", "jsonfield", "jsonvalue",
 * "billfield", "billValue", "bill" and "dynamicObject". On failure most methods set status "B" and
 * a message on the TripSyncLogParam and return null or an empty string. Paging state lives in the
 * application cache under keys derived from the trace index, and geocoding results live in
 * ActionLocalCache. Some resolvers read fields that earlier resolvers wrote onto the row being
 * filled, so mapping order matters.
 */
package kd.fi.er.business.trip.v2.plugin.dtrip;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.url.UrlService;
import kd.fi.er.business.common.MapEnum;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.model.TripReqbillModel;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.didi.systemexternal.DiDiTripCarRegulationUtil;
import kd.fi.er.business.trip.supplier.meituan.utils.AesUtil;
import kd.fi.er.business.trip.util.TripCityUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.trip.util.TripSyncDataMappingUtil;
import kd.fi.er.business.trip.v2.plugin.BizInfoPlugin;
import kd.fi.er.business.trip.v2.plugin.UserPlugin;
import kd.fi.er.business.trip.v2.plugin.req.ReqBillPlugin;
import kd.fi.er.business.trip.v2.server.dtrip.utils.DtripDistributionUtils;
import kd.fi.er.business.tripstd.service.IErTripStdService;
import kd.fi.er.business.tripstd.service.imp.ErTripStdServiceImp;
import kd.fi.er.business.utils.ActionLocalCache;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.utils.MD5;
import kd.fi.er.formplugin.web.tripstandard.util.TripStandardUtils;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Stateless apart from the logger. Callers can use the shared instance from getInstance, and
 * methods that need the request bill or current user load them per call through the other plugins.
 */
public class DtripPlugin {
    private static final Log logger = LogFactory.getLog(DtripPlugin.class);
    /**
     * Region name for cached geocoding lookups. The class-name prefix keeps it apart from other
     * regions in ActionLocalCache, and getLat and getLng share this region so one lookup can serve
     * both.
     */
    public static final String	ADDRESS_CITY_LAT_LNG			= DtripPlugin.class.getName() + ".ADDRESS_CITY_LAT_LNG";

    /**
     * Holder idiom: the JVM initialises this nested class on the first getInstance call, which
     * creates the singleton exactly once and without explicit locking.
     */
    private static class loadClass {
        private static DtripPlugin service = new DtripPlugin();
    }

    public static DtripPlugin getInstance() {
        return loadClass.service;
    }

    /**
     * Reads a paging cursor from the app cache under mapping number, "_", trace id, bill_id and
     * operationtype, with no separator between the last three; e.g. number "M1", trace "T", bill
     * "100", type "2" gives key "M1_T1002". "9999" comes back only when the mapping or params are
     * missing, and a cache miss or blank value returns null.
     */
    public Object getLastId(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        DynamicObject fieldmapping = TripCommonUtil.getFieldmap(map, tripSyncLogParam);
        String last_id = "9999";
        if (null == fieldmapping) return last_id;
        Map<String, Object> params = (Map<String, Object>) map.get("params");
        if (null == params) return last_id;

        String lastidkey = fieldmapping.getString("number") + "_" + tripSyncLogParam.getTraceid() + params.get("bill_id") + params.get("operationtype");
        last_id = ErCommonUtils.getKeyValueFromAppCache(lastidkey, String.class);

        if (StringUtils.isNotBlank(last_id)) {
            return last_id;
        }
        return null;
    }

    /**
     * Advances a paging offset shared across calls for the same trace index. With an empty cache
     * the first call stores and returns 0. Later calls add the cached length, defaulting to 100,
     * so the sequence is 0, 100, 200. Each call writes the new offset back, so every call moves
     * the window forward.
     */
    public Object getOffset(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        String index = TripCommonUtil.getTraceidIndex(map, tripSyncLogParam);
        Integer offsetIndex = 0;
        String offsetKey = index + "_offset";
        String lengthKey = index + "_length";
        String offsetcache = ErCommonUtils.getKeyValueFromAppCache(offsetKey, String.class);
        String lengthcache = ErCommonUtils.getKeyValueFromAppCache(lengthKey, String.class);
        Integer lengthIndex = 100;
        if (StringUtils.isNotBlank(lengthcache)) {
            lengthIndex = Integer.parseInt(lengthcache);
        }
        if (StringUtils.isNotBlank(offsetcache)) {
            offsetIndex = Integer.parseInt(offsetcache) + lengthIndex;
        }
        ErCommonUtils.putKeyValueToAppCache(offsetKey, offsetIndex);
        return offsetIndex;
    }

    /**
     * Always returns 100. It rewrites the length key only when a value is already cached, so an
     * empty cache stays empty and getOffset falls back to its own default of 100.
     */
    public Object putLength(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        String index = TripCommonUtil.getTraceidIndex(map, tripSyncLogParam);
        Integer lengthIndex = 100;
        String lengthKey = index + "_length";
        String lengthcache = ErCommonUtils.getKeyValueFromAppCache(lengthKey, String.class);
        if (StringUtils.isNotBlank(lengthcache)) {
            ErCommonUtils.putKeyValueToAppCache(lengthKey, lengthIndex);
        }
        return lengthIndex;
    }

    /**
     * Prefers the trimmed params value named by jsonfield. When that is blank, it scans the
     * checkMapping rows instead.
     */
    public Object getBillId(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        logger.info(tripSyncLogParam.getTraceid());
        Map<String, Object> params = (Map<String, Object>) map.get("params");
        if (null == params) return "";

        DynamicObject fieldmapping = TripCommonUtil.getFieldmap(map, tripSyncLogParam);
        if (null == fieldmapping) {
            logger.info("字段映射未配置。");
            tripSyncLogParam.setStatus("B");
            tripSyncLogParam.setMessage(ResManager.loadKDString("字段映射未配置。", "AbstractPushInvoke_01", "fi-er-business"));
            return "";
        }

        if (null == map.get("jsonfield")) {
            logger.info("查询条件 jsonfield 为空。");
            tripSyncLogParam.setStatus("B");
            tripSyncLogParam.setMessage(ResManager.loadKDString("查询条件 jsonfield 的值为空。", "ParamsPlugin_02", "fi-er-business"));
            return "";
        }

        // Fallback path: every checkMapping value whose operationtype equals params' operationtype
        // overwrites bill_id, so the last match in iteration order wins. params must hold
        // operationtype here, because equals is called on it. For example, billnum "A123-2" yields
        // "A123". No match yields an empty string.
        if (null == params.get(map.get("jsonfield").toString()) || params.get(map.get("jsonfield").toString()).toString().trim().isEmpty()) {
            if (!params.containsKey("checkMapping") || null == params.get("checkMapping")) return "";

            Map<String, Object> checkMapping = (Map<String, Object>) params.get("checkMapping");
            if (null == checkMapping) return "";
            String bill_id = "";
            Iterator<Object> iterator = checkMapping.values().iterator();
            while (iterator.hasNext()) {
                DynamicObject o = (DynamicObject) iterator.next();
                if (params.get("operationtype").equals(o.getString("operationtype"))) {
                    bill_id = o.getString("billnum").split("-")[0];
                }
            }
            return bill_id;
        }
        return params.get(map.get("jsonfield").toString()).toString().trim();
    }

    /**
     * Builds a composite key from jsonvalue and the operationtype already set on the row being
     * filled; e.g. "B77" and "3" give "B77-3". The operationtype mapping must run first, or the
     * log gets status "B". With no row object in the context the method returns null, while
     * failures return an empty string.
     */
    public Object getBillIdByJsonValue(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        logger.info(tripSyncLogParam.getTraceid());
        Map<String, Object> params = (Map<String, Object>) map.get("params");
        if (null == params) return "";

        DynamicObject fieldmapping = TripCommonUtil.getFieldmap(map, tripSyncLogParam);
        if (null == fieldmapping) {
            logger.info("字段映射未配置。");
            tripSyncLogParam.setStatus("B");
            tripSyncLogParam.setMessage(ResManager.loadKDString("字段映射未配置。", "AbstractPushInvoke_01", "fi-er-business"));
            return "";
        }
        if (null == map.get("jsonvalue") || map.get("jsonvalue").toString().trim().isEmpty()) {
            return "";
        }

        String jsonvalue = map.get("jsonvalue").toString().trim();
        if (map.containsKey("dynamicObject") && null != map.get("dynamicObject")) {
            DynamicObject dynamicObject = (DynamicObject) map.get("dynamicObject");
            if (null == dynamicObject) return "";
            if (dynamicObject.containsProperty("operationtype") && null != dynamicObject.getString("operationtype")) {
                return jsonvalue + "-" + dynamicObject.getString("operationtype");
            }
            tripSyncLogParam.setStatus("B");
            String msg = ResManager.loadKDString("字段映射，业务类型为空或者未提前获取，请检查字段映射【业务类型】，并保证在【结算批次号】前面执行。", "DtripPlugin_01", "fi-er-business");
            tripSyncLogParam.setMessage(msg);
            return "";
        }
        return null;
    }

    /**
     * When the config flag ttrip_period_value is on, which is its default, the jsonvalue is
     * converted to a Date and returned. Otherwise the period comes from a happenddate placed in
     * params earlier, and null is logged when that is absent.
     */
    public Object getHappenddate(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        if (null == map.get("jsonvalue")) return null;
        String happenddate = map.getOrDefault("jsonvalue", 0).toString();
        Date date = TripCommonUtil.convertToDate(happenddate);
        if (TripSyncConfigUtil.getBoolean("ttrip_period_value", Boolean.TRUE)) return date;
        Map<String, Object> params = (Map<String, Object>) map.get("params");
        if (null == params) return null;
        if (params.containsKey("happenddate") && null != params.get("happenddate")) {
            return params.get("happenddate");
        }
        logger.info("月结账单未获取，未获取到账期。");
        return null;
    }

    /**
     * beginDate in params must be a java.util.Date. It is formatted as yyyy-MM-dd, and a missing
     * value marks the log "B".
     */
    public Object getPeriodStart(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        Map<String, Object> params = (Map<String, Object>) map.get("params");
        if (null == params) return null;
        Object beginDate = params.get("beginDate");
        if (beginDate == null) {
            tripSyncLogParam.setStatus("B");
            tripSyncLogParam.setMessage(ResManager.loadKDString("滴滴，获取月结账单接口，结算周期获取为空。", "DtripPlugin_03", "fi-er-business"));
            return null;
        }
        return TripCommonUtil.date2TimeStamp((Date) beginDate, "yyyy-MM-dd");
    }

    /**
     * Mirror of getPeriodStart for endDate, with the same format and the same failure message.
     */
    public Object getPeriodEnd(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        Map<String, Object> params = (Map<String, Object>) map.get("params");
        if (null == params) return null;
        Object endDate = params.get("endDate");
        if (endDate == null) {
            tripSyncLogParam.setStatus("B");
            tripSyncLogParam.setMessage(ResManager.loadKDString("滴滴，获取月结账单接口，结算周期获取为空。", "DtripPlugin_03", "fi-er-business"));
            return null;
        }
        return TripCommonUtil.date2TimeStamp((Date) endDate, "yyyy-MM-dd");
    }

    /**
     * Joins both period ends as "yyyy-MM-dd~yyyy-MM-dd". If either date is missing, the log is
     * marked "B" and null is returned.
     */
    public Object getPaymentPeriod(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        Map<String, Object> params = (Map<String, Object>) map.get("params");
        if (null == params) return null;
        Object beginDate = params.get("beginDate");
        Object endDate = params.get("endDate");
        if (beginDate != null && endDate != null) {
            String beginDateStr = TripCommonUtil.date2TimeStamp((Date) beginDate, "yyyy-MM-dd");
            String endDateStr = TripCommonUtil.date2TimeStamp((Date) endDate, "yyyy-MM-dd");
            return beginDateStr + "~" + endDateStr;
        }
        tripSyncLogParam.setStatus("B");
        tripSyncLogParam.setMessage(ResManager.loadKDString("滴滴，获取月结账单接口，结算周期获取为空。", "DtripPlugin_03", "fi-er-business"));
        return null;
    }

    /**
     * Serves two mapped fields with one resolver. When billfield is "billno", it returns the
     * billnum already written on the row, so the billnum mapping must run earlier. For any other
     * field it returns jsonvalue joined to the row's operationtype by "-". Without a row object
     * the raw jsonvalue is passed through.
     */
    public Object getBillNum(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        if (map == null) {
            return null;
        }
        if (map.containsKey("jsonvalue")) {
            Object jsonValue = map.get("jsonvalue");
            Object billField = map.get("billfield");
            DynamicObject dynamicObject = (DynamicObject) map.get("dynamicObject");
            if (null == dynamicObject) return jsonValue;
            // 处理bill
            if (billField != null && "billno".equals(billField.toString())) {
                String billnum = dynamicObject.getString("billnum");
                if (StringUtils.isBlank(billnum)) {
                    tripSyncLogParam.setStatus("B");
                    tripSyncLogParam.setMessage(ResManager.loadKDString("滴滴，获取月结账单接口，billnum字段需要在billno之前获取。", "DtripPlugin_04", "fi-er-business"));
                    return null;
                }
                return billnum;
            }
            // 处理subbill
            else {
                if (jsonValue != null && StringUtils.isNotBlank(dynamicObject.getString("operationtype"))) {
                    return jsonValue + "-" + dynamicObject.get("operationtype");
                }
            }
        }
        return null;
    }

    /**
     * A params value under jsonfield takes precedence. Otherwise the request bill is loaded
     * through ReqBillPlugin and only the first trip entry's start date is used, formatted
     * yyyy-MM-dd. params must be present in the context.
     */
    public Object getReqStartDate(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        Map<String, Object> params = (Map<String, Object>) map.get("params");
        Object o = params.get(map.getOrDefault("jsonfield", ""));
        if (o != null) {
            return o;
        }
        ReqBillPlugin reqBillPlugin = new ReqBillPlugin();
        Object req = reqBillPlugin.getBillById(map, tripSyncLogParam);
        if (null != req && req instanceof DynamicObject) {
            DynamicObject reqBill = (DynamicObject) req;
            if (reqBill.getDynamicObjectCollection("tripentry").isEmpty()) {
                tripSyncLogParam.setStatus("B");
                tripSyncLogParam.setMessage("applybill is null");
                return null;
            }
            DynamicObject tripEntry = reqBill.getDynamicObjectCollection("tripentry").get(0);
            return TripCommonUtil.date2TimeStamp(tripEntry.getDate("startdate"), "yyyy-MM-dd");
        } else {
            tripSyncLogParam.setStatus("B");
            tripSyncLogParam.setMessage("applybill is null");
            return null;
        }
    }

    /**
     * Same lookup order as getReqStartDate, but it reads enddate of the first trip entry.
     */
    public Object getReqEndDate(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        Map<String, Object> params = (Map<String, Object>) map.get("params");
        Object o = params.get(map.getOrDefault("jsonfield", ""));
        if (o != null) {
            return o;
        }
        ReqBillPlugin reqBillPlugin = new ReqBillPlugin();
        Object req = reqBillPlugin.getBillById(map, tripSyncLogParam);
        if (null != req && req instanceof DynamicObject) {
            DynamicObject reqBill = (DynamicObject) req;
            if (reqBill.getDynamicObjectCollection("tripentry").isEmpty()) {
                tripSyncLogParam.setStatus("B");
                tripSyncLogParam.setMessage("applybill is null");
                return null;
            }
            DynamicObject tripEntry = reqBill.getDynamicObjectCollection("tripentry").get(0);
            return TripCommonUtil.date2TimeStamp(tripEntry.getDate("enddate"), "yyyy-MM-dd");
        } else {
            tripSyncLogParam.setStatus("B");
            tripSyncLogParam.setMessage("applybill is null");
            return null;
        }
    }

    /**
     * Maps the first trip entry's destination to the supplier city code stored in the er_city
     * field didicityid, loaded from the cache by primary key.
     */
    public Object getReqCity(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        ReqBillPlugin reqBillPlugin = new ReqBillPlugin();
        Object req = reqBillPlugin.getBillById(map, tripSyncLogParam);
        if (null != req && req instanceof DynamicObject) {
            DynamicObject reqBill = (DynamicObject) req;
            if (reqBill.getDynamicObjectCollection("tripentry").isEmpty()) {
                tripSyncLogParam.setStatus("B");
                tripSyncLogParam.setMessage("applybill is null");
                return null;
            }
            DynamicObject tripEntry = reqBill.getDynamicObjectCollection("tripentry").get(0);
            Long toId = ErCommonUtils.getPk(tripEntry.get("to"));
            DynamicObject tripcity = BusinessDataServiceHelper.loadSingleFromCache("er_city", "didicityid", new QFilter[]{new QFilter("id", "=", toId)});
            return tripcity.getString("didicityid");
        } else {
            tripSyncLogParam.setStatus("B");
            tripSyncLogParam.setMessage("applybill is null");
            return null;
        }
    }

    /**
     * Returns the current user's accommodation standard for the destination of the first trip
     * entry. An explicit params value wins. The default of BigDecimal 1 is returned as a
     * BigDecimal on the error branches and as the string "1" on the normal path.
     */
    public Object getCurrentUserHotelStd(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        Map<String, Object> params = (Map<String, Object>) map.get("params");
        Object o = params.get(map.getOrDefault("jsonfield", ""));
        if (o != null) {
            return o;
        }

        ReqBillPlugin reqBillPlugin = new ReqBillPlugin();
        BigDecimal standardamount = BigDecimal.ONE;
        Object req = reqBillPlugin.getBillById(map, tripSyncLogParam);
        if (null != req && req instanceof DynamicObject) {
            DynamicObject reqBill = (DynamicObject) req;
            DynamicObject currency = reqBill.getDynamicObject("currency");
            DynamicObject tripEntry = reqBill.getDynamicObjectCollection("tripentry").get(0);
            Long toId = ErCommonUtils.getPk(tripEntry.get("to"));
            if (null == toId) {
                tripSyncLogParam.setStatus("B");
                tripSyncLogParam.setMessage("toId is null");
                return standardamount;
            }
            IErTripStdService tripStdService = new ErTripStdServiceImp();
            Long companyId = TripStandardUtils.getCurrentUserCompanyId();
            // Standards are fetched for the current user and the current user's company, not the
            // bill's applier.
            DynamicObject[] accStdDyns = tripStdService.getAccmodationStdByUserId(RequestContext.get().getCurrUserId(), companyId);
            if (accStdDyns != null) {
                for (DynamicObject accStdDyn : accStdDyns) {
                    DynamicObjectCollection entrys = accStdDyn.getDynamicObjectCollection("entryentity");
                    for (DynamicObject entry : entrys) {
                        DynamicObject tripstandardtype = entry.getDynamicObject("tripstandardtype");
                        // Only entries whose standard type attribute equals "5" take part, and
                        // only if their area lists the destination city and their currency matches
                        // the bill currency.
                        if (!"5".equals(tripstandardtype.getString("attribute"))) continue;
                        DynamicObject triparea = entry.getDynamicObject("triparea");
                        DynamicObjectCollection citysf7 = triparea.getDynamicObjectCollection("citysf7");

                        if (citysf7.isEmpty()) continue;
                        Boolean isCityMatch = false;
                        for (DynamicObject city : citysf7) {
                            if (toId.equals(ErCommonUtils.getPk(city.getDynamicObject("fbasedataid")))) {
                                isCityMatch = true;
                                break;
                            }
                        }
                        if (!isCityMatch) continue;
                        DynamicObject entrycurrency = entry.getDynamicObject("currency");
                        if (Objects.equals(ErCommonUtils.getPk(currency), ErCommonUtils.getPk(entrycurrency))) {
                            standardamount = entry.getBigDecimal("standardamount");
                            // This break leaves only the current standard's entries; later
                            // standards are still scanned, so a match in a later standard
                            // overrides an earlier one.
                            break;
                        }
                    }
                }
            }
            // Truncates toward zero before converting; e.g. 450.80 becomes "450".
            return standardamount.setScale(0, RoundingMode.DOWN).toString();
        } else {
            tripSyncLogParam.setStatus("B");
            tripSyncLogParam.setMessage("applybill is null");
            return standardamount;
        }
    }

    /**
     * Parses the daily_rates JSON text and maps each element to biz_date and tax_price, taken from
     * date and customer_price, keeping the array order.
     */
    public Object getPriceJson(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        Map<String, Object> params = (Map<String, Object>) map.get("params");
        if (null == params || null == params.get("daily_rates")) {
            return null;
        }
        JSONArray dailyRates = JSON.parseArray(params.get("daily_rates").toString());
        List<Map<String, String>> list = new ArrayList<>(8);
        for (Object dailyRate : dailyRates) {
            JSONObject json = (JSONObject) dailyRate;
            String date = json.getString("date");
            Map<String, String> pricemap = new HashMap<>(2);
            String customer_price = json.getString("customer_price");
            pricemap.put("biz_date", date);
            pricemap.put("tax_price", customer_price);
            list.add(pricemap);
        }
        return list;
    }

    /**
     * Sums customer_price over all daily rates with BigDecimal, so no rounding happens; e.g. "300"
     * and "280.5" give 580.5. An empty array gives zero.
     */
    public Object getTotalPrice(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        Map<String, Object> params = (Map<String, Object>) map.get("params");
        if (null == params || null == params.get("daily_rates")) {
            return null;
        }
        JSONArray dailyRates = JSON.parseArray(params.get("daily_rates").toString());
        BigDecimal total = BigDecimal.ZERO;
        for (Object dailyRate : dailyRates) {
            JSONObject json = (JSONObject) dailyRate;
            String customer_price = json.getString("customer_price");
            total = total.add(new BigDecimal(customer_price));
        }
        return total;
    }

    /**
     * params is only checked for presence. The count comes from billValue and is returned as a
     * Long when NumberUtils accepts the text, otherwise null.
     */
    public Object getRoomCount(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        if (null == map.get("params")) {
            return null;
        }
        Map<String, Object> params = (Map<String, Object>) map.get("params");
        Object o = map.get("billValue");
        if (o == null) return null;
        if (NumberUtils.isParsable(o.toString())) {
            return Long.parseLong(o.toString());
        }
        return null;
    }

    /**
     * Appends a fixed " 18:00" to the date found under req_json.date in params. Failing that, it
     * appends it to the request start date, which may itself come from the request bill.
     */
    public Object getArrivalTime(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        Map<String, Object> params = (Map<String, Object>) map.get("params");
        Object o = params.get("req_json.date");
        if (o != null) return o + " 18:00";
        Object reqStartDate = this.getReqStartDate(map, tripSyncLogParam);
        if (reqStartDate == null) {
            return null;
        } else {
            return reqStartDate.toString() + " 18:00";
        }
    }

    /**
     * Request number is a fixed four-letter prefix plus 18 random letters and digits, 22
     * characters in all. Nothing here checks for collisions.
     */
    public Object getRequestNo(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        return "DIDI" + RandomStringUtils.random(18, true, true);
    }

    /**
     * Builds exactly one room, numbered 1, holding one guest whose name and phone come from the
     * current user through UserPlugin.
     */
    public Object getOrderRooms(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        List<Map<String, Object>> list = new ArrayList<>(1);
        Map<String, Object> room = new HashMap<>(1);
        room.put("room_no", 1);

        List<Map<String, String>> guests = new ArrayList<>(1);
        Map<String, String> guest = new HashMap<>(1);
        UserPlugin userPlugin = new UserPlugin();

        guest.put("name", userPlugin.getCurrentUserName(map, tripSyncLogParam));
        guest.put("phone", userPlugin.getCurrentUserPhone(map, tripSyncLogParam));
        guests.add(guest);
        room.put("guests", guests);
        list.add(room);
        return list;
    }

    /**
     * Same parsing as getPriceJson, except each night is emitted with the key price instead of
     * tax_price.
     */
    public Object getNightPrices(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        Map<String, Object> params = (Map<String, Object>) map.get("params");
        if (null == params || null == params.get("daily_rates")) {
            return null;
        }
        JSONArray dailyRates = JSON.parseArray(params.get("daily_rates").toString());
        List<Map<String, String>> list = new ArrayList<>(8);
        for (Object dailyRate : dailyRates) {
            JSONObject json = (JSONObject) dailyRate;
            String date = json.getString("date");
            Map<String, String> pricemap = new HashMap<>(2);
            String customer_price = json.getString("customer_price");
            pricemap.put("biz_date", date);
            pricemap.put("price", customer_price);
            list.add(pricemap);
        }
        return list;
    }

    /**
     * Geocodes the landmark within the localized name of the first trip entry's destination city
     * and returns the latitude as a string.
     */
    public Object getLat(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        Map<String, Object> params = (Map<String, Object>) map.get("params");
        if(null == params || null == params.get("landmark") || params.get("landmark").toString().trim().isEmpty()) {
            return null;
        }
        String landmark = params.get("landmark").toString();
        ReqBillPlugin reqBillPlugin = new ReqBillPlugin();
        Object req = reqBillPlugin.getBillById(map, tripSyncLogParam);
        if (null != req && req instanceof DynamicObject) {
            DynamicObject reqBill = (DynamicObject) req;
            DynamicObject tripEntry = reqBill.getDynamicObjectCollection("tripentry").get(0);
            String city = tripEntry.getDynamicObject("to").getLocaleString("name").getLocaleValue();
            // The cache key is the MD5 of landmark plus city, so getLat and getLng for the same
            // pair share one geocoder call within the cache's scope. The supplier runs only on a
            // miss.
            JSONObject location = ActionLocalCache.get().get(ADDRESS_CITY_LAT_LNG, MD5.getMD5Sign(landmark + city), () -> {
                String geocoder = MapEnum.BAIDU.geocoder(landmark, city);
                logger.info("baidu result : {}" , geocoder);
                if (null == geocoder) {
                    logger.info("jsonObject is null");
                    return null;
                }
                JSONObject jsonObject = JSON.parseObject(geocoder);
                // A response counts only when it parses, has status "0" and carries a result.
                // Otherwise null is returned and the caller yields null.
                if (null == jsonObject || !"0".equals(jsonObject.getString("status")) || null == jsonObject.get("result")) {
                    logger.info("jsonObject {}", jsonObject);
                    return null;
                }
                JSONObject result = jsonObject.getJSONObject("result");
                return result.getJSONObject("location");
            });
            return null == location ? null : location.getString("lat");
        } else {
            tripSyncLogParam.setStatus("B");
            tripSyncLogParam.setMessage("applybill is null");
            return null;
        }
    }

    /**
     * Counterpart of getLat that returns the longitude. The loader is the same except that it does
     * not log the raw geocoder response.
     */
    public Object getLng(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        Map<String, Object> params = (Map<String, Object>) map.get("params");
        if(null == params || null == params.get("landmark") || params.get("landmark").toString().trim().isEmpty()) {
            return null;
        }
        String landmark = params.get("landmark").toString();
        ReqBillPlugin reqBillPlugin = new ReqBillPlugin();
        Object req = reqBillPlugin.getBillById(map, tripSyncLogParam);
        if (null != req && req instanceof DynamicObject) {
            DynamicObject reqBill = (DynamicObject) req;
            DynamicObject tripEntry = reqBill.getDynamicObjectCollection("tripentry").get(0);
            String city = tripEntry.getDynamicObject("to").getLocaleString("name").getLocaleValue();
            JSONObject location = ActionLocalCache.get().get(ADDRESS_CITY_LAT_LNG, MD5.getMD5Sign(landmark + city), () -> {
                String geocoder = MapEnum.BAIDU.geocoder(landmark, city);
                if (null == geocoder) {
                    logger.info("jsonObject is null");
                    return null;
                }
                JSONObject jsonObject = JSON.parseObject(geocoder);
                if (null == jsonObject || !"0".equals(jsonObject.getString("status")) || null == jsonObject.get("result")) {
                    logger.info("jsonObject {}", jsonObject);
                    return null;
                }
                JSONObject result = jsonObject.getJSONObject("result");
                return result.getJSONObject("location");
            });
            return null == location ? null : location.getString("lng");
        } else {
            tripSyncLogParam.setStatus("B");
            tripSyncLogParam.setMessage("applybill is null");
            return null;
        }
    }

    /**
     * Finds a usable car regulation for the user whose phone is in billValue. It queries the
     * supplier through the "D_Regulation" distribution mapping and returns the first regulation id
     * that is also stored locally, enabled and has an approval type other than "0". Each empty
     * step marks the log "B" with the bill number.
     */
    public Object getUserRegulation(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        Object billValue = map.get("billValue");
        DynamicObject req = (DynamicObject) map.get("bill");
        if (null == req) return null;
        Map<String, Object> params = new HashMap<>(1);
        params.put("phone", billValue);
        Map<String, Object> result = DtripDistributionUtils.getFieldMapResult(params, "D_Regulation");
        //解析结果
        if (result == null || result.size() == 0) {
            tripSyncLogParam.setMessage(String.format(ResManager.loadKDString("商旅集成，出差单号：%s，获取出差用车制度为空，请检查配置!", "DiDiTripReqBillInvoke_1", "fi-er-business"), req.getString("billno")));
            tripSyncLogParam.setStatus("B");
            return null;
        }
        JSONObject data = (JSONObject) result.get("data");
        JSONArray regulationIds = new JSONArray(8);
        if (Integer.parseInt(String.valueOf(data.get("errno"))) == 0) {
            JSONObject userInfoMap = (JSONObject) data.get("data");
            JSONArray records = (JSONArray) userInfoMap.get("records");
            // Regulation ids are read only when the query returns errno 0 and exactly one matching
            // user. Zero or several users leave the list empty and lead to the failure message.
            int total = (Integer) userInfoMap.get("total");
            if (total == 1) {
                JSONObject didiUser = (JSONObject) records.get(0);
                if (null != didiUser.get("regulation_id")) {
                    regulationIds.addAll((JSONArray) didiUser.get("regulation_id"));
                }
            }
        }
        if (regulationIds.isEmpty()) {
            tripSyncLogParam.setMessage(String.format(ResManager.loadKDString("商旅集成，出差单号：%s，获取出差用车制度为空，请检查配置!", "DiDiTripReqBillInvoke_1", "fi-er-business"), req.getString("billno")));
            tripSyncLogParam.setStatus("B");
            return null;
        }
        // Local regulations are keyed by the supplier's id, so the filter below matches supplier
        // ids directly against map keys.
        Map<String, DynamicObject> tripRegulationObjOutIdMap = DiDiTripCarRegulationUtil.getAllTripCarRegulation("2");
        if (tripRegulationObjOutIdMap == null || tripRegulationObjOutIdMap.isEmpty()) {
            tripSyncLogParam.setMessage(String.format(ResManager.loadKDString("商旅集成，出差单号：%s，获取出差用车制度为空，请检查配置!", "DiDiTripReqBillInvoke_1", "fi-er-business"), req.getString("billno")));
            tripSyncLogParam.setStatus("B");
            return null;
        }
        // 获取可以使用的用车制度
        List curUserTripRegulationList = new ArrayList<>();
        for (int i = 0; i < regulationIds.size(); i++) {
            if (tripRegulationObjOutIdMap.containsKey(regulationIds.get(i))) {
                DynamicObject tripRegulation = tripRegulationObjOutIdMap.get(regulationIds.get(i));
                if ("1".equals(tripRegulation.getString("enable")) && !"0".equals(tripRegulation.getString("approvaltype"))) {
                    curUserTripRegulationList.add(regulationIds.get(i));
                }
            }
        }
        String userTripRegulationOutId = null;
        if (!curUserTripRegulationList.isEmpty()) {
            userTripRegulationOutId = (String) curUserTripRegulationList.get(0);
            return userTripRegulationOutId;
        }
        return null;
    }

    /**
     * Collects the primary keys of company, org, cost company and cost department; the set drops
     * duplicates. It looks up their supplier-side ids in the bos_org data mappings for this
     * supplier and lets TripSyncDataMappingUtil choose the budget center. With no mappings it
     * returns null.
     */
    public Object getBudgetCenterId(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        DynamicObject req = (DynamicObject) map.get("bill");
        if (null == req) return null;

        QFilter uFilter = new QFilter("server", "=", Supplier.DIDI.getValue());
        uFilter.and(new QFilter("datatype", "=", "bos_org"));

        Set<Long> orgIds = new HashSet<>(8);
        orgIds.add(ErCommonUtils.getPk(req.get("company")));
        orgIds.add(ErCommonUtils.getPk(req.get("org")));
        orgIds.add(ErCommonUtils.getPk(req.get("costcompany")));
        orgIds.add(ErCommonUtils.getPk(req.get("costdept")));
        uFilter.and(new QFilter("innerdataid", "in", orgIds));
        Map<Object, Object> dataOrgMappingMap = TripSyncDataMappingUtil.getDataMappingMapByFilter(uFilter, "innerdataid", "outdataid");

        TripReqbillModel tripReqbillModel = new TripReqbillModel();
        tripReqbillModel.setCompanyId(ErCommonUtils.getPk(req.get("company")));
        tripReqbillModel.setCostCompanyId(ErCommonUtils.getPk(req.get("costcompany")));
        tripReqbillModel.setCostdeptId(ErCommonUtils.getPk(req.get("costdept")));
        tripReqbillModel.setDeptId(ErCommonUtils.getPk(req.get("org")));
        Object budgetCenterId = null;
        if (!dataOrgMappingMap.isEmpty()) {
            budgetCenterId = TripSyncDataMappingUtil.getBudgetCenterId(null, tripReqbillModel, dataOrgMappingMap);
        }
        return budgetCenterId;
    }

    /**
     * billValue must hold a numeric city id. It is parsed twice, once to request the mapping and
     * once to pick the entry from it.
     */
    public Object getDIDICityId(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        Object billValue = map.get("billValue");
        return TripCityUtil.getDiDiCityId(Long.valueOf(billValue.toString())).get(Long.valueOf(billValue.toString()));
    }

    /**
     * Picks the end-city rule when billfield is "tripentry.to" and the start-city rule for any
     * other field. Both are read from the trip control settings of the bill's company and default
     * to 1 when unset.
     */
    public Object getDIDICityRule(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        DynamicObject req = (DynamicObject) map.get("bill");
        String billfield = map.getOrDefault("billfield", "").toString();
        if (null == req) return null;

        DynamicObject tripControlsetting = TripCommonUtil.getTripControlSettings(ErCommonUtils.getPk(req.get("company")), Supplier.DIDI.getValue());
        if("tripentry.to".equals(billfield)) {
            int end_city_rule = 1;
            if (null != tripControlsetting && null != tripControlsetting.getString("endcityrule")) {
                end_city_rule = Integer.parseInt(tripControlsetting.getString("endcityrule"));
            }
            return end_city_rule;
        } else {
            int start_city_rule = 1;
            if (null != tripControlsetting && null != tripControlsetting.getString("startcityrule")) {
                start_city_rule = Integer.parseInt(tripControlsetting.getString("startcityrule"));
            }
            return start_city_rule;
        }
    }

    /**
     * When the config flag "Reservation_ personnel_range" is on, travelers found under billfield
     * come first; they are de-duplicated by employee number and blank numbers are skipped. The
     * creator and then the applier are appended if their numbers are not among those travelers.
     * With the flag off, only creator and applier are sent.
     */
    public Object getPassengerList(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        DynamicObject req = (DynamicObject) map.get("bill");
        if (null == req) return null;

        boolean paramValue = TripSyncConfigUtil.getBoolean("Reservation_ personnel_range", Boolean.FALSE);

        JSONArray jsonArray = new JSONArray();
        Set<String> passengerNumbers = new HashSet<>();
        if (paramValue) {
            String billfield = map.getOrDefault("billfield", "").toString();
            Object ctx = TripCommonUtil.getDValueByfield(req, billfield);
            if (ctx instanceof Object[]) {
                Object[] os = ((Object[]) ctx);
                for (Object o : os) {
                    if (o instanceof DynamicObjectCollection) {
                        DynamicObjectCollection travelers = (DynamicObjectCollection) o;
                        for (DynamicObject traveler : travelers) {
                            DynamicObject user = traveler.getDynamicObject("fbasedataid");
                            if (passengerNumbers.contains(user.getString("number")) || user.getString("number").trim().isEmpty()) continue;
                            passengerNumbers.add(user.getString("number"));
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("member_type", "1");
                            jsonObject.put("passenger_type", "0");
                            jsonObject.put("employee_number", user.getString("number"));
                            jsonObject.put("passenger_name", user.getLocaleString("name").getLocaleValue());
                            jsonArray.add(jsonObject);
                        }
                    }
                }
            }
        }
        // 添加创建人
        DynamicObject creator = req.getDynamicObject("creator");
        if (!passengerNumbers.contains(creator.getString("number"))) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("member_type", "1");
            jsonObject.put("passenger_type", "0");
            jsonObject.put("employee_number", creator.getString("number"));
            jsonObject.put("passenger_name", creator.getLocaleString("name").getLocaleValue());
            jsonArray.add(jsonObject);
        }
        // 申请人
        DynamicObject applier = req.getDynamicObject("applier");
        if (!passengerNumbers.contains(applier.getString("number"))) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("member_type", "1");
            jsonObject.put("passenger_type", "0");
            jsonObject.put("employee_number", applier.getString("number"));
            jsonObject.put("passenger_name", applier.getLocaleString("name").getLocaleValue());
            jsonArray.add(jsonObject);
        }
        return jsonArray;
    }

    /**
     * Any non-empty jsonvalue becomes the localized "yes" text, and an empty one yields null.
     */
    public Object getOverFlag(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        Object o = map.get("jsonvalue");
        return ObjectUtils.isEmpty(o) ? null : ResManager.loadKDString("是", "CalculateTripSumUtil_0", "fi-er-business");
    }

    /**
     * Keeps at most the first 33 characters of the reason, and an empty value becomes an empty
     * string.
     */
    public Object getNotLowerPriceReason(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        Object o = map.get("jsonvalue");
        if (ObjectUtils.isEmpty(o)) return "";
        String lowPriceReason = o.toString();
        if (lowPriceReason.length() >= 33) {
            return lowPriceReason.substring(0, 33);
        } else {
            return lowPriceReason;
        }
    }

    /**
     * Returns the trimmed text before the first comma, or the whole trimmed value when there is no
     * comma; e.g. "a, b, c" gives "a".
     */
    public String getFirstLeft(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        Object o =  map.get("jsonvalue");
        if (o == null || o.toString().trim().isEmpty()) return "";
        String value = o.toString().trim();
        int firstComma = value.indexOf(",");
        return firstComma != -1 ? value.substring(0, firstComma).trim() : value;
    }

    /**
     * Returns the trimmed text after the last comma; e.g. "a, b, c" gives "c". Empty input gives
     * an empty string.
     */
    public Object getFirstRight(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        Object o =  map.get("jsonvalue");
        if(ObjectUtils.isEmpty(o)) return "";
        String value = o.toString().trim();
        int lastComma = value.lastIndexOf(",");
        return lastComma != -1 ? value.substring(lastComma + 1).trim() : value;
    }

    /**
     * Gender "1" is passed through and any other stored value becomes "2". When no current user is
     * found, "1" is returned.
     */
    public String getUserGender(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {

        UserPlugin userPlugin = UserPlugin.getInstance();
        DynamicObject currentUser = userPlugin.getCurrentUser(map, tripSyncLogParam);
        if (currentUser != null) {
            if ("1".equals(currentUser.getString("gender"))) {
                return "1";
            }
            return "2";
        }
        return "1";
    }

    /**
     * AES-encrypts the current user's idcard with a key that is the MD5 sign of the app security
     * obtained from BizInfoPlugin. It returns null when no current user is found.
     */
    public String getCardNoEncrypted(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {

        UserPlugin userPlugin = UserPlugin.getInstance();
        DynamicObject currentUser = userPlugin.getCurrentUser(map, tripSyncLogParam);
        if (currentUser != null) {
            String idcard = currentUser.getString("idcard");
            BizInfoPlugin bizInfoPlugin = BizInfoPlugin.getInstance();
            String appsecurity = (String) bizInfoPlugin.getAppsecurity(map, tripSyncLogParam);
            String md5Sign = MD5.getMD5Sign(appsecurity);
            return AesUtil.encrypt(idcard, md5Sign);
        }
        return null;
    }

    /**
     * Same scheme as getCardNoEncrypted, applied to the user's phone.
     */
    public String getPhoneEncrypted(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {

        UserPlugin userPlugin = UserPlugin.getInstance();
        DynamicObject currentUser = userPlugin.getCurrentUser(map, tripSyncLogParam);
        if (currentUser != null) {
            String phone = currentUser.getString("phone");
            BizInfoPlugin bizInfoPlugin = BizInfoPlugin.getInstance();
            String appsecurity = (String) bizInfoPlugin.getAppsecurity(map, tripSyncLogParam);
            String md5Sign = MD5.getMD5Sign(appsecurity);
            return AesUtil.encrypt(phone, md5Sign);
        }
        return null;
    }

    /**
     * Callback address built from the platform's domain context URL plus a fixed notification
     * path.
     */
    public Object getNotifyUrl(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        return UrlService.getDomainContextUrl() + "/kapi/v2/em/notifySync";
    }

}
