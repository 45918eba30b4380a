/*
 * Pulls checking-bill data through the CheckingCommonInvoke flow and adds MTTripInterFace signing
 * and reply handling. Afterwards it can reassign the settlement organisation on one saved checking
 * bill. batpull signs the request body through commonDeal, and httpPost runs commonDeal again on
 * the same body to get the appSecurity used to process the reply. Settings are read from the
 * shared params map, and logging goes to tripSyncLogParam.
 */
package kd.fi.er.business.trip.v2.server.mttrip.checking;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.er.business.trip.v2.server.CheckingCommonInvoke;
import kd.fi.er.business.trip.v2.server.mttrip.MTTripInterFace;
import kd.fi.er.business.trip.v2.utils.MTTripUtils;
import kd.fi.er.business.utils.ErCommonUtils;

public class MTtripSyncCheckingBillInvoke extends CheckingCommonInvoke implements MTTripInterFace {

    @Override
    protected JSONObject querycriteria() {
        // Returns null when checkHasNextPage reports no further page, before
        // MTTripUtils.rateLimiter is called with the mapping number and 90.
        if (!checkHasNextPage(params, this.tripSyncLogParam)) {
            return null;
        }
        DynamicObject fieldmapping = (DynamicObject) this.params.get("fieldmap");
        String number = fieldmapping.getString("number");
        MTTripUtils.rateLimiter(number, 90);
        return super.querycriteria();
    }

    @Override
    public Object batpull(Object o) {
        MTTripInterFace.Result result = commonDeal(o, this.params);
        // The signMap is serialized and parsed again, so the parent receives a JSONObject of the
        // signed body; the log still records the unsigned input o.
        Object responseData = super.batpull(JSON.parseObject(JSON.toJSONString(result.signMap)));
        this.tripSyncLogParam.setRequestdata(o);
        // Response data is logged only when the parent returns something.
        if (responseData == null) {
            return responseData;
        }
        this.tripSyncLogParam.setResponsedata(responseData);
        return responseData;
    }

    @Override
    public String httpPost(String url, Object o) {
        String result = super.httpPost(url, o);
        MTTripInterFace.Result model = commonDeal(o, this.params);
        // commonDeal is repeated only to get appSecurity for processing the raw result.
        return dealResultAndReturnResult(result, model.appSecurity, params, tripSyncLogParam).toJSONString();
    }

    @Override
    protected List<DynamicObject> saveInfos(Object infos) {
        List<DynamicObject> dynamicObjects = super.saveInfos(infos);
        // Without a checkSettleMainName parameter, the rows saved by the parent are returned
        // unchanged.
        Object o = params.get("checkSettleMainName");
        if (o == null || StringUtils.isEmpty(o.toString())) {
            return dynamicObjects;
        }
        Set<Long> companyIdSet = dynamicObjects.stream()
                .filter(obj -> obj.get("settlemain") != null)
                .map(obj -> {
                    Object settleMain = obj.get("settlemain");
                    if (settleMain instanceof DynamicObject) {
                        return ErCommonUtils.getPk(settleMain);
                    }
                    // A settlemain that is not a DynamicObject must be a numeric string, or
                    // parseLong throws.
                    return Long.parseLong(settleMain.toString());
                })
                .collect(Collectors.toSet());
        Map<Object, DynamicObject> orgMap = BusinessDataServiceHelper.loadFromCache("bos_org", "name,id", new QFilter[]{new QFilter("id", "in", companyIdSet)});
        // Zero means that no organisation among the saved rows' settlement mains has a name equal
        // to checkSettleMainName; the first match found wins.
        long id = 0;
        for (Map.Entry<Object, DynamicObject> entry : orgMap.entrySet()) {
            DynamicObject value = entry.getValue();
            if (o.toString().equals(value.getString("name"))) {
                id = value.getLong("id");
                break;
            }
        }
        if (id == 0) {
            return dynamicObjects;
        }
        Object billNo = params.get("content.billNo");
        Object businessType = params.get("content.firstBusinessType");
        Object operationType = params.get("operationType");
        String trueBillNo = "";
        // For example, billNo B1 and operationType 5 give B1-5-01 for business type 010, B1-5-02
        // for 020 and B1-5 otherwise; a missing value is concatenated as the text null.
        if (businessType != null && "010".equals(businessType.toString())) {
            trueBillNo = billNo + "-" + operationType + "-01";
        } else if (businessType != null && "020".equals(businessType.toString())) {
            trueBillNo = billNo + "-" + operationType + "-02";
        } else {
            trueBillNo = billNo + "-" + operationType;
        }
        DynamicObject checkBill = BusinessDataServiceHelper.loadSingle("er_checkingbill", "settlemain,billno", new QFilter[]{new QFilter("billno", "=", trueBillNo)});
        if (checkBill == null) {
            return dynamicObjects;
        }
        // Only the checking bill with that number is updated, and the method still returns the
        // parent's rows.
        checkBill.set("settlemain", id);
        SaveServiceHelper.save(new DynamicObject[]{checkBill});
        return dynamicObjects;
    }
}
