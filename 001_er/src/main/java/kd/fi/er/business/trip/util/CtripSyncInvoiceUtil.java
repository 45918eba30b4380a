/*
 * Helpers for syncing Ctrip invoice data. Several methods read fields from voucher JSON: order
 * status, first-leg cities, the PDF file address and a mapped invoice type. dealBillNum strips a
 * travel-type prefix from bill numbers, and partition splits a set into fixed-size batches.
 * identify runs invoice identification over checking bills and collects their order numbers into
 * passed and failed sets. It then copies the serial number or error message onto the plane bills
 * with the same ordernum, so the two steps must run in that order.
 */
package kd.fi.er.business.trip.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.trip.v2.utils.TripDataDealUtils;
import kd.fi.er.business.utils.TripInvoiceUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 携程同步发票用工具类
 */
public class CtripSyncInvoiceUtil {

    private static Log logger = LogFactory.getLog(CtripSyncInvoiceUtil.class);

    public static final String ITINERARY = "ItineraryVoucher";
    public static final String E_ITINERARY = "EItineraryVoucher";
    /**
     * FROM and TO are the flag values getCity accepts, compared ignoring case.
     */
    public static final String FROM = "from";
    public static final String TO = "to";


    /**
     * dealBillNum checks these prefixes in this order, and the first match wins.
     */
    private static final String PLANE = "PLANE";
    private static final String HOTEL = "HOTEL";
    private static final String TRAIN = "TRAIN";
    private static final String CAR = "CAR";

    /**
     * 处理单据号
     *
     * @param billNum 单据号。
     * @return 我们需要用的单据号
     */
    public static String dealBillNum(String billNum) {
        // Removes only the first matching prefix, e.g. "HOTEL123" becomes "123". A number without
        // a known prefix is returned unchanged, and a null billNum throws NullPointerException.
        if (billNum.startsWith(PLANE)) {
            return billNum.substring(PLANE.length());
        } else if (billNum.startsWith(HOTEL)) {
            return billNum.substring(HOTEL.length());
        } else if (billNum.startsWith(TRAIN)) {
            return billNum.substring(TRAIN.length());
        } else if (billNum.startsWith(CAR)) {
            return billNum.substring(CAR.length());
        } else {
            return billNum;
        }
    }


    /**
     * 获取订单状态
     * G-改签，O-出票，其余为空串
     */
    public static String getOrderStatus(JSONObject itineraryVoucherJson, String orderType) {
        // orderType names the key holding the status text. That text is compared with localized
        // resource strings, so a status in another language or any other text gives "".
        Object orderStatusObj = itineraryVoucherJson.get(orderType);
        if (orderStatusObj != null) {
            String orderStatus = (String) orderStatusObj;
            if (ResManager.loadKDString("出票", "CTripOrderStatus_0", "fi-er-business", new Object[0]).equals(orderStatus)) {
                return "O";
            } else if (ResManager.loadKDString("改签", "CTripOrderStatus_1", "fi-er-business", new Object[0]).equals(orderStatus)) {
                return "G";
            }
        }
        return "";
    }

    /**
     * 获取订单行程
     */
    public static String getCity(JSONObject eItineraryVoucherJson, String flag) {
        // 电子行程单信息
        Object eItMultiSeqInfoListObj = eItineraryVoucherJson.get("eItineraryMultiSequenceInfoList");
        JSONArray eItMultiSeqInfoList = null;
        // Any value that is not a JSON array counts as absent, so both cities stay "".
        if (eItMultiSeqInfoListObj instanceof JSONArray) {
            eItMultiSeqInfoList = (JSONArray) eItMultiSeqInfoListObj;
        }
        String fromCity = "";
        String toCity = "";
        if (eItMultiSeqInfoList != null && !eItMultiSeqInfoList.isEmpty()) {
            // Only the first sequence is read, so a multi-leg itinerary reports the first leg's
            // departure and arrival.
            JSONObject firstEItMultiSeqInfo = (JSONObject) eItMultiSeqInfoList.get(0);
            // 出发城市
            fromCity = TripDataDealUtils.getValue(firstEItMultiSeqInfo, "departCity", "", String::new);
            // 目的城市
            toCity = TripDataDealUtils.getValue(firstEItMultiSeqInfo, "arriveCity", "", String::new);

            fromCity = subCityName(fromCity);
            toCity = subCityName(toCity);
        }

        // A flag other than from or to, including null, returns "".
        if (FROM.equalsIgnoreCase(flag)) {
            return fromCity;
        } else if (TO.equalsIgnoreCase(flag)) {
            return toCity;
        } else {
            return "";
        }

    }

    /**
     * Keeps the text before the first space, e.g. "Beijing Capital" becomes "Beijing". A name
     * without spaces is returned as is.
     */
    private static String subCityName(String cityName) {
        final String[] cityParts = cityName.split(" ");
        if (cityParts.length > 0) {
            cityName = cityParts[0];
        }
        return cityName;
    }


    /**
     * 获取凭证文件地址
     */
    public static String getInvoiceFileAddress(JSONObject invoiceVoucherJson) {
        Object invoiceUrlListObject = invoiceVoucherJson.get("invoiceUrlList");
        if (invoiceUrlListObject instanceof JSONArray) {
            JSONArray invoiceUrlList = (JSONArray) invoiceUrlListObject;
            String pdfUrl = "";
            // The first entry whose fileType is exactly "PDF" wins, and every entry must be a
            // JSONObject. With no PDF entry the result stays "".
            for (Object voucherFile : invoiceUrlList) {
                JSONObject voucherFileJson = (JSONObject) voucherFile;
                if ("PDF".equals(voucherFileJson.getString("fileType"))) {
                    pdfUrl = TripDataDealUtils.getValue(voucherFileJson, "fileAddress", "", String::new);
                    break;
                }
            }
            return pdfUrl;
        } else {
            return "";
        }
    }

    /**
     * 获取发票类型
     */
    public static String getInvoiceType(JSONObject invoiceVoucherJson) {
        Object invoiceTypeObject = invoiceVoucherJson.get("invoiceType");
        if (invoiceTypeObject != null) {
            String invoiceType = (String) invoiceTypeObject;
            // Only these three codes are mapped; any other or missing invoiceType gives "".
            if ("102".equals(invoiceType)) {
                return "2";
            } else if ("110".equals(invoiceType)) {
                return "8";
            } else if ("112".equals(invoiceType)) {
                return "9";
            }
        }
        return "";
    }


    /**
     * 将set集合拆分成更小的集合
     *
     * @param stringSet 要拆分的集合
     * @param batch     拆分成小集合之后每个集合的大小，最后一个集合可能小于batch
     * @return 返回拆分后的更小的集合list
     */
    public static List<Set<String>> partition(Set<String> stringSet, int batch) {
        // Fills greedily and starts a new set once the current one holds batch elements. Example:
        // 5 strings with batch 2 give sets of sizes 2, 2 and 1. Empty input returns a list holding
        // one empty set, and the element order follows the input set's iteration order.
        List<Set<String>> list = new ArrayList<>();
        int i = 0, max = batch;
        Set<String> set = new HashSet<String>();
        list.add(set);
        for (String str : stringSet) {
            if (i >= max) {
                set = new HashSet<String>();
                list.add(set);
                i = 0;
            }
            set.add(str);
            i++;
        }
        return list;
    }

    /**
     * 调用发票云接口，判断合规性
     *
     * @param planeBills         待校验的机票单据
     * @param planeCheckingBills 待校验的携程单据
     */
    public static void identify(List<DynamicObject> planeBills, List<DynamicObject> planeCheckingBills) {
        // 发票验真通过的订单号
        Set<String> checkPassed = Sets.newHashSetWithExpectedSize(16);
        // Order numbers whose identification failed. One order can land in both sets when several
        // checking bills share it with different results.
        Set<String> unCheckPassed = Sets.newHashSetWithExpectedSize(16);

        // Must run before setBillInvoiceInfo, which only reads the sets filled here.
        setInvoiceInfo(planeCheckingBills, checkPassed, unCheckPassed);
        setBillInvoiceInfo(planeBills, checkPassed, unCheckPassed, planeCheckingBills);

    }

    /**
     * 按订单号将携程单据的发票识别信息设置到机票单据上
     */
    public static void setBillInvoiceInfo(List<DynamicObject> planeBills, Set<String> checkPassed, Set<String> unCheckPassed, List<DynamicObject> planeCheckingBills) {
        if (planeBills == null || planeBills.isEmpty()) {
            return;
        }
        if (planeCheckingBills == null || planeCheckingBills.isEmpty()) {
            return;
        }

        // Checking bills with an empty ordernum are ignored. Bills sharing a number are grouped,
        // and only the first in each group is copied from.
        Map<String, List<DynamicObject>> checkingBillMap = planeCheckingBills.stream()
                .filter(checkingBill -> StringUtils.isNotEmpty(checkingBill.getString("ordernum")))
                .collect(Collectors.groupingBy(dynamicObject -> dynamicObject.getString("ordernum")));
        for (DynamicObject dynamicObject : planeBills) {
            String orderNum = dynamicObject.getString("ordernum");
            List<DynamicObject> checkingBills = checkingBillMap.get(orderNum);
            if (CollectionUtils.isEmpty(checkingBills)) {
                continue;
            }

            DynamicObject checkingBill = checkingBills.get(0);

            // serialno is copied only for passed orders and identityerrormsg only for failed ones,
            // so an order in both sets receives both.
            if (checkPassed.contains(orderNum)) {
                dynamicObject.set("serialno", checkingBill.getString("serialno"));
            }

            if (unCheckPassed.contains(orderNum)) {
                dynamicObject.set("identityerrormsg", checkingBill.getString("identityerrormsg"));
            }
        }
    }

    /**
     * 对携程单据做发票识别，按结果收集订单号
     *
     * @param planeCheckingBills 待校验的携程单据
     * @param checkPassed        发票验真通过的订单号
     * @param unCheckPassed      发票验真未通过的订单号
     */
    public static void setInvoiceInfo(List<DynamicObject> planeCheckingBills, Set<String> checkPassed, Set<String> unCheckPassed) {
        if (planeCheckingBills == null || planeCheckingBills.isEmpty()) {
            return;
        }
        // The config flag only chooses which TripInvoiceUtils check runs; both branches sort order
        // numbers into the sets the same way.
        boolean enableXhInvoiceCloud = KingdeeInvoiceCloudConfig.isEnableXhInvoiceCloud();
        if (!enableXhInvoiceCloud) {
            for (DynamicObject checkingBill : planeCheckingBills) {
                if (TripInvoiceUtils.checkInvoiceIdentifyByAwsNew(checkingBill)) {
                    checkPassed.add(checkingBill.getString("ordernum"));
                } else {
                    unCheckPassed.add(checkingBill.getString("ordernum"));
                }
            }
        } else {
            for (DynamicObject checkingBill : planeCheckingBills) {
                if (TripInvoiceUtils.checkingInvoiceIdentifyNew(checkingBill)) {
                    checkPassed.add(checkingBill.getString("ordernum"));
                } else {
                    unCheckPassed.add(checkingBill.getString("ordernum"));
                }
            }
        }
    }
}
