/*
 * Builds the trip service for Supplier.ZHONGXING by setting four standard invoke objects (order,
 * checking, invoice receive and daily vehicle bill) into the fields inherited from ITripService.
 * getInstance asks TripCommonUtil for an extension map keyed by the supplier name. A non-empty map
 * goes through the public constructor. Otherwise the private constructor passes the supplier name
 * to initExtInvoke. Both constructors set the standard invokes before initExtInvoke runs.
 */
package kd.fi.er.business.trip.supplier.zte;

import java.util.HashMap;
import java.util.Map;

import kd.fi.er.business.trip.service.iservice.ITripService;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.zte.invoke.ETripOrderInvoke;
import kd.fi.er.business.trip.supplier.zte.invoke.ETripCheckingInvoke;
import kd.fi.er.business.trip.supplier.zte.invoke.ETripInvoiceReceiveInvoke;
import kd.fi.er.business.trip.supplier.zte.invoke.ETripDailyVehicleBillInvoke;
import kd.fi.er.business.trip.util.TripCommonUtil;

/**
 * 中兴商旅服务：标准处理类，可由服务商配置的扩展处理类替换
 */
public class ETripService extends ITripService {

    private static final long serialVersionUID = 1L;

    /**
     * 扩展处理类为空时放入 disableInvoke，不再按服务商加载扩展
     */
    public ETripService(Map extPluginMap) {
        if (extPluginMap == null || extPluginMap.size() < 1) {
            extPluginMap = new HashMap();
            extPluginMap.put("disableInvoke", "disableInvoke");
        }
        this.setExtInvokeMap(extPluginMap);
        this.initStdInvoke();
        // Passes null rather than a supplier name, because the extension map has already been
        // handed over through setExtInvokeMap above.
        this.initExtInvoke(null);
    }

    private ETripService() {
        this.initStdInvoke();
        this.initExtInvoke(Supplier.ZHONGXING.name());
    }

    /**
     * 每次返回新实例；服务商配置了扩展处理类时按扩展处理类构造
     */
    public static ITripService getInstance() {
        Map<String, String> extMap = TripCommonUtil.initExtInvokeMap(Supplier.ZHONGXING.name());
        // A null map and an empty map both fall back to the private constructor, so the public one
        // is reached here only with at least one entry.
        if (extMap != null && extMap.size() > 0) {
            return new ETripService(extMap);
        }
        return new ETripService();
    }

    private void initStdInvoke() {
        this.orderInvoke = new ETripOrderInvoke();
        this.checkingInvoke = new ETripCheckingInvoke();
        this.invoiceReceiveInvoke = new ETripInvoiceReceiveInvoke();
        this.dailyVehicleBillInvoke = new ETripDailyVehicleBillInvoke();
    }
}
