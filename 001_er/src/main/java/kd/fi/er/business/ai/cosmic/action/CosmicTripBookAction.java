/*
 * Decides whether the assistant shows a trip-booking card for a travel request, and builds the
 * card's web and app iframe URLs. An empty map means no card; it comes back when no enabled
 * supplier passes TripCommonUtil.reqBtnIsVisible, the request has no trip rows or no vehicle code,
 * or the reservation control blocks the user. A missing request also adds "errorMsg". The checks
 * run in order: supplier visibility, the request's first trip row, the user's main job and its
 * company's control type, and the business whitelist. Only after all of them pass are the card
 * URLs written.
 */
package kd.fi.er.business.ai.cosmic.action;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.ErAIUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 宇宙助手-展示商旅预定按钮
 */
public class CosmicTripBookAction implements IGPTAction {
    private static final Log logger = LogFactory.getLog(CosmicTripBookAction.class);

    @Override
    public Map<String, String> invokeAction(String s, Map<String, String> params) {
        Map<String, String> returnParams = new HashMap<>();
        String cosmicRootPageId = params.getOrDefault("ROOT_PAGE_ID", ""); // 上个页面ID
        String billId = params.getOrDefault("billId", ""); //申请单id
        // The supplier numbers come from every constant of the Supplier enum, and the filter keeps
        // only enabled ones with those numbers.
        List<String> supplierNumbers = Arrays.stream(Supplier.values()).map(Supplier::getValue).collect(Collectors.toList());
        QFilter[] qFilters = new QFilter[]{new QFilter("number", "in", supplierNumbers), new QFilter("enable", "=", "1")};
        Boolean isVisible = TripCommonUtil.reqBtnIsVisible(qFilters);
        if (!isVisible) {
            return returnParams;
        }
        // 加载申请单据
        DynamicObject reqBill = BusinessDataServiceHelper.loadSingle(billId, "er_tripreqbill",
                "applier,tripentry.vehicles");
        if (reqBill == null) {
            logger.info("cosmic商旅预订展示失败，根据单据ID：{}没有查询到单据,请重试。", billId);
            returnParams.put("errorMsg", ResManager.loadKDString("商旅预订展示失败，根据单据ID没有查询到单据，请重试。", "CosmicTripBookAction_0", "fi-er-business", new Object[0]));
            return returnParams;
        }
        // Only the applier and the trip rows' vehicles fields were loaded, so only those fields
        // can be read from reqBill.
        DynamicObjectCollection tripEntries = reqBill.getDynamicObjectCollection("tripentry");
        if (tripEntries == null || tripEntries.isEmpty()) {
            return returnParams;
        }
        //目前只支持对第一条出行明细的预定
        DynamicObject dynamicObject = tripEntries.get(0);
        String vehicles = dynamicObject.getString("vehicles");
        // vehicles holds comma-separated codes, and empty pieces are dropped before one code is
        // picked; a value such as "," yields no code, so no card is shown.
        Optional<String> optional = Arrays.stream(vehicles.split(",")).filter(StringUtils::isNotBlank).findAny();
        if (!optional.isPresent()) {
            return returnParams;
        }
        String vehicleVal = optional.get();
        String vehicle = "";
        // Codes 1, 2 and 3 map to plane, train and vehicle; any other code leaves vehicle empty,
        // yet the card is still built.
        if ("1".equals(vehicleVal)) {
            vehicle = "plane"; //机票
        } else if ("2".equals(vehicleVal)) {
            vehicle = "train"; //火车票
        } else if ("3".equals(vehicleVal)) {
            vehicle = "vehicle";//打车用车
        }
        Long userId = RequestContext.get().getCurrUserId();
        DynamicObject userInfo = BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user");
        //判断是否有商旅预订权限（主职有）
        Optional<DynamicObject> mainJobOp = userInfo.getDynamicObjectCollection("entryentity").stream()
                .filter(row -> !row.getBoolean("ispartjob"))
                .findFirst();
        String tripReverseControlType = "0";
        if (mainJobOp.isPresent()) {
            DynamicObject mainJob = mainJobOp.get();
            //查询行政组织的公司
            Long companyId = CoreBaseBillServiceHelper.initCompanyByDept(ErCommonUtils.getPk(mainJob.getDynamicObject("dpt")));
            tripReverseControlType = SystemParamterUtil.getTripReserveControlType(companyId);
        }
        // 控制类型非0时，仅控制类型为1且用户在白名单中才展示
        if (!StringUtils.equals(tripReverseControlType, "0") && (!StringUtils.equals(tripReverseControlType, "1") ||
                !QueryServiceHelper.exists("er_businesswhitelist", new QFilter[]{new QFilter("user", "=", userId), new QFilter("enble", "=", Boolean.TRUE)}))) {
            return returnParams;
        }
        HashMap<String, Object> urlParams = new HashMap<>(16);
        urlParams.put("height", 155);
        // customParams hands the root page id, bill id, vehicle and client type to the
        // er_cosmictripbookchoose page.
        Map<String, Object> customParams = new HashMap<>(16);
        customParams.put("cosmicRootPageId", cosmicRootPageId);
        customParams.put("billId", billId);
        customParams.put("vehicle", vehicle);
        customParams.put("clientType", params.get("clientType"));
        urlParams.put("customParams", customParams);
        // Both URL builders get the same page, app and params, so the web and app cards open the
        // same booking page.
        returnParams.put("billIFrameUrl", ErAIUtils.getCosmicUrl("er_cosmictripbookchoose", "tra", "", urlParams));
        returnParams.put("appBillIFrameUrl",ErAIUtils.getCosmicAPPIframeUrl("er_cosmictripbookchoose", "tra", "", urlParams));
        return returnParams;
    }

}
