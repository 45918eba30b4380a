/*
 * Abstract base for a service that talks to an external travel platform by giving each operation
 * its own handler object: login, user and organisation sync, request-bill and vehicle-bill sync,
 * orders, settlements, invoices, images and budget. Each public operation copies its arguments
 * onto the matching handler through a setter and then calls that handler's execute, so parameters
 * live on the shared handler object between the two calls. Handlers come from the setters or from
 * initExtInvoke, which can swap them for instances built from class names held in extInvokeMap. A
 * handler must be in place before its operation is called.
 */
package kd.fi.er.business.trip.service.iservice;

import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.fi.er.business.trip.exception.TripException;
import kd.fi.er.business.trip.service.function.AbstractCheckingBillImageInvoke;
import kd.fi.er.business.trip.service.function.AbstractCheckingInvoke;
import kd.fi.er.business.trip.service.function.AbstractDailyVehicleBillInvoke;
import kd.fi.er.business.trip.service.function.AbstractImageInvoke;
import kd.fi.er.business.trip.service.function.AbstractInvoiceReceiveInvoke;
import kd.fi.er.business.trip.service.function.AbstractInvoiceSendInvoke;
import kd.fi.er.business.trip.service.function.AbstractLoginInvoke;
import kd.fi.er.business.trip.service.function.AbstractMealApplicationBillInvoke;
import kd.fi.er.business.trip.service.function.AbstractOrderInvoke;
import kd.fi.er.business.trip.service.function.AbstractOrgInvoke;
import kd.fi.er.business.trip.service.function.AbstractTripBudgetInvoke;
import kd.fi.er.business.trip.service.function.AbstractTripReqBillInvoke;
import kd.fi.er.business.trip.service.function.AbstractUserInvoke;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.travelno1.invoke.TTripFlightItineraryImageInfoInvoke;
import kd.fi.er.business.trip.supplier.travelno1.invoke.TTripInvoiceImageInfoInvoke;
import kd.fi.er.business.trip.supplier.travelno1.invoke.TTripTrainImageInfoInvoke;
import kd.fi.er.business.trip.util.TripClassUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

public abstract class ITripService implements Serializable {
    private static final long serialVersionUID = 8296063374974356687L;
    /**
     * Maps fixed handler keys such as "userInvoke" or "budgetInvoke" to class names used by
     * initExtInvoke; stays null until set through the setter or loaded by initExtInvoke.
     */
    protected Map<String, String> extInvokeMap = null;

    protected AbstractLoginInvoke loginInvoke;
    protected AbstractCheckingInvoke checkingInvoke;
    protected AbstractInvoiceReceiveInvoke invoiceReceiveInvoke;
    protected AbstractInvoiceSendInvoke invoiceSendInvoke;
    protected AbstractOrderInvoke orderInvoke;
    protected AbstractImageInvoke imageInvoke;
    protected AbstractTripReqBillInvoke tripReqBillInvoke;
    protected AbstractDailyVehicleBillInvoke dailyVehicleBillInvoke;
    protected AbstractUserInvoke userInvoke;
    protected AbstractOrgInvoke orgInvoke;
    /**
     * Has the same type as orderInvoke but is a separate slot, used only by
     * getOrderUpdateFromTripSettel and filled from the "orderUpdateInvoke" key.
     */
    protected AbstractOrderInvoke orderUpdateInvoke;
    protected AbstractMealApplicationBillInvoke mealApplicationBillInvoke;
    protected AbstractTripBudgetInvoke tripBudgetInvoke;
    protected AbstractCheckingBillImageInvoke checkingBillImageInvoke;

    // 第三方差旅代码获取开放接口扩展方法
    public Map<String, String> getExtInvokeMap() {
        return extInvokeMap;
    }

    public void setExtInvokeMap(Map<String, String> extInvokeMap) {
        this.extInvokeMap = extInvokeMap;
    }

    /**
     * Always returns null at this level, so calling it through ITripService yields no service
     * object.
     */
    public static ITripService getInstance() {
        return null;
    }

    public AbstractLoginInvoke getLoginInvoke() {
        return loginInvoke;
    }

    public void setLoginInvoke(AbstractLoginInvoke loginInvoke) {
        this.loginInvoke = loginInvoke;
    }

    public AbstractCheckingInvoke getCheckingInvoke() {
        return checkingInvoke;
    }

    public void setCheckingInvoke(AbstractCheckingInvoke checkingInvoke) {
        this.checkingInvoke = checkingInvoke;
    }

    public AbstractInvoiceReceiveInvoke getInvoiceReceiveInvoke() {
        return invoiceReceiveInvoke;
    }

    public void setInvoiceReceiveInvoke(AbstractInvoiceReceiveInvoke invoiceReceiveInvoke) {
        this.invoiceReceiveInvoke = invoiceReceiveInvoke;
    }

    public AbstractInvoiceSendInvoke getInvoiceSendInvoke() {
        return invoiceSendInvoke;
    }

    public void setInvoiceSendInvoke(AbstractInvoiceSendInvoke invoiceSendInvoke) {
        this.invoiceSendInvoke = invoiceSendInvoke;
    }

    public AbstractOrderInvoke getOrderInvoke() {
        return orderInvoke;
    }

    public void setOrderInvoke(AbstractOrderInvoke orderInvoke) {
        this.orderInvoke = orderInvoke;
    }

    public AbstractTripReqBillInvoke getTripReqBillInvoke() {
        return tripReqBillInvoke;
    }

    public void setTripReqBillInvoke(AbstractTripReqBillInvoke tripReqBillInvoke) {
        this.tripReqBillInvoke = tripReqBillInvoke;
    }

    public AbstractUserInvoke getUserInvoke() {
        return userInvoke;
    }

    public void setUserInvoke(AbstractUserInvoke userInvoke) {
        this.userInvoke = userInvoke;
    }

    public AbstractOrgInvoke getOrgInvoke() {
        return orgInvoke;
    }

    public void setOrgInvoke(AbstractOrgInvoke orgInvoke) {
        this.orgInvoke = orgInvoke;
    }

    public AbstractOrderInvoke getOrderUpdateInvoke() {
        return orderUpdateInvoke;
    }

    public void setOrderUpdateInvoke(AbstractOrderInvoke orderUpdateInvoke) {
        this.orderUpdateInvoke = orderUpdateInvoke;
    }


    public AbstractTripBudgetInvoke getTripBudgetInvoke() {
        return tripBudgetInvoke;
    }

    public void setTripBudgetInvoke(AbstractTripBudgetInvoke tripBudgetInvoke) {
        this.tripBudgetInvoke = tripBudgetInvoke;
    }

    /**
     * 向差旅平台同步用户
     *
     * @param objects - 0[Map]:参数集
     * @return 响应报文
     */
    public String synUserToTrip(Object... objects) {
        // Parameters are replaced only when the first argument is a Map; otherwise the handler
        // keeps whatever parameters it already holds. Either way the whole argument array is also
        // passed to execute, e.g. synUserToTrip(map, "x") sets map and then runs execute(map,
        // "x").
        if (objects != null && objects.length > 0 && objects[0] instanceof Map) {
            Map params = (Map) objects[0];
            userInvoke.setParams(params);
        }
        return userInvoke.execute(objects);
    }

    /**
     * 向差旅平台同步组织
     *
     * @return 响应报文
     */
    public String synOrgToTrip() {
        // Sets no parameters, so the handler runs with whatever it already holds, possibly those
        // left by an earlier synOrgToTrip(Map) call.
        return orgInvoke.execute();
    }

    /**
     * 向差旅平台同步组织
     *
     * @param param
     * @return
     */
    public String synOrgToTrip(Map<String, Object> param) {
        orgInvoke.setParams(param);
        return orgInvoke.execute();
    }

    public void login(Map<String, Object> param) {
        loginInvoke.setParam(param);
        // The result of execute is not returned; loginUrl below instead returns the string
        // produced by login() after setting the same parameters.
        loginInvoke.execute();
    }

    public String loginUrl(Map<String, Object> param) {
        loginInvoke.setParam(param);
        return loginInvoke.login();
    }

    /**
     * 向差旅平台同步申请单
     *
     * @param billId
     * @param status
     * @return 响应报文
     */
    @SdkDeprecated
    public String synReqbillToTrip(Object billId, String status) {
        // Builds a two-entry map with keys "billId" and "syncStatus" and passes status through
        // unchanged; the handler's own response string is returned.
        Map reqParams = Maps.newHashMap();
        reqParams.put("billId", billId);
        reqParams.put("syncStatus", status);
        tripReqBillInvoke.setParams(reqParams);
        return tripReqBillInvoke.execute();
    }

    @SdkDeprecated
    public String synDilyVehicleToTrip(Object billId, String status) {
        // Uses the same two keys as synReqbillToTrip, but sends them to the daily-vehicle handler,
        // which only initExtInvoke or a subclass can supply.
        Map reqParams = Maps.newHashMap();
        reqParams.put("billId", billId);
        reqParams.put("syncStatus", status);
        dailyVehicleBillInvoke.setParams(reqParams);
        return dailyVehicleBillInvoke.execute();
    }

    /**
     * 从差旅平台获取订单
     *
     * @param param
     * @return 响应报文
     * @throws Exception
     */
    @SdkDeprecated
    public String synOrderFromTrip(Map<String, ? extends Object> param) throws Exception {
        orderInvoke.setParams(param);
        // The result of execute is discarded; "200" comes back whenever execute returns normally,
        // and failures reach the caller only as exceptions.
        orderInvoke.execute();
        return "200";
    }

    public String synImageFromTrip(Map<String, ? extends Object> param) throws Exception {
        // The image handler has no setter here, so it must come from initExtInvoke ("imageInvoke")
        // or a subclass.
        imageInvoke.setParams(param);
        imageInvoke.execute();
        return "200";
    }

    /**
     * 从差旅平台获取结算单据
     *
     * @param param
     * @return 响应报文
     * @throws Exception
     */
    @SdkDeprecated
    public String synSettlementsFromTrip(Map<String, ? extends Object> param) throws Exception {
        checkingInvoke.setParams(param);
        checkingInvoke.execute();
        return "200";
    }

    /**
     * 向差旅平台发送开票请求
     *
     * @param invoiceOrders
     * @return
     */
    public String sendInvoiceRequest(Object[] invoiceOrders) {
        // Passes the array of invoice orders as-is through setPk rather than setParams, then
        // returns "200" after a normal execute.
        invoiceSendInvoke.setPk(invoiceOrders);
        invoiceSendInvoke.execute();
        return "200";
    }

    /**
     * 发票打印或电子发票
     *
     * @param params
     * @return
     */
    public String getInvoiceDetail(Map<String, List<Object>> params) throws TripException {
        // Keys map to lists of objects; as with the other fetch operations, the literal "200" is
        // returned rather than a response from the handler.
        invoiceReceiveInvoke.setParams(params);
        invoiceReceiveInvoke.execute();
        return "200";
    }

    /**
     * 从差旅平台获取结算单更新订单
     *
     * @param param
     * @return
     * @throws Exception
     */
    public String getOrderUpdateFromTripSettel(Map<String, ? extends Object> param) throws Exception {
        orderUpdateInvoke.setParams(param);
        orderUpdateInvoke.execute();
        return "200";
    }

    /**
     * 初始化扩展调用类
     *
     * @param tripName 三方代码
     */
    public void initExtInvoke(String tripName) {
        // Loads the map only once: if it was already set by setExtInvokeMap or an earlier call,
        // tripName is ignored, so initExtInvoke("A") followed by initExtInvoke("B") keeps A's map.
        if (extInvokeMap == null) {
            extInvokeMap = TripCommonUtil.initExtInvokeMap(tripName);
        }

        // A null or empty map leaves every existing handler untouched.
        if (extInvokeMap != null && extInvokeMap.size() > 0) {
            // For each key, a non-blank class name replaces the current handler with a new
            // instance cast to the slot's type, while a missing or blank value keeps the current
            // handler; a class of the wrong type fails with ClassCastException at the cast.
            if (extInvokeMap.get("userInvoke") != null && StringUtils.isNotBlank(extInvokeMap.get("userInvoke"))) {
                userInvoke = (AbstractUserInvoke) TripClassUtil.getNewInstance(extInvokeMap.get("userInvoke"));
            }
            if (extInvokeMap.get("orgInvoke") != null && StringUtils.isNotBlank(extInvokeMap.get("orgInvoke"))) {
                orgInvoke = (AbstractOrgInvoke) TripClassUtil.getNewInstance(extInvokeMap.get("orgInvoke"));
            }
            if (extInvokeMap.get("loginInvoke") != null && StringUtils.isNotBlank(extInvokeMap.get("loginInvoke"))) {
                loginInvoke = (AbstractLoginInvoke) TripClassUtil.getNewInstance(extInvokeMap.get("loginInvoke"));
            }
            if (extInvokeMap.get("tripReqBillInvoke") != null && StringUtils.isNotBlank(extInvokeMap.get("tripReqBillInvoke"))) {
                tripReqBillInvoke = (AbstractTripReqBillInvoke) TripClassUtil.getNewInstance(extInvokeMap.get("tripReqBillInvoke"));
            }
            if (extInvokeMap.get("dailyVehicleBillInvoke") != null && StringUtils.isNotBlank(extInvokeMap.get("dailyVehicleBillInvoke"))) {
                dailyVehicleBillInvoke = (AbstractDailyVehicleBillInvoke) TripClassUtil.getNewInstance(extInvokeMap.get("dailyVehicleBillInvoke"));
            }
            if (extInvokeMap.get("orderInvoke") != null && StringUtils.isNotBlank(extInvokeMap.get("orderInvoke"))) {
                orderInvoke = (AbstractOrderInvoke) TripClassUtil.getNewInstance(extInvokeMap.get("orderInvoke"));
            }

            if (extInvokeMap.get("imageInvoke") != null && StringUtils.isNotBlank(extInvokeMap.get("imageInvoke"))) {
                imageInvoke = (AbstractImageInvoke) TripClassUtil.getNewInstance(extInvokeMap.get("imageInvoke"));
            }

            if (extInvokeMap.get("checkingInvoke") != null && StringUtils.isNotBlank(extInvokeMap.get("checkingInvoke"))) {
                checkingInvoke = (AbstractCheckingInvoke) TripClassUtil.getNewInstance(extInvokeMap.get("checkingInvoke"));
            }
            if (extInvokeMap.get("invoiceSendInvoke") != null && StringUtils.isNotBlank(extInvokeMap.get("invoiceSendInvoke"))) {
                invoiceSendInvoke = (AbstractInvoiceSendInvoke) TripClassUtil.getNewInstance(extInvokeMap.get("invoiceSendInvoke"));
            }
            if (extInvokeMap.get("invoiceReceiveInvoke") != null && StringUtils.isNotBlank(extInvokeMap.get("invoiceReceiveInvoke"))) {
                invoiceReceiveInvoke = (AbstractInvoiceReceiveInvoke) TripClassUtil.getNewInstance(extInvokeMap.get("invoiceReceiveInvoke"));
            }
            // The key here is "budgetInvoke", not the field name tripBudgetInvoke, so a map entry
            // under "tripBudgetInvoke" would not be picked up.
            if (extInvokeMap.get("budgetInvoke") != null && StringUtils.isNotBlank(extInvokeMap.get("budgetInvoke"))) {
                tripBudgetInvoke = (AbstractTripBudgetInvoke) TripClassUtil.getNewInstance(extInvokeMap.get("budgetInvoke"));
            }
            if (extInvokeMap.get("orderUpdateInvoke") != null && StringUtils.isNotBlank(extInvokeMap.get("orderUpdateInvoke"))) {
                orderUpdateInvoke = (AbstractOrderInvoke) TripClassUtil.getNewInstance(extInvokeMap.get("orderUpdateInvoke"));
            }
        }

    }


    /**
     * 向差旅平台推送用餐申请单
     *
     * @param billId
     * @param status
     * @return
     */
    public String synMealApplicationBillToTrip(Object billId, String status) {

        // Sends the same "billId"/"syncStatus" pair to the meal-application handler, which has no
        // setter and is not filled by initExtInvoke, so a subclass has to assign it.
        Map reqParams = Maps.newHashMap();
        reqParams.put("billId", billId);
        reqParams.put("syncStatus", status);
        mealApplicationBillInvoke.setParams(reqParams);
        return mealApplicationBillInvoke.execute();
    }

    /**
     * 从差旅平台获取订单凭证影像信息
     *
     * @param param
     */
    public void syncCheckingImageInfoFromTrip(Map<String, ? extends Object> param) {
        // Without a "server" key, the configured checking-bill-image handler does the work; with
        // one, its value decides the route.
        if (!param.containsKey("server")) {
            checkingBillImageInvoke.setParams(param);
            checkingBillImageInvoke.execute();
        }else{
            // The value's toString is compared to the enum constant's name ignoring case, so
            // "chailvyihao" also matches; a key present with a null value makes toString throw
            // NullPointerException.
            if(Supplier.CHAILVYIHAO.name().equalsIgnoreCase(param.get("server").toString())){
                // 分别获取机票行程单、火车票、发票的影像信息
                TTripFlightItineraryImageInfoInvoke tTripFlightItineraryImageInfoInvoke = new TTripFlightItineraryImageInfoInvoke();
                tTripFlightItineraryImageInfoInvoke.setParams(param);
                tTripFlightItineraryImageInfoInvoke.execute();

                TTripTrainImageInfoInvoke trainImageInfoInvoke = new TTripTrainImageInfoInvoke();
                trainImageInfoInvoke.setParams(param);
                trainImageInfoInvoke.execute();

                TTripInvoiceImageInfoInvoke invoiceImageInfoInvoke = new TTripInvoiceImageInfoInvoke();
                invoiceImageInfoInvoke.setParams(param);
                invoiceImageInfoInvoke.execute();
            }else{
                // Any other server value falls back to the same configured handler as the
                // no-server case.
                checkingBillImageInvoke.setParams(param);
                checkingBillImageInvoke.execute();
            }
        }

    }

    /**
     * 向三方推送预算信息
     *
     * @param billId
     * @param status
     * @return
     */
    public String budgetPush(Object billId, String status) {
        // Unlike the bill syncs, the status goes under the key "status" rather than "syncStatus",
        // and the handler's response is returned directly instead of a fixed "200".
        Map params = new HashMap<>(2);
        params.put("billId", billId);
        params.put("status", status);
        tripBudgetInvoke.setParams(params);
        return tripBudgetInvoke.execute();
    }

}
