/*
 * Drives a mobile travel-booking home page. When the page binds and is created, it fills the date,
 * banner, verse and overdue-order labels, and hides supplier tiles the organisation has not
 * enabled. Taps on tiles are routed to supplier sign-on, trip-request selection or internal forms.
 * Each tap passes through beforeClick, which can cancel it to show a grant reminder, and then
 * click, which sends customer-service buttons to show and everything else to openTripPage and
 * handleBookingBillEvent. The static key arrays and the two key-to-page maps are shared by every
 * instance and drive both listener registration and routing. Child forms report back through
 * closedCallBack, which opens the chosen page or a new trip or vehicle request.
 */
package kd.fi.er.formplugin.mobile;

import java.math.BigDecimal;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.servicehelper.BaseCurrencyServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.trip.overtime.TripOrderBillOvertimeHelper;
import kd.fi.er.business.trip.service.factory.TripServiceFactory;
import kd.fi.er.business.trip.service.iservice.ITripService;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.ctrip.invoke.convert.ConvertUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErTripMobPersonSettingUtil;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.business.utils.TripUserGrantUtils;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.formplugin.trip.sso.util.TripSSOUtils;
import kd.fi.er.model.FormModel;
import kd.fi.er.model.MainPageModel;

import org.apache.commons.lang3.StringUtils;

/**
 * 出差业务
 */
public class TripBusinessMobileEdit extends AbstractMobBillPlugIn implements ClickListener,
        RowClickEventListener {

    private static Log logger = LogFactory.getLog(TripBusinessMobileEdit.class);

    /**
     * Maps a control key to the page that showPage(String) opens when no parent view is the
     * daily-expense main page. It is filled once in the static block and only read afterwards, and
     * every key in it also gets a click listener.
     */
    protected static final Map<String, MainPageModel> controlMap = new HashMap<>();
    /**
     * Holds the same entries as controlMap except floatbuttonap, which opens the daily add-new
     * dialog instead. showPage(String) chooses this map when isDailyExpense finds
     * er_mainpage_daily among the parent views.
     */
    protected static final Map<String, MainPageModel> dailyControlMap = new HashMap<>();

    /**
     * Banner images picked at random in beforeBindData. The index is scaled by this array's
     * length, so adding or removing paths needs no other change.
     */
    protected static final String[] backgroundImageArray =
            new String[]{"/images/mobile/banner/banner1_2x.jpg", "/images/mobile/banner/banner2_2x.jpg",
                "/images/mobile/banner/banner3_2x.jpg", "/images/mobile/banner/banner4_2x.jpg",
                "/images/mobile/banner/banner5_2x.jpg", "/images/mobile/banner/banner6_2x.jpg",
                "/images/mobile/banner/banner7_2x.jpg", "/images/mobile/banner/banner8_2x.jpg"};
    /**
     * Verses for citylabel, built once when the class loads, so every page instance shares the
     * same texts. beforeBindData picks one of the 15 entries at random.
     */
    protected static final String[] wordArray =
            new String[]{ErTripMobPersonSettingUtil.getwordArray1(), ErTripMobPersonSettingUtil.getwordArray2(),
                "Life Writes the Best Stories", ErTripMobPersonSettingUtil.getwordArray3(),
                ErTripMobPersonSettingUtil.getwordArray4(), ErTripMobPersonSettingUtil.getwordArray5(),
                ErTripMobPersonSettingUtil.getwordArray6(), ErTripMobPersonSettingUtil.getwordArray7(),
                ErTripMobPersonSettingUtil.getwordArray8(), ErTripMobPersonSettingUtil.getwordArray9(),
                ErTripMobPersonSettingUtil.getwordArray10(), ErTripMobPersonSettingUtil.getwordArray11(),
                ErTripMobPersonSettingUtil.getwordArray12(), ErTripMobPersonSettingUtil.getwordArray13(),
                ErTripMobPersonSettingUtil.getwordArray14()};
    /**
     * openTripPage sends keys in this list to handleBookingBillEvent, as it does for the dtg, ali,
     * qicheng, fj and meiya arrays. travelnoone_car and corp_home are listed here, so they never
     * reach the later travelnoone or fallback branches of openTripPage.
     */
    protected static final String[] tripControlIds = new String[]{ "bee_domair", "bee_intair",
            "bee_hotel", "bee_train", "bee_car", "flex_beetrain", "flex_beecar", "corp_domair",
            "corp_hotel","corp_car","corp_train","corp_home","travelnoone_domair", "travelnoone_hotel", "travelnoone_train",
            "travelnoone_car", "travelnoone_home"};
    /**
     * Keys that beforeClick and getNumber tie to Supplier.CHAILVYIHAO. handleBookingBillEvent also
     * checks membership here to choose its single-bill shortcut and its rule of opening the
     * selector only for more than one bill.
     */
    protected static final String[] travelnooneKeys = new String[]{"travelnoone_domair", "travelnoone_hotel",
            "travelnoone_train", "travelnoone_car", "travelnoone_meal", "travelnoone_home"};
    /**
     * getNumber and beforeClick map these keys to Supplier.DIDI. openTripPage never sends them to
     * handleBookingBillEvent; they reach TripSSOUtils.didiLogin through its contains("didi")
     * branch.
     */
    protected static final String[] didiControlIds = new String[]{"didi_car", "didi_carlabelap", "didi_list", "didi_listabelap", "didi_home"};
    /**
     * Read only by getNumber, which maps these keys to Supplier.ZHONGXING. It is tested after the
     * travelnoone and DIDI arrays, so the order of that if chain decides which supplier wins.
     */
    protected static final String[] beeControlIds = new String[]{ "bee_domair", "bee_intair","bee_car","bee_train","bee_list"};
    /**
     * XIECHENG keys for beforeClick and getNumber. corp_list is excluded from the grant check and
     * has its own branch in openTripPage.
     */
    protected static final String[] corpControlIds = new String[]{ "corp_home", "corp_domair", "corp_hotel","corp_car","corp_train","corp_list","corp_home"};
    /**
     * TONGCHENG keys. beforeClick skips the grant check for dtg_home and dtg_list, and
     * DIRECT_JUMP_CONTROLS sends dtg_home, dtg_car and dtg_list straight to sign-on.
     */
    protected static final String[] dtgControlIds = new String[]{"dtg_home","dtg_plane_in","dtg_plane_out","dtg_hotel_in","dtg_hotel_out","dtg_car"
    ,"dtg_train","dtg_list"};
    /**
     * ALI keys. beforeClick skips the grant check only for ali_list, while ali_home, ali_car and
     * ali_list go straight to sign-on through DIRECT_JUMP_CONTROLS.
     */
    protected static final String[] aliControlIds = new String[]{"ali_home","ali_plane","ali_hotel","ali_car","ali_train","ali_list"};
    /**
     * QICHENG keys. qicheng_domairorder skips the grant check, and it and qicheng_home go straight
     * to sign-on.
     */
    protected static final String[] qControlIds = new String[]{"qicheng_home","qicheng_domair","qicheng_intair","qicheng_domhotel",
        "qicheng_train","qicheng_car","qicheng_domairorder"};
    /**
     * MEIYA keys. meiya_list skips the grant check, and it and meiya_home go straight to sign-on.
     */
    protected static final String[] meiyaControlIds = new String[]{"meiya_home","meiya_plane","meiya_hotel","meiya_train",
            "meiya_list"};
    /**
     * The single new-style meal key, mapped to Supplier.MEITUAN_NEW. openTripPage handles it in
     * its mt_ prefix branch using the user's number and name.
     */
    protected static final String[] mtControlIds = new String[]{"mt_dinner"};
    /**
     * FANJIA keys. beforeClick runs the grant check for every key in this array, with no
     * exclusions.
     */
    protected static final String[] fjControlIds = new String[]{"fj_home","fj_domair","fj_domhotel","fj_train","fj_car"};

    /**
     * Keys that handleBookingBillEvent sends straight to TripSSOUtils.commonLogin, whether or not
     * a trip request is required. The set is unmodifiable because every instance shares it.
     */
    private static final Set<String> DIRECT_JUMP_CONTROLS = Collections.unmodifiableSet(
        Arrays.stream(new String[]{"travelnoone_home", "corp_home",
                "didi_home", "dtg_home", "dtg_car", "dtg_list", "ali_home",
                "ali_car", "ali_list", "qicheng_home", "qicheng_domairorder", "meiya_list", "meiya_home"}).collect(Collectors.toSet()));

    static {
        // The plus button opens the add-new dialog, and closedCallBack expects a FormModel back
        // under the action id er_addNew_dialog. The arguments are form id, title, form type, and
        // the flag that getCallBack reads back.
        controlMap.put("floatbuttonap", new MainPageModel("er_addNew_dialog", ResManager.loadKDString("新增", "TripBusinessMobileEdit_15",
                "fi-er-formplugin", new Object[0]), "5", true));

        Map<String, Object> customParam = new HashMap<>();
        customParam = new HashMap<>();
        // The count and amount tiles share this one map instance, so both open the order list with
        // isRealTime and isOverdue set. Changing the map after these puts would change both tiles.
        customParam.put("isRealTime", true);
        customParam.put("isOverdue", true);
        controlMap.put("flex_overduecount",
                new MainPageModel("er_vieworder", ResManager.loadKDString("查看订单", "TripBusinessMobileEdit_16",
                        "fi-er-formplugin", new Object[0]), "5", false, customParam));

        controlMap.put("flex_overdueamount",
                new MainPageModel("er_vieworder", ResManager.loadKDString("查看订单", "TripBusinessMobileEdit_16",
                        "fi-er-formplugin", new Object[0]), "5", false, customParam));

        // A fresh map, so flex_overdue_more opens the same order list with only isRealTime set,
        // leaving the shared map above untouched.
        customParam = new HashMap<>();
        customParam.put("isRealTime", true);
        controlMap.put("flex_overdue_more",
                new MainPageModel("er_vieworder", ResManager.loadKDString("查看订单", "TripBusinessMobileEdit_16",
                        "fi-er-formplugin", new Object[0]), "5", false, customParam));

        // Copies every entry, then replaces floatbuttonap so the daily page gets its own add-new
        // dialog while the overdue tiles stay the same.
        dailyControlMap.putAll(controlMap);
        dailyControlMap.put("floatbuttonap", new MainPageModel("er_addNew_dialog_daily",
                ResManager.loadKDString("新增", "TripBusinessMobileEdit_15", "fi-er-formplugin", new Object[0]),
                "5", true));
    }

    @Override
    public void registerListener(EventObject e) {
        // Every controlMap key gets a listener, so click can hand it to showPage(String) through
        // openTripPage's final branch.
        Set<String> controlIdSet = controlMap.keySet();
        String[] controlIds = controlIdSet.toArray(new String[controlIdSet.size()]);
        // A key left out of every list registered here never reaches beforeClick or click, so
        // routing a new tile needs both a listener and a branch below.
        this.addClickListeners(controlIds);
        this.addClickListeners(tripControlIds);
        this.addClickListeners(didiControlIds);
        this.addClickListeners(dtgControlIds);
        this.addClickListeners(aliControlIds);
        this.addClickListeners(qControlIds);
        this.addClickListeners(meiyaControlIds);
        this.addClickListeners(mtControlIds);
        this.addClickListeners(fjControlIds);

        // Extra keys that need routing in openTripPage but are in no array above, such as the help
        // icons and the list, guide, meal and gaode keys. Some of them repeat keys already
        // registered.
        this.addClickListeners(new String[]{"imag_help1", "imag_help2", "flex_overduecount",
                "flex_overdueamount", "labelap_myorder", "flex_overdue_more", "bee_list", "travelnoone_car",
                "travelnoone_list","corp_list", "meituan_dinner", "mt_dinner","travelnoone_meal","corp_home","travelnoone_home","travelnoone_guide","gaode_car","gaode_list"});

        // The customer-service buttons are fetched one at a time and null-checked, so a layout
        // without a given button does not fail. click sends each of them to show().
        Button xiecheng = this.getControl("xiecheng");
        if (null != xiecheng) {
            xiecheng.addClickListener(this);
        }

        Button zhongxing = this.getControl("zhongxing");
        if (null != zhongxing) {
            zhongxing.addClickListener(this);
        }

        Button no1 = this.getControl("no1");
        if (null != no1) {
            no1.addClickListener(this);
        }

        Button diditel = this.getControl("diditel");
        if (null != diditel) {
            diditel.addClickListener(this);
        }
        Button meituanTel = this.getControl("meituantel");
        if(null != meituanTel) {
            meituanTel.addClickListener(this);
        }
        Button gaodetel = this.getControl("gaodetel");
        if(null != gaodetel){
            gaodetel.addClickListener(this);
        }
        Button dtgDel = this.getControl("dtgtel");
        if(null != dtgDel){
            dtgDel.addClickListener(this);
        }
        Button aliDel = this.getControl("alitel");
        if(null != aliDel){
            aliDel.addClickListener(this);
        }
        Button qichengtel = this.getControl("qichengtel");
        if(null != qichengtel){
            qichengtel.addClickListener(this);
        }
        Button meiyatel = this.getControl("meiyatel");
        if(null != meiyatel){
            meiyatel.addClickListener(this);
        }
        Button mttel = this.getControl("mttel");
        if(null != mttel){
            mttel.addClickListener(this);
        }
        Button fjtel = this.getControl("fjtel");
        if(null != fjtel){
            fjtel.addClickListener(this);
        }

    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // validateBizInfo decides first. When it cancels, no supplier grant check runs and click
        // never sees the event.
        boolean isCancel = TripCommonUtil.validateBizInfo(key, this.getView());
        evt.setCancel(isCancel);
        if (!isCancel) {
            // For keys that no branch matches, server stays empty, loginExternalPlat stays false
            // and servers stays null, so the click goes on untouched.
            String server = "";
            DynamicObjectCollection servers = null;
            boolean loginExternalPlat = false;

            // The if chain maps a key to one supplier and skips list and order keys that need no
            // grant. Example: didi_list is in the DIDI array but excluded there, and no later
            // branch matches it, so servers stays null and the click proceeds. gaode_ keys are
            // matched by prefix rather than by an array.
            if (Arrays.asList(travelnooneKeys).contains(key) &&
                !StringUtils.equalsAny(key, "travelnoone_list", "travelnoone_guide")) {
                // Each branch reads the supplier's configured servers and keeps the supplier name
                // in server for the reminder page.
                servers = TripUserGrantUtils.getServers(Supplier.CHAILVYIHAO.name());
                server = Supplier.CHAILVYIHAO.name();
            } else if (Arrays.asList(didiControlIds).contains(key) && !StringUtils.equalsAny(key, "didi_list", "didi_listabelap")) {
                servers = TripUserGrantUtils.getServers(Supplier.DIDI.name());
                server = Supplier.DIDI.name();
                // loginExternalPlat reaches openRemindPage as the string "true". Only the
                // CHAILVYIHAO and XIECHENG branches leave it false.
                loginExternalPlat = true;
            } else if (Arrays.asList(corpControlIds).contains(key) && !StringUtils.equalsAny(key, "corp_list")) {
                //关联携程单点登录
                servers = TripUserGrantUtils.getServers(Supplier.XIECHENG.name());
                server = Supplier.XIECHENG.name();
            } else if(key.startsWith("gaode_")){
                servers = TripUserGrantUtils.getServers(Supplier.GAODE.name());
                server = Supplier.GAODE.name();
                loginExternalPlat = true;
            } else if (Arrays.asList(dtgControlIds).contains(key) && !StringUtils.equalsAny(key, "dtg_home", "dtg_list")) {
                servers = TripUserGrantUtils.getServers(Supplier.TONGCHENG.name());
                server = Supplier.TONGCHENG.name();
                loginExternalPlat = true;
            }else if (Arrays.asList(aliControlIds).contains(key) && !StringUtils.equalsAny(key, "ali_list")) {
                servers = TripUserGrantUtils.getServers(Supplier.ALI.name());
                server = Supplier.ALI.name();
                loginExternalPlat = true;
            }else if (Arrays.asList(fjControlIds).contains(key) ) {
                servers = TripUserGrantUtils.getServers(Supplier.FANJIA.name());
                server = Supplier.FANJIA.name();
                loginExternalPlat = true;
            }else if (Arrays.asList(qControlIds).contains(key) && !StringUtils.equalsAny(key, "qicheng_domairorder")) {
                servers = TripUserGrantUtils.getServers(Supplier.QICHENG.name());
                server = Supplier.QICHENG.name();
                loginExternalPlat = true;
            }else if (Arrays.asList(meiyaControlIds).contains(key) && !StringUtils.equalsAny(key, "meiya_list")) {
                servers = TripUserGrantUtils.getServers(Supplier.MEIYA.name());
                server = Supplier.MEIYA.name();
                loginExternalPlat = true;
            }else if (Arrays.asList(mtControlIds).contains(key)) {
                servers = TripUserGrantUtils.getServers(Supplier.MEITUAN_NEW.name());
                server = Supplier.MEITUAN_NEW.name();
                loginExternalPlat = true;
            }
            // Applies only when the supplier has servers configured. judgeIsOpenPage decides
            // whether a reminder is needed; if so, openRemindPage shows it with this plugin and
            // the original key, and the click is cancelled so click does not also open the target.
            if (CollectionUtils.isNotEmpty(servers)) {
                boolean grant = TripUserGrantUtils.judgeIsOpenPage(servers);
                if (grant) {
                    TripUserGrantUtils.openRemindPage(Boolean.FALSE, this.getView(),
                            Boolean.FALSE, server, this, loginExternalPlat ? "true" : "false",key);
                }
                // This overwrites the earlier cancel value, which was false on this path, so a
                // false grant lets the click through.
                evt.setCancel(grant);
            }
        }
    }


    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // The customer-service keys open er_customer_service_tel with a service name; meituantel
        // and mttel both pass "meituan". Every other key, including the booking tiles, goes to
        // openTripPage.
        switch (key) {
            case "zhongxing":
                this.show("zhongxing");
                return;
            case "xiecheng":
                this.show("xiecheng");
                return;
            case "no1":
                this.show("no1");
                return;
            case "diditel":
                this.show("didi");
                return;
            case "meituantel":
                this.show("meituan");
                return;
            case "gaodetel":
                this.show("gaode");
                return;
            case "dtgtel":
                this.show("tongcheng");
                return;
            case "alitel":
                this.show("ali");
                return;
            case "qichengtel":
                this.show("qicheng");
                return;
            case "meiyatel":
                this.show("meiya");
                return;
            case "mttel":
                this.show("meituan");
                return;
            case "fjtel":
                this.show("fj");
                return;
            default:
                this.openTripPage(evt, key);
                return;

        }
    }

    private void openTripPage(EventObject evt, String key) {
        // Only the bee_list and travelnoone branches read this map. isPC false marks the call as
        // coming from the mobile client.
        Map<String, Object> customParam = new HashMap<>();
        customParam.put("isPC", false);
        // Branch order matters: keys in the booking arrays are taken first. The contains and
        // prefix tests below see only the keys left over, such as the help, list, guide, meal,
        // didi, meituan, mt, gaode and controlMap keys.
        if (Arrays.asList(tripControlIds).contains(key)
                || Arrays.asList(dtgControlIds).contains(key)
                || Arrays.asList(aliControlIds).contains(key)
                || Arrays.asList(qControlIds).contains(key)
                || Arrays.asList(fjControlIds).contains(key)
                || Arrays.asList(meiyaControlIds).contains(key)) {
            // 预订账单
            handleBookingBillEvent(evt, key);
        } else if("imag_help1".equalsIgnoreCase(key) || "imag_help2".equalsIgnoreCase(key)) {
            // The help icons open the tips form modally. Its close callback arrives in
            // closedCallBack under the action id callBackName, which closedCallBack does not test
            // for.
            showDialog("er_triptips");
        } else if("bee_list".equalsIgnoreCase(key)) {
            // Loads the current user's number from the cache and passes it to the external-system
            // form, together with the invoke class name and the business type it should use.
            QFilter[] qFilters = new QFilter[]{new QFilter("id", "=",
                    CommonServiceHelper.getCurrentUserID())};
            DynamicObject userObject = BusinessDataServiceHelper
                    .loadSingleFromCache("bos_user", "id,number", qFilters);
            customParam.put("employeeNumber", userObject.getString("number"));
            customParam.put("externalInvokeClass", "kd.fi.er.business.externalsystem.BeeToCInvoke");
            customParam.put("businessType", "domairorder");
            showPage(
                    new FormModel("er_externalsystem", ResManager.loadKDString("查看订单", "TripBusinessMobileEdit_16",
                            "fi-er-formplugin", new Object[0]), "5", false, customParam));
        } else if("corp_list".equalsIgnoreCase(key)) {
            // Opens the supplier's my-order page through the service registered as CTripService.
            // It passes the view so login can open the page itself, and sets isPC to false for
            // mobile.
            Map<String, Object> params = new HashMap<>();
            params.put("InitPage","MyOrder");
            params.put("employeeNumber",
                    UserServiceHelper.getUserInfoByID(Long.parseLong(RequestContext.get().getUserId())).get("number"));
            params.put("view",this.getView());
            params.put("isPC",false);
            params.put("tohtml","logindetail.html");
            ITripService tripService = TripServiceFactory.getTripService("CTripService");
            tripService.login(params);
        } else if(key.contains("travelnoone")){
            // Maps each travelnoone key that can reach this branch to the page name that openURL
            // receives.
            Map<String,String> travelnooneMap = new HashMap<>();
            travelnooneMap.put("travelnoone_list","orderlist");
            travelnooneMap.put("travelnoone_car","car");
            travelnooneMap.put("travelnoone_meal","meal");
            travelnooneMap.put("travelnoone_guide","guide");
            //获取出差申请单
            List<Map<String, Object>> bills = TripReqSelectPlugin.getData(Supplier.CHAILVYIHAO.name());
            // When no trip request exists and the tap was the car tile, the trip-request creation
            // form opens instead and the method stops.
            if((bills == null || bills.isEmpty()) && "travelnoone_car".equals(key)) {
                Map<String, Object> paramMap = new HashMap<>();
                paramMap.put("showType", ShowType.Modal);
                paramMap.put("needCallBack", true);
                paramMap.put("formId", "er_tripreq_create");
                ShowPageUtils.showMobileForm(paramMap, this);
                return;
            }
            // Keys are unique, so at most one entry matches. A key missing from the map opens
            // nothing.
            for (Map.Entry<String,String> entry : travelnooneMap.entrySet()){
                String travelnooneKey = entry.getKey();
                String travelnooneValue = entry.getValue();
                if(travelnooneKey.equals(key)){
                    customParam.put("employeeNumber",
                            UserServiceHelper.getUserInfoByID(Long.parseLong(RequestContext.get().getUserId())).get("number"));
                    // openURL receives the supplier name, the page name and customParam carrying
                    // the mobile flag and the employee number looked up by the request's user id.
                    TripCommonUtil.openURL(Supplier.CHAILVYIHAO.name(),travelnooneValue,customParam,this.getView());
                }
            }
        }else if(key.contains("didi")){
            // DIDI keys, including the list and label keys registered above, go to didiLogin with
            // the key and this view.
            TripSSOUtils.didiLogin(key,this.getView());
        }else if(key.startsWith("meituan_")){
            // The old-style meal key opens the MEITUAN supplier page with an empty parameter map.
            TripCommonUtil.openURL(Supplier.MEITUAN.name(),"dinnner", new HashMap<>(),this.getView());
        }else if(key.startsWith("mt_")){
            // Builds the user's number and name, the key and the view for
            // TripCommonUtil.openTripPage. The number is passed twice, as employeeNumber and as
            // staffNum.
            Map<String, Object> params = new HashMap<>();
            QFilter[] qFilters = new QFilter[]{new QFilter("id", "=",
                    CommonServiceHelper.getCurrentUserID())};
            DynamicObject userObject = BusinessDataServiceHelper
                    .loadSingleFromCache("bos_user", "number,name", qFilters);
            params.put("employeeNumber", userObject.getString("number"));
            params.put("key", key);
            params.put("isPC", false);
            params.put("staffNum",userObject.getString("number"));
            params.put("staffName",userObject.getString("name"));
            params.put("view",this.getView());
            TripCommonUtil.openTripPage(this.getView(),params);
        }else if(key.startsWith("gaode_")){
            // GAODE keys log in through the field-mapping login, which receives the key.
            TripCommonUtil.openFieldMappingLogin(this.getView(), key, Supplier.GAODE.name());
        }else{
            // Every remaining key, such as floatbuttonap and the overdue tiles, is looked up in
            // controlMap or dailyControlMap. An unknown key opens nothing.
            this.showPage(key);
        }
    }

    /**
     * Opens the customer-service phone form modally and names the supplier through the
     * indexservice parameter.
     */
    private void show(String service){
        Map<String, Object> para = new HashMap<>();
        para.put("formId", "er_customer_service_tel");
        MobileFormShowParameter formshow = (MobileFormShowParameter) FormShowParameter.createFormShowParameter(para);
        formshow.setCustomParam("indexservice", service);
        formshow.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(formshow);

    }
    /**
     * Opens any form id modally with a close callback back to this plugin.
     */
    private void showDialog(String fid){
        Map<String, Object> para = new HashMap<>();
        para.put("formId", fid);
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, "callBackName");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    private void handleBookingBillEvent(EventObject evt, String key) {
        // paramMap carries the show type, the form id and a nested customParam map to
        // ShowPageUtils.showMobileForm. The branches below add the target form and data to these
        // same maps before showing.
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("showType", ShowType.Modal);
        Map<String, Object> customParam = new HashMap<>();
        customParam.put("key", key);
        paramMap.put("customParam", customParam);
        // The supplier name for the key, or null when the key is in no array getNumber checks. It
        // is used as the vehicle-setting server filter and as the supplier passed to openURL and
        // getData.
        String number = getNumber(key);
        // Car tiles of the older suppliers, for example corp_car, bee_car and travelnoone_car,
        // take the vehicle branch. Car keys of dtg, ali, qicheng, fj, mt and meiya are excluded
        // and go on to sign-on or bill lookup.
        if (key.contains("_car") && !key.contains("dtg") && !key.contains("ali") && !key.contains("qicheng_") && !key.contains("fj_")
                && !key.contains("mt_")&& !key.contains("meiya")) {
            //通过服务商来过滤车型，服务商没有设置车型时直接打开服务商的用车页面
            QFilter qA = new QFilter("enable", "=", "1");
            // Only enabled vehicle settings of this supplier count; loadFromCache returns them
            // keyed by number.
            QFilter qB = new QFilter("server", "=", number);
            Map<Object, DynamicObject> dynamices = BusinessDataServiceHelper.loadFromCache("er_trip_vehicle_setting",
                    "id,number,name,vehicletype", new QFilter[]{qA, qB}, "number");
            // With at least one vehicle type configured, the user picks a type in
            // er_trip_cartype_sel, whose return closedCallBack handles. Otherwise the supplier's
            // car page opens directly with the user's number.
            if (null != dynamices && !dynamices.isEmpty()) {
                paramMap.put("needCallBack", true);
                paramMap.put("formId", "er_trip_cartype_sel");
                customParam.put("number", number);
                ShowPageUtils.showMobileForm(paramMap, this);
            } else {
                Map<String,Object> travelnoCustomParam = new HashMap<>();
                travelnoCustomParam.put("isPC",false);
                travelnoCustomParam.put("employeeNumber",
                        UserServiceHelper.getUserInfoByID(Long.parseLong(RequestContext.get().getUserId())).get("number"));
                TripCommonUtil.openURL(number,"car",travelnoCustomParam, this.getView());
            }
        } else {
            // 直接跳转的控件，或无需出差申请单时，直接调用单点登录
            if (DIRECT_JUMP_CONTROLS.contains(key)
                    || ((key.startsWith("corp_")
                    || key.startsWith("travelnoone_")
                    || key.startsWith("dtg_")
                    || key.startsWith("ali_")
                    || key.startsWith("qicheng_")
                    || key.startsWith("fj_")
                    || key.startsWith("meiya_")) && !key.endsWith("_meal") && !isNeedTripReqBill())
            ) {
                // Reached for a direct-jump key, or for a prefixed non-meal key when no trip
                // request is required. Because && short-circuits, isNeedTripReqBill's user and
                // company lookups run only for prefixed non-meal keys. Example: ali_plane signs on
                // here when no request is needed; otherwise it falls through to the bill lookup.
                // bee_ keys have no prefix test, so they always look up bills.
                TripSSOUtils.commonLogin(key, getView());
                return;
            }
            // Trip requests usable with this supplier. The rules below choose between selecting
            // one, using the only one, or creating one.
            List<Map<String, Object>> bills = TripReqSelectPlugin.getData(number);
            // Non-travelnoone keys open the selector for one or more bills; travelnoone keys open
            // it only for two or more, because a single bill is used directly below. Example:
            // travelnoone_hotel with one bill skips this and opens the hotel page, while dtg_train
            // with one bill, when a request is required, opens the selector.
            if (bills != null && ((!Arrays.asList(travelnooneKeys).contains(key) && !bills.isEmpty())
                    || (Arrays.asList(travelnooneKeys).contains(key) && bills.size() > 1))) {
                paramMap.put("needCallBack", true);
                paramMap.put("formId", "er_tripreq_sel");
                // The bill list reaches the selector inside customParam.
                customParam.put("bills", bills);
                ShowPageUtils.showMobileForm(paramMap, this);
            } else if (bills != null && Arrays.asList(travelnooneKeys).contains(key) && bills.size() == 1) {
                //单据只有一个，直接打开服务商页面
                Map<String, Object> paraMap = TripCommonUtil.getBusinessSectionInfo(Long.parseLong(bills.get(0).get("id").toString()));
                // travelnoone_home has no entry here because it is a direct-jump key and never
                // reaches this branch.
                Map<String,String> travelnooneMap = new HashMap<>();
                travelnooneMap.put("travelnoone_domair","domair");
                travelnooneMap.put("travelnoone_hotel","hotel");
                travelnooneMap.put("travelnoone_train","train");
                travelnooneMap.put("travelnoone_car","car");
                travelnooneMap.put("travelnoone_meal","meal");

                Map<String,Object> travelnoCustomParam = new HashMap<>();
                travelnoCustomParam.put("isPC",false);
                travelnoCustomParam.put("employeeNumber",
                        UserServiceHelper.getUserInfoByID(Long.parseLong(RequestContext.get().getUserId())).get("number"));
                travelnoCustomParam.putAll(paraMap);
                TripCommonUtil.openURL(Supplier.CHAILVYIHAO.name(),travelnooneMap.get(key),travelnoCustomParam, this.getView());
            } else if (bills == null || bills.isEmpty()) {
                //没有出差申请，先新建出差申请
                paramMap.put("needCallBack", true);
                paramMap.put("formId", "er_tripreq_create");
                ShowPageUtils.showMobileForm(paramMap, this);
            }
        }
    }

    /**
     * Tests the arrays in a fixed order, so the first array containing the key decides the
     * supplier. A key in none of the checked arrays gives null.
     */
    private String getNumber(String key) {
        if (Arrays.asList(travelnooneKeys).contains(key)) {
            return Supplier.CHAILVYIHAO.name();
        } else if (Arrays.asList(didiControlIds).contains(key)) {
            return Supplier.DIDI.name();
        } else if (Arrays.asList(beeControlIds).contains(key)) {
            return Supplier.ZHONGXING.name();
        } else if (Arrays.asList(corpControlIds).contains(key)) {
            return Supplier.XIECHENG.name();
        } else if (Arrays.asList(dtgControlIds).contains(key)) {
            return Supplier.TONGCHENG.name();
        } else if (Arrays.asList(aliControlIds).contains(key)) {
            return Supplier.ALI.name();
        } else if (Arrays.asList(qControlIds).contains(key)) {
            return Supplier.QICHENG.name();
        } else if (Arrays.asList(meiyaControlIds).contains(key)) {
            return Supplier.MEIYA.name();
        } else if (Arrays.asList(mtControlIds).contains(key)) {
            return Supplier.MEITUAN_NEW.name();
        }
        return null;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        FormShowParameter viewFormShowParameter = this.getView().getFormShowParameter();
        // Runs for every returned child form, before the action id is checked.
        viewFormShowParameter.setAppId("18XD+/5EDN8X");
        String actionId = closedCallBackEvent.getActionId();
        // The add-new dialogs return a FormModel. An empty form id means the entry is not
        // available yet and shows a message instead of opening a page.
        if ("er_addNew_dialog".equalsIgnoreCase(actionId) || "er_addNew_dialog_daily".equalsIgnoreCase(actionId)) {
            if (closedCallBackEvent.getReturnData() != null) {
                FormModel formModel = (FormModel) closedCallBackEvent.getReturnData();
                if (formModel == null) {
                    return;
                }
                String formId = formModel.getFormId();
                if (StringUtils.isEmpty(formId)) {
                    this.getView().showMessage(ResManager.loadKDString("敬请期待",
                            "TripBusinessMobileEdit_17", "fi-er-formplugin", new Object[0]));
                    return;
                }
                ShowPageUtils.showPage(formModel, this);
            }
        }
        // A Map return with isApply set asks for a new request, and its formid tells a vehicle
        // request from a trip request.
        if (closedCallBackEvent.getReturnData() != null && closedCallBackEvent.getReturnData() instanceof Map) {
            Map ret = (Map) closedCallBackEvent.getReturnData();
            if (ret.get("isApply") != null) {
                // isApply is read through toString, so Boolean and String values both parse.
                // formid is expected whenever isApply is set.
                boolean isApply = Boolean.parseBoolean(ret.get("isApply").toString());
                String formid = ret.get("formid").toString();
                if (isApply) {

                    // Only the car-type selector returning er_dailyvehicle_create opens a daily
                    // vehicle request; every other isApply return opens a new trip request.
                    if (actionId.equals("er_trip_cartype_sel") && formid.equals("er_dailyvehicle_create")) {
                        createDailyVehicleBill();
                    } else {
                        createTripReqBill();
                    }
                }

            }

        }
    }

    /**
     * Opens the mobile daily vehicle request form as type "6" with an empty parameter map.
     */
    private void createDailyVehicleBill() {
        Map<String, Object> customParam = new HashMap<>();
        showPage(new FormModel("er_dailyvehiclebill_mob",
                ResManager.loadKDString("新建用车申请", "TripBusinessMobileEdit_19", "fi-er-formplugin",
                        new Object[0]),
                "6", false, customParam));
    }

    /**
     * Opens the mobile trip request form as type "6" with isloan false.
     */
    private void createTripReqBill() {
        Map<String, Object> customParam = new HashMap<>();
        customParam.put("isloan", Boolean.FALSE);
        showPage(new FormModel("er_tripreqbill_mob",
                ResManager.loadKDString("新建出差申请", "TripBusinessMobileEdit_18", "fi-er-formplugin",
                        new Object[0]),
                "6", false, customParam));
    }

    /**
     * Shared by the request paths and showPage(String): null does nothing, an empty form id shows
     * the not-yet-available message, and anything else goes to ShowPageUtils.
     */
    private void showPage(FormModel formModel) {
        if (formModel == null) {
            return;
        }
        String formId = formModel.getFormId();
        if (StringUtils.isEmpty(formId)) {
            this.getView().showMessage(ResManager.loadKDString("敬请期待",
                    "TripBusinessMobileEdit_17", "fi-er-formplugin",
                    new Object[0]));
            return;
        }
        ShowPageUtils.showPage(formModel, this);
    }

    /**
     * Builds a FormModel from the key's MainPageModel, taken from dailyControlMap when a parent
     * view is the daily main page. Example: floatbuttonap under er_mainpage_daily gives
     * er_addNew_dialog_daily. A key in neither map leaves formModel null, which showPage ignores.
     */
    private void showPage(String key) {
        boolean result = isDailyExpense(getView());
        FormModel formModel = null;
        MainPageModel mainPageModel = null;
        if (result) {
            mainPageModel = dailyControlMap.get(key);
        } else {
            mainPageModel = controlMap.get(key);
        }
        if (mainPageModel != null) {
            formModel = new FormModel(mainPageModel.getFormId(),
                    mainPageModel.getFormName(),
                    mainPageModel.getFormType(),
                    mainPageModel.getCallBack(),
                    mainPageModel.getCustomParam());
        }
        showPage(formModel);
    }

    /**
     * 是否由日常报销主页面（er_mainpage_daily）打开
     */
    private boolean isDailyExpense(IFormView formView) {
        // Walks up the parent views recursively. Reaching a view with no parent means the daily
        // main page was not found.
        IFormView parentView = formView.getParentView();
        if (parentView == null) {
            return false;
        }
        // Entity ids are compared ignoring case.
        if (org.apache.commons.lang.StringUtils.equalsIgnoreCase(parentView.getEntityId(), "er_mainpage_daily")) {
            return true;
        } else {
            return isDailyExpense(parentView);
        }

    }

    @Override
    public void afterCreateNewData(EventObject arg0) {
        super.afterCreateNewData(arg0);
        IFormView view = this.getView();
        // Asks for the flags of every supplier key in one call. The result maps a supplier name to
        // a map from flag name to Boolean.
        Map<String, String> supplierKeyMap = Supplier.getSupplierKeyMap();
        Map<String, Map<String, Boolean>> map = TripCommonUtil.getTripBusinessServerTrialOrg(
                supplierKeyMap.values().stream().collect(Collectors.toList()));
        // When the map is null or empty, no panel or tile is hidden and only the overdue labels
        // below are filled.
        if (map != null && map.size() > 0) {
            // ZHONGXING, XIECHENG and CHAILVYIHAO hide a tile when its flag is missing or false,
            // and hide the whole panel when the supplier has no entry. Each supplier's flags and
            // panel key then go to getServerMapValueSet.
            Map<String, Boolean> beemap = map.get(Supplier.ZHONGXING.name());
            if (null != beemap) {
                if (null == beemap.get("enabledomestic") ||
                        !beemap.get("enabledomestic")) {
                    view.setVisible(false, "flex_beedomair");
                }
                if (null == beemap.get("enableinternational") ||
                        !beemap.get("enableinternational")) {
                    view.setVisible(false, "flex_beeintair");
                }
                if (null == beemap.get("enablehotel") ||
                        !beemap.get("enablehotel")) {
                    view.setVisible(false, "flex_beehotel");
                }
                if (null == beemap.get("enabletrain") ||
                        !beemap.get("enabletrain")) {
                    view.setVisible(false, "flex_beetrain");

                }
                if (null == beemap.get("enablecar") ||
                        !beemap.get("enablecar")) {
                    view.setVisible(false, "flex_beecar");

                }
                TripCommonUtil.getServerMapValueSet(view, beemap, "beeflexpanel");
            } else {
                view.setVisible(false, "beeflexpanel");
            }

            Map<String, Boolean> corpmap = map.get(Supplier.XIECHENG.name());
            if (null != corpmap) {
                // The domestic-air tile stays only if both flags exist and at least one is true.
                // Example: enabledomestic true with enableinternational false keeps it, but a
                // missing enableinternational hides it even when domestic is true.
                if (null == corpmap.get("enabledomestic") ||
                        null == corpmap.get("enableinternational") ||
                        (!corpmap.get("enabledomestic") && !corpmap
                                .get("enableinternational"))) {
                    view.setVisible(false, "flex_corpdomair");
                }
                // The hotel tile follows the same rule for domestic and international hotel flags.
                if (null == corpmap.get("enablehotel") || null == corpmap
                        .get("enableinternationalhotel") ||
                        (!corpmap.get("enablehotel") && !corpmap
                                .get("enableinternationalhotel"))) {
                    view.setVisible(false, "flex_corphotel");
                }
                if (null == corpmap.get("enablecar") ||
                        !corpmap.get("enablecar")) {
                    view.setVisible(false, "flex_corpcar");

                }
                if (null == corpmap.get("enabletrain") ||
                        !corpmap.get("enabletrain")) {
                    view.setVisible(false, "flex_corptrain");

                }

                TripCommonUtil.getServerMapValueSet(view, corpmap, "corpflexpanel");
            } else {
                view.setVisible(false, "corpflexpanel");
            }
            Map<String, Boolean> travelnoonemap = map.get(Supplier.CHAILVYIHAO.name());
            if (null != travelnoonemap) {
                if (null == travelnoonemap.get("enabledomestic") || !travelnoonemap
                        .get("enabledomestic")) {
                    view.setVisible(false, "flex_travelnoonedomair");
                }
                if (null == travelnoonemap.get("enablehotel") || !travelnoonemap
                        .get("enablehotel")) {
                    view.setVisible(false, "flex_travelnoonehotel");
                }

                if (null == travelnoonemap.get("enablecar") || !travelnoonemap
                        .get("enablecar")) {
                    view.setVisible(false, "flex_travelnoonecar");
                }

                if (null == travelnoonemap.get("enabletrain") || !travelnoonemap
                        .get("enabletrain")) {
                    view.setVisible(false, "flex_travelnoonetrain");
                }
                if (null == travelnoonemap.get("enablemeal") || !travelnoonemap
                        .get("enablemeal")) {
                    view.setVisible(false, "flex_travelnoonemeal");
                }
                // The guide tile needs the air, hotel and train flags all present, with at least
                // one of them true.
                if (null == travelnoonemap.get("enabledomestic") || null == travelnoonemap
                        .get("enablehotel") || null == travelnoonemap
                        .get("enabletrain") ||
                        (!travelnoonemap.get("enabledomestic") && !travelnoonemap
                                .get("enablehotel") && !travelnoonemap
                                .get("enabletrain"))) {
                    view.setVisible(false, "flex_travelnooneguide");
                }
                TripCommonUtil.getServerMapValueSet(view, travelnoonemap, "travelnooneflexpanel");
            } else {
                view.setVisible(false, "travelnooneflexpanel");
            }
            Map<String, Boolean> didimap = map.get(Supplier.DIDI.name());
            // DIDI, MEITUAN, MEITUAN_NEW and GAODE hide their whole panel when their map is null
            // or empty.
            if (didimap != null && didimap.size() > 0) {
                if (null == didimap.get("enablecar") || !didimap
                        .get("enablecar")) {
                    view.setVisible(false, "flex_didicar");
                }
                if (null == didimap.get("enablehome") || !didimap
                        .get("enablehome")) {
                    view.setVisible(false, "flex_didihome");
                }
                TripCommonUtil.getServerMapValueSet(view, didimap, "didiflexpanel");
            } else {
                view.setVisible(false, "didiflexpanel");
            }

            Map<String, Boolean> meituanmap = map.get(Supplier.MEITUAN.name());
            if (null != meituanmap && meituanmap.size() > 0) {
                if (null == meituanmap.get("enabledinner") || !meituanmap
                        .get("enabledinner")) {
                    view.setVisible(false, "flex_meituandinner");
                }
                TripCommonUtil.getServerMapValueSet(view, meituanmap, "meituanflexpanel");
            } else {
                view.setVisible(false, "meituanflexpanel");
            }
            Map<String, Boolean> mtmap = map.get(Supplier.MEITUAN_NEW.name());
            if (null != mtmap && mtmap.size() > 0) {
                // For MEITUAN_NEW, a missing or false dinner flag hides the whole mtflexpanel
                // rather than a single tile.
                if (null == mtmap.get("enabledinner") || !mtmap
                        .get("enabledinner")) {
                    view.setVisible(false, "mtflexpanel");
                }
                TripCommonUtil.getServerMapValueSet(view, mtmap, "mtflexpanel");
            } else {
                view.setVisible(false, "mtflexpanel");
            }

            Map<String, Boolean> gaodemap = map.get(Supplier.GAODE.name());
            if (null != gaodemap && gaodemap.size() > 0) {
                if (null == gaodemap.get("enablecar") || !gaodemap
                        .get("enablecar")) {
                    view.setVisible(false, "flex_gaodecar");
                }
                TripCommonUtil.getServerMapValueSet(view, gaodemap, "gaodeflexpanel");
            } else {
                view.setVisible(false, "gaodeflexpanel");
            }

            Map<String, Boolean> dtgMap = map.get(Supplier.TONGCHENG.name());
            // From TONGCHENG onwards, an empty map hides the panel, and a tile is hidden only when
            // its flag is present and false, so a missing flag leaves it visible.
            if(dtgMap.isEmpty()){
                view.setVisible(false,"dtgtripflexpanel");
            } else {
                if(dtgMap.get("enabledomestic") != null && !dtgMap.get("enabledomestic")){
                    view.setVisible(Boolean.FALSE, "flex_dtg_plane_in");
                }

                if(dtgMap.get("enableinternational") != null &&!dtgMap.get("enableinternational")){
                    view.setVisible(Boolean.FALSE,"flex_dtg_plane_out");
                }

                if (dtgMap.get("enablehotel") != null &&!dtgMap.get("enablehotel")) {
                    view.setVisible(Boolean.FALSE, "flex_dtg_hotel_in");
                }

                if(dtgMap.get("enableinternationalhotel")!= null &&!dtgMap.get("enableinternationalhotel")){
                    view.setVisible(Boolean.FALSE,"flex_dtg_hotel_out");
                }

                if(dtgMap.get("enablecar") != null &&!dtgMap.get("enablecar")){
                    view.setVisible(Boolean.FALSE,"flex_dtg_car");
                }

                if(dtgMap.get("enablehome") != null &&!dtgMap.get("enablehome")){
                    view.setVisible(Boolean.FALSE,"flex_dtg_home");
                }

                if(dtgMap.get("enabletrain") != null &&!dtgMap.get("enabletrain")){
                    view.setVisible(Boolean.FALSE,"flex_dtg_train");
                }
                //获取同程动态链接，设置跳转和显示
                TripCommonUtil.getServerMapValueSet(view,dtgMap, "dtgtripflexpanel");
            }
            Map<String, Boolean> aliMap = map.get(Supplier.ALI.name());
            if(aliMap.isEmpty()){
                view.setVisible(false,"alitripflexpanel");
            } else {
                if(aliMap.get("enabledomestic") != null && !aliMap.get("enabledomestic")){
                    view.setVisible(Boolean.FALSE, "flex_ali_plane");
                }

                if(aliMap.get("enablehotel") != null &&!aliMap.get("enablehotel")){
                    view.setVisible(Boolean.FALSE,"flex_ali_hotel");
                }


                if(aliMap.get("enablecar") != null &&!aliMap.get("enablecar")){
                    view.setVisible(Boolean.FALSE,"flex_ali_car");
                }

                if(aliMap.get("enablehome") != null &&!aliMap.get("enablehome")){
                    view.setVisible(Boolean.FALSE,"flex_ali_home");
                }

                if(aliMap.get("enabletrain") != null &&!aliMap.get("enabletrain")){
                    view.setVisible(Boolean.FALSE,"flex_ali_train");
                }
                //获取阿里动态链接，设置跳转和显示
                TripCommonUtil.getServerMapValueSet(view,aliMap, "alitripflexpanel");
            }

            //启程
            Map<String, Boolean> qMap = map.get(Supplier.QICHENG.name());
            if(qMap.isEmpty()){
                view.setVisible(false,"qichengtripflexpanel");
            } else {
                if(qMap.get("enabledomestic") != null && !qMap.get("enabledomestic")){ //国内机票
                    view.setVisible(Boolean.FALSE, "flex_qichengdomair");
                }
                // Unlike the other QICHENG tiles, international air is also hidden when its flag
                // is missing.
                if(null == qMap.get("enableinternational") || !qMap.get("enableinternational")){ //国际机票
                    view.setVisible(false, "flex_qichengintair");
                }
                if(qMap.get("enablehotel") != null &&!qMap.get("enablehotel")){ //国内酒店
                    view.setVisible(Boolean.FALSE,"flex_qichengdomhotel");
                }
                if(qMap.get("enablecar") != null &&!qMap.get("enablecar")){ //用车
                    view.setVisible(Boolean.FALSE,"flex_qichengcar");
                }
                if(qMap.get("enabletrain") != null &&!qMap.get("enabletrain")){ //火车
                    view.setVisible(Boolean.FALSE,"flex_qichengtrain");
                }
                if(qMap.get("enablehome") != null &&!qMap.get("enablehome")){
                    view.setVisible(Boolean.FALSE,"flex_qichenghome");
                }
                //获取启程动态链接，设置跳转和显示
                TripCommonUtil.getServerMapValueSet(view,qMap, "qichengtripflexpanel");
            }

            //FANJIA
            Map<String, Boolean> fjMap = map.get(Supplier.FANJIA.name());
            if(fjMap.isEmpty()){
                view.setVisible(false,"fjtripflexpanel");
            } else {
                if(fjMap.get("enabledomestic") != null && !fjMap.get("enabledomestic")){ //国内机票
                    view.setVisible(Boolean.FALSE, "flex_fjdomair");
                }
                // As for QICHENG, FANJIA's international-air tile is hidden when its flag is
                // missing as well as when it is false.
                if(null == fjMap.get("enableinternational") || !fjMap.get("enableinternational")){ //国际机票
                    view.setVisible(false, "flex_fjintair");
                }
                if(fjMap.get("enablehotel") != null &&!fjMap.get("enablehotel")){ //国内酒店
                    view.setVisible(Boolean.FALSE,"flex_fjdomhotel");
                }
                if(fjMap.get("enablecar") != null &&!fjMap.get("enablecar")){ //用车
                    view.setVisible(Boolean.FALSE,"flex_fjcar");
                }
                if(fjMap.get("enabletrain") != null &&!fjMap.get("enabletrain")){ //火车
                    view.setVisible(Boolean.FALSE,"flex_fjtrain");
                }
                if(fjMap.get("enablehome") != null &&!fjMap.get("enablehome")){
                    view.setVisible(Boolean.FALSE,"flex_fjhome");
                }
                //获取FANJIA动态链接设置跳转和显示
                TripCommonUtil.getServerMapValueSet(view,fjMap, "fjtripflexpanel");
            }

            //美亚
            Map<String, Boolean> meiyaMap = map.get(Supplier.MEIYA.name());
            if(meiyaMap.isEmpty()){
                view.setVisible(false,"meiyatripflexpanel");
            } else {
                // MEIYA reads only the air, hotel, home and train flags; it has no car check.
                if(meiyaMap.get("enabledomestic") != null && !meiyaMap.get("enabledomestic")){//国内机票
                    view.setVisible(Boolean.FALSE, "flex_meiya_plane");
                }

                if(meiyaMap.get("enablehotel") != null &&!meiyaMap.get("enablehotel")){
                    view.setVisible(Boolean.FALSE,"flex_meiya_hotel");
                }

                if(meiyaMap.get("enablehome") != null &&!meiyaMap.get("enablehome")){
                    view.setVisible(Boolean.FALSE,"flex_meiya_home");
                }
                if(meiyaMap.get("enabletrain") != null &&!meiyaMap.get("enabletrain")){
                    view.setVisible(Boolean.FALSE,"flex_meiya_train");
                }
                //获取美亚动态链接，设置跳转和显示
                TripCommonUtil.getServerMapValueSet(view,meiyaMap,"meiyatripflexpanel");

            }
        }
        //获取超时未确认订单的数量和金额
        Map<String, Object> amoutmap = this.getUnConfirmOrderCountAndAmount();
        // Count and amount come from getUnConfirmOrderCountAndAmount and are filled whether or not
        // the supplier map was found.
        this.<Label>getControl("labelap_overduecount").setText(String.valueOf(amoutmap.get("count")));
        RequestContext requestContext = RequestContext.get();
        Long orgId = requestContext.getOrgId();
        // The amount is formatted in the base currency of the request's organisation.
        DynamicObject currency = BaseCurrencyServiceHelper.getBaseCurrencyObject(orgId);
        String amountStr = CommonServiceHelper
                .getCurUserAmountFormatValueByCurrency((BigDecimal) amoutmap.get("amount"), currency);
        this.<Label>getControl("labelap_overdueamount").setText(amountStr);
    }

    private Map<String, Object> getUnConfirmOrderCountAndAmount() {
        // Gets the orders to remind for the current user from TripOrderBillOvertimeHelper.
        long userId = Long.parseLong(RequestContext.get().getUserId());
        TripOrderBillOvertimeHelper helper = new TripOrderBillOvertimeHelper();
        List<DynamicObject> overtimeOrderBills = helper.getOrderToRemind(userId);
        BigDecimal totalAmout = BigDecimal.ZERO;
        int count = 0;
        // A null or empty list gives count 0 and an amount of zero.
        if (overtimeOrderBills != null && !overtimeOrderBills.isEmpty()) {
            for (int i = 0; i < overtimeOrderBills.size(); i++) {
                DynamicObject overtimeOrderBill = overtimeOrderBills.get(i);
                BigDecimal amount = (BigDecimal) overtimeOrderBill.get("totalamount");
                // Orders whose totalamount equals ConvertUtil.getOrderAmountInit() are left out of
                // the sum but still counted. Example: amounts 120, that value and 80 give count 3
                // and amount 200, assuming neither 120 nor 80 equals it.
                if (ConvertUtil.getOrderAmountInit().compareTo(amount) != 0) {
                    totalAmout = totalAmout.add(amount);
                }
            }
            count = overtimeOrderBills.size();
        }
        Map<String, Object> map = new HashMap<>();
        map.put("count", Integer.valueOf(count));
        map.put("amount", totalAmout);
        return map;
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Formats today's date into month/year and day labels using the JVM default locale and
        // time zone.
        DateFormat yearFm = new SimpleDateFormat("MM/yyyy");
        DateFormat dayFm = new SimpleDateFormat("dd");

        Date date = new Date();
        Label yearlabel = this.getControl("yearlabel");
        yearlabel.setText(yearFm.format(date));
        Label daylabel = this.getControl("daylabel");
        daylabel.setText(dayFm.format(date));

        Label weeklabel = this.getControl("weeklabel");
        String language = ResManager.getLanguage();
        // For the Chinese UI languages, the weekday name uses the JVM default locale. Any other
        // language gets the English name, for example Monday.
        if ("zh_CN".equals(language) || "zh_TW".equals(language)) {
            SimpleDateFormat weekFm = new SimpleDateFormat("EEEE");
            weeklabel.setText(weekFm.format(date));
        } else {
            SimpleDateFormat weekFm = new SimpleDateFormat("EEEE", Locale.ENGLISH);
            weeklabel.setText(weekFm.format(date));
        }

        // 设置背景图片
        SecureRandom secRandom = new SecureRandom();
        // nextDouble is in [0,1), so the truncated product is always a valid index. Example: with
        // 8 images, 0.99 gives 7.92, which truncates to index 7.
        int imageRandom = (int) (secRandom.nextDouble() * backgroundImageArray.length);
        IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
        // The background is set on the client by calling setBackgroundImg on the backgroundflex
        // control.
        proxy.invokeControlMethod("backgroundflex", "setBackgroundImg",
                new Object[]{backgroundImageArray[imageRandom]});

        // 设置随机诗句
        Label citylabel = this.getControl("citylabel");
        // The verse uses the same scaling: 15 entries give indexes 0 to 14, drawn independently of
        // the banner.
        int random = (int) (secRandom.nextDouble() * wordArray.length);
        citylabel.setText(wordArray[random]);
    }


    /**
     * 判断是否需要出差申请单：按公司的出差预订管控类型，管控类型为白名单时，当前人不在白名单中才需要
     */
    private boolean isNeedTripReqBill(){
        // Loads the user and takes the first entryentity row not flagged ispartjob as the main
        // job. That job's department decides which company's control type applies.
        Long userId = RequestContext.get().getCurrUserId();
        DynamicObject userInfo = BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user");
        Optional<DynamicObject> mainJobOp = userInfo.getDynamicObjectCollection("entryentity").stream().filter(row -> !row.getBoolean("ispartjob")).findFirst();
        // Stays "0", meaning no request is needed, when the user has no main job row.
        String tripReverseControlType = "0";
        if (mainJobOp.isPresent()) {
            // The company is derived from the main job's department through initCompanyByDept.
            Long companyId = CoreBaseBillServiceHelper.initCompanyByDept(ErCommonUtils.getPk(mainJobOp.get().getDynamicObject("dpt")));
            tripReverseControlType = SystemParamterUtil.getTripReserveControlType(companyId);
        }
        // "0" never needs a request, "2" always does, and any other value is treated as whitelist
        // mode. Example: in whitelist mode, a user with an enabled er_businesswhitelist row gets
        // false and may sign on directly from handleBookingBillEvent.
        if (org.apache.commons.lang.StringUtils.equals(tripReverseControlType, "0")) {
            return false;
        } else if (org.apache.commons.lang.StringUtils.equals(tripReverseControlType, "2")) {
            return true;
        } else { // 白名单
            // Matches rows for this user with enble true. An existing row means no request is
            // needed, so the result is negated.
            return !QueryServiceHelper.exists("er_businesswhitelist", new QFilter[]{new QFilter("user", "=", userId), new QFilter("enble", "=", Boolean.TRUE)});
        }

    }
}
