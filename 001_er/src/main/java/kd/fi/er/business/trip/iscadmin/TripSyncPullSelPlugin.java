/*
 * Runs a manual data pull for the trip integration: when the OK button is clicked, it reads the
 * supplier number, operation code, business types, date range and comma-separated number lists
 * from the form, then runs the handler for the currently selected tab. Each handler checks its
 * input, puts each entry into one shared params map and calls syncorder, syncchecking or
 * syncorderupdate for it. The order and checking helpers call the supplier through
 * TripCommonUtil.invoke and fall back to ITripService when the first result does not report
 * success. The update helper calls the service directly. A failing helper shows a tip or logs an
 * error and returns false, which stops the loop, so the success message appears only when the
 * chosen handler returns true.
 */
package kd.fi.er.business.trip.iscadmin;

import com.alibaba.fastjson.JSON;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.trip.dailybiz.TripNotReimbursedOrderUtil;
import kd.fi.er.business.trip.model.TripType;
import kd.fi.er.business.trip.service.factory.TripServiceFactory;
import kd.fi.er.business.trip.service.iservice.ITripService;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.common.utils.ThrowableHelper;

import org.apache.commons.lang3.StringUtils;

public class TripSyncPullSelPlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(TripSyncPullSelPlugin.class);

    SimpleDateFormat simple = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Key of the confirm button. registerListener subscribes to it, and click acts only on events
     * from this key.
     */
    private static final String BTN_OK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The caller passes the supplier number and operation code in the show parameter's custom
        // params. With no params, the form keeps its defaults.
        IDataModel model = this.getModel();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (null == customParams || customParams.isEmpty()){
            return;
        }
        if(null != customParams.get("number")){
            model.setValue("number",customParams.get("number"));
        }
        if(null != customParams.get("opcode")){
            model.setValue("opcode",customParams.get("opcode"));
            // For the GAODE supplier, both type fields are forced to CAR: type drives the date,
            // application and batch tabs, and type1 drives the order-number tab.
            if(Supplier.GAODE.name().equals(customParams.get("number").toString())){
                model.setValue("type","CAR");
                model.setValue("type1","CAR");
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Every form value is read from the current data entity at click time, so edits made after
        // the form opened are used.
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        IDataModel model = this.getModel();
        if (key.equals(BTN_OK)) {
            String number = model.getDataEntity(true).getString("number");
            // The supplier number is first mapped to a service name through getStandtripname, and
            // the factory resolves the ITripService from that name.
            String service = TripCommonUtil.getStandtripname().get(number);
            ITripService tripService = TripServiceFactory.getTripService(service);
            String opcode = model.getDataEntity(true).getString("opcode");
            String type = model.getDataEntity(true).getString("type");
            String type1 = model.getDataEntity(true).getString("type1");
            Date startdate = model.getDataEntity(true).getDate("startdate");
            Date enddate = model.getDataEntity(true).getDate("enddate");
            String ordernums = model.getDataEntity(true).getString("ordernums");
            String reqnums = model.getDataEntity(true).getString("reqnums");
            String mealnums = model.getDataEntity(true).getString("mealnums");
            String checkingbillnums = model.getDataEntity(true).getString("checkingbillnums");
            Tab tab = this.getControl("tabap");
            String tabkey = tab.getCurrentTab();
            Boolean success = false;
            logger.info("商旅集成，工具，页签：{} ，操作：{}" , tabkey, opcode);
            // The tab key picks the handler. An unknown tab leaves success false, so no message is
            // shown.
            switch (tabkey) {
                case "datetab":
                    success = syncByDate(tripService,opcode,type,startdate,enddate,number);
                    break;
                case "ordernumtab":
                    success = syncByordernum(tripService,opcode,type1,ordernums);
                    break;
                case "reqnumtab":
                    success = syncByreq(tripService,type,opcode,reqnums);
                    break;
                case "checkingbillnumtab":
                    success = syncBycheckingbillnum(tripService,opcode,type,checkingbillnums);
                    break;
                case "mealnumtab":
                    success = syncByMeal(tripService,type,opcode,mealnums);
                    break;
                default:
                    break;
            }
            // The text tells the user to check the integration log, because true only means no
            // helper reported an error.
            if(success){
                this.getView().showMessage(ResManager.loadKDString("操作成功，请根据商旅集成日志确认最终结果。","TripSyncPullSelPlugin_0",
                        "fi-er-business",new Object[]{}));
            }
        }
    }

    /**
     * The type falls back to PLANE. At most 10 comma-separated batch numbers are accepted. Only
     * orderupdate and checking do work here; any other opcode skips every entry and still returns
     * true.
     */
    private Boolean syncBycheckingbillnum(ITripService tripService,String opcode,String type,String checkingbillnums) {
        if(null == type){
            type = "PLANE";
        }
        if (null == checkingbillnums || StringUtils.isEmpty(checkingbillnums.trim())){
            this.getView().showTipNotification(ResManager.loadKDString("请填写批次号。","TripSyncPullSelPlugin_1",
                    "fi-er-business",new Object[]{}));
            return false;
        }
        // Java's split drops trailing empty strings, so "B1,B2," counts as 2. Entries are passed
        // as typed, without trimming.
        if(checkingbillnums.split(",").length > 10){
            this.getView().showTipNotification(ResManager.loadKDString("批次号不允许超过10个。","TripSyncPullSelPlugin_2",
                    "fi-er-business",new Object[]{}));
            return false;
        }
        Map<String, Object> params = new HashMap<>(8);
        // The same map is reused, so each entry overwrites "checkingbillnum". Keys added by a
        // helper, such as businessType, stay in the map for the next entry.
        for(String checkingbillnum : checkingbillnums.split(",")){
            params.put("checkingbillnum",checkingbillnum);
            switch (opcode) {
                case "orderupdate":
                    if (!syncorderupdate(tripService,type,params)){return false;}
                    break;
                case "checking":
                    if (!syncchecking(tripService,type,params)){return false;}
                    break;
                default:
                    break;
            }
        }
        return true;
    }

    /**
     * Same limits as the batch tab, but each application number must match a billno in
     * er_tripreqbill before it is synced.
     */
    private Boolean syncByreq(ITripService tripService, String type, String opcode, String reqnums) {
        if(null == type){
            type = "PLANE";
        }
        if (null == reqnums || StringUtils.isEmpty(reqnums.trim())){
            this.getView().showTipNotification(ResManager.loadKDString("请填写出差申请单号。","TripSyncPullSelPlugin_3",
                    "fi-er-business",new Object[]{}));
            return false;
        }
        if(reqnums.split(",").length > 10){
            this.getView().showTipNotification(ResManager.loadKDString("申请单号不允许超过10个。","TripSyncPullSelPlugin_4",
                    "fi-er-business",new Object[]{}));
            return false;
        }
        Map<String, Object> params = new HashMap<>(8);
        for(String req : reqnums.split(",")){
            params.put("reqnum",req);
            QFilter qFilter = new QFilter("billno","=",req);
            DynamicObject bill = QueryServiceHelper.queryOne("er_tripreqbill","id",new QFilter[]{qFilter});
            // An unknown number only shows a tip and the loop goes on with the next one. The meal
            // tab instead stops at the first unknown number.
            if(null == bill){
                this.getView().showTipNotification(String.format(ResManager.loadKDString("查询同步单据编号“%s”不存在。","TripSyncPullSelPlugin_5",
                        "fi-er-business",new Object[]{}),req));
            }else{
                // This tab handles only order and orderupdate. checking and other opcodes do
                // nothing for these entries.
                switch (opcode) {
                    case "order":
                        if (!syncorder(tripService,type,params)){return false;}
                        break;
                    case "orderupdate":
                        if (!syncorderupdate(tripService,type,params)){return false;}
                        break;
                    default:
                        break;
                }
            }
        }
        return true;
    }

    /**
     * Unlike the other tabs, type gets no PLANE default here and is passed to syncorder as read
     * from the form. Each meal number must exist in er_mealapplication_bill, and syncorder is
     * always the call used, whatever the opcode.
     */
    private Boolean syncByMeal(ITripService tripService, String type, String opcode, String mealNums) {
        if (null == mealNums || StringUtils.isEmpty(mealNums.trim())){
            this.getView().showTipNotification(ResManager.loadKDString("请填写用餐申请单号。","TripSyncPullSelPlugin_8",
                    "fi-er-business",new Object[]{}));
            return false;
        }
        if(mealNums.split(",").length > 10){
            this.getView().showTipNotification(ResManager.loadKDString("申请单号不允许超过10个。","TripSyncPullSelPlugin_4",
                    "fi-er-business",new Object[]{}));
            return false;
        }
        Map<String, Object> params = new HashMap<>(8);
        for(String meal : mealNums.split(",")){
            params.put("mealNum",meal);
            QFilter qFilter = new QFilter("billno","=",meal);
            DynamicObject bill = QueryServiceHelper.queryOne("er_mealapplication_bill","id",new QFilter[]{qFilter});
            if(null == bill){
                this.getView().showTipNotification(String.format(ResManager.loadKDString("查询同步单据编号“%s”不存在。","TripSyncPullSelPlugin_5",
                        "fi-er-business",new Object[]{}),meal));
                // A missing bill ends the whole run with false, so entries after it are not
                // synced.
                return false;
            }
            if (!syncorder(tripService,type,params)){return false;}
        }
        return true;
    }

    /**
     * Order numbers use type1, not type. All three opcodes are supported, and each entry is stored
     * under "ordernum" before the call.
     */
    private Boolean syncByordernum(ITripService tripService,String opcode,String type,String ordernums) {
        if(null == type){
            type = "PLANE";
        }
        if (null == ordernums || StringUtils.isEmpty(ordernums.trim())){
            this.getView().showTipNotification(ResManager.loadKDString("请填写订单号。","TripSyncPullSelPlugin_6",
                    "fi-er-business",new Object[]{}));
            return false;
        }
        if(ordernums.split(",").length > 10){
            this.getView().showTipNotification(ResManager.loadKDString("订单号不允许超过10个。","TripSyncPullSelPlugin_7",
                    "fi-er-business",new Object[]{}));
            return false;
        }
        Map<String, Object> params = new HashMap<>(8);
        for(String ordernum : ordernums.split(",")){
            params.put("ordernum",ordernum);
            switch (opcode) {
                case "order":
                    if (!syncorder(tripService,type,params)){return false;}
                    break;
                case "checking":
                    if (!syncchecking(tripService,type,params)){return false;}
                    break;
                case "orderupdate":
                    if (!syncorderupdate(tripService,type,params)){return false;}
                    break;
                default:
                    break;
            }
        }
        return true;
    }

    /**
     * Adds businessType to params and asks the service for the T+2 order update. The first failure
     * shows a tip with the params JSON and returns false.
     */
    private Boolean syncorderupdate(ITripService tripService,String type,Map<String, Object> params) {
        try {
            params.put("businessType", type);
            logger.info("商旅集成，工具，请求参数：{}",JSON.toJSONString(params));
            tripService.getOrderUpdateFromTripSettel(params);
        } catch (Exception e) {
            logger.info("商旅集成，获取t+2异常：{}", e.getMessage());
            this.getView().showTipNotification(String.format(ResManager.loadKDString("获取t+2异常: %1$s %2$s", "TripSyncPullSelPlugin_12",
                    "fi-er-business", new Object[]{}), JSON.toJSONString(params), e.getMessage()));
            return false;
        }
        try {
            // serverNum is only put into params by syncByDate for orderupdate, so the follow-up
            // below runs only for date-range updates.
            if(params.containsKey("serverNum")){
                String serverNum = params.get("serverNum").toString();
                logger.info("T+2订单补偿更新进入");
                // The follow-up applies only when serverNum equals the XIECHENG enum name. Nothing
                // in this class puts "orderNums" into params, so the order bills are updated only
                // when the map holds a non-empty set under that key after the service call.
                if(Supplier.XIECHENG.name().equals(serverNum)){
                    if(params.containsKey("orderNums")){
                        Set<String> orderNums = (Set<String>)params.get("orderNums");
                        if(CollectionUtils.isNotEmpty(orderNums)){
                            TripNotReimbursedOrderUtil.updateOrderBill(type,orderNums);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // This failure is only logged, with no tip, yet it still returns false, so the success
            // message is not shown either.
            logger.error("商旅集成,携程订单,后续执行T+2更新订单失败:",e);
            return false;
        }

        return true;
    }

    /**
     * Resolves the TripType for the business type and calls its checking method through
     * TripCommonUtil.invoke for the supplier number on the form. If the result is a list whose
     * first map is null or lacks success=true, it falls back to synSettlementsFromTrip.
     */
    private Boolean syncchecking(ITripService tripService,String type,Map<String, Object> params) {
        try {
            String number = this.getModel().getDataEntity(true).getString("number");
            TripType tripType = TripType.getTripType(type);
            Object list = TripCommonUtil.invoke(number,tripType.getChecking(),null,null,params);
            // Any result that is not a List ends the method with true and no fallback.
            if(list instanceof List){
                List<Map<String, Object>> ls = (List<Map<String, Object>>)list;
                // An empty list throws at get(0); the catch below turns that into a tip and false.
                Map<String,Object> result = ls.get(0);
                if(null == result || !(Boolean) result.getOrDefault("success", Boolean.FALSE)){
                    // The fallback is skipped when no service was resolved. The attempt is still
                    // treated as done and true is returned.
                    if(tripService != null){
                        params.put("businessType", type);
                        logger.info("商旅集成，工具，请求参数：{}",JSON.toJSONString(params));
                        tripService.synSettlementsFromTrip(params);
                    }
                }
            }
        }catch (Exception e) {
            logger.info("商旅集成，获取结算单异常：{}", e.getMessage());
            this.getView().showTipNotification(String.format(ResManager.loadKDString("获取结算单异常: %1$s %2$s", "TripSyncPullSelPlugin_16",
                    "fi-er-business", new Object[]{}), JSON.toJSONString(params), e.getMessage()));
            return false;
        }
        return true;
    }

    /**
     * Pulls orders for one params set. Two suppliers return early without checking results; all
     * others follow the same invoke-then-fallback pattern as syncchecking, using synOrderFromTrip.
     */
    private Boolean syncorder(ITripService tripService,String type,Map<String, Object> params) {
        try {
            Object list;
            String number = this.getModel().getDataEntity(true).getString("number");
            TripType tripType = TripType.getTripType(type);
            // For QICHENG with a non-blank reqnum, the order method of PLANE, HOTEL and TRAIN is
            // invoked in that order with the same params. The form's type is ignored and no result
            // is checked.
            if(Supplier.QICHENG.getValue().equals(number) && StringUtils.isNotBlank((String) params.getOrDefault("reqnum", ""))){
                List<String> typeList = Arrays.asList("PLANE", "HOTEL", "TRAIN");
                for(String s:typeList){
                    list = TripCommonUtil.invoke(number,TripType.getTripType(s).getOrder(),null,null,params);
                }
                return true;
            }else if(Supplier.MEITUAN_NEW.getValue().equals(number)){
                list = TripCommonUtil.invoke(number,TripType.getTripType("MEAL").getOrder(),null,null,params);
                return true;
            }
            list = TripCommonUtil.invoke(number,tripType.getOrder(),null,null,params);
            if(list instanceof List){
                List<Map<String, Object>> ls = (List<Map<String, Object>>)list;
                Map<String,Object> result = ls.get(0);
                // A missing "success" key counts as failure through the FALSE default, so the
                // service fallback then runs.
                if(null == result || !(Boolean) result.getOrDefault("success", Boolean.FALSE)){
                    if(tripService != null){
                        params.put("businessType", type);
                        logger.info("商旅集成，工具，请求参数：{}",JSON.toJSONString(params));
                        tripService.synOrderFromTrip(params);
                    }
                }
            }
        } catch (Exception e) {
            // Unlike the other helpers, the full throwable text from ThrowableHelper is logged and
            // shown, not just the message.
            logger.info("商旅集成，获取订单异常：{}", ThrowableHelper.toString(e));
            this.getView().showTipNotification(String.format(ResManager.loadKDString("获取订单: %1$s %2$s", "TripSyncPullSelPlugin_14",
                    "fi-er-business", new Object[]{}), JSON.toJSONString(params), ThrowableHelper.toString(e)));
            return false;
        }
        return true;
    }

    /**
     * Needs both dates; either being null shows a tip and returns false. The Date objects go into
     * params as they are, so formatting them is left to the callee.
     */
    private Boolean syncByDate(ITripService tripService,String opcode, String type, Date startdate, Date enddate,String number) {
        if (null == startdate || null == enddate) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择日期范围。", "TripSyncPullSelPlugin_11",
                    "fi-er-business", new Object[]{}));
            return false;
        }
        Map<String, Object> params = new HashMap<>(8);
        params.put("beginDate", startdate);
        params.put("endDate", enddate);
        if (null == type) {
            type = "PLANE";
        }
        // "type" holds the supplier category code and "businessType" the raw type; for example,
        // HOTEL gives type "4" and businessType "HOTEL".
        params.put("type", getCType(type));
        params.put("businessType", type);
        switch (opcode) {
            case "order":
                if(!syncorder(tripService,type,params)){return false;}
                break;
            case "checking":
                if(!syncchecking(tripService,type,params)){return false;}
                break;
            case "orderupdate":
                // The supplier number is added only for orderupdate, which enables the XIECHENG
                // follow-up in syncorderupdate.
                params.put("serverNum",number);
                if(!syncorderupdate(tripService,type,params)){return false;}
                break;
            default:
                break;
        }
        return true;
    }

    // Maps the business type to the supplier's category code
    private String getCType(String type) {
        // Any type not listed, such as MEAL, falls to "1".
        switch (type) {
            case "PLANE":
                return "2";
            case "HOTEL":
                return "4";
            case "CAR":
                return "6";
            case "TRAIN":
                return "3";
            default:
                return "1";
        }
    }



}
