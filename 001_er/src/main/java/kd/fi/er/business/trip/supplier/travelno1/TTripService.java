/*
 * Builds the Travel No.1 implementation of ITripService by filling the inherited invoke fields
 * with its handlers and then calling initExtInvoke. getInstance reads the supplier's extension map
 * and picks one of two constructors. Both constructors set the standard handlers before
 * initExtInvoke runs, so that call sees the fields already filled.
 */
package kd.fi.er.business.trip.supplier.travelno1;

import java.util.HashMap;
import java.util.Map;

import kd.fi.er.business.trip.service.iservice.ITripService;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.travelno1.invoke.TTripUserInvoke;
import kd.fi.er.business.trip.supplier.travelno1.invoke.TTripOrgInvoke;
import kd.fi.er.business.trip.supplier.travelno1.invoke.TTripLoginInvoke;
import kd.fi.er.business.trip.supplier.travelno1.invoke.TTripReqbillInvoke;
import kd.fi.er.business.trip.supplier.travelno1.invoke.order.TTripOrderInvoke;
import kd.fi.er.business.trip.supplier.travelno1.invoke.checking.TTripCheckingInvoke;
import kd.fi.er.business.trip.supplier.travelno1.invoke.TTripInvoiceReceiveInvoke;
import kd.fi.er.business.trip.supplier.travelno1.invoke.TTripMealBillInvoke;
import kd.fi.er.business.trip.util.TripCommonUtil;

/**
 * 差旅壹号商旅服务：标准处理类，可由服务商配置的扩展处理类替换
 */
public class TTripService extends ITripService {

    private static final long serialVersionUID = 1L;

    /**
     * 扩展处理类为空时放入 disableInvoke，不再按服务商加载扩展
     */
    public TTripService(Map extPluginMap) {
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

    private TTripService() {
        this.initStdInvoke();
        // With no extension map, the supplier name is passed so that initExtInvoke works from the
        // supplier.
        this.initExtInvoke(Supplier.CHAILVYIHAO.name());
    }

    /**
     * 每次返回新实例；服务商配置了扩展处理类时按扩展处理类构造
     */
    public static ITripService getInstance() {
        Map<String, String> extMap = TripCommonUtil.initExtInvokeMap(Supplier.CHAILVYIHAO.name());
        if (extMap != null && extMap.size() > 0) {
            return new TTripService(extMap);
        }
        return new TTripService();
    }

    /**
     * Sets eight handlers: user, organization, login, request bill, order, checking, invoice
     * receive and meal application bill.
     */
    private void initStdInvoke() {
        this.userInvoke = new TTripUserInvoke();
        this.orgInvoke = new TTripOrgInvoke();
        this.loginInvoke = new TTripLoginInvoke();
        this.tripReqBillInvoke = new TTripReqbillInvoke();
        this.orderInvoke = new TTripOrderInvoke();
        this.checkingInvoke = new TTripCheckingInvoke();
        this.invoiceReceiveInvoke = new TTripInvoiceReceiveInvoke();
        this.mealApplicationBillInvoke = new TTripMealBillInvoke();
    }
}
