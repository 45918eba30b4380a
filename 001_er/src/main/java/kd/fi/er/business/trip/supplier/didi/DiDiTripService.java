/*
 * Builds the DiDi implementation of ITripService by filling the inherited invoke fields with DiDi
 * handlers and then calling initExtInvoke. getInstance reads the supplier's extension map and
 * picks one of two constructors. Both constructors set the standard handlers before initExtInvoke
 * runs, so that call sees the fields already filled.
 */
package kd.fi.er.business.trip.supplier.didi;

import java.util.HashMap;
import java.util.Map;

import kd.fi.er.business.trip.service.iservice.ITripService;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.didi.invoke.DiDiTripUserInvoke;
import kd.fi.er.business.trip.supplier.didi.invoke.DiDiTripReqBillInvoke;
import kd.fi.er.business.trip.supplier.didi.invoke.DiDiTripLoginInvoke;
import kd.fi.er.business.trip.supplier.didi.invoke.order.DiDiTripOrderInvoke;
import kd.fi.er.business.trip.supplier.didi.invoke.checking.DiDiTripCheckingInvoke;
import kd.fi.er.business.trip.supplier.didi.invoke.DiDiTripInvoiceSendInvoke;
import kd.fi.er.business.trip.supplier.didi.invoke.DiDiTripDailyVehicleBillInvoke;
import kd.fi.er.business.trip.util.TripCommonUtil;

/**
 * 滴滴商旅服务：标准处理类，可由服务商配置的扩展处理类替换
 */
public class DiDiTripService extends ITripService {

    private static final long serialVersionUID = 1L;

    /**
     * 扩展处理类为空时放入 disableInvoke，不再按服务商加载扩展
     */
    public DiDiTripService(Map extPluginMap) {
        // getInstance only calls this constructor with a non-empty map, so the marker entry is
        // added only when other code passes null or an empty map.
        if (extPluginMap == null || extPluginMap.size() < 1) {
            extPluginMap = new HashMap();
            extPluginMap.put("disableInvoke", "disableInvoke");
        }
        this.setExtInvokeMap(extPluginMap);
        this.initStdInvoke();
        // Passing null instead of the supplier name leaves initExtInvoke with only the map set
        // just above.
        this.initExtInvoke(null);
    }

    private DiDiTripService() {
        this.initStdInvoke();
        // With no extension map, the supplier name is passed so that initExtInvoke works from the
        // supplier instead.
        this.initExtInvoke(Supplier.DIDI.name());
    }

    /**
     * 每次返回新实例；服务商配置了扩展处理类时按扩展处理类构造
     */
    public static ITripService getInstance() {
        Map<String, String> extMap = TripCommonUtil.initExtInvokeMap(Supplier.DIDI.name());
        if (extMap != null && extMap.size() > 0) {
            return new DiDiTripService(extMap);
        }
        return new DiDiTripService();
    }

    /**
     * Sets seven handlers: user, request bill, login, order, checking, invoice send and daily
     * vehicle bill.
     */
    private void initStdInvoke() {
        this.userInvoke = new DiDiTripUserInvoke();
        this.tripReqBillInvoke = new DiDiTripReqBillInvoke();
        this.loginInvoke = new DiDiTripLoginInvoke();
        this.orderInvoke = new DiDiTripOrderInvoke();
        this.checkingInvoke = new DiDiTripCheckingInvoke();
        this.invoiceSendInvoke = new DiDiTripInvoiceSendInvoke();
        this.dailyVehicleBillInvoke = new DiDiTripDailyVehicleBillInvoke();
    }
}
