/*
 * Each entry point resolves the provider's handler from the param's service value and forwards the
 * call to it. Orders and settlements pass the raw map on. Invoice orders are first reshaped into a
 * one-entry map with the data as a JSON array.
 */
package kd.fi.er.mservice.bill;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.er.business.trip.service.factory.TripServiceFactory;
import kd.fi.er.business.trip.service.iservice.ITripService;

/**
 * 差旅单据领域服务：商旅服务商推送的数据按入参 service（CTripService / ETripService）交给服务商的处理类。
 */
public class ErTripServiceImpl {

    /**
     * 接收服务商推送的订单
     */
    public String synOrderFromTrip(Map<String, Object> param) throws Exception {
        return getTripService(param).synOrderFromTrip(param);
    }

    /**
     * 接收服务商推送的结算单
     */
    public String synSettlementsFromTrip(Map<String, Object> param) throws Exception {
        return getTripService(param).synSettlementsFromTrip(param);
    }

    /**
     * 接收服务商推送的开票订单
     */
    public String syncInvoiceOrder(Map<String, Object> param) throws Exception {
        // 推送的 data 为开票订单列表（JSON 文本或列表），按 JSON 对象逐条交给发票接收
        Object data = param.get("data");
        Map<String, List<Object>> invoiceParam = new HashMap<>(1);
        // A String is parsed as JSON directly; any other value, such as a list, is serialized and
        // then parsed, so both forms reach the handler the same way.
        invoiceParam.put("data", JSON.parseArray(data instanceof String ? (String) data : JSON.toJSONString(data)));
        return getTripService(param).getInvoiceDetail(invoiceParam);
    }

    private ITripService getTripService(Map<String, ?> param) {
        // A service value that is not a String fails this cast before any lookup; a missing value
        // reaches the factory as null.
        String service = (String) param.get("service");
        ITripService tripService = TripServiceFactory.getTripService(service);
        // When no handler exists for the name, the call ends with a business exception that names
        // the service.
        if (tripService == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("商旅集成，服务商[%s]没有对应的处理类。",
                    "ErTripServiceImpl_0", "fi-er-mservice", new Object[0]), service));
        }
        return tripService;
    }
}
