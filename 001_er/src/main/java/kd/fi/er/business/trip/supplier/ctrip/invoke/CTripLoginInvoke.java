/*
 * Builds a single-sign-on address that takes the current user into an external travel supplier's
 * booking pages, and opens a given address in the calling form view. login first gets a ticket
 * from the supplier using the configured corporate settings. It then takes the PC or the H5 path,
 * chosen by the Boolean under "isPC" in the inherited param map. Both paths sign the request with
 * a lower-case MD5 over the app key, the employee number, some fixed fields and the MD5 of the app
 * secret, and pick a start page from "businessType". The H5 path can return a Base64-wrapped
 * supplier query; otherwise both paths return a local triplogin.html address that carries every
 * field as URL-encoded JSON.
 */
package kd.fi.er.business.trip.supplier.ctrip.invoke;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.trip.service.function.AbstractLoginInvoke;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.ctrip.systemexternal.CorpSync;
import kd.fi.er.business.trip.util.TripCityUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

public class CTripLoginInvoke extends AbstractLoginInvoke {

    /**
     * Language tags accepted from the request; a missing or other tag falls back to the platform
     * default before each path renames it (en-US to en on H5, zh-TW to zh-HK on PC).
     */
    private static final List<String> LANGUAGES =
            Collections.unmodifiableList(Lists.newArrayList("zh-TW", "zh-CN", "en-US"));
    private static final Log logger = LogFactory.getLog(CTripLoginInvoke.class);

    public CTripLoginInvoke() {
        super();
    }

    /**
     * Keeps the caller's map as the inherited param, which every later step reads by key: isPC,
     * view, businessType, employeeNumber, applyBillNumber, dotneedreqbill, startDate, endDate,
     * fromId and toId.
     */
    public CTripLoginInvoke(Map<String, Object> param) {
        super(param);
    }

    @Override
    @SdkDeprecated
    public String login() {
        // Corporate settings for the supplier; the builders read appkey, appsecurity and orationid
        // from it, and the whole map goes to ticket retrieval.
        Map<String, String> corpMap = TripCommonUtil.getTripServiceInfo(Supplier.XIECHENG.name());
        //获取ticket
        String tokenUrl = "https://ct.ctrip.com/corpservice/authorize/getticket";
        // The ticket is fetched before either builder runs because both embed it in the sign-on
        // data, as Ticket on PC and as token on H5.
        String token = CorpSync.getTicket(tokenUrl, corpMap);

        String url = "";
        // The entry is cast and unboxed directly, so callers are expected to always supply isPC as
        // a Boolean.
        Boolean isPC = (Boolean) param.get("isPC");
        if (isPC) {
            url = getPCLoginUrl(corpMap, token);
        } else {
            url = getH5SignUrl(corpMap, token);
        }
        // 链接参数中含有ticket，只记录不带参数的部分
        logger.info("商旅集成,携程登录,loginUrl:" + StringUtils.substringBefore(url, "?"));
        return url;
    }

    /**
     * 携程H5打单码
     *
     * @return
     */
    private String getH5SignUrl(Map<String, String> corpMap, String token) {
        String accessUserId = corpMap.get("appkey");
        String appSecurity = corpMap.get("appsecurity");
        String appid = corpMap.get("orationid");
        String employeeId = param.get("employeeNumber") != null ? (String) param.get("employeeNumber") : "";
        String initPage = param.get("InitPage") != null ? (String) param.get("InitPage") : "";
        String corpPayType = "public";
        // For appkey "k1" and employee "E01", the outer hash input is "k1E01public" followed by
        // the lower-case MD5 of the secret, and the outer result is lower-cased as well.
        String signature = CommonServiceHelper.getMD5(accessUserId + employeeId + corpPayType + CommonServiceHelper.getMD5(appSecurity).toLowerCase()).toLowerCase();// 签名
        String site = param.get("site") != null ? (String) param.get("site") : "";
        String orderNumber = param.get("orderNumber") != null ? (String) param.get("orderNumber") : "";
        String businessType = (String) param.get("businessType");//机票="domair"；酒店="hotel";
        String loginHtml = "triplogin.html";
        // The request context supplies both the client context path used for callback and page
        // addresses and the user's language tag.
        RequestContext requestContext = RequestContext.get();
        String clientFullContextPath = requestContext.getClientFullContextPath();
        String callback = clientFullContextPath + "mobile.html?form=er_mainpage";//h5打单码成功后返回跳转链接
        IFormView formView = (IFormView) param.get("view");
        // The app id of the view's show parameter decides which mobile main page the callback
        // returns to.
        String appID = formView.getFormShowParameter().getAppId();

        if ("exp".equals(appID)) {
            callback = clientFullContextPath + "mobile.html?form=er_mainpage_daily";//事前的h5打单码成功后返回跳转链接
        }

        // Example: a request tagged ja-JP falls back to the default language's tag, en-US becomes
        // en, and zh-CN or zh-TW pass through unchanged.
        String Language = requestContext.getLang().getLangTag();
        if (null == Language || !LANGUAGES.contains(Language)) {
            Language = Lang.defaultLang().getLangTag();
        }
        if ("en-US".equals(Language)) {
            Language = "en";
        }
        StringBuilder sBuilder = new StringBuilder(clientFullContextPath);

        String url = "";

        // Known business types replace any caller-supplied InitPage; an unrecognised or null type
        // keeps the InitPage entry, which may be empty.
        if ("domair".equals(businessType)) {
            initPage = "FlightSearch";//跳转机票搜索
        } else if ("hotel".equals(businessType)) {
            initPage = "HotelSearch";//跳转酒店搜索
        } else if ("car".equals(businessType)) {
            initPage = "CarOC";//跳转接送机搜索
        } else if ("train".equals(businessType)) {
            initPage = "TrainSearch";//跳转火车票搜索
        } else if ("home".equals(businessType)) {
            initPage = "Home";//跳转商旅集成首页
        }

        // 接送机单据号必须透传，其它不传入单据号
        if (param.get("dotneedreqbill") != null && !"car".equals(businessType) || "home".equals(businessType)) {
            //当不传单据号的时候----走新的登录链接方式
            url = "https://ct.ctrip.com/m/SingleSignOn/H5SignInfo";
            // Reached when dotneedreqbill is set and the type is not car, or whenever the type is
            // home, since && binds tighter than || in the condition; home therefore never sends a
            // bill number.
            StringBuilder params = new StringBuilder();
            // Values are appended raw as key=value pairs joined by &, with no per-value URL
            // encoding; the whole string is Base64-encoded next.
            params.append("accessuserid=").append(accessUserId);
            params.append("&employeeid=").append(employeeId);
            params.append("&token=").append(token);
            params.append("&appid=").append(appid);
            params.append("&signature=").append(signature);
            params.append("&initpage=").append(initPage);
            params.append("&Language=").append(Language);
            params.append("&callback=").append(callback);
            logger.info("商旅集成，携程H5 initpage:{}", initPage);
            try {
                // The UTF-8 bytes of the query are Base64-encoded with the standard encoder and
                // sent as the single SsoData parameter; a failure is logged and rethrown as a
                // localized KDBizException.
                byte[] textByte = params.toString().getBytes("UTF-8");
                String encodedText = Base64.getEncoder().encodeToString(textByte);
                url = url + "?SsoData=" + encodedText;
                return url;
            } catch (KDBizException | UnsupportedEncodingException e) {
                logger.error("商旅集成，携程H5转码失败！" + e);
                throw new KDBizException(ResManager.loadKDString("商旅集成的携程H5转码失败。", "CTripLoginInvoke_0", "fi-er-business"));
            }
        } else {
            //当传递单据号、信息的时候--走老的网页登录方式。
            String endorsementID = param.get("applyBillNumber") != null ? (String) param.get("applyBillNumber") : "";
            // Dates are expected as yyyy-MM-dd and are rewritten to yyyy-M-d, so leading zeros in
            // month and day are dropped (a month of 03 becomes 3).
            String trip_start_date = (String) param.get("startDate");
            String trip_end_date = (String) param.get("endDate");
            String startDate = TripCommonUtil.dateStr2DateStr(trip_start_date, "yyyy-MM-dd", "yyyy-M-d");
            String endDate = TripCommonUtil.dateStr2DateStr(trip_end_date, "yyyy-MM-dd", "yyyy-M-d");
            // 起点城市
            // 目的地城市
            Map<String, String> cityMap = TripCityUtil.getCityInfo(param.get("fromId"), param.get("toId"));
            // Each city value missing from the lookup becomes an empty string, so every key below
            // is always present in the JSON.
            String fromCode = cityMap.get("fromCode") != null ? cityMap.get("fromCode") : "";
            String toCode = cityMap.get("toCode") != null ? cityMap.get("toCode") : "";
            String toID = cityMap.get("toID") != null ? cityMap.get("toID") : "";
            String fullFromCityId = cityMap.get("fromFullCityID") != null ? cityMap.get("fromFullCityID") : "";
            String fullToCityId = cityMap.get("toFullCityID") != null ? cityMap.get("toFullCityID") : "";
            // 机票查询类型 S:单程 R:往返 M:多程 Tag类型 FlightSearchType，
            Map<String, Object> paramsMap = new HashMap<>(8);
            // Flight fields (FlightSearchType S, city codes, full city ids) and hotel fields
            // (CityID, check-in and check-out) are all sent whatever the business type, with the
            // start and end dates serving both.
            paramsMap.put("accessuserid",accessUserId);
            paramsMap.put("employeeid",employeeId);
            paramsMap.put("signature",signature);
            paramsMap.put("initpage",initPage);
            paramsMap.put("appid",appid);
            paramsMap.put("endorsementID",endorsementID);
            paramsMap.put("token",token);
            paramsMap.put("site",site);
            paramsMap.put("orderNumber",orderNumber);
            paramsMap.put("callback",callback);
            paramsMap.put("FlightSearchType","S");
            paramsMap.put("Ddate",startDate);
            paramsMap.put("Adate",endDate);
            paramsMap.put("DCityCode",fromCode);
            paramsMap.put("ACityCode",toCode);
            paramsMap.put("IsOversea","F");
            paramsMap.put("corpPayType",corpPayType);
            paramsMap.put("CityID",toID);
            paramsMap.put("CheckInDate",startDate);
            paramsMap.put("CheckOutDate",endDate);
            paramsMap.put("DCityId",fullFromCityId);
            paramsMap.put("ACityId",fullToCityId);
            paramsMap.put("Language",Language);
            // action carries the supplier sign-on endpoint to the local page along with the
            // fields.
            paramsMap.put("action","https://ct.ctrip.com/m/SingleSignOn/H5SignInfo");
            // The local page path is appended to the client context path; the map is serialized
            // with fastjson and URL-encoded in UTF-8 as paramsMap.
            String h5Url = sBuilder.append("timeline/trip/corp/gen/").append(loginHtml).toString();
            try {
                return h5Url + "?paramsMap="+ URLEncoder.encode(JSON.toJSONString(paramsMap),"UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * PC接口登录
     *
     * @return PC版登录字符串
     */
    private String getPCLoginUrl(Map<String, String> corpMap, String token) {
        String loginHtml = "triplogin.html";
        Map<String, Object> paramsMap = new HashMap<>(8);
        RequestContext requestContext = RequestContext.get();
        String clientFullContextPath = requestContext.getClientFullContextPath();
        StringBuilder sBuilder = new StringBuilder(clientFullContextPath);
        // Every PC result goes through this local page; only the contents of paramsMap differ
        // between the login modes.
        String url = sBuilder.append("timeline/trip/corp/gen/").append(loginHtml).toString();

        //是否传递单据信息
        Boolean dotNeedReqBill = (Boolean) param.getOrDefault("dotneedreqbill", false);

        String appKey = corpMap.get("appkey");
        String appSecurity = corpMap.get("appsecurity");
        String employeeId = param.get("employeeNumber") != null ? (String) param.get("employeeNumber") : "";
        String forCorp = "0";
        String searchType = "";
        String billno = param.get("applyBillNumber") != null ? (String) param.get("applyBillNumber") : "";

        // The PC signature order differs from H5: app key, employee number, bill number, the fixed
        // "0", then the lower-case MD5 of the secret; an absent bill number adds an empty string.
        String signature = CommonServiceHelper.getMD5(appKey + employeeId + billno + forCorp + CommonServiceHelper.getMD5(appSecurity).toLowerCase()).toLowerCase();// 签名

        String businessType = (String) param.get("businessType");//机票="domair"；国际机票="intair"；酒店="hotel";国际酒店="inthotel"；

        // Unlike H5, the PC path maps zh-TW to zh-HK and leaves en-US as it is.
        String Language = RequestContext.get().getLang().getLangTag();// 语言 zh-CN EN-US zh-HK
        if (null == Language || !LANGUAGES.contains(Language)) {
            Language = Lang.defaultLang().getLangTag();
        }
        if ("zh-TW".equals(Language)) {
            Language = "zh-HK";
        }
        // Unlike H5, initPage starts empty and ignores any InitPage entry, so an unknown type
        // sends an empty initPage.
        String initPage = "";

        if ("domair".equals(businessType)) {
            initPage = "FlightHome";//跳转国内机票备忘录页面
        } else if ("intair".equals(businessType)) {
            initPage = "FlightIntlHome";//跳转国际机票备忘录页面
        } else if ("hotel".equals(businessType)) {
            initPage = "HotelHome";//跳转国内酒店备忘录页面
        } else if ("inthotel".equals(businessType)) {
            initPage = "HotelIntlHome";//跳转国际酒店备忘录页面
        } else if ("car".equals(businessType)) {
            initPage = "CarHome";//跳转接送机备忘录页面
        } else if ("train".equals(businessType)) {
            initPage = "TrainHome";//跳转火车票备忘录页面
        } else if ("home".equals(businessType)) {
            initPage = "Home";//跳转商旅集成首页
        }
        paramsMap.put("action", "https://ct.ctrip.com/corpservice/authorize/login");
        // Mode 0 sends only the sign-on fields; otherwise the sync-config login mode setting
        // decides, default 1. Example: dotneedreqbill false with the setting unset gives 1, so a
        // domair request also carries search fields.
        Integer loginmode = dotNeedReqBill ? 0 : TripSyncConfigUtil.getIntValue("ctrip_login_mode", 1);//默认采用带授权链接
        paramsMap.put("AppKey", appKey);
        paramsMap.put("Ticket", token);
        paramsMap.put("EmployeeID", employeeId);
        paramsMap.put("Signature", signature);
        paramsMap.put("TA", billno);
        // The language goes out twice, under CurrentLang and under language.
        paramsMap.put("CurrentLang", Language);
        paramsMap.put("initPage",initPage);
        paramsMap.put("language",Language);

        //先校验单据类型、业务类型登录是否需要携带链接携带请求参数
         if (loginmode != 0 && !StringUtils.equals(businessType, "home")) {
            // Search fields are added only when the mode is nonzero and the type is not home; home
            // always takes the plain sign-on branch.
            String startDate = (String) param.get("startDate");
            String endDate = (String) param.get("endDate");
            Map<String, String> cityMap = TripCityUtil.getCityInfo(param.get("fromId"), param.get("toId"));
            String fromCode = cityMap.get("fromCode") != null ? cityMap.get("fromCode") : "";  // 起点城市机场三字码
            String toCode = cityMap.get("toCode") != null ? cityMap.get("toCode") : "";//目的地机场三字码
            String fromPinyin = cityMap.get("fromPinyin") != null ? cityMap.get("fromPinyin") : "";
            String toPinyin = cityMap.get("toPinyin") != null ? cityMap.get("toPinyin") : "";
            String toID = cityMap.get("toID") != null ? cityMap.get("toID") : "";//酒店或接送机地点城市ID
            // Full city ids are parsed as integers, so a non-numeric value throws
            // NumberFormatException; an absent one stays null and is not sent.
            Integer fullFromCityId = cityMap.get("fromFullCityID") != null ? Integer.parseInt(cityMap.get("fromFullCityID")) : null;  // 起点城市全量ID
            Integer fullToCityId = cityMap.get("toFullCityID") != null ? Integer.parseInt(cityMap.get("toFullCityID")) : null;  // 目的地城市全量ID

            // The flag comes from the city lookup; an absent value parses as false, which skips
            // every full-id field below.
            boolean isUsedFullCityId = Boolean.parseBoolean(cityMap.get("isUsedFullCityId"));// 业务对象是否使用全量城市ID，true：使用，false：不使用
            paramsMap.put("CorpPayType", "C");
            // Each case fills the fields for its SearchType code; car and any other type fall to
            // default and send only CorpPayType C on top of the sign-on fields.
            switch (businessType) {
                case "domair":
                    searchType = "1";
                    paramsMap.put("SearchType", "1");//查询的类型 0:查询特惠机票，1国内机票查询，2国际机票查询，3国内酒店查询，4国际酒店查询，5查询火车票
                    paramsMap.put("FlightSearchType", "S");//机票查询类型 S:单程 R:往返 M:多程 Tag类型 FlightSearchType，  对所有页面生效
                    paramsMap.put("ClassType", "Y");//舱等类型:Y经济舱 C商务舱 F头等舱 对所有页面生效
                    paramsMap.put("PassengerType", "ADU");//乘机人类型 ADU成人    CHD儿童 对所有页面生效
                    paramsMap.put("PassengerQuantity", 1);//乘机人数量 对所有页面生效
                    paramsMap.put("DDate1", startDate);//去程日期 最长不能超过当天日期一年之后  Tag类型 SearchType = 1 对应的字段有
                    paramsMap.put("DCity1", fromCode);//出发城市+机场三字码，例：北京首都机场（出发城市）：北京BJS；北京大兴机场 :北京PKX Tag类型 SearchType = 1 对应的字段有
                    paramsMap.put("ACity1", toCode);//到达城市+机场三字码，例：北京首都机场（到达城市）：北京BJS；北京大兴机场 :北京PKX
                    if (isUsedFullCityId) {
                        //Tag类型SearchType=1对应的字段有
                        if (fullFromCityId != null) {
                            paramsMap.put("DCityId1", fullFromCityId);//出发城市id，例：北京首都机场id：1；北京大兴机场id:2
                        }
                        if (fullToCityId != null) {
                            paramsMap.put("ACityId1", fullToCityId);//到达城市id，例：北京首都机场id：1；北京大兴机场id:2
                        }
                    }
                    break;
                // International flights reuse the domestic flight field set, changing only
                // SearchType.
                case "intair":
                    paramsMap.put("SearchType", "2");//查询的类型 0:查询特惠机票，1国内机票查询，2国际机票查询，3国内酒店查询，4国际酒店查询，5查询火车票
                    paramsMap.put("FlightSearchType", "S");//机票查询类型 S:单程 R:往返 M:多程 Tag类型 FlightSearchType，  对所有页面生效
                    paramsMap.put("ClassType", "Y");//舱等类型:Y经济舱 C商务舱 F头等舱 对所有页面生效
                    paramsMap.put("PassengerType", "ADU");//乘机人类型 ADU成人    CHD儿童 对所有页面生效
                    paramsMap.put("PassengerQuantity", 1);//乘机人数量 对所有页面生效
                    paramsMap.put("DDate1", startDate);//去程日期 最长不能超过当天日期一年之后  Tag类型 SearchType = 1 对应的字段有
                    paramsMap.put("DCity1", fromCode);//出发城市+机场三字码，例：北京首都机场（出发城市）：北京BJS；北京大兴机场 :北京PKX Tag类型 SearchType = 1 对应的字段有
                    paramsMap.put("ACity1", toCode);//到达城市+机场三字码，例：北京首都机场（到达城市）：北京BJS；北京大兴机场 :北京PKX
                    if (isUsedFullCityId) {
                        //Tag类型SearchType=1对应的字段有
                        if (fullFromCityId != null) {
                            paramsMap.put("DCityId1", fullFromCityId);//出发城市id，例：北京首都机场id：1；北京大兴机场id:2
                        }
                        if (fullToCityId != null) {
                            paramsMap.put("ACityId1", fullToCityId);//到达城市id，例：北京首都机场id：1；北京大兴机场id:2
                        }
                    }
                    break;
                // Hotels use only the destination city id, treat the start and end dates as
                // check-in and check-out, and book one room.
                case "hotel":
                    paramsMap.put("SearchType", "3");//查询的类型 0:查询特惠机票，1国内机票查询，2国际机票查询，3国内酒店查询，4国际酒店查询，5查询火车票
                    paramsMap.put("CityID", toID);//酒店查询城市ID  Tag类型 SearchType = 3 对应的字段有
                    paramsMap.put("CheckInDate", startDate);//入住日期 对应的字段有
                    paramsMap.put("CheckOutDate", endDate);//离店日期
                    paramsMap.put("RoomNumber", "1");//房间预订数量 对所有页面生效
                    break;
                case "inthotel":
                    paramsMap.put("SearchType", "4");//查询的类型 0:查询特惠机票，1国内机票查询，2国际机票查询，3国内酒店查询，4国际酒店查询，5查询火车票
                    paramsMap.put("CityID", toID);//酒店查询城市ID  Tag类型 SearchType = 3 对应的字段有
                    paramsMap.put("CheckInDate", startDate);//入住日期 对应的字段有
                    paramsMap.put("CheckOutDate", endDate);//离店日期
                    paramsMap.put("RoomNumber", "1");//房间预订数量 对所有页面生效
                    break;
                // Trains identify cities by pinyin names; numeric ids are added only when full
                // city ids are in use.
                case "train":
                    paramsMap.put("SearchType", "5");//查询的类型 0:查询特惠机票，1国内机票查询，2国际机票查询，3国内酒店查询，4国际酒店查询，5查询火车票
                    paramsMap.put("From", fromPinyin);//出发城市拼音 对所有页面生效
                    paramsMap.put("To", toPinyin);//到达城市拼音 对所有页面生效
                    paramsMap.put("DDate", startDate);//出发日期 对所有页面生效
                    if (isUsedFullCityId) {
                        if (fullFromCityId != null) {
                            paramsMap.put("FromCityId", fullFromCityId);//出发城市id
                        }
                        if (fullToCityId != null) {
                            paramsMap.put("ToCityId", fullToCityId);//到达城市id
                        }
                    }
                    break;
                default:
                    break;
            }

            try {
                // Encoded the same way as the branch without search fields; only the map contents
                // differ.
                return url + "?paramsMap=" + URLEncoder.encode(JSON.toJSONString(paramsMap), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        }else{
            try {
                return url + "?paramsMap=" + URLEncoder.encode(JSON.toJSONString(paramsMap), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    protected void process(String loginString) {
        // The view must have been placed under view in param; the given string is opened as a URL
        // in that view.
        IFormView formView = (IFormView) param.get("view");
        formView.openUrl(loginString);
    }
}
