/*
 * Records trip-integration interface calls as log entries and notifies configured receivers about
 * bills whose sync has status "B". Callers pass TripSyncLogParam lists. saveErrorLog filters the
 * list by the keep_all_log setting and hands it to saveErrorDOsByLog, which builds er_trip_log
 * objects on a background thread and inserts them through LogORM. saveErrorLog then passes the
 * full list to sendReqSyncMsg. Each logged field is stored twice: a short display value from
 * genErrorStr or genJsonStr, and a full value in the matching _tag field from the raw text or
 * genClobJsonStr. The delete methods clear status "B" or aged rows from er_tripsync_log, not
 * er_trip_log.
 */
package kd.fi.er.business.trip.exception;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.LogORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.message.ErMessageServiceHelper;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.common.utils.ThrowableHelper;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

/**
 * 商旅集成,集成日志,主要用于接口调用的日志记录.
 */
public class TripSyncLogUtils {

    /**
     * Shared by the static methods and by the Runnables they submit, so log output also comes from
     * worker threads.
     */
    private static Log logger = LogFactory.getLog(TripSyncLogUtils.class);

    private static final int CLOG_MAX_LENGTH = 1999;

    /**
     * Cap for short display values: longer text is cut to 50 characters and POINT_END is appended,
     * giving at most 53 characters before trimming.
     */
    private static final int STR_MAX_LENGTH = 50;
    private static final String POINT_END = "...";


    /**
     * Entity key used by saveErrorDOs and every delete method; saveErrorDOsByLog writes to
     * er_trip_log instead.
     */
    private static final String ER_TRIPSYNC_LOG_SIGN = "er_tripsync_log";

    /**
     * 保存异常日志.
     * @param logParamList 日志参数列表
     */
    @SdkDeprecated
    public static void saveErrorLog(List<TripSyncLogParam> logParamList){
        // A null or empty list returns before the config is read and before any message is sent.
        if(logParamList == null || logParamList.size() < 1){
            return;
        }
        // Only the save sits in this try; a failure is logged and swallowed, so sendReqSyncMsg
        // below still runs.
        try {
            //是否保留全量日志
            boolean keepAll = TripSyncConfigUtil.getBoolean("keep_all_log");
            Stream<TripSyncLogParam> stream = logParamList.stream();
            // With keep_all_log false, a list holding one "A" and one "B" entry saves only the "B"
            // entry, while the message step at the end still receives both.
            if (!keepAll) {
                //不保留全量时只保存失败的日志
                stream = logParamList.stream().filter(x -> "B".equalsIgnoreCase(x.getStatus()));
            }
            // The stream is collected here on the caller thread, so the worker gets a finished
            // list rather than a lazy stream.
            saveErrorDOsByLog(stream.collect(Collectors.toList()));
        } catch (Throwable e) {
            logger.error("商旅集成,商旅集成日志,保存失败:", e);
        }
        // Runs outside the try with the unfiltered list; sendReqSyncMsg catches its own errors.
        sendReqSyncMsg(logParamList);
    }

    /**
     * 入参 LogParam 列表对应的日志对象，保存到商旅日志结构（er_tripsync_log）.
     * @param stream 日志参数流
     */
    private static void saveErrorDOs(Stream<TripSyncLogParam> stream) {
        try {
            // Metadata is loaded once; each parameter then becomes one er_tripsync_log object, and
            // all of them are stored with a single save call.
            DynamicObjectType billType = EntityMetadataCache.getDataEntityType(ER_TRIPSYNC_LOG_SIGN);
            List<DynamicObject> dynamicObjects = new LinkedList<>();
            stream.forEach(logParam -> {
                DynamicObject exceptionInfo = new DynamicObject(billType);
                exceptionInfo.set("traceid", logParam.getTraceid());
                exceptionInfo.set("server", logParam.getServer());
                exceptionInfo.set("function", logParam.getFunction());
                exceptionInfo.set("status", logParam.getStatus());
                // synctime is the save moment, which delErrByKeepDays later compares against its
                // cutoff.
                exceptionInfo.set("synctime", new Date());

                // message holds the shortened text from genErrorStr, while message_tag keeps the
                // full text.
                exceptionInfo.set("message", genErrorStr(logParam.getMessage()));
                exceptionInfo.set("message_tag", logParam.getMessage());

                exceptionInfo.set("requesturl", logParam.getRequesturl());
                // The plain field gets compact JSON cut to 50 characters; the _tag field gets the
                // full pretty-printed JSON.
                exceptionInfo.set("requestdata", genJsonStr(logParam.getRequestdata()));
                exceptionInfo.set("requestdata_tag", genClobJsonStr(logParam.getRequestdata()));

                exceptionInfo.set("responsedata", genJsonStr(logParam.getResponsedata()));
                exceptionInfo.set("responsedata_tag", genClobJsonStr(logParam.getResponsedata()));

                exceptionInfo.set("billno", logParam.getBillno());
                exceptionInfo.set("billid", logParam.getBillid());
                dynamicObjects.add(exceptionInfo);
            });
            // Any exception while building or saving is logged here and never reaches the caller.
            SaveServiceHelper.save(billType, dynamicObjects.toArray());
        } catch (Throwable e) {
            logger.error("商旅集成,商旅集成日志,保存失败:", e);
        }
    }

    /**
     * Returns at once; the Runnable runs later on an ER_LOG_TASK thread with the caller's
     * RequestContext, so it reads the given list after this method has returned.
     */
    private static void saveErrorDOsByLog(List<TripSyncLogParam> logParamList){
        ThreadService.execute(new Runnable() {
            @Override
            public void run() {
                // Needed before the log line below, which reads element 0.
                if(null == logParamList || logParamList.size() == 0){
                    return;
                }
                logger.info("商旅集成，日志保存：logParamList:{},traceid:{}",logParamList.size(),logParamList.get(0).getTraceid());
                MainEntityType entityType = EntityMetadataCache.getDataEntityType("er_trip_log");
                ArrayList<DynamicObject> list = new ArrayList<>();
                for (TripSyncLogParam logParam : logParamList) {
                    DynamicObject triplog = new DynamicObject(entityType);
                    triplog.set("traceid",logParam.getTraceid());
                    Set<String> serverSet = new HashSet<>();
                    serverSet.add(logParam.getServer());
                    // Runs one server lookup per entry and takes the first map value for the
                    // localized name and the number; a null map leaves both blank.
                    Map<Object, DynamicObject> server = TripCommonUtil.getTripServiceInfoDOMap(serverSet);
                    triplog.set("server",server == null ? "" : server.values().stream().collect(Collectors.toList()).get(0).getLocaleString("name").getLocaleValue());
                    String serverNumber = "";
                    if(server != null){
                        serverNumber = server.values().stream().collect(Collectors.toList()).get(0).getString("number");
                    }
                    // getInvokeClassMap turns the function code into a localized display name,
                    // which is matched against the labels below to pick a form number. For
                    // example, a name equal to the TripCommonUtil_1 label gives bos_user; an
                    // unknown name falls back to the raw function code.
                    String function = TripCommonUtil.getInvokeClassMap().get(logParam.getFunction());
                    String functionNumber = "";
                    if (ResManager.loadKDString("组织","TripCommonUtil_0",
                            "fi-er-business",new Object[0]).equals(function)) {
                        functionNumber = "bos_org_structure";
                    } else if (ResManager.loadKDString("人员","TripCommonUtil_1",
                            "fi-er-business",new Object[0]).equals(function)) {
                        functionNumber = "bos_user";
                    } else if (ResManager.loadKDString("出差申请单","TripCommonUtil_2",
                            "fi-er-business",new Object[0]).equals(function)) {
                        functionNumber = "er_tripreqbill";
                    } else if (ResManager.loadKDString("用车申请单","TripCommonUtil_4",
                            "fi-er-business",new Object[0]).equals(function)) {
                        functionNumber = "er_dailyvehiclebill";
                    } else if (ResManager.loadKDString("开票申请","TripCommonUtil_9",
                            "fi-er-business",new Object[0]).equals(function)) {
                        functionNumber = "er_invoiceorderbill";
                    } else if (ResManager.loadKDString("用餐申请单","TripCommonUtil_11",
                            "fi-er-business",new Object[0]).equals(function)) {
                        functionNumber = "er_mealapplication_bill";
                    } else if (ResManager.loadKDString("城市更新","TripCommonUtil_12",
                            "fi-er-business",new Object[0]).equals(function)) {
                        functionNumber = "er_city";
                    } else if (ResManager.loadKDString("出差用车制度","TripCommonUtil_13",
                            "fi-er-business",new Object[0]).equals(function)) {
                        functionNumber = "er_trip_carregulation";
                    } else if (ResManager.loadKDString("商旅自助开通","TripCommonUtil_15",
                            "fi-er-business",new Object[0]).equals(function)) {
                        functionNumber = "er_autoopened";
                    } else {
                        functionNumber = logParam.getFunction();
                    }
                    // Stores the display name when the code is mapped, else the raw code.
                    triplog.set("function",null == function ? logParam.getFunction() : function);
                    triplog.set("status",logParam.getStatus());
                    triplog.set("message",genErrorStr(logParam.getMessage()));
                    triplog.set("message_tag",logParam.getMessage());
                    triplog.set("requesturl",logParam.getRequesturl());
                    triplog.set("requestdata",genJsonStr(logParam.getRequestdata()));
                    triplog.set("requestdata_tag",genClobJsonStr(logParam.getRequestdata()));
                    triplog.set("responsedata",genJsonStr(logParam.getResponsedata()));
                    triplog.set("responsedata_tag",genClobJsonStr(logParam.getResponsedata()));
                    // billno gets the genErrorStr form and billno_tag the full number.
                    triplog.set("billno",genErrorStr(logParam.getBillno()));
                    triplog.set("billno_tag",logParam.getBillno());
                    triplog.set("username","");
                    triplog.set("opname","");
                    // Reads back the shortened billno set above, so billno must be assigned before
                    // this line.
                    triplog.set("opdesc", triplog.getString("billno"));
                    triplog.set("functionnumber",functionNumber);
                    triplog.set("servernumber",serverNumber);
                    list.add(triplog);
                }
                LogORM logORM = LogORM.create();
                // Inserts in batches of 100, so 250 entries go as 100, 100 and 50. A failing batch
                // is logged at info level and skipped, and later batches are still tried.
                for (List<DynamicObject> dynamicObjects : Lists.partition(list,100)) {
                    try {
                        logORM.insert(dynamicObjects);
                    } catch (Exception e){
                        logger.info("商旅集成,日志保存异常：{}", ThrowableHelper.toString(e));
                    }
                }
            }
        }, TaskType.ER_LOG_TASK, RequestContext.get());
    }

    private static void sendReqSyncMsg(List<TripSyncLogParam> logParamList){
        try{
            Set<Long> reqBillIds = new HashSet<>();
            // Keeps only status "B" entries from the two requisition functions and collects their
            // bill ids into a set, so duplicate ids collapse.
            logParamList.stream().filter(x -> "B".equalsIgnoreCase(x.getStatus())
                    && ("tripReqBillInvoke".equalsIgnoreCase(x.getFunction()) || "dailyVehicleBillInvoke".equalsIgnoreCase(x.getFunction())))
                    .forEach(x -> {
                        // A null or non-numeric billid makes Long.valueOf throw; the outer catch
                        // logs it and no message is sent.
                        Long billId = Long.valueOf(x.getBillid());
                        reqBillIds.add(billId);
                    });
            if(reqBillIds == null || reqBillIds.size() < 1){
                return;
            }
            // No message is sent when no receivers are configured.
            List<Long> userIds = TripSyncConfigUtil.getReqSyncMsgReceiverIds();
            if(userIds == null || userIds.size() < 1){
                return;
            }
            // The form id comes from the first entry only: if it is dailyVehicleBillInvoke, every
            // collected id is sent with er_dailyvehiclebill, otherwise with er_tripreqbill.
            String formid = "er_tripreqbill";
            if("dailyVehicleBillInvoke".equalsIgnoreCase(logParamList.get(0).getFunction())){
                formid = "er_dailyvehiclebill";
            }
            ErMessageServiceHelper.sendMessageByBillId("trip_reqbillsyncmsg",
                    formid, reqBillIds, userIds);

        }catch (Throwable e){
            logger.error("商旅集成,商旅集成日志,申请单集成失败时发送消息异常:", e);
        }
    }
    /**
     * 发送集成消息
     */
    public static void sendReqSyncMsgNew(List<TripSyncLogParam> logParamList,Map<String,Object> params) {
        // A null or empty list returns before any task is submitted.
        if(null == logParamList || logParamList.isEmpty()){
            return;
        }
        // Runs asynchronously on an ER_TRIP_TASK thread with the caller's RequestContext.
        ThreadService.execute(new Runnable() {
            @Override
            public void run() {
                logger.info("商旅集成，发送消息：loglist:{},traceid:{}",logParamList.size(),logParamList.get(0).getTraceid());
                // params must hold a "fieldmap" object whose function reference has a number. That
                // number is the form id used both to look up bills and to send the message. These
                // reads sit outside the try below.
                DynamicObject fieldmap = (DynamicObject)params.get("fieldmap");
                String function = fieldmap.getDynamicObject("function").getString("number");
                try{
                    Set<Long> billIds = new HashSet<>();
                    // For each status "B" entry with a non-empty billno, one query looks up the
                    // bill id by billno on that form; entries without a match are skipped.
                    logParamList.stream().filter(x -> "B".equalsIgnoreCase(x.getStatus())).forEach(x -> {
                        String billno = x.getBillno();
                        if (null == billno || billno.isEmpty()) {
                            return;
                        }
                        DynamicObject idd = QueryServiceHelper.queryOne(function, "id", new QFilter[]{new QFilter("billno","=",billno)});
                        if(null == idd){
                            return;
                        }
                        Long billId = idd.getLong("id");
                        billIds.add(billId);
                    });
                    if(billIds == null || billIds.size() < 1){
                        return;
                    }
                    List<Long> userIds = TripSyncConfigUtil.getReqSyncMsgReceiverIds();
                    if(userIds == null || userIds.size() < 1){
                        return;
                    }
                    // One message for all the bill ids found, using the same template key as
                    // sendReqSyncMsg.
                    ErMessageServiceHelper.sendMessageByBillId("trip_reqbillsyncmsg",
                            function, billIds, userIds);
                }catch (Throwable e){
                    logger.error("商旅集成,申请单集成失败时发送消息异常:", e);
                }
            }
        }, TaskType.ER_TRIP_TASK, RequestContext.get());
    }

    /**
     * 生成用于记录错误日志时的错误拼接串
     * @param s 源字符串
     * @return 生成的对象
     */
    public static String genErrorStr(String s){
        // Null stays null, and text shorter than 150 characters is returned untouched.
        if(s == null){
            return null;
        }
        if(s.length() < 150){
            return s;
        }
        // Text that does not start with "{" is reduced to its first line, then to the part after
        // the first colon. For example, a 200-character "SomeException: timeout ...\n at ..."
        // becomes " timeout ...", which is cut to 50 characters and trimmed. A newline or colon at
        // index 0 is ignored.
        if(!s.startsWith("{")){
            int i = s.indexOf(10);
            if(i > 0){
                s = s.substring(0,i);
            }
            int j = s.indexOf(58);
            if(j > 0){
                s = s.substring(j + 1);
            }
        }
        // Truncation happens before trim, so leading spaces count toward the 50 characters.
        if(s.length() > STR_MAX_LENGTH){
            s = s.substring(0,STR_MAX_LENGTH) + POINT_END;
        }
        return s.trim();
    }

    /**
     * 对入参对应的JavaJson对象进行紧凑序列化（无格式）
     * @param data 源Json对象
     * @return 序列化后的对象
     */
    public static Object genJsonStr(Object data){
        // A string containing "{" is parsed first, so it is re-serialized as compact JSON rather
        // than as a quoted string literal. Text without a brace becomes a JSON string with quotes.
        if(data instanceof String && data.toString().contains("{")){
            data = JSON.parse(data.toString());
        }
        String jsonStr = StringUtils.trim(JSON.toJSONString(data));
        // Blank output is left as is; anything longer than 50 characters is cut and gets
        // POINT_END.
        if(StringUtils.isNotBlank(jsonStr) && jsonStr.length() > STR_MAX_LENGTH){
            jsonStr = jsonStr.substring(0,STR_MAX_LENGTH) + POINT_END;
        }
        return jsonStr;
    }

    /**
     * 对入参对应的JavaJson对象进行正常序列化并采用格式化输出（有格式）.
     * @param data JsonObj
     * @return 序列化后的对象
     */
    public static Object genClobJsonStr(Object data){
        // Same parsing as genJsonStr, but the output is never truncated, and WriteMapNullValue
        // keeps keys whose value is null.
        if(data instanceof String && data.toString().contains("{")){
            data = JSON.parse(data.toString());
        }
        return JSON.toJSONString(data,
                SerializerFeature.PrettyFormat,
                SerializerFeature.WriteMapNullValue
        );
    }

    /**
     * 根据服务和功能删除错误信息
     * @param server 服务
     * @param function 功能
     */
    public static void delErrByServerFunction(String server,String function){
        // Deletes only status "B" rows in er_tripsync_log that match both the server and the
        // function; delete errors are logged and swallowed.
        QFilter filter = new QFilter("server", "=", server).and("function", "=", function);
        filter.and("status","=","B");
        try{
            DeleteServiceHelper.delete(ER_TRIPSYNC_LOG_SIGN,new QFilter[]{filter});
        }catch(Exception e){
            logger.error("商旅集成,商旅集成日志,没有需要删除的异常日志对象！",e);
        }
    }

    /**
     * 根据服务和单据id删除错误信息
     * @param server 服务
     * @param billIds 单据id
     */
    public static void delErrByServerBillIds(String server,Set<String> billIds){
        // A null or empty set returns without deleting anything.
        if(billIds == null ||  billIds.size() < 1){
            return;
        }
        // Matches rows whose billid is in the set and whose server matches, restricted to status
        // "B" below.
        QFilter filter = new QFilter("billid", "in", billIds).and("server", "=", server);
        filter.and("status","=","B");
        try{
            DeleteServiceHelper.delete(ER_TRIPSYNC_LOG_SIGN,new QFilter[]{filter});
        }catch(Exception e){
            logger.error("商旅集成,商旅集成日志,没有需要删除的异常日志对象！",e);
        }
    }

    /**
     * 根据单据id删除错误信息
     * @param billIds 单据id
     */
    public static void delErrByBillId(Set<String> billIds){
        // A null or empty set returns without deleting anything.
        if(billIds == null ||  billIds.size() < 1){
            return;
        }
        // Unlike delErrByServerBillIds, this matches status "B" rows from every server.
        QFilter filter = new QFilter("billid", "in", billIds);
        filter.and("status","=","B");
        try{
            DeleteServiceHelper.delete(ER_TRIPSYNC_LOG_SIGN,new QFilter[]{filter});
        }catch(Exception e){
            logger.error("商旅集成,商旅集成日志,没有需要删除的异常日志对象！",e);
        }
    }

    /**
     * 删除超过保留天数的日志.
     */
    public static void delErrByKeepDays(){
        // Defaults to 30 days; zero or negative values are raised to 1, so at least the current
        // day is kept.
        int keepDays = TripSyncConfigUtil.getIntValue("keep_log_days", 30);
        if(keepDays <= 0){
            keepDays = 1;
        }
        Calendar calendar = Calendar.getInstance();
        // The lenient Calendar rolls a negative day into earlier months. Together with the time
        // fields below, the cutoff becomes midnight keepDays days ago: with 30 days, a call at
        // 15:00 on the 31st gives 00:00 on the 1st.
        calendar.set(Calendar.DATE, calendar.get(Calendar.DATE) - keepDays);
        calendar.set(Calendar.HOUR_OF_DAY,0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        Date lastDay = calendar.getTime();

        // Deletes every er_tripsync_log row synced before the cutoff, whatever its status.
        QFilter filter = new QFilter("synctime", "<", lastDay);
        try{
            DeleteServiceHelper.delete(ER_TRIPSYNC_LOG_SIGN,new QFilter[]{filter});
        }catch(Exception e){
            logger.error("商旅集成,商旅集成日志,没有需要删除的异常日志对象！",e);
        }
    }


    /**
     * For each server, first deletes existing status "B" rows for this bill in er_tripsync_log. It
     * then builds one status "B" tripReqBillInvoke entry per server under the current trace id and
     * queues them for the asynchronous er_trip_log insert. It skips the keep_all_log filter and
     * sends no message.
     */
    @SdkDeprecated
    public static void saveReqBillMqErrorLog(String billId,String billno,Set<String> servers,Object msg){
        if(servers == null || servers.size() < 1){
            return;
        }
        Set<String> billIds = new HashSet<>();
        billIds.add(billId);
        servers.forEach(x -> {delErrByServerBillIds(x,billIds);});
        List<TripSyncLogParam> tripSyncLogParamList = new ArrayList<>(4);
        servers.forEach(x -> {
            TripSyncLogParam tripSyncLogParam = new TripSyncLogParam(RequestContext.get().getTraceId(), x, "tripReqBillInvoke");
            tripSyncLogParam.setBillid(billId);
            tripSyncLogParam.setBillno(billno);
            tripSyncLogParam.setStatus("B");
            tripSyncLogParam.setMessage(msg);
            tripSyncLogParamList.add(tripSyncLogParam);
        });
        saveErrorDOsByLog(tripSyncLogParamList);
    }
}
