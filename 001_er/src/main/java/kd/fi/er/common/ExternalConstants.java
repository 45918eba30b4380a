/*
 * Holds the endpoint tables for two travel providers, keyed by lookup names. The didi table
 * returns full addresses: each get reads the root address from the travel-integration settings at
 * call time and prepends it to the stored path. The other table holds bare paths only. Both maps
 * are read-only once the static initializer has run.
 */
package kd.fi.er.common;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.fi.er.business.trip.util.TripSyncConfigUtil;

/**
 * 商旅集成 外部接口常量
 */
public class ExternalConstants {

    /**
     * 滴滴企业版接口地址的商旅集成参数：参数值为接口根地址，未配置时用默认根地址
     */
    public static final String DIDI_API_URL_SIGN = "didi_api_url";

    /**
     * 滴滴企业版默认接口根地址
     */
    public static final String DIDI_DEFAULT_API_URL = "https://api.es.xiaojukeji.com";

    /**
     * 携程对账单号前缀（业务类型）
     */
    public static final String[] CTRIP_BUSINESSTYPE = new String[]{"HOTEL", "PLANE", "CAR", "TRAIN"};

    /**
     * 滴滴接口：键 -> 接口地址（根地址 + 路径，根地址取商旅集成参数 didi_api_url）
     */
    public static final Map<String, String> DIDIURLMAP;

    /**
     * 差旅壹号接口：键 -> 接口路径（根地址取服务商设置）
     */
    public static final Map<String, String> TRAVELNOONEURLMAP;

    static {
        // Holds twenty-three entries, which fit under the default 0.75 load factor at capacity 32
        // without a resize.
        Map<String, String> didi = new HashMap<>(32);
        didi.put("authorizeKey", "/river/Auth/authorize");
        didi.put("memberGetKey", "/river/Member/get");
        didi.put("memberSingleKey", "/river/Member/detail");
        didi.put("memberEditKey", "/river/Member/edit");
        didi.put("memberDelKey", "/river/Member/del");
        didi.put("orderGetKey", "/river/Order/get");
        didi.put("cityKey", "/river/City/get");
        didi.put("regulationGetKey", "/river/Regulation/get");
        didi.put("detailRegulationGetKey", "/river/Regulation/detail");
        didi.put("approvalAddKey", "/river/Approval/create");
        didi.put("approvalUpdateKey", "/river/Approval/update");
        didi.put("approvalCancelKey", "/river/Approval/cancel");
        didi.put("invoiceChargeKey", "/river/Invoice/charge");
        didi.put("billListGetKey", "/river/Bill/get");
        didi.put("billDetailGetKey", "/river/Bill/detail");
        didi.put("billSummaryGetKey", "/river/Bill/summary");
        didi.put("billConfirmKey", "/river/Bill/confirm");
        didi.put("transactionDetailKey", "/river/Bill/transactionDetail");
        didi.put("getBillStructure", "/river/Bill/structure");
        didi.put("getLoginEncryptKey", "/river/Login/getLoginEncryptStr");
        didi.put("grantLoginEncryptKey", "/river/Login/grantLoginEncryptStr");
        didi.put("openAuthTokenKey", "/river/OpenAuth/token");
        didi.put("openAuthLoginKey", "/river/OpenAuth/login");
        // Wrapping keeps the overridden get in force, because the unmodifiable view delegates get
        // to ApiUrlMap. Iterating values or entries, or calling getOrDefault, still yields the
        // bare paths without the root.
        DIDIURLMAP = Collections.unmodifiableMap(new ApiUrlMap(didi));

        Map<String, String> travelNoOne = new HashMap<>(32);
        travelNoOne.put("tokenurlkey", "/api/token");
        travelNoOne.put("ticketLoginKey", "/api/login/ticket");
        travelNoOne.put("ssoLoginKey", "/sso/login");
        travelNoOne.put("h5LoginKey", "/h5/login");
        travelNoOne.put("adddepturlkey", "/api/dept/add");
        travelNoOne.put("modifydepturlkey", "/api/dept/modify");
        travelNoOne.put("enabledepturlkey", "/api/dept/enable");
        travelNoOne.put("disabledepturlkey", "/api/dept/disable");
        travelNoOne.put("adduserurlkey", "/api/user/add");
        travelNoOne.put("modifyuserurlkey", "/api/user/modify");
        travelNoOne.put("enableuserurlkey", "/api/user/enable");
        travelNoOne.put("modifystaffurlkey", "/api/staff/modify");
        travelNoOne.put("enablestaffurlkey", "/api/staff/enable");
        travelNoOne.put("disablestaffurlkey", "/api/staff/disable");
        travelNoOne.put("staffUniversalHandle", "/api/staff/universalHandle");
        travelNoOne.put("addapproval", "/api/approval/add");
        travelNoOne.put("cancelApproval", "/api/approval/cancel");
        travelNoOne.put("updateApprovalStatus", "/api/approval/updateStatus");
        travelNoOne.put("addMealApproval", "/api/approval/addMeal");
        travelNoOne.put("queryorderbillurlkey", "/api/order/query");
        travelNoOne.put("queryorderbillurlbyreqkey", "/api/order/queryByApproval");
        travelNoOne.put("querycheckingbillurlkey", "/api/checking/query");
        travelNoOne.put("querycheckingdetailbillurlkey", "/api/checking/queryDetail");
        travelNoOne.put("batchConfirmCheckingBillUrlKey", "/api/checking/batchConfirm");
        travelNoOne.put("fetchImageInfo", "/api/invoice/fetchImageInfo");
        travelNoOne.put("queryTrainImageInfoByBillNo", "/api/image/queryTrainImageInfoByBillNo");
        travelNoOne.put("queryFlightItineraryImageInfoByBillNo", "/api/image/queryFlightItineraryImageInfoByBillNo");
        travelNoOne.put("queryInvoiceImageInfoByBillNo", "/api/image/queryInvoiceImageInfoByBillNo");
        // A plain unmodifiable map, so lookups return relative paths that the caller must join to
        // the provider's root.
        TRAVELNOONEURLMAP = Collections.unmodifiableMap(travelNoOne);
    }

    /**
     * Private so the class serves only as a holder of constants.
     */
    private ExternalConstants() {
    }

    /**
     * 按键取接口地址：根地址在取值时从商旅集成参数读取，参数修改后即时生效
     */
    private static final class ApiUrlMap extends HashMap<String, String> {
        private static final long serialVersionUID = 1L;

        ApiUrlMap(Map<String, String> paths) {
            super(paths);
        }

        @Override
        public String get(Object key) {
            // An unknown key returns null right away, without reading the settings.
            String path = super.get(key);
            if (path == null) {
                return null;
            }
            // Read on every lookup and never cached, so a changed setting applies to the next get.
            String base = TripSyncConfigUtil.getTripsyncSettingByKey(DIDI_API_URL_SIGN);
            // A null, empty or all-whitespace setting falls back to the default root.
            if (base == null || base.trim().isEmpty()) {
                base = DIDI_DEFAULT_API_URL;
            }
            // For example, a setting "R " plus key "orderGetKey" gives "R/river/Order/get". Only
            // the root is trimmed; the path is appended as stored.
            return base.trim() + path;
        }
    }
}
