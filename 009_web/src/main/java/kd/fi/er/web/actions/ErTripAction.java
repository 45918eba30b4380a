/*
 * Receives order, statement and invoice-order pushes from a travel service provider over HTTP and
 * forwards them to the fi/er ITripService business service. Each public entry passes a method tag
 * to handleTripPostData. That method merges the JSON body into the request parameters and picks a
 * tenant. It matches corpId against trip info when portal is dev or pro; otherwise it uses the
 * reverse-proxy tenant code with portal as the account. It then builds the request context, stores
 * a log row, dispatches by provider, and writes errno and errmsg back to the caller as UTF-8 JSON.
 */
package kd.fi.er.web.actions;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.api.ApiRequestContext;
import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dc.mc.TripInfo;
import kd.bos.dc.utils.TripUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.LogORM;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.JSONUtils;
import kd.bos.util.RevProxyUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.common.utils.ThrowableHelper;

import org.apache.commons.lang.StringUtils;

/**
 * @Description 商旅集成后台对接类
 */
public class ErTripAction {

    //日志
    private static final Log logger = LogFactory.getLog(ErTripAction.class);

    private static final int CLOG_MAX_LENGTH = 1999;
    //记录日志字符最大长度
    private static final int STR_MAX_LENGTH = 50;
    //记录日志字符超过长度之后的末尾字符
    private static final String POINT_END = "...";
    //商旅集成日志标识
    private static final String ER_TRIPSYNC_LOG_SIGN = "er_tripsync_log";

    /**
     * Value that replaces portal "dev"; it is compared with TripInfo.getUser() to choose the
     * tenant in handleRequestOld.
     */
    private static final String dev = "13711111111";

    private static final String pro = "13722222222";

    /**
     * @Description 数据同步订单
     * @Method syncOrder
     */
    public void syncOrder(HttpServletRequest request, HttpServletResponse response) {
        // The tag chooses both the ZHONGXING service method in invokeTripService and the log
        // function key in saveErrorLogDO.
        handleTripPostData(request, response, "syncOrder");
    }

    /**
     * @Description 数据同步结算单
     * @Method syncStatement
     */
    public void syncStatement(HttpServletRequest request, HttpServletResponse response) {
        handleTripPostData(request, response, "syncStatement");
    }

    /**
     * @Description 开票订单同步接口
     * @Method syncInvoiceOrder
     */
    public void syncInvoiceOrder(HttpServletRequest request, HttpServletResponse response) {
        handleTripPostData(request, response, "syncInvoiceOrder");
    }

    private void handleTripPostData(HttpServletRequest request, HttpServletResponse response, String method) {

        Map<String, Object> resultMap = new HashMap<>();

        // initThreadLocal must run before get(). The context it fills supplies the parameter map
        // here and the response used later by dealWithResult.
        ApiRequestContext.initThreadLocal(request, response);
        ApiRequestContext context = ApiRequestContext.get();
        Map<String, String> paramMap = context.getParameterMap();

        String bodyStr = context.getPostData();

        if (bodyStr != null && StringUtils.isNotEmpty(bodyStr.trim())) {
            // Body keys overwrite query parameters with the same name.
            Map<String, Object> bodyParam = SerializationUtils.fromJsonString(bodyStr, Map.class);
            if (bodyParam != null) {
                for (Map.Entry<String, Object> entry : bodyParam.entrySet()) {
                    // Numbers and booleans are stored as strings so later String lookups work,
                    // e.g. {"count":3} stores "3". Other values such as nested maps go in
                    // unchanged through the raw Map cast.
                    Object value = entry.getValue();
                    ((Map) paramMap).put(entry.getKey(),
                            value instanceof Number || value instanceof Boolean ? String.valueOf(value) : value);
                }
            }
        }

        logger.info("商旅集成,接收外部数据,入参:" + SerializationUtils.toJsonString(paramMap));

        try {

            // A blank portal throws here; the catch below turns it into errno 500.
            String portal = paramMap.get("portal");

            if (StringUtils.isBlank(portal)) {
                logger.info("商旅集成,接收外部数据,入参portal缺失");
                throw new Exception(ResManager.loadKDString("商旅集成的参数错误，请加入“portal”。", "ErTripAction_5",
                        "fi-er-webapi", new Object[0]));
            }

            // Only the exact values "dev" and "pro" take mode one. Any other portal is treated as
            // an account id, with the tenant taken from the request.
            if (portal.equals("dev") || portal.equals("pro")) {
                handleRequestOld(resultMap, paramMap, method);
            } else {
                String tenantId = RevProxyUtil.getTenantCode(request);
                handleRequestNew(resultMap, paramMap, method, tenantId);
            }

        } catch (Exception e) {
            // Any Exception from either mode ends here, including a missing tenant or an
            // unsupported provider. Its message is formatted into errmsg, so the caller still gets
            // a JSON reply.
            resultMap.put("errno", "500");
            resultMap.put("errmsg", String.format(ResManager.loadKDString("同步失败：%s", "ErTripAction_6",
                    "fi-er-webapi", new Object[0]), e.getMessage()));
            logger.error("商旅集成,接收外部数据,失败:", e);
        }

        // Runs after both success and caught failure, so the response is written in either case.
        dealWithResult(resultMap, context);

        logger.info("商旅集成,接收外部数据,苍穹系统处理请求数据结束,返回结果:" + SerializationUtils.toJsonString(resultMap));
    }

    private void handleRequestOld(Map<String, Object> resultMap, Map<String, String> paramMap, String method) throws Exception {
        logger.info("商旅集成,接收外部数据,获取租户,模式一:根据外部系统标识获取对应的租户信息");
        String protocolUser = paramMap.get("portal");

        // The caller only passes exact "dev" or "pro", so these checks simply select the matching
        // constant.
        if(protocolUser.endsWith("dev")) {

            protocolUser = dev;

        } else if(protocolUser.endsWith("pro")) {

            protocolUser = pro;

        }

        String outSystemFlag = paramMap.get("corpId");

        logger.info("商旅集成,接收外部数据,外部系统标识:" + outSystemFlag);

        // Every TripInfo registered for corpId is checked. The first whose user equals the
        // constant is used, and the break stops any later matches.
        List<TripInfo> tripInfos = TripUtils.getTripInfo(outSystemFlag);
        if (tripInfos.size() > 0) {
            for (TripInfo trip : tripInfos) {
                if (protocolUser.equals(trip.getUser())) {
                    logger.info(String.format("商旅集成,接收外部数据,租户TenantId:%s,账套AccountId:%s,协议用户Phone:%s",
                            trip.getTenantId(), trip.getAccountId(), trip.getUser()));

                    // The context must exist before saveErrorLogDO and invokeTripService run,
                    // because the log row reads its trace id from RequestContext.get().
                    RequestContextCreator.createForTripSI(trip.getTenantId(), trip.getAccountId(), "1");

                    saveErrorLogDO(paramMap.get("service"), method, paramMap);

                    invokeTripService(resultMap, paramMap, method);

                    break;
                }
            }
        }

        // 未匹配到协议用户时结果中没有errno
        if ((tripInfos.size() < 1 || resultMap.get("errno") == null)) {

            // Only invokeTripService sets errno. A null errno therefore means no TripInfo user
            // matched, and that case is reported as a missing tenant.
            logger.info("商旅集成,接收外部数据,根据外部系统标识未获取到对应的租户信息,请与系统管理员联系将该外部系统标识维护到租户管理中心");

            throw new Exception(ResManager.loadKDString("商旅集成，未找到租户信息，请联系管理员。", "ErTripAction_7",
                    "fi-er-webapi", new Object[0]));
        }

    }

    private void handleRequestNew(Map<String, Object> resultMap, Map<String, String> paramMap, String method, String tenantId) {
        logger.info("商旅集成,接收外部数据,获取租户,模式二:请求数据中携带租户信息");

        // In mode two the portal value itself is the account id, paired with the tenant code from
        // the proxy.
        String accountId = paramMap.get("portal");

        logger.info(String.format("商旅集成,接收外部数据,租户TenantId:%s,账套AccountId:%s", tenantId, accountId));

        // Same order as mode one: context first, then the log row, then dispatch.
        RequestContextCreator.createForTripSI(tenantId, accountId, "1");

        saveErrorLogDO(paramMap.get("service"), method, paramMap);

        invokeTripService(resultMap, paramMap, method);

    }

    private void invokeTripService(Map<String, Object> resultMap, Map<String, String> paramMap, String method) {
        String service = paramMap.get("service");

        logger.info(String.format("商旅集成,接收外部数据,苍穹系统处理服务商:[%s],同步:[%s]的请求数据开始", service, method));

        // The provider field is rewritten to the implementation name before the map is passed on.
        // XIECHENG always calls synOrderFromTrip whatever the tag; ZHONGXING maps each tag to its
        // own method.
        if ("XIECHENG".equalsIgnoreCase(service)) {
            paramMap.put("service", "CTripService");
            invokeITripService("synOrderFromTrip", paramMap);
        } else if ("ZHONGXING".equalsIgnoreCase(service)) {
            paramMap.put("service", "ETripService");

            switch (method) {
                case "syncOrder":
                    invokeITripService("synOrderFromTrip", paramMap);
                    break;
                case "syncStatement":
                    invokeITripService("synSettlementsFromTrip", paramMap);
                    break;
                case "syncInvoiceOrder":
                    invokeITripService("syncInvoiceOrder", paramMap);
                    break;
                // An unknown tag calls nothing, yet the success fields below are still set.
                default:
                    break;
            }

        } else {
            // Thrown before errno is set, so the caller's catch reports 500.
            throw new IllegalArgumentException(String.format(ResManager.loadKDString("商旅集成,不支持的服务商:%s", "ErTripAction_10",
                    "fi-er-webapi", new Object[0]), service));
        }

        // Reached only when the dispatch call returned without throwing.
        resultMap.put("errno", "0");
        resultMap.put("errmsg", ResManager.loadKDString("同步成功", "ErTripAction_4",
                "fi-er-webapi", new Object[0]));

    }

    private static <T> T invokeITripService(String methodName, Object... paras) {
        // Calls ITripService in the fi/er app and casts the result to the caller's type; every
        // caller here ignores the result.
        return (T) DispatchServiceHelper.invokeBizService("fi", "er",
                "ITripService", methodName, paras);
    }

    private void dealWithResult(Map<String, Object> resultMap, ApiRequestContext ctx) {
        HttpServletResponse response = ctx.getResponse();
        // Not inside a try in the caller, so an IOException wrapped below propagates out of
        // handleTripPostData after the result has been built.
        response.setContentType("text/json;charset=utf-8");
        try {
            ServletOutputStream outputStream = response.getOutputStream();
            String jsonStr = JSONUtils.toString(resultMap);
            byte[] bytes = jsonStr.getBytes(StandardCharsets.UTF_8);
            outputStream.write(bytes);
            outputStream.flush();
            outputStream.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private void saveErrorLogDO(String server, String method, Object data) {
        try {
            String function = "";
            // Maps the tag to a key of TripCommonUtil.getInvokeClassMap(); an unknown tag leaves
            // the empty string as the key.
            switch (method) {
                case "syncOrder":
                    function = "orderInvoke";
                    break;
                case "syncStatement":
                    function = "checkingInvoke";
                    break;
                case "syncInvoiceOrder":
                    function = "invoiceReceiveInvoke";
                    break;
                default:
                    break;
            }

            DynamicObjectType billType = EntityMetadataCache.getDataEntityType("er_trip_log");
            DynamicObject errorLogDO = new DynamicObject(billType);
            errorLogDO.set("traceid", RequestContext.get().getTraceId());
            Set<String> serverSet = new HashSet<>();
            serverSet.add(server);
            Map<Object, DynamicObject> serverInfoMap = TripCommonUtil.getTripServiceInfoDOMap(serverSet);

            // The server name comes from the first entry of the returned map; a null or empty map
            // stores "".
            errorLogDO.set("server", serverInfoMap == null || serverInfoMap.isEmpty() ? "" : serverInfoMap.values().stream().collect(Collectors.toList()).get(0).getLocaleString("name").getLocaleValue());
            function = TripCommonUtil.getInvokeClassMap().get(function);
            errorLogDO.set("function", function);
            errorLogDO.set("status", "A");
            // requestdata holds a summary of at most 50 characters plus "...", while
            // requestdata_tag holds the full pretty JSON including null values.
            errorLogDO.set("requestdata", genJsonStr(data));
            errorLogDO.set("requestdata_tag", genClobJsonStr(data));
            errorLogDO.set("message", ResManager.loadKDString("服务商推送数据。", "ErTripAction_9",
                    "fi-er-webapi", new Object[0]));
            errorLogDO.set("message_tag", ResManager.loadKDString("服务商推送数据。", "ErTripAction_9",
                    "fi-er-webapi", new Object[0]));

            LogORM logORM = LogORM.create();
            List<DynamicObject> dynamicObjects = new LinkedList<>();
            dynamicObjects.add(errorLogDO);
            // An insert failure is only logged. The outer catch takes any Throwable, so a logging
            // problem never stops the sync call.
            try {
                logORM.insert(dynamicObjects);
            } catch (Exception e) {
                logger.info("商旅集成,日志保存异常：{}", ThrowableHelper.toString(e));
            }
        } catch (Throwable e) {
            logger.error("商旅集成,接收外部数据,保存商旅集成日志失败:", e);
        }
    }

    /**
     * 返回字段长度最大50，
     * 超出部分截断并以...结尾
     */
    public static Object genJsonStr(Object data) {
        // A string containing "{" is parsed first so it serialises as JSON rather than as a quoted
        // string. For example, 60 characters of JSON become the first 50 characters plus "...", 53
        // in all.
        if (data instanceof String && data.toString().contains("{")) {
            data = JSON.parse(data.toString());
        }
        String jsonStr = StringUtils.trim(JSON.toJSONString(data));
        if (StringUtils.isNotBlank(jsonStr) && jsonStr.length() > STR_MAX_LENGTH) {
            jsonStr = (jsonStr.substring(0, STR_MAX_LENGTH) + POINT_END);
        }
        return jsonStr;
    }

    /**
     * 返回格式化json字符串
     */
    private Object genClobJsonStr(Object data) {
        // String input is parsed as JSON text before formatting. The caller here passes the
        // parameter map, so that branch is not taken.
        if (data instanceof String) {
            data = JSON.parse(data.toString());
        }
        return JSON.toJSONString(data, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue);
    }

}
