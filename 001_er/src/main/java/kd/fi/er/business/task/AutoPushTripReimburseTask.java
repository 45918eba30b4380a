/*
 * Scheduled job that turns pending auto-create log records into trip reimbursement bills or
 * reminder messages. execute returns early unless at least one enabled auto-create configuration
 * exists, then purges old log records and loads the unsuccessful ones. It narrows them in stages:
 * by company parameter in filterOnlyLinkedOrderBill, by an already-pushed check in
 * AutoCreateTripReimUtils.filterHavePush, and by order state in getReqContainNotUsedOrder.
 * Survivors are grouped by configuration and either only notified or pushed in batches through
 * doPush and pushReimburseBill, then saved or submitted, with conversation logs copied by
 * insertAILog and messages sent by sendTripReimSaveRemindMessage. Every stage writes error text
 * into one shared map keyed by request bill id, which is copied onto the loaded log records before
 * a single save at the end.
 */
package kd.fi.er.business.task;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.botp.runtime.args.PushArgsFactory;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.fi.er.business.trip.dailybiz.TripNotReimbursedOrderUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.AutoCreateTripReimUtils;
import kd.fi.er.business.utils.ErAIUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.business.utils.TripReimburseTypeControlUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds no state besides the logger, so each run works only from what it loads.
 */
public class AutoPushTripReimburseTask extends AbstractTask {

    private final static Log logger = LogFactory.getLog(AutoPushTripReimburseTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> contextMap) throws KDException {
        // 获取开启的-参数配置
        Map<Object, DynamicObject> load = BusinessDataServiceHelper.loadFromCache("er_tripreim_autocreate", new QFilter[]{new QFilter("enable", "=", "1")});
        // The loaded configurations act only as a gate: with none enabled the task returns before
        // old logs are deleted. The old-log purge below runs before the query, so expired records
        // are removed even if they never succeeded.
        if (load == null || load.isEmpty()) {
            logger.info("没有查询到差旅报销单自动生成配置");
            return;
        }
        // 删除之前的日志
        deleteOldLog(contextMap);
        // 查询未成功的自动生成记录
        QFilter notSuccessFilter = new QFilter("issuccess","=","0").and(new QFilter("autocreateconfig", "!=", 0L));
        // 指定申请单时按单据ID过滤，否则按推送时间过滤
        QFilter[] logFilters;
        // When the caller passes reqBillIds the push time is ignored and those requests are
        // retried at once; otherwise only records whose pushtime has passed are picked up. In both
        // cases records with autocreateconfig 0 are excluded, since later code reads srcbilltype,
        // id and pushmode from that configuration.
        if (contextMap.get("reqBillIds") != null){
            logFilters = new QFilter[]{notSuccessFilter,new QFilter("billid","in",contextMap.get("reqBillIds"))};
        } else {
            QFilter pushTimeFilter = new QFilter("pushtime", "<=", new Date());
            logFilters = new QFilter[]{pushTimeFilter, notSuccessFilter};
        }
        String fields = "id,billno,billid,creator,applier,company,tripreimbursetype,"
                + "rstartdate,renddate,to,autocreateconfig,pushtime,createdate,modifydate,"
                + "issuccess,errormsg";
        DynamicObject[] logBillArr = BusinessDataServiceHelper.load("er_autocreate_reim_log", fields, logFilters);
        if (logBillArr == null || logBillArr.length == 0) {
            logger.info("自动下推差旅报销单未查询到差旅报销单自动生成记录");
            return;
        }
        // Shared error sink keyed by request bill id; a later put for the same id replaces an
        // earlier one, so the last reason written is the one saved.
        HashMap<Long, String> errorMap = new HashMap<>(logBillArr.length);
        // 系统参数未开启订单带到报销单时，过滤掉配置为需关联有效订单的记录
        List<DynamicObject> logBills = filterOnlyLinkedOrderBill(logBillArr, errorMap);

        // Grouped by source bill type because the already-pushed check needs the matching source
        // type and target table.
        Map<String, List<DynamicObject>> billTypeGroup = logBills.stream().
                collect(Collectors.groupingBy(v -> v.getDynamicObject("autocreateconfig").
                        getString("srcbilltype")));
        Set<Long> selectedIds = new HashSet<>(logBills.size());
        // 过滤出未下推的单据信息
        for (Map.Entry<String, List<DynamicObject>> entry : billTypeGroup.entrySet()) {
            // Any source type other than er_tripreqbill_inter falls back to the domestic source
            // and target pair.
            String srcType = "er_tripreqbill";
            String targetType = "er_tripreimbursebill";
            if ("er_tripreqbill_inter".equals(entry.getKey())) {
                srcType = "er_tripreqbill_inter";
                targetType = "er_tripreimburse_cardgrid";
            }
            TableDefine tableId = EntityMetadataCache.loadMainTableDefine(targetType);
            Set<Long> tripReqBillIds = entry.getValue().stream().map(v -> v.getLong("billid")).collect(Collectors.toSet());
            // Only the request ids this helper returns move on to the push.
            Set<Long> billIds = AutoCreateTripReimUtils.filterHavePush(tripReqBillIds, tableId.getTableId(), errorMap, true, srcType);
            if ("er_tripreqbill".equals(srcType)) {
                // Runs before the push, and only for domestic requests.
                TripReimburseTypeControlUtils.setTripReqBillReimType(new ArrayList<>(billIds));
            }
            selectedIds.addAll(billIds);
        }
        // Filtering keeps the same DynamicObject instances held in logBillArr, so issuccess and
        // errormsg set below reach the final save.
        logBills = logBills.stream().filter(v -> selectedIds.contains(v.getLong("billid"))).collect(Collectors.toList());
        // 根据配置分组 下推单据
        Map<Long, List<DynamicObject>> configGroup = logBills.stream().collect(
                Collectors.groupingBy(v -> v.
                        getDynamicObject("autocreateconfig").getLong("id")));
        // Each group shares one configuration, so its pushmode, pushperson, target type and
        // billcreator apply to every record in it.
        for (List<DynamicObject> value : configGroup.values()) {
            if (value.isEmpty()) {
                continue;
            }
            DynamicObject config = value.get(0).getDynamicObject("autocreateconfig");
            List<DynamicObject> list;
            // The flag decides whether a request must have an available order (true) or merely
            // must not have an unavailable one (false).
            if (config.getBoolean("onlyLinkedOrder")) {
                list = getReqContainNotUsedOrder(value, true, errorMap);
            } else {
                list = getReqContainNotUsedOrder(value, false, errorMap);
            }
            if (list.isEmpty()) {
                logger.info("差旅报销单自动下推，过滤关联有效订单的出差申请单后为空");
                continue;
            }
            // 根据推送方式处理
            String pushMode = config.getString("pushmode");
            String pushPerson = config.getString("pushperson");
            String tarbilltype = config.getString("tarbilltype");
            TableDefine tableId = EntityMetadataCache.loadMainTableDefine(tarbilltype);
            // Mode 0 creates no bill: it marks the record successful and sends a reminder without
            // a link, and only when the record has the configured push-person field; records
            // without it keep issuccess 0.
            if ("0".equals(pushMode)) {
                for (DynamicObject log : list) {
                    if (log.containsProperty(pushPerson)) {
                        log.set("issuccess", "1");
                        sendTripReimSaveRemindMessage(pushMode, pushPerson, log, null, tarbilltype);
                    }
                }
            } else if ("1".equals(pushMode) || "2".equals(pushMode)) {
                // 下推生成报销单，并按单据类别确定表单
                HashMap<Long, Long> reimBillIdMap = new HashMap<>(list.size());
                // successBills holds records whose conversion fully succeeded and whose generated
                // id was found; reimBillIdMap maps request id to reimbursement id.
                List<DynamicObject> successBills = doPush(list, config, tableId.getTableId(), reimBillIdMap, errorMap);
                HashMap<Long, String> reimBillKind = new HashMap<>();
                // For the domestic target the stored billkind picks the form: 0 gives
                // er_tripreimbursebill, 1 gives er_tripreimbill_grid, and any other value leaves
                // no entry, so formId below is null.
                boolean isTripreimbursebill = "er_tripreimbursebill".equals(tarbilltype);
                if (isTripreimbursebill) {
                    DynamicObjectCollection query = QueryServiceHelper.query("er_tripreimbursebill", "id,billkind", new QFilter[]{new QFilter("id", "in", reimBillIdMap.values())});
                    for (DynamicObject reimBill : query) {
                        String billkind = reimBill.getString("billkind");
                        if ("0".equals(billkind)) {
                            reimBillKind.put(reimBill.getLong("id"), "er_tripreimbursebill");
                        } else if ("1".equals(billkind)) {
                            reimBillKind.put(reimBill.getLong("id"), "er_tripreimbill_grid");
                        }
                    }
                }
                // 迁移差旅申请单自然语言信息到差旅报销单
                insertAILog(successBills, reimBillIdMap, tarbilltype);
                // Conversation sessions were copied before this loop, for every successful push
                // whatever the mode.
                for (DynamicObject logBill : successBills) {
                    long reqId = logBill.getLong("billid");
                    Long reimId = reimBillIdMap.get(reqId);
                    String formId = isTripreimbursebill ? reimBillKind.get(reimId) : tarbilltype;
                    // Mode 1 marks the record successful whatever initTripReimBill returns, while
                    // mode 2 below depends on its result.
                    if ("1".equals(pushMode)) {
                        // 初始化报销单,自动保存
                        AutoCreateTripReimUtils.initTripReimBill(reqId, reimId, formId, errorMap, false, config.getDynamicObject("billcreator").getLong("id"));
                        logBill.set("issuccess", "1");
                        logBill.set("errormsg", "");
                        //发送 消息中心信息,推送通知
                        if (logBill.containsProperty(pushPerson)) {
                            sendTripReimSaveRemindMessage(pushMode, pushPerson, logBill, reimBillIdMap.get(logBill.getLong("billid")), tarbilltype);
                        }
                    } else {
                        // 初始化报销单，自动提交
                        boolean submitSuccess = AutoCreateTripReimUtils.initTripReimBill(reqId, reimId, formId, errorMap, true, config.getDynamicObject("billcreator").getLong("id"));
                        if (submitSuccess) {
                            logBill.set("issuccess", "1");
                            logBill.set("errormsg", "");
                            //发送 消息中心信息,推送通知
                            if (logBill.containsProperty(pushPerson)) {
                                sendTripReimSaveRemindMessage("2", pushPerson, logBill, reimBillIdMap.get(logBill.getLong("billid")), tarbilltype);
                            }
                        } else {
                            if (logBill.containsProperty(pushPerson)) {
                                sendTripReimSaveRemindMessage("1", pushPerson, logBill, reimBillIdMap.get(logBill.getLong("billid")), tarbilltype);
                            }
                        }
                    }
                }
            }
        }
        // 出错日志写入，
        if (!errorMap.isEmpty()) {
            // Loops over every loaded record, including those filtered out earlier, matching by
            // billid, so several records for one request all receive the same text.
            for (DynamicObject log : logBillArr) {
                long billid = log.getLong("billid");
                if (errorMap.containsKey(billid)) {
                    log.set("errormsg", errorMap.get(billid));
                }
            }
        }
        // One save writes back flags and messages for all loaded records, including ones this run
        // left unchanged.
        SaveServiceHelper.save(logBillArr);

    }

    private List<DynamicObject> doPush(List<DynamicObject> list, DynamicObject config, Long tableId, HashMap<Long, Long> reimBillIdMap, HashMap<Long, String> errorMap) {

        // Converts in batches of 50; for example 120 records run as 50, 50 and 20. A null result
        // skips its batch without recording any error for it.
        List<List<DynamicObject>> partList = Lists.partition(list, 50);
        List<DynamicObject> successBills = new ArrayList<>();
        for (List<DynamicObject> part : partList){
            ConvertOperationResult convertResult = pushReimburseBill(part, config);
            if (convertResult == null) {
                continue;
            }
            List<SourceBillReport> billReports = convertResult.getBillReports();
            ArrayList<Long> successIds = new ArrayList<>(part.size());

            // 获取生成成功的单据
            for (SourceBillReport billReport : billReports) {
                // Report ids are source request ids, so failures land in errorMap under the key
                // the log records use, with the report text cut to 200 characters.
                Long billId = Long.valueOf(billReport.getBillId().toString());
                if (billReport.isFullSuccess()) {
                    successIds.add(billId);
                } else {
                    errorMap.put(billId, StringUtils.abbreviate(billReport.toString(), 200));
                }
            }
            if (successIds.isEmpty()) {
                continue;
            }
            // The helper maps request id to generated bill id; a request missing from this map is
            // left out of successBills even if its report was a full success.
            Map<Long, Long> idMap = AutoCreateTripReimUtils.getPushSuccessBillId(successIds, tableId);
            if (idMap == null || idMap.isEmpty()) {
                continue;
            }
            Set<Long> ids = idMap.keySet();
            successBills.addAll(part.stream().filter(v -> ids.contains(v.getLong("billid"))).collect(Collectors.toList()));
            reimBillIdMap.putAll(idMap);
        }

        return successBills;
    }


    /**
     * Retention defaults to 90 days; a saveLogDays of 30 sets the cutoff to now minus 30 days and
     * deletes every log whose pushtime is at or before it. A key present with a null value also
     * falls back to 90, while a non-numeric value makes parseInt throw NumberFormatException.
     */
    private void deleteOldLog(Map<String, Object> contextMap) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        Object saveLogDays = contextMap.getOrDefault("saveLogDays", 90);
        if (saveLogDays != null) {
            int days = Integer.parseInt(saveLogDays.toString());
            cal.add(Calendar.DATE, -days);
        } else {
            cal.add(Calendar.DATE, -90);
        }
        QFilter filter = new QFilter("pushtime", "<=", cal.getTime());
        DeleteServiceHelper.delete("er_autocreate_reim_log", new QFilter[]{filter});
    }

    /**
     * Reads the order-to-reimbursement parameter once per company; where it is not positive,
     * records whose configuration requires a linked order are removed and given the conflict
     * message.
     */
    private List<DynamicObject> filterOnlyLinkedOrderBill(DynamicObject[] load, HashMap<Long, String> errorMap) {
        List<DynamicObject> logBills = new ArrayList<>(Arrays.asList(load));
        // 按公司读取订单带到报销单参数，未开启时忽略配置为需关联有效订单的记录
        Map<Long, List<DynamicObject>> companyGroup = logBills.stream().
                collect(Collectors.groupingBy(v -> v.getLong("company")));
        HashSet<Long> ignoreIdSet = new HashSet<>(load.length);
        for (Map.Entry<Long, List<DynamicObject>> entry : companyGroup.entrySet()) {
            Long companyId = entry.getKey();
            List<DynamicObject> logs = entry.getValue();
            int ordertripreimburse = SystemParamterUtil.getcheckparamDefaute(companyId, "ordertripreimburse");
            if (ordertripreimburse > 0) {
                continue;
            }
            logs.stream().filter(v -> v.getDynamicObject("autocreateconfig").
                    getBoolean("onlylinkedorder")).forEach(v -> ignoreIdSet.add(v.getLong("billid")));
        }
        // Removal is by billid, so every record sharing a dropped request id goes too.
        logBills = logBills.stream().filter(v -> !ignoreIdSet.contains(v.getLong("billid"))).collect(Collectors.toList());
        String errorMsg = ResManager.loadKDString("参数配置冲突，差旅报销单自动生成配置为需关联有效订单，但系统参数设置为订单不带到报销单报销。", "AutoPushTripReimburseTask_4", "fi-er-business");
        ignoreIdSet.forEach(v -> {
            String s = errorMap.put(v, errorMsg);
        });
        return logBills;
    }

    private ConvertOperationResult pushReimburseBill(List<DynamicObject> selectedBills, DynamicObject autoCreate) {

        // Converts the requests from the configuration's source type to its target type and saves
        // the result in the same call; the conversion report gives doPush one report per source
        // bill.
        PushArgs pushArgs = PushArgsFactory.newInstances();
        pushArgs.setAppId("tra");
        pushArgs.setSourceEntityNumber(autoCreate.getString("srcbilltype"));
        pushArgs.setTargetEntityNumber(autoCreate.getString("tarbilltype"));
        pushArgs.setAutoSave(true);
        List<ListSelectedRow> selectedRows = new ArrayList<>();
        selectedBills.forEach(v -> {
            // Each row is keyed by the request bill id, which is why the reports come back with
            // request ids.
            ListSelectedRow row = new ListSelectedRow(v.getLong("billid"));
            selectedRows.add(row);
        });
        pushArgs.setSelectedRows(selectedRows);
        pushArgs.setBuildConvReport(true);
        // Custom params carry the auto-push marker plus the configuration's reimbursement scope
        // and expense-matching flag, the latter as the text true or false.
        Map<String, String> customParams = new HashMap<>();
        // 标识为自动下推
        customParams.put("cosmicAutoPush", "true");
        // 增加下推参数
        customParams.put("reimscope", autoCreate.getString("reimscope"));
        customParams.put("autoMatchExpense", String.valueOf(autoCreate.getBoolean("automatchexpense")));
        pushArgs.getCustomParams().putAll(customParams);
        return ConvertServiceHelper.pushAndSave(pushArgs);
    }


    /**
     * 发送 消息中心信息,推送通知
     *
     * @param pushMode
     * @param pushPerson
     * @param log
     * @param billId
     * @param tarbilltype 报销单编码
     */
    private void sendTripReimSaveRemindMessage(String pushMode, String pushPerson, DynamicObject log, Long billId, String tarbilltype) {
        String title;
        String msgTemplate;
        DynamicObject msgTemplateConf;
        String startDate = TripCommonUtil.DateToShortStr(log.getDate("rstartdate"));
        String endDate = TripCommonUtil.DateToShortStr(log.getDate("renddate"));
        String to = log.getString("to");
        // Any mode other than 0 or 1 takes the submit texts, which is why execute passes 1 when
        // submission fails.
        if ("0".equals(pushMode)) {
            msgTemplateConf = BusinessDataServiceHelper.loadSingleFromCache("msg_template", new QFilter[]{new QFilter("number", "=", "er_tripreim_autocreate_notification")});
            title = ResManager.loadKDString("Cosmic提示：您有行程待报销，请尽快完成报销。", "AutoPushTripReimburseTask_1", "fi-er-business");
            msgTemplate = ResManager.loadKDString("您在%1$s至%2$s前往%3$s的差旅行程已结束，请您及时进行报销。", "AutoPushTripReimburseTask_0", "fi-er-business");
        } else if ("1".equals(pushMode)) {
            msgTemplateConf = BusinessDataServiceHelper.loadSingleFromCache("msg_template", new QFilter[]{new QFilter("number", "=", "er_tripreim_autocreate_save")});
            title = ResManager.loadKDString("Cosmic提示：您的差旅报销单据已生成，点击完成报销。", "AutoPushTripReimburseTask_3", "fi-er-business");
            msgTemplate = ResManager.loadKDString("您在%1$s至%2$s前往%3$s的差旅行程已结束，Cosmic已为您自动生成了差旅报销单，你可以点击此处直接编辑，或稍后自行在暂存单据列表中编辑/提交。",
                    "AutoPushTripReimburseTask_2", "fi-er-business");
        } else {
            msgTemplateConf = BusinessDataServiceHelper.loadSingleFromCache("msg_template", new QFilter[]{new QFilter("number", "=", "er_tripreim_autocreate_submit")});
            title = ResManager.loadKDString("Cosmic提示：您的差旅报销单据已生成并提交，点击查看单据。", "AutoPushTripReimburseTask_9", "fi-er-business");
            msgTemplate = ResManager.loadKDString("您在%1$s至%2$s前往%3$s的差旅行程已结束，Cosmic已为您自动生成了差旅报销单并提交，您可以点击此处查看单据详情。",
                    "AutoPushTripReimburseTask_10", "fi-er-business");
        }

        // 尝试读取预置的模板信息
        if (msgTemplateConf != null) {
            // A preset template, when found and parsable as JSON, replaces the built-in title and
            // content; on a parse error the built-in texts stay and the failure is only logged.
            try {
                String localeValue = msgTemplateConf.getLocaleString("msgtemplate").getLocaleValue();
                JSONObject jsonMsg = JSON.parseObject(localeValue);
                title = jsonMsg.getString("title");
                msgTemplate = jsonMsg.getString("content");
            } catch (Exception e) {
                logger.info("差旅报销单自动下推，解析消息模板内容失败。", e);
            }
        }
        // Placeholders run start date, end date, destination, so a preset content must use %1$s,
        // %2$s and %3$s in that sense.
        String content = String.format(msgTemplate, startDate, endDate, to);

        String tripreimbursetype = log.getString("tripreimbursetype");
        // The grid reimbursement type opens the grid form, anything else the standard form, and
        // the cardgrid target overrides both.
        String formId = "grid".equals(tripreimbursetype) ? "er_tripreimbill_grid" : "er_tripreimbursebill";
        if ("er_tripreimburse_cardgrid".equals(tarbilltype)) {
            formId = "er_tripreimburse_cardgrid";
        }
        // 发送消息
        MessageInfo message = new MessageInfo();
        LocaleString messageTitleLocaleString = new LocaleString();
        messageTitleLocaleString.setLocaleValue(title);
        // 设置消息标题
        message.setMessageTitle(messageTitleLocaleString);
        // 设置消息主题
        message.setMessageTag(messageTitleLocaleString);
        // 设置消息内容
        LocaleString messageContentLocaleString = new LocaleString();
        messageContentLocaleString.setLocaleValue(content);
        message.setMessageContent(messageContentLocaleString);
        message.setContent(content);
        List<Long> userIds = new ArrayList<>(1);
        // pushPerson names a field on the log record, so the recipient is the id stored in that
        // field; callers check containsProperty first.
        userIds.add(log.getLong(pushPerson));
        message.setUserIds(userIds);
        message.setSendTime(new Date(System.currentTimeMillis()));
        Map<String, Object> param = new HashMap<>(1);
        param.put("app", "tra");
        // A link is attached only with a non-zero bill id; mode 0 passes null, so its reminder
        // carries no link.
        if (billId != null && billId != 0) {
            Map<String, Object> urlMap = MessageCenterServiceHelper.builMessageUrl(formId, formId + "_mob", billId, param);
            String url = "";
            // The service URL is used when both code and data are present; otherwise a URL is
            // built from the domain, the target type and the bill id. The same URL serves desktop
            // and mobile.
            if (null != urlMap && null != urlMap.get("code") && null != urlMap.get("data")) {
                url = urlMap.get("data") + "&operationStatus=edit";
            } else {
                url = String.format("%s/index.html?formId=%s&operationStatus=edit&pkId=%s", UrlService.getDomainContextUrl(), tarbilltype, billId);
            }
            message.setContentUrl(url);
            message.setMobContentUrl(url);
            message.setBizDataId(billId);
        }
        message.setEntityNumber(formId);
        message.setType("message");
        String messageChannels = MessageCenterServiceHelper.getChannelsOfMsgType("message");
        message.setNotifyType(messageChannels);
        message.setTplScene("er_tripreim_autocreate_notification");
        // A send failure is logged and swallowed, so it never changes the record's success flag.
        try {
            MessageCenterServiceHelper.sendMessage(message);
        } catch (Exception ex) {
            logger.info("发送消息失败：" + JSON.toJSONString(message) + ",excepMessage:" + ex.getMessage());
        }
    }


    /**
     * 过滤掉存在未使用商旅订单的申请单记录；需关联订单时，还要求申请单关联了可用订单
     *
     * @param logBillList
     * @param onlyLinkedOrder
     * @param errorMap
     * @return
     */
    public static List<DynamicObject> getReqContainNotUsedOrder(List<DynamicObject> logBillList, Boolean onlyLinkedOrder, HashMap<Long, String> errorMap) {
        // notUseOaBillNum gathers request numbers with at least one unavailable order and
        // oaBillNum those with at least one available order; a number can be in both.
        HashSet<String> notUseOaBillNum = new HashSet<>();
        HashSet<String> oaBillNum = new HashSet<>();
        List<DynamicObject> result = new ArrayList<>(logBillList.size());
        // 按公司分组查询申请单关联的未报销订单
        Map<Long, Set<String>> groupMap = logBillList.stream().
                collect(Collectors.groupingBy(v -> v.getLong("company.id"),
                        Collectors.mapping(v -> v.getString("billno"), Collectors.toSet())));
        // Orders are queried one company at a time, matched on the request bill numbers. Orders
        // with status 30000 are left out, and a product type 2 order counts only when
        // servicefeepaytype is 1.
        for (Map.Entry<Long, Set<String>> entry : groupMap.entrySet()) {
            Long companyId = entry.getKey();
            Set<String> reqBillNos = entry.getValue();
            QFilter filter_oabillnum = new QFilter("oabillnum", "in", reqBillNos);
            QFilter filter_status = new QFilter("orderstatus", "!=", "30000").
                    and(QFilter.of("producttype !='2' or servicefeepaytype='1'"));
            filter_status.and(filter_oabillnum);
            List<DynamicObject> notReimbursedOrderList = TripNotReimbursedOrderUtil.queryNotReimbursedOrders(filter_status, filter_oabillnum, filter_oabillnum, filter_oabillnum, filter_oabillnum, companyId, true);
            if (notReimbursedOrderList.isEmpty()) {
                continue;
            }
            for (DynamicObject orderBill : notReimbursedOrderList) {
                if (!TripNotReimbursedOrderUtil.checkAvailableOrder(orderBill)) {
                    notUseOaBillNum.add(orderBill.getString("oabillnum"));
                } else {
                    oaBillNum.add(orderBill.getString("oabillnum"));
                }
            }
        }
        String errorMsg;
        // Example: request A with one available and one unavailable order is rejected in both
        // modes; request B with no orders is rejected only when a linked order is required;
        // request C with only available orders passes both.
        if (onlyLinkedOrder) {
            errorMsg = ResManager.loadKDString("出差申请单未关联可报销的商旅订单，无法自动生成。", "AutoPushTripReimburseTask_7", "fi-er-business");
            for (DynamicObject log : logBillList) {
                if (notUseOaBillNum.contains(log.getString("billno")) || !oaBillNum.contains(log.getString("billno"))) {
                    errorMap.put(log.getLong("billid"), errorMsg);
                } else {
                    result.add(log);
                }
            }
        } else {
            errorMsg = ResManager.loadKDString("出差申请单存在未使用的商旅订单，无法自动生成。", "AutoPushTripReimburseTask_8", "fi-er-business");
            for (DynamicObject log : logBillList) {
                if (notUseOaBillNum.contains(log.getString("billno"))) {
                    errorMap.put(log.getLong("billid"), errorMsg);
                } else {
                    result.add(log);
                }
            }
        }

        return result;
    }


    /**
     * 将差旅申请单的自然语言会话日志关联到差旅报销单
     *
     * @param logBills
     * @param reimBillIdMap
     * @param tarbilltype 报销单编码
     */
    private void insertAILog(List<DynamicObject> logBills, HashMap<Long, Long> reimBillIdMap, String tarbilltype) {
        // Keys are request ids; reimBillIdMap turns each into the generated bill id.
        HashSet<Long> billIds = new HashSet<>();
        logBills.stream().forEach(v -> {
            billIds.add(v.getLong("billid"));
        });
        // 查询差旅申请单关联的自然会话记录
        DynamicObjectCollection query = QueryServiceHelper.query("er_intel_agent_record", "id,sessionid,billid",
                new QFilter[]{new QFilter("billid", "in", billIds)});
        // Without any session record on the requests nothing is written.
        if (query == null || query.isEmpty()) {
            return;
        }
        Map<Long, DynamicObject> existAgentLog = new HashMap<Long, DynamicObject>();
        // 查询差旅报销单已经生成的日志
        DynamicObject[] load = BusinessDataServiceHelper.load("er_intel_agent_record", "billid,billno,sessionid,createtime,billtype",
                new QFilter[]{new QFilter("billtype", "=", "er_tripreimbursebill"), new QFilter("billid", "in", reimBillIdMap.values())});
        // Existing records for the generated bills are reused, keeping the first when a bill has
        // several, so a rerun overwrites sessionid instead of adding a second record.
        if (load != null && load.length > 0) {
            // 差旅报销单已经生成自然语言日志，在已经生成的类型基础上修改。
            existAgentLog = Arrays.stream(load).collect(Collectors.toMap(v -> v.getLong("billid"), Function.identity(),
                    (v1, v2) -> v1));
        }
        // 查询差旅报销单编号
        DynamicObjectCollection reimBills = QueryServiceHelper.query(tarbilltype, "id,billno",
                new QFilter[]{new QFilter("id", "in", reimBillIdMap.values())});
        // Bill numbers for newly created records come from the target type's table.
        Map<Long, String> reimBillNoMap = reimBills.stream().collect(Collectors.toMap(v -> v.getLong("id"), v -> v.getString("billno")));

        // 迁移自然语言日志
        ArrayList<DynamicObject> list = new ArrayList<DynamicObject>(query.size());
        for (DynamicObject reqLog : query) {
            String sessionid = reqLog.getString("sessionid");
            // Request records without a session id are skipped.
            if (StringUtils.isBlank(sessionid)) {
                continue;
            }
            Long reimId = reimBillIdMap.get(reqLog.getLong("billid"));
            if (existAgentLog.containsKey(reimId)) {
                DynamicObject dynamicObject = existAgentLog.get(reimId);
                dynamicObject.set("sessionid", sessionid);
                list.add(dynamicObject);
            } else {
                // A new record takes the generated bill id, its bill number and the target type.
                list.add(ErAIUtils.generateAILog(reimId, reimBillNoMap.get(reimId), sessionid, tarbilltype, new HashMap<>(), null));
            }
        }
        // 保存日志
        SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
    }

}
