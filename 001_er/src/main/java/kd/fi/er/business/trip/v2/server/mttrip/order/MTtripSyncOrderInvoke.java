/*
 * Pulls order data through the OrderCommonInvoke flow with MTTripInterFace signing, and can narrow
 * the pull to a single order. querycriteria stops paging when checkHasNextPage is false, calls
 * MTTripUtils.rateLimiter with the field mapping number and 90, and then edits the parent's
 * criteria. batpull and httpPost sign the body and process the reply in the same way as the
 * checking-bill pull.
 */
package kd.fi.er.business.trip.v2.server.mttrip.order;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.trip.v2.server.OrderCommonInvoke;
import kd.fi.er.business.trip.v2.server.mttrip.MTTripInterFace;
import kd.fi.er.business.trip.v2.utils.MTTripUtils;

/**
 * 美亚同步订单数据
 */
public class MTtripSyncOrderInvoke extends OrderCommonInvoke implements MTTripInterFace {

    @Override
    public JSONObject querycriteria() {
        if (!checkHasNextPage(params, this.tripSyncLogParam)) {
            return null;
        }
        DynamicObject fieldmapping = (DynamicObject) this.params.get("fieldmap");
        String number = fieldmapping.getString("number");
        MTTripUtils.rateLimiter(number, 90);
        JSONObject returnJson = super.querycriteria();
        // A non-blank ordernum is copied into content as sqtBizOrderId, so the parent's criteria
        // must then contain a content object.
        if (null != params.get("ordernum") && !params.get("ordernum").toString().trim().isEmpty()) {
            JSONObject content = returnJson.getJSONObject("content");
            content.put("sqtBizOrderId", params.get("ordernum"));
            // 按订单号查询时删除日期区间
            content.remove("entDate");
            content.remove("startDate");
        }

        return returnJson;
    }

    @Override
    public Object batpull(Object o) {
        MTTripInterFace.Result result = commonDeal(o, this.params);
        // The parent receives the signed map, while the log keeps the original request o.
        Object responseData = super.batpull(JSON.parseObject(JSON.toJSONString(result.signMap)));
        this.tripSyncLogParam.setRequestdata(o);
        if (responseData == null) {
            return responseData;
        }
        this.tripSyncLogParam.setResponsedata(responseData);

        return responseData;
    }

    @Override
    public String httpPost(String url, Object o) {
        String result = super.httpPost(url, o);
        // commonDeal is run again on the same body to get appSecurity for result handling.
        MTTripInterFace.Result model = commonDeal(o, this.params);
        return dealResultAndReturnResult(result, model.appSecurity, params, tripSyncLogParam).toJSONString();
    }
}
