/*
 * Builds the Meituan implementation of ITripService by filling the inherited invoke fields with
 * Meituan handlers and then calling initExtInvoke. getInstance reads the supplier's extension map
 * and picks one of two constructors. Both constructors set the standard handlers before
 * initExtInvoke runs.
 */
package kd.fi.er.business.trip.supplier.meituan;

import java.util.HashMap;
import java.util.Map;

import kd.fi.er.business.trip.service.iservice.ITripService;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.meituan.invoke.MeiTuanTripUserInvoke;
import kd.fi.er.business.trip.supplier.meituan.invoke.MeiTuanTripOrgInvoke;
import kd.fi.er.business.trip.supplier.meituan.invoke.MeiTuanLoginInvoke;
import kd.fi.er.business.trip.supplier.meituan.invoke.MeiTuanMealApplicationBillInvoke;
import kd.fi.er.business.trip.util.TripCommonUtil;

/**
 * 美团商旅服务：标准处理类，可由服务商配置的扩展处理类替换
 */
public class MeiTuanTripService extends ITripService {

    private static final long serialVersionUID = 1L;

    /**
     * 扩展处理类为空时放入 disableInvoke，不再按服务商加载扩展
     */
    public MeiTuanTripService(Map extPluginMap) {
        // getInstance only calls this constructor with a non-empty map, so the marker entry is
        // added only for null or empty maps passed by other code.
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

    private MeiTuanTripService() {
        this.initStdInvoke();
        this.initExtInvoke(Supplier.MEITUAN.name());
    }

    /**
     * 每次返回新实例；服务商配置了扩展处理类时按扩展处理类构造
     */
    public static ITripService getInstance() {
        Map<String, String> extMap = TripCommonUtil.initExtInvokeMap(Supplier.MEITUAN.name());
        if (extMap != null && extMap.size() > 0) {
            return new MeiTuanTripService(extMap);
        }
        return new MeiTuanTripService();
    }

    /**
     * Sets only four handlers: user, organization, login and meal application bill.
     */
    private void initStdInvoke() {
        this.userInvoke = new MeiTuanTripUserInvoke();
        this.orgInvoke = new MeiTuanTripOrgInvoke();
        this.loginInvoke = new MeiTuanLoginInvoke();
        this.mealApplicationBillInvoke = new MeiTuanMealApplicationBillInvoke();
    }
}
