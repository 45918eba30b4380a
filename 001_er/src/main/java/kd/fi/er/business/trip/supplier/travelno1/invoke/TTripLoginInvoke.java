/*
 * Builds a single sign-on URL that opens the supplier's travel pages for the current employee, and
 * then opens that URL in the form view. login reads the supplier's service settings and a cached
 * access token, then hands both to getSSOSignUrl. getSSOSignUrl gets a one-time ticket from
 * getTicket, which posts the employee number to the supplier. It then appends the ticket, a page
 * type code, the app key and optional application-bill or vehicle-setting parameters to a base
 * address. Every input comes from the inherited param map: view, employeeNumber, businessType,
 * isPC, applyBillNumber and dotneedreqbill. process opens whatever login string it is given.
 */
package kd.fi.er.business.trip.supplier.travelno1.invoke;

import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.servicehelper.HttpRetryServiceHelper;
import kd.fi.er.business.trip.service.function.AbstractLoginInvoke;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.travelno1.systemexternal.TravelNoOneSync;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.common.CarTypeEnum;
import kd.fi.er.common.ExternalConstants;

import org.apache.commons.lang3.StringUtils;

public class TTripLoginInvoke extends AbstractLoginInvoke {

    private static final Log logger = LogFactory.getLog(TTripLoginInvoke.class);
    /**
     * When a ticket reply carries this errcode, getTicket reads the cached token again and calls
     * itself with it.
     */
    private String TOKEN_EXPIRES_CODE = "40002";


    public TTripLoginInvoke() {

    }

    /**
     * Passes the map to the base class; every method here reads its inputs from the inherited
     * param field.
     */
    public TTripLoginInvoke(Map<String, Object> param) {
        super(param);
    }

    /**
     * Returns the finished URL, or an empty string when no ticket was issued; in that case the
     * error has already been shown in the view.
     */
    @Override
    public String login() {
        Map<String, String> bizInfoMap = TripCommonUtil.getTripServiceInfo(Supplier.CHAILVYIHAO.name());
        //默认当前系统时间
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        String dateTime = sdf.format(new Date());
        Calendar c = Calendar.getInstance();
        int h = c.get(Calendar.HOUR_OF_DAY);
        // The same cached token is posted as access_token by getTicket.
        String token = TravelNoOneSync.getCacheToken("");
        //拼接地址
        String url = getSSOSignUrl(bizInfoMap, token);
        logger.info("商旅集成,差旅壹号登录,loginUrl:" + url);
        return url;
    }


    /**
     * 第三方获取单点登录签名Url
     */
    private String getSSOSignUrl(Map<String, String> bizInfoMap, String token) {
        // The base address is reservedfield3 from the supplier settings, followed by the
        // ssoLoginKey path from TRAVELNOONEURLMAP; query parameters are added after it.
        String ssologinurlhead = bizInfoMap.get("reservedfield3");
        ssologinurlhead = ssologinurlhead + ExternalConstants.TRAVELNOONEURLMAP.get("ssoLoginKey");
        StringBuilder ssoUrlBuilder = new StringBuilder(ssologinurlhead);
        Map<String, Object> returnDataMap = getTicket(token, bizInfoMap);
        // A missing or null ticket is read as the employee not being synced to the platform. The
        // form gets custom param error=true, an error notification is shown, and an empty string
        // is returned.
        if (!returnDataMap.containsKey("ticket") || Objects.isNull(returnDataMap.get("ticket"))) {
            logger.info("current employee{}", param.get("employeeNumber"));
            IFormView view = (IFormView) param.get("view");
            //返回错误标志
            view.getFormShowParameter().setCustomParam("error", "true");
            view.showErrorNotification(ResManager.loadKDString("人员未同步给商旅平台，请联系相关人员进行处理。", "TTripLoginInvoke_2", "fi-er-business", new Object[0]));
            return "";
        }
        String ssoUrl = "";
        if (returnDataMap.size() > 0) {
            String businessType = String.valueOf(param.get("businessType"));
            String ticket = (String) returnDataMap.get("ticket");
            // On PC the type is always "32"; otherwise it is mapped from businessType. For
            // example, hotel on PC gives type 32 plus defaultDisplayType=3, while hotel on mobile
            // gives type 4 with no display type.
            String type = getBusinessType(businessType, (Boolean) param.get("isPC"));
            ssoUrlBuilder.append("?ticket=").append(ticket).append("&type=").append(type).append("&appid=").append(bizInfoMap.get("appkey"));
            if ("32".equals(type)) {
                String defaultDisplayType = "";
                if ("hotel".equals(businessType)) {
                    defaultDisplayType = "3";
                } else if ("train".equals(businessType)) {
                    defaultDisplayType = "2";
                }
                if (StringUtils.isNotBlank(defaultDisplayType)) {
                    ssoUrlBuilder.append("&defaultDisplayType=").append(defaultDisplayType);
                }
            }
            // When dotneedreqbill is true, or businessType is guide in any case, the URL ends here
            // without applyId or vehicle-setting parameters.
            if ((boolean) param.getOrDefault("dotneedreqbill", false) || "guide".equalsIgnoreCase(businessType) ) {
                return ssoUrlBuilder.toString();
            }

            // A non-empty applyBillNumber becomes applyId. Otherwise, except for meal, the cached
            // er_trip_vehicle_setting that is enabled, has the OVERTIME vehicle type and belongs
            // to this supplier supplies applyLevelOneNo and applyLevelOne. If no such record
            // exists, nothing is appended.
            if (null != param.get("applyBillNumber") && !param.get("applyBillNumber").toString().isEmpty()) {
                ssoUrlBuilder.append("&applyId=").append(encodeParam(param.get("applyBillNumber")));
            } else if(!"meal".equalsIgnoreCase(businessType)) {
                QFilter qA = new QFilter("enable", "=", "1");
                QFilter qC = new QFilter("vehicletype", "=", CarTypeEnum.OVERTIME.getCode());
                QFilter qD = new QFilter("server", "=", Supplier.CHAILVYIHAO.name());
                DynamicObject dynamice = BusinessDataServiceHelper.loadSingleFromCache("er_trip_vehicle_setting", "number,name,vehicletype", new QFilter[]{qA, qC, qD});
                if (null != dynamice) {
                    ssoUrlBuilder.append("&applyLevelOneNo=").append(encodeParam(dynamice.getString("number"))).append("&applyLevelOne=").append(encodeParam(dynamice.getString("name")));
                }
            }
            ssoUrl = ssoUrlBuilder.toString();
        }
        return ssoUrl;
    }

    /**
     * URL-encodes String.valueOf(value) as UTF-8, so a null value becomes the text "null". If the
     * charset is rejected, the raw text is returned instead.
     */
    private static String encodeParam(Object value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return String.valueOf(value);
        }
    }

    /**
     * 第三方获取H5 单点登录签名Url
     */
    private String getH5SignUrl(Map<String, String> bizInfoMap, String token) {
        String h5loginurlhead = bizInfoMap.get("reservedfield3");
        h5loginurlhead = h5loginurlhead + ExternalConstants.TRAVELNOONEURLMAP.get("h5LoginKey");
        StringBuilder h5UrlBuilder = new StringBuilder(h5loginurlhead);
        String h5url = "";
        String employeeId = (param.get("employeeNumber") != null) ? (String) param.get("employeeNumber") : "";
        h5UrlBuilder.append("?token=").append(token).append("&account=").append(employeeId).append("&type=").
                append(getBusinessType(String.valueOf(param.get("businessType")), (Boolean) param.get("isPC")))
                .append("&skinid=").append(bizInfoMap.get("reservedfield4")).append("&appid=").append(bizInfoMap.get("appkey"));
        h5url = h5UrlBuilder.toString();
        return h5UrlBuilder.toString();
    }

    /**
     * 创建PC 单点登录签名Url
     */
    private String getPCLoginUrl(Map<String, String> bizInfoMap, String token) {
        String pcUrl = "";
        Map<String, Object> returnDataMap = getTicket(token, bizInfoMap);
        if ((returnDataMap != null) & (returnDataMap.size() > 0)) {
            String pcUrlHead = (String) returnDataMap.get("returnUrl");
            String ticket = (String) returnDataMap.get("ticket");
            StringBuilder pcUrlBuilder = new StringBuilder(pcUrlHead);
            pcUrlBuilder.append("?ticket=").append(ticket);
            pcUrl = pcUrlBuilder.toString();
        }
        return pcUrl;
    }

    /**
     * 获得验证的ticket和pcLoginUrl
     *
     * @param token      登录token
     * @param bizInfoMap 业务信息
     * @return returnDataMap ticket和 pcLoginUrl
     */
    private Map<String, Object> getTicket(String token, Map<String, String> bizInfoMap) {
        // The request carries access_token, a data object with employeeID and systemId (taken from
        // reservedfield5), a requestid formatted as a timestamp down to milliseconds, and version
        // 0.0.1. It is sent through HttpRetryServiceHelper.
        Map<String, Object> returnDataMap = new HashMap<>();
        String url = TripCommonUtil.getTravelNoOneApiUrl("ticketLoginKey");
        JSONObject postJson = new JSONObject();
        postJson.put("access_token", token);
        JSONObject postDataJson = new JSONObject();
        postDataJson.put("employeeID", param.get("employeeNumber"));
        postDataJson.put("systemId", bizInfoMap.get("reservedfield5"));
        postJson.put("data", postDataJson);
        SimpleDateFormat dataFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        String datestr = dataFormat.format(new Date());
        postJson.put("requestid", datestr);
        postJson.put("version", "0.0.1");
        String result = HttpRetryServiceHelper.PostData(url, postJson.toJSONString());
        JSONObject ticketJsonObject = JSONObject.parseObject(result);

        if (ticketJsonObject != null) {
            String errmsg = ticketJsonObject.getString("errmsg");
            String errcode = ticketJsonObject.getString("errcode");
            // ticket and returnUrl are stored only when errmsg equals the success text. Any other
            // reply, or an unparseable one, leaves the map empty, and getSSOSignUrl then reports
            // the employee as not synced.
            if ("成功".equals(errmsg)) {
                JSONObject data = ticketJsonObject.getJSONObject("data");
                String ticket = data.getString("ticket");
                String returnUrl = data.getString("returnUrl");
                returnDataMap.put("ticket", ticket);
                returnDataMap.put("returnUrl", returnUrl);
            }
            // On the expired-token errcode, the token is re-read from the cache and the whole
            // request is repeated; the retry's map is returned in place of this one.
            if (TOKEN_EXPIRES_CODE.equals(errcode)) {
                token = TravelNoOneSync.getCacheToken("");
                return getTicket(token, bizInfoMap);
            }
        }
        return returnDataMap;
    }

    /**
     * @param typeKey 代表的是kdEr 登录页面的 key
     * @param isPc    判断页面是否是在PC 上申请
     */
    private String getBusinessType(String typeKey, Boolean isPc) {
        String type = "1"; //默认是首页
        if (isPc) {
            return "32";
        }
        Map<String, String> businessTypeMap = new HashMap<>();
        businessTypeMap.put("domair", "10");
        businessTypeMap.put("hotel", "4");
        businessTypeMap.put("car", "20");
        businessTypeMap.put("train", "2");
        businessTypeMap.put("orderlist", "13");
        businessTypeMap.put("meal", "51"); //查看"type": "51",
        businessTypeMap.put("home", "1");
        businessTypeMap.put("guide", "48");
        Iterator<Map.Entry<String, String>> it = businessTypeMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> entry = it.next();
            if (entry.getKey().equalsIgnoreCase(typeKey)) {  //不是返回1， 那就是我们所需要的H5的code
                type = entry.getValue();
                break;
            }
        }
        return type;
    }


    /**
     * Non-PC clients see a loading message before the URL is opened; PC clients go straight to the
     * URL.
     */
    @Override
    protected void process(String loginString) {

        IFormView formView = (IFormView) param.get("view");
        Boolean isPC = (Boolean) param.get("isPC");
        // 是PC 字段 直接跳转
        if (!isPC) {
            formView.showMessage(ResManager.loadKDString("加载中", "TTripLoginInvoke_1", "fi-er-business", new Object[0]));
        }
        formView.openUrl(loginString);
    }
}
