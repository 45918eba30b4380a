/*
 * Supplies the Ctrip (XIECHENG) trip service by filling the inherited invoke slots with the ten
 * Ctrip standard invokes and then applying extension invokes. getInstance builds a new service on
 * every call. It reads the extension map for XIECHENG first: a non-empty map goes through the
 * public constructor, and an empty or null map goes through the private constructor. Both
 * constructors run initStdInvoke before initExtInvoke.
 */
package kd.fi.er.business.trip.supplier.ctrip;

import java.util.HashMap;
import java.util.Map;

import kd.fi.er.business.trip.service.iservice.ITripService;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.ctrip.invoke.CTripBudgetInvoke;
import kd.fi.er.business.trip.supplier.ctrip.invoke.CTripCheckingInvoke;
import kd.fi.er.business.trip.supplier.ctrip.invoke.CTripDailyVehicleBillInvoke;
import kd.fi.er.business.trip.supplier.ctrip.invoke.CTripInvoiceReceiveInvoke;
import kd.fi.er.business.trip.supplier.ctrip.invoke.CTripInvoiceSendInvoke;
import kd.fi.er.business.trip.supplier.ctrip.invoke.CTripLoginInvoke;
import kd.fi.er.business.trip.supplier.ctrip.invoke.CTripOrderInvoke;
import kd.fi.er.business.trip.supplier.ctrip.invoke.CTripOrderUpdateInvoke;
import kd.fi.er.business.trip.supplier.ctrip.invoke.CTripReqbillInvoke;
import kd.fi.er.business.trip.supplier.ctrip.invoke.CTripUserInvoke;
import kd.fi.er.business.trip.util.TripCommonUtil;

public class CTripService extends ITripService {

    private static final long serialVersionUID = 1L;

    private static class loadClass{
        //延时加载内部类
        private static ITripService service = new CTripService();
    }

    private static void updateService(ITripService tripService){
    }


    /**
     * A null or empty map is replaced by one holding only the disableInvoke entry. The map is
     * stored before any invoke is built, and initExtInvoke then receives null instead of a
     * supplier name.
     */
    public CTripService(Map extPluginMap) {
        if (extPluginMap == null || extPluginMap.size() < 1) {
            extPluginMap = new HashMap();
            extPluginMap.put("disableInvoke", "disableInvoke");
        }

        this.setExtInvokeMap(extPluginMap);
        this.initStdInvoke();
        this.initExtInvoke(null);
    }

    public static ITripService getInstance() {
        Map<String, String> extMap = TripCommonUtil.initExtInvokeMap(Supplier.XIECHENG.name());
        if (extMap != null && extMap.size() > 0) {
            return new CTripService(extMap);
        }
        return new CTripService();
    }

    /**
     * This path stores no extension map itself; it passes the XIECHENG name to initExtInvoke.
     */
    private CTripService() {
        this.initStdInvoke();
        this.initExtInvoke(Supplier.XIECHENG.name());
    }

    /**
     * Assigns a new Ctrip object to each of the ten standard invoke fields; both constructors call
     * it before initExtInvoke.
     */
    private void initStdInvoke() {
        this.userInvoke = new CTripUserInvoke();
        this.tripReqBillInvoke = new CTripReqbillInvoke();
        this.loginInvoke = new CTripLoginInvoke();
        this.orderInvoke = new CTripOrderInvoke();
        this.checkingInvoke = new CTripCheckingInvoke();
        this.invoiceSendInvoke = new CTripInvoiceSendInvoke();
        this.invoiceReceiveInvoke = new CTripInvoiceReceiveInvoke();
        this.orderUpdateInvoke=new CTripOrderUpdateInvoke();
        this.dailyVehicleBillInvoke=new CTripDailyVehicleBillInvoke();
        this.tripBudgetInvoke=new CTripBudgetInvoke();
    }

}
