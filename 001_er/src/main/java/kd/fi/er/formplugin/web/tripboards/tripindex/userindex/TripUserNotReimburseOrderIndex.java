/*
 * Last link of the user index chain: it lists the current user's not-yet-reimbursed trip orders
 * from the "notReimOrders" section of the summary JSON. The company is resolved from the user's
 * department, and two of that company's system parameters decide which order types are included.
 * When no company is found, or both parameters are 0, the result is {"data": []}. Each entry is a
 * "$"-separated string that becomes a TripBoardsDataModel, and the list is capped at 50. getNext
 * always returns null, so dealRestIndex's loop stops here whatever setNext stored.
 */
package kd.fi.er.formplugin.web.tripboards.tripindex.userindex;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.databind.JsonNode;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IPageCache;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.formplugin.web.tripboards.model.TripBoardsDataModel;
import kd.fi.er.formplugin.web.tripboards.service.Handle;
import kd.fi.er.formplugin.web.tripboards.utils.TripBoardsUtil;

import org.apache.commons.lang3.StringUtils;

public class TripUserNotReimburseOrderIndex extends TripUserExpenseIndex {
    private static final String USER_NOT_REIMBURSE_ORDER_JSON_KEY = "notReimOrders";
    private static final String USER_NOT_REIMBURSE_ORDER_PLANE_JSON_KEY = "plane";
    private static final String USER_NOT_REIMBURSE_ORDER_TRAIN_JSON_KEY = "train";
    private static final String USER_NOT_REIMBURSE_ORDER_HOTEL_JSON_KEY = "hotel";
    private static final String USER_NOT_REIMBURSE_ORDER_VEHICLE_JSON_KEY = "vehicle";

    public TripUserNotReimburseOrderIndex(Map<String, Object> paramMap) {
        super(paramMap);
    }

    @Override
    public Boolean getZipper() {
        return Boolean.TRUE;
    }

    @Override
    public Boolean isNeedDB() {
        return Boolean.FALSE;
    }


    @Override
    public Object handleRequest(Map<String, Object> param, IPageCache iPageCache) {
        long currUserId = RequestContext.get().getCurrUserId();
        Map<String, Object> userMap = CommonServiceHelper.getUserMap(currUserId, null, false);
        DynamicObject dept = (DynamicObject) userMap.get("org");
        Long companyId = null;
        if ( dept != null ){
            Long deptId = (Long) dept.getPkValue();
            companyId = CoreBaseBillServiceHelper.initCompanyByDept(deptId);
        }

        // With no department or no company for it, a fastjson object with an empty data array is
        // stored and returned.
        if( companyId == null ){
            JSONObject returnJson = new JSONObject();
            returnJson.put("data",new JSONArray());
            setDataResult(returnJson);
            return returnJson;
        }

        int carParam = SystemParamterUtil.getcheckparamDefaute(companyId, "carordertripreimburse");
        int ordertripreimburse = SystemParamterUtil.getcheckparamDefaute(companyId, "ordertripreimburse");
        // Only the value 1 switches on a group: ordertripreimburse covers plane, hotel and train,
        // and carParam covers vehicle. Any other non-zero value skips this return but adds
        // nothing, so the result is an empty data list.
        if ( carParam == 0 && ordertripreimburse == 0 ){
            JSONObject returnJson = new JSONObject();
            returnJson.put("data",new JSONArray());
            setDataResult(returnJson);
            return returnJson;
        }
        Map<String, Object> resultMap = new HashMap<>(16);
        // Unlike the returns above, a missing or empty JSON returns an empty map without calling
        // setDataResult.
        if ( param.isEmpty() || !param.containsKey("json") ) {
            return resultMap;
        }
        JsonNode jsonNode = (JsonNode) param.get("json");
        if ( nodeIsNull(jsonNode) ) {
            return resultMap;
        }
        JsonNode notReimJsonNode = jsonNode.get(USER_NOT_REIMBURSE_ORDER_JSON_KEY);
        List<TripBoardsDataModel> notReimburseOrderList = new ArrayList<>(16);
        if ( ordertripreimburse == 1 ) {
            //机票
            addData(notReimJsonNode, USER_NOT_REIMBURSE_ORDER_PLANE_JSON_KEY, notReimburseOrderList);
            //酒店
            addData(notReimJsonNode, USER_NOT_REIMBURSE_ORDER_HOTEL_JSON_KEY, notReimburseOrderList);
            //火车
            addData(notReimJsonNode, USER_NOT_REIMBURSE_ORDER_TRAIN_JSON_KEY, notReimburseOrderList);
        }
        if ( carParam == 1 ){
            //用车
            addData(notReimJsonNode, USER_NOT_REIMBURSE_ORDER_VEHICLE_JSON_KEY, notReimburseOrderList);
        }
        // Types are appended in the order plane, hotel, train, vehicle before the cap, so with 40
        // plane and 20 hotel orders all plane orders and the first 10 hotel orders are kept.
        notReimburseOrderList = notReimburseOrderList.size() > 50 ? notReimburseOrderList.subList(0,50) : notReimburseOrderList;
        resultMap.put("data",notReimburseOrderList);
        setDataResult(resultMap);
        return getDataResult();
    }

    private static void addData(JsonNode notReimJsonNode, String jsonKey, List<TripBoardsDataModel> notReimburseOrderList) {
        // A missing notReimOrders section, or a type key that is absent or not an array, adds
        // nothing.
        JsonNode jsonNode = notReimJsonNode == null ? null : notReimJsonNode.get(jsonKey);
        if (jsonNode == null || !jsonNode.isArray()){
            return;
        }
        String typeName = "";
        // The localized label shown as the order type; an unexpected key leaves it as an empty
        // string.
        switch (jsonKey){
            case USER_NOT_REIMBURSE_ORDER_PLANE_JSON_KEY:
                typeName = ResManager.loadKDString("机票", "ErMessageServiceHelper_10", "fi-er-business");
                break;
            case USER_NOT_REIMBURSE_ORDER_HOTEL_JSON_KEY:
                typeName = ResManager.loadKDString("酒店", "ErMessageServiceHelper_12", "fi-er-business");
                break;
            case USER_NOT_REIMBURSE_ORDER_TRAIN_JSON_KEY:
                typeName = ResManager.loadKDString("火车", "ErMessageServiceHelper_13", "fi-er-business");
                break;
            case USER_NOT_REIMBURSE_ORDER_VEHICLE_JSON_KEY:
                typeName = ResManager.loadKDString("用车", "ErMessageServiceHelper_11", "fi-er-business");
                break;
            default:
               break;
        }
        for (JsonNode node : jsonNode) {
            String orders = node.asText();
            // Blank array entries are skipped rather than split.
            if ( StringUtils.isEmpty(orders) ){
                continue;
            }
            // The dollar sign is escaped because split takes a regex. "A$B$C$12.5" gives the model
            // fields A, the label, the formatted 12.5, B and C. Fewer than four parts or a
            // non-numeric fourth part throws, and dealRestIndex then caches an empty map for this
            // index.
            String[] split = orders.split("\\$");
            TripBoardsDataModel notReimburseOrder = new TripBoardsDataModel(split[0], typeName, TripBoardsUtil.formatDecimal(new BigDecimal(split[3])),split[1],split[2]);
            notReimburseOrderList.add(notReimburseOrder);
        }
    }

    @Override
    public Handle getNext() {
        return null;
    }
}
