/*
 * Pulls monthly bills from the MeiTuan provider, then pulls the settlement details of each bill.
 * syncBill copies the form's date range into the request's extraParams map and walks the product
 * table. For each first-level business type it calls the er_checkingbill scheme, and
 * dealCheckFieldMappingResult turns the reply into data or a message. fetchSettleDetailsByBill
 * reuses the same extraParams map, so the keys it writes stay set for later calls. The outcome
 * goes back to the parent view as an isSuccess/detail map.
 */
package kd.fi.er.formplugin.trip.checking.processor;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.fi.er.business.trip.model.TripType;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.formplugin.trip.checking.model.CheckBillSyncRequest;
import kd.fi.er.formplugin.trip.checking.sync.ICheckBillSyncProcessor;

public class MeiTuanCheckBillSyncProcessor implements ICheckBillSyncProcessor {

    private static final Log logger = LogFactory.getLog(MeiTuanCheckBillSyncProcessor.class);

    @Override
    public String getProvider() {
        return Supplier.MEITUAN_NEW.getValue();
    }

    // 用元组第一个元素表示 产品类型;第二个元素表示 一级业务类型；
    private static final Map<String, Tuple<String, List<String>>> BUSINESS_TYPE_PRODUCT_TYPE_MAP = new HashMap<>();
    static {
        BUSINESS_TYPE_PRODUCT_TYPE_MAP.put("8", Tuple.create("MEAL", Arrays.asList("010","020")));
    }


    @Override
    public void syncBill(CheckBillSyncRequest request) {
        IDataModel model = request.getModel();
        IFormView formView = request.getFormView();
        Map<String, Object> extraParams = request.getExtraParams();
        // Both dates are formatted yyyy-MM-dd under the keys content.startDate and
        // content.entDate, which are the names the scheme receives.
        extraParams.put("needCreateCheckingBill", "0");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        extraParams.put("content.startDate",sdf.format((Date) model.getValue("startdate")));
        extraParams.put("content.entDate",sdf.format((Date) model.getValue("enddate")));

        String productType = (String)model.getValue("producttype");

        Map<String, Object> returnMap = new HashMap<>(4);
        String errorMsg = "";


        // 一个productType 可以拉取多个产品下 , 根据 productType 找产品
        for (Map.Entry<String, Tuple<String, List<String>>> entry : BUSINESS_TYPE_PRODUCT_TYPE_MAP.entrySet()) {
            String key = entry.getKey();
            Tuple<String, List<String>> value = entry.getValue();
            // A producttype of 0 takes every entry, and any other value takes only its own key, so
            // a value with no entry runs no pull.
            if (!key.equals(productType) && !"0".equals(productType)) {
                // 不在拉取范围内跳过
                continue;
            }
            TripType tripType = TripType.getTripType(value.item1);
            if (tripType == null) {
                continue;
            }
            String formId = tripType.getChecking();
            extraParams.put("porttype", "pull");
            for (String businessType : value.item2) {
                extraParams.put("content.firstBusinessType", businessType);
                extraParams.put("operationType", key);
                // Clears the filter that an earlier fetchSettleDetailsByBill run left in the
                // shared map, so the bill list itself is not filtered by business type.
                extraParams.remove("extraFilters");
                try {
                    Object list = TripCommonUtil.invoke(request.getProvider(), "er_checkingbill", null, null, extraParams);
                    // The result holds either msg on failure or data; data is serialised and
                    // parsed again so it can be read as a JSONArray of bill objects.
                    Map<String, Object> res = dealCheckFieldMappingResult(list);
                    if (!res.containsKey("msg")) {
                        // 获取到账单信息之后根据账单号获取结算明细
                        JSONArray billArray = JSON.parseArray(JSON.toJSONString(res.get("data")));
                        // 根据账单获取结算明细
                        fetchSettleDetailsByBill(billArray, formId, extraParams, request);
                    } else {
                        errorMsg = res.get("msg").toString();
                        // A scheme failure stops the remaining business types and is reported
                        // below, while an exception returns at once.
                        break;
                    }
                } catch (Exception e) {
                    returnMap.put("isSuccess", false);
                    returnMap.put("detail", e.getMessage());
                    formView.returnDataToParent(returnMap);
                    return;
                }
            }
            if (StringUtils.isNotEmpty(errorMsg)) {
                returnMap.put("isSuccess", false);
                returnMap.put("detail", errorMsg);
                formView.returnDataToParent(returnMap);
                return;
            }
            // Success is reported once for each product entry that gets this far.
            returnMap.put("isSuccess", true);
            formView.returnDataToParent(returnMap);
        }
    }

    /**
     * request is the caller's extraParams map and is changed in place. Each bill item carries
     * data.settleBillInfoList, and every entry in it with a billNo triggers one call of the
     * checking form formId, with the bill number and partner company name set in the map.
     */
    private void fetchSettleDetailsByBill(JSONArray billArray, String formId, Map<String, Object> request, CheckBillSyncRequest checkBillSyncRequest) {
        if (billArray == null || billArray.isEmpty()){
            return;
        }
        Object businessTypeObj = request.get("content.firstBusinessType");
        for (Object item : billArray) {
            if (item == null) {
                continue;
            }
            JSONObject jsonData = (JSONObject) item;
            JSONObject data = jsonData.getJSONObject("data");
            JSONArray settleList = data.getJSONArray("settleBillInfoList");
            if (settleList == null || settleList.isEmpty()) {
                continue;
            }
            for (Object listItem : settleList) {
                JSONObject settleJson = (JSONObject) listItem;
                String billNo = settleJson.getString("billNo");
                if (StringUtils.isEmpty(billNo)){
                    continue;
                }
                request.put("content.billNo", billNo);
                request.put("checkSettleMainName", settleJson.getString("partnerCompanyName"));

                // 按一级业务类型过滤结算明细
                if ("010".equals(businessTypeObj) || "020".equals(businessTypeObj)) {
                    request.put("extraFilters", new QFilter[]{new QFilter("queryentry.queryfield", "=", "content.firstBusinessType"), new QFilter("queryentry.queryvalue", "=", businessTypeObj)});
                }
                try {
                    TripCommonUtil.invoke(checkBillSyncRequest.getProvider(), formId, null, null, request);
                } catch (Exception ex) {
                    logger.error("账单 {} 获取结算明细报错: ",billNo, ex);
                }
            }
        }
    }
}
