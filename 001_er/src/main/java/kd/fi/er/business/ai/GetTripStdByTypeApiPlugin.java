/*
 * Answers an AI travel-standard query for the current user by turning a requested standard type
 * into a chat reply. doAICommand reads tripStdType and passes it to getResponseModel. For subsidy
 * or accommodation, getResponseModel builds a numeric card of per-area amounts from
 * getCurUserAccodationStdByCityName. For airplane or train, it builds a text line of allowed seat
 * names from getCurUserVehicleStdByType. Both lookups use the user id and company id captured in
 * the constructor from the request context, so an instance serves the user who was current when it
 * was created.
 */
package kd.fi.er.business.ai;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillWebApiPlugin;
import kd.bos.bill.events.AICommandEvent;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.ai.response.ErAiResponseModel;
import kd.fi.er.business.ai.response.model.NumCardModel;
import kd.fi.er.business.daily.service.model.CurrencyBO;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.tripstd.service.IErTripStdService;
import kd.fi.er.business.tripstd.service.imp.ErTripStdServiceImp;
import kd.fi.er.business.utils.AmountFormatsUtil;
import kd.fi.er.common.constant.ErTripExpenseItemConstant;

import org.apache.commons.lang3.StringUtils;

public class GetTripStdByTypeApiPlugin extends AbstractBillWebApiPlugin {
    private static final Log logger = LogFactory.getLog(GetTripStdByTypeApiPlugin.class);
    /**
     * Keys of each card row map built in getCurUserAccodationStdByCityName: area name, standard
     * type name and formatted daily amount.
     */
    private final static String TRIPARE_ANAME = "tripareaname";
    private final static String TRIPSTD_TYPENAME = "tripstdtypename";
    private final static String TRIPSTD_AMOUNTSTR = "tripstdamountstr";
    /**
     * 获取差旅标准的service
     */
    private IErTripStdService tripStdService;
    /**
     * 当前用户id
     */
    private Long userID;
    /**
     * 当前用户所在公司id
     */
    private Long companyId;

    /**
     * The user and company are resolved once here; getCurrentUserCompanyId yields 0 when the user
     * has no org, and that 0 is then passed to every standard lookup.
     */
    public GetTripStdByTypeApiPlugin() {
        this.tripStdService = new ErTripStdServiceImp();
        this.userID = Long.valueOf(RequestContext.get().getUserId());
        this.companyId = getCurrentUserCompanyId();
    }

    @Override
    public void doAICommand(AICommandEvent e) {
        // 记录方法开始执行时间
        long startTime = System.currentTimeMillis();
        Map<String, Object> param = e.getCommand().getParameter();
        String stdType = (String) param.get("tripStdType");
        ApiResult ret = new ApiResult();
        ErAiResponseModel responseModel = null;
        // A missing tripStdType fails at once with no data, while a present one always sets data:
        // either the found model or an apology text.
        if (stdType != null) {
            responseModel = getResponseModel(stdType, param);
            // A null model covers an unknown type, an empty row list, and a vehicle standard with
            // no named seats.
            if (responseModel == null) {
                String content = ResManager.loadKDString("对不起，您目前还没有对应的差旅标准，具体详情请登录PC端查询。", "GetTripStdByTypeApiPlugin_0", "fi-er-business", new Object[0]);
                responseModel = ErAiResponseModel.createTextResponse(content);
                ret.setErrorCode(null);
                ret.setMessage(ResManager.loadKDString("未找到相应的差旅标准。", "GetTripStdByTypeApiPlugin_1", "fi-er-business", new Object[0]));
                ret.setSuccess(false);
            } else {
                ret.setSuccess(true);
            }
            ret.setData(responseModel);
        } else {
            ret.setErrorCode(null);
            ret.setMessage(ResManager.loadKDString("未找到该标准类型。", "GetTripStdByTypeApiPlugin_2", "fi-er-business", new Object[0]));
            ret.setSuccess(false);
        }
        e.setResult(ret);
    }

    private ErAiResponseModel getResponseModel(String stdType, Map<String, Object> param) {
        // Types matching none of the four attributes leave this null, which doAICommand turns into
        // the not-found reply.
        ErAiResponseModel responseModel = null;
        // The type is trimmed before each comparison, so padded values still match.
        if (stdType.trim().equals(ErTripExpenseItemConstant.Attribute.Subsidy.getValue())
                || stdType.trim().equals(ErTripExpenseItemConstant.Attribute.Accommodation.getValue())) {
            //查询补助、住宿差旅标准
            String cityName = (String) param.get("city");
            List<Map<String, Object>> stdList = getCurUserAccodationStdByCityName(stdType, cityName);
            if ((stdList == null) || stdList.isEmpty()) {
                return null;
            }
            String title;
            // Without a city, every area's rows are kept, so the title is the generic personal
            // one. With a city, the title names both the city and the standard, e.g. city Wuhan
            // with label 住宿.
            if (cityName == null) {
                title = ResManager.loadKDString("个人差旅标准", "GetTripStdByTypeApiPlugin_3", "fi-er-business", new Object[0]);
            } else {
                String stdName = "";
                // If the trimmed type matches neither label, stdName stays empty and the title's
                // second placeholder is blank.
                switch (stdType.trim()) {
                    case "1":
                        stdName = ResManager.loadKDString("补助", "GetTripStdByTypeApiPlugin_4", "fi-er-business", new Object[0]);
                        break;
                    case "5":
                        stdName = ResManager.loadKDString("住宿", "GetTripStdByTypeApiPlugin_5", "fi-er-business", new Object[0]);
                        break;
                }
                //您在%1$s的%2$s标准
                String format = ResManager.loadKDString("您在%1$s的%2$s标准", "GetTripStdByTypeApiPlugin_21", "fi-er-business", new Object[0]);
                title = String.format(format, cityName, stdName);
            }
            NumCardModel numCardModel = new NumCardModel();
            numCardModel.setTitle(title);
            numCardModel.setCardBody(stdList);
            responseModel = ErAiResponseModel.createnNumCardResponse(numCardModel);
        } else if (stdType.trim().equals(ErTripExpenseItemConstant.Attribute.AirPlane.getValue())
                || stdType.trim().equals(ErTripExpenseItemConstant.Attribute.Train.getValue())) {
            //查询飞机、火车票差旅标准
            String vehicleStd = "";
            String vehicleName = "";
            switch (stdType.trim()) {
                case "2":
                    vehicleName = ResManager.loadKDString("飞机", "GetTripStdByTypeApiPlugin_9", "fi-er-business", new Object[0]);
                    vehicleStd = getCurUserVehicleStdByType("air");
                    break;
                case "4":
                    vehicleName = ResManager.loadKDString("火车", "GetTripStdByTypeApiPlugin_10", "fi-er-business", new Object[0]);
                    vehicleStd = getCurUserVehicleStdByType("train");
                    break;
            }
            // vehicleStd starts as empty text, so only a null from getCurUserVehicleStdByType
            // leaves responseModel null; that null means there is no standard or no named seats.
            if (vehicleStd != null) {
                //%1$s您可以购买%2$s
                String content = String.format(ResManager.loadKDString("%1$s您可以购买%2$s", "GetTripStdByTypeApiPlugin_22", "fi-er-business", new Object[0]), vehicleName, vehicleStd);
                responseModel = ErAiResponseModel.createTextResponse(content);
            }
        }
        return responseModel;
    }

    /**
     * 获取当前用户的机票或者火车票差旅标准
     *
     * @param vehicleType 机票，火车票类型
     */
    private String getCurUserVehicleStdByType(String vehicleType) {
        // The standard is looked up by user, the vehicle key air or train, and company; its entry
        // rows hold the allowed seats.
        DynamicObject vehicleStd = tripStdService.getVehicleStdByUserIdAndVehicleType(userID, vehicleType, companyId);
        if (vehicleStd == null) {
            return null;
        }
        DynamicObjectCollection entryCol = vehicleStd.getDynamicObjectCollection("entry");
        // Rows without a seat or without a seat name are dropped, so the joined text lists only
        // named seats, in entry order.
        List<String> seatNames = entryCol.stream()
                .filter(o -> o != null && o.get("seat") != null && o.getLocaleString("seat.name") != null && o.getString("seat.name") != null)
                .map(x -> x.getString("seat.name"))
                .collect(Collectors.toList());
        return unionArrays(seatNames, "、");
    }


    /**
     * 数组连接
     *
     * @param split    分割符
     */
    private String unionArrays(List<String> paramStr, String split) {
        // Returns null for a null or empty list, the sole element for a single one, and otherwise
        // joins in order; e.g. [A, B, C] with 、 gives A、B、C.
        if (paramStr == null || paramStr.isEmpty()) {
            return null;
        }
        if (paramStr.size() == 1) {
            return paramStr.get(0);
        }
        StringBuilder sb = new StringBuilder(paramStr.get(0));
        for (int i = 1; i < paramStr.size(); i++) {
            sb.append(split);
            sb.append(paramStr.get(i));
        }
        return sb.toString();
    }

    /**
     * 获取当前用户的住宿，补助差旅标准
     */
    private List<Map<String, Object>> getCurUserAccodationStdByCityName(String stdType, String cityName) {
        List<Map<String, Object>> result = new ArrayList<>();
        // Entries lacking a standard type or area are skipped, and the rest are grouped by area
        // primary key. groupingBy promises no order, so rows come out in the map's iteration
        // order.
        List<DynamicObject> stdEntryList = tripStdService.getTripStdEntryByUserIdAndCompanyId(userID, companyId);
        //根据行政区域为键，行政区域关联的标准行集合为值
        Map<Long, List<DynamicObject>> stdGroupByTripAreaMap = stdEntryList.stream()
                .filter(t -> t.get("tripstandardtype") != null && t.get("triparea") != null)
                .collect(Collectors.groupingBy(v -> (Long) v.getDynamicObject("triparea").getPkValue()));
        Iterator<Map.Entry<Long, List<DynamicObject>>> iterator = stdGroupByTripAreaMap.entrySet().iterator();
        while (iterator.hasNext()) {
            List<DynamicObject> curAreaStdEntryList = iterator.next().getValue();
            // Every entry in a group has the same area key, so the first one supplies the area
            // object.
            DynamicObject tripArea = curAreaStdEntryList.get(0).getDynamicObject("triparea");
            String citysStr = tripArea.getString("citystr");
            // An empty or null city keeps every area; otherwise the area's city list text must
            // contain the city name as a substring.
            if (StringUtils.isEmpty(cityName) || citysStr.contains(cityName)) {
                String tripAreaName = tripArea.getLocaleString("name").getLocaleValue();
                for (DynamicObject stdEntry : curAreaStdEntryList) {
                    DynamicObject stdTypeObj = stdEntry.getDynamicObject("tripstandardtype");
                    // A null stdType keeps every row; otherwise the row's type attribute must
                    // equal the trimmed type, ignoring case.
                    if (stdType == null || StringUtils.equalsIgnoreCase(StringUtils.trim(stdType), stdTypeObj.getString("attribute"))) {
                        String tripStdTypeName = stdTypeObj.getLocaleString("name").getLocaleValue();
                        BigDecimal tripStdAmount = stdEntry.getBigDecimal("standardamount");
                        CurrencyBO currency = new CurrencyBO((Long) stdEntry.getDynamicObject("currency").getPkValue());
                        //%s/天
                        String format = ResManager.loadKDString("%s/天", "GetTripStdByTypeApiPlugin_12", "fi-er-business", new Object[0]);
                        // The amount is formatted for this user in the entry's own currency and
                        // then placed into the per-day template.
                        String tripStdAmountStr = String.format(format, AmountFormatsUtil.formatMoneyByUser(userID, currency, tripStdAmount));
                        Map<String, Object> detail = new HashMap<>();
                        detail.put(TRIPARE_ANAME, tripAreaName);
                        detail.put(TRIPSTD_TYPENAME, tripStdTypeName);
                        detail.put(TRIPSTD_AMOUNTSTR, tripStdAmountStr);
                        result.add(detail);
                    }
                }
            }
        }
        return result;
    }

    /**
     * 获取当前用户所属的公司
     */
    public static Long getCurrentUserCompanyId() {
        // Uses getOrCreate, unlike the constructor's get, and parses the user id text as a Long.
        String userId = RequestContext.getOrCreate().getUserId();
        return GetTripStdByTypeApiPlugin.getComanyIdByUserId(Long.valueOf(userId));
    }

    public static Long getComanyIdByUserId(Long userId) {
        Map<String, Object> userMap = CommonServiceHelper.getUserMap(userId);
        DynamicObject dept = (DynamicObject) userMap.get("org");
        // Stays 0 when the user map has no org; otherwise it takes the id of the company that
        // OrgUnitServiceHelper resolves for that org.
        Long companyId = 0L;
        if (dept != null) {
            Map<String, Object> companyfromOrg = OrgUnitServiceHelper.getCompanyfromOrg(Long.valueOf(dept.getLong("id")));
            companyId = (Long) companyfromOrg.get("id");
        }
        return companyId;
    }
}
