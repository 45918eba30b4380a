/*
 * Turns approved trip requests into records in er_autocreate_reim_log that schedule a later
 * automatic push to a travel reimbursement bill, and supports that push. insertAutoCreateReimLog
 * groups non-loan requests by company, fetches each company's enabled auto-create configs and
 * hands them to convertAutoCreateLogs. That method picks the first config whose script condition
 * passes in executeJs and fills a new or existing record with the bill's dates, people,
 * destinations and a computed push time. When the push runs, filterHavePush narrows request ids to
 * those eligible and not yet pushed, initTripReimBill drives a reimbursement form through save and
 * optional submit, and getPushSuccessBillId maps requests to the bills produced. Several entry
 * points report failures through the shared errorMap or only log them, rather than throwing.
 */
package kd.fi.er.business.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.js.ErContextFactory;

import org.apache.commons.lang3.StringUtils;
import org.apache.curator.shaded.com.google.common.collect.Maps;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * 出差申请单自动生成差旅报销单工具类
 */
public class AutoCreateTripReimUtils {


    private static final Log logger = LogFactory.getLog(AutoCreateTripReimUtils.class);

    /**
     * 插入自动生成记录表
     *
     * @param dataEntities 差旅申请数据
     */
    public static void insertAutoCreateReimLog(DynamicObject[] dataEntities) {
        // Any failure, including a script error raised by executeJs, is caught below and only
        // logged, so the caller carries on; a failure before the save means no record from this
        // call is saved.
        try {
            // Ids of non-loan requests; only these are used to look up records already written for
            // the same bills.
            Set<Long> idSet = new HashSet<>(dataEntities.length);
            // 收集非借款的差旅申请单id
            for (DynamicObject dataEntity : dataEntities) {
                boolean isLoan = dataEntity.getBoolean("isloan");
                if (isLoan){
                    // 借款单不处理
                    continue;
                }
                idSet.add(dataEntity.getLong("id"));
            }

            DynamicObject[] load = BusinessDataServiceHelper.load(
                    "er_autocreate_reim_log",
                    "id,billno,billid,creator,applier,company,tripreimbursetype,rstartdate,renddate,to,autocreateconfig,pushtime,createdate,modifydate,pushtimeconfig",
                    new QFilter[]{new QFilter("billid", "in", idSet)});
            // Grouped by source bill id so convertAutoCreateLogs can refill an existing record
            // instead of adding a second one when the same request passes through here again.
            Map<Long, List<DynamicObject>> existLogs = Arrays.stream(load).collect(
                    Collectors.groupingBy(v -> v.getLong("billid")));

            // 生成待插入自动生成记录表的数据集合
            List<DynamicObject> saveList = new ArrayList<>(dataEntities.length);

            /*
                // 遍历结果数据，公司符合条件进行处理
                // 1. 启用
                    1.1 上游单据为“差旅申请单”
                    1.2. js条件
                2. 关联的公司与传入的单据一致
             */
            // 符合出差申请单审核通过，生成自动生成记录表数据的自动配置
            Map<Long, List<DynamicObject>> group = Arrays.stream(dataEntities)
                    .filter(v->v.get("company") != null && !v.getBoolean("isloan"))
                    .collect(Collectors.groupingBy(v->v.getLong("company.id")));
            // Built once and reused for every company: only enabled configs whose source bill type
            // is the domestic trip request.
            QFilter qFilter = new QFilter("enable", "=", '1');
            qFilter.and(new QFilter("srcbilltype", "=", "er_tripreqbill"));
            for (Map.Entry<Long, List<DynamicObject>> next : group.entrySet()) {
                Long companyId = next.getKey();
                List<DynamicObject> list = next.getValue();
                // Configs are fetched per company, with companyId passed as the organisation
                // argument of the base-data cache query.
                Map<Object, DynamicObject> configCache = BaseDataServiceHelper.queryBaseDataFromCache(
                        "er_tripreim_autocreate",
                        companyId,
                        qFilter, "id,pushtime,js");
                // Read once per company and written into every record built for that company's
                // requests.
                String tripReimburseType = SystemParamterUtil.getTripReimburseType(companyId);
                // A company with no matching config gets no records, and its existing records are
                // left as they are.
                if (configCache!=null && !configCache.isEmpty()){
                    convertAutoCreateLogs(list, configCache.values(), saveList, existLogs, tripReimburseType);
                }
            }

            // Refilled existing records are in saveList too, so this one save both inserts new
            // records and updates old ones.
            if (!saveList.isEmpty()) {
                // 保存自动生成记录
                SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
            }

        } catch (Exception exp) {
            logger.info("出差申请单审核通过后插入自动生成记录表失败：", exp);
        }
    }

    /**
     * 将差旅申请单的相关信息设置到自动生成记录表中
     *
     * @param reqList
     * @param configs
     * @param saveList
     */
    public static void convertAutoCreateLogs(List<DynamicObject> reqList, Collection<DynamicObject> configs,
                                             List<DynamicObject> saveList, Map<Long, List<DynamicObject>> existLogs,String tripReimburseType) {

        DynamicObjectType entityType = EntityMetadataCache.getDataEntityType("er_autocreate_reim_log");

        for (DynamicObject bill : reqList) {
            long id = bill.getLong("id");
            DynamicObject log;
            // When several records exist for one bill, only the first is reused and refilled.
            if (existLogs != null && existLogs.containsKey(id)) {
                log = existLogs.get(id).get(0);
            } else {
                log = new DynamicObject(entityType);
            }

            // The first config in collection order whose script returns true decides the record; a
            // script error thrown by executeJs ends the whole loop and reaches the catch in
            // insertAutoCreateReimLog.
            Optional<DynamicObject> conf = configs.stream().filter(v -> executeJs(v.getString("js"), bill)).findFirst();
            if (!conf.isPresent()) {
                // 没有满足js条件的配置则不生成记录
                continue;
            }
            DynamicObject config = conf.get();

            log.set("billno", bill.getString("billno"));
            log.set("billid", id);
            // 公司
            log.set("company", ErCommonUtils.getPk(bill.get("company")));
            // 差旅报销类型
            log.set("tripreimbursetype", tripReimburseType);
            log.set("rstartdate", bill.getDate("rstartdate"));
            log.set("renddate", bill.getDate("renddate"));
            //创建人
            log.set("creator", ErCommonUtils.getPk(bill.get("creator")));
            //申请人
            log.set("applier", ErCommonUtils.getPk(bill.get("applier")));

            DynamicObjectCollection tripEntry = bill.getDynamicObjectCollection("tripentry");
            // Destination names come from trip entries, skipping entries without one and dropping
            // duplicates, joined with a full-width comma: entries Beijing, Shanghai, Beijing give
            // "Beijing，Shanghai". Text longer than 200 characters is cut by abbreviate to 197
            // characters plus "...".
            String toStr = tripEntry.stream()
                    .filter(v -> v.get("to") != null)
                    .map(v -> v.getDynamicObject("to").getLocaleString("name").getLocaleValue())
                    .distinct()
                    .collect(Collectors.joining("，"));
            // 目的地截取200个字符
            log.set("to", StringUtils.abbreviate(toStr, 200));

            // 自动生成配置及推送时间
            int pushTime = config.getInt("pushtime");
            log.set("autocreateconfig", config);
            // Push time is the request end date plus pushtime days, truncated to midnight in the
            // default time zone: an end date on the 10th at 15:30 with pushtime 3 gives the 13th
            // at 00:00. A negative pushtime moves it earlier, and an empty end date makes setTime
            // throw.
            Calendar cal = Calendar.getInstance();
            cal.setTime(log.getDate("renddate"));
            cal.add(Calendar.DATE, pushTime);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            log.set("pushtime", cal.getTime());
            // The day offset itself is stored next to the derived timestamp.
            log.set("pushtimeconfig", pushTime);

            saveList.add(log);
        }
    }

    /**
     * Shared by all calls; each executeJs call makes and enters its own context and builds a fresh
     * scope, so no script variables carry over between calls.
     */
    private final static ErContextFactory contextFactory = new ErContextFactory();

    /**
     * Evaluates one config's condition script against one request and returns its result. The
     * script must yield a JavaScript boolean, because a result of another type fails the cast
     * inside the inner try and is reported as a KDBizException, just like a syntax error.
     */
    public static Boolean executeJs(String js, DynamicObject item) {
        Context context = contextFactory.makeContext();
        contextFactory.enterContext(context);
        try {
            ScriptableObject prototype = context.initStandardObjects();
            // Detaching the standard objects makes them a top-level scope, and the per-call scope
            // object inherits from them, so the variables put below land on that scope and leave
            // the built-ins unchanged.
            prototype.setParentScope(null);

            Scriptable scope = context.newObject(prototype);
            scope.setPrototype(prototype);
            // Scripts see triptype for domestic requests, and triptype plus bizitem for international
            // ones, as number strings. Other entity types get no variables. These lookups run before
            // the try that wraps evaluation, so an empty triptype or bizitem throws without being wrapped.
            if ("er_tripreqbill".equals(item.getDataEntityType().getName())) {
                scope.put("triptype", scope, item.getDynamicObject("triptype").getString("number"));
            } else if ("er_tripreqbill_inter".equals(item.getDataEntityType().getName())) {
                scope.put("triptype", scope, item.getDynamicObject("triptype").getString("number"));
                scope.put("bizitem", scope, item.getDynamicObject("bizitem").getString("number"));
            }

            try {
                return (Boolean) context.evaluateString(scope, js, null, -1, null);
            } catch (Exception e) {
                // The failing script text is logged in full before the user-facing message
                // replaces the original exception.
                logger.error(String.format("AutoCreateTripReimUtils.executeJs error %s", js), e);
                throw new KDBizException(ResManager.loadKDString("自定义条件解析异常。", "EM-E-675173", "fi-er-business"));
            }
        } finally {
            // Pairs with enterContext above; running in finally means the thread never keeps an
            // entered context after a throw.
            Context.exit();
        }
    }

    /**
     * 将差旅申请单的相关信息设置到自动生成记录表中
     *
     * @param reqList
     * @param config
     * @param saveList
     */
    public static void convertAutoCreateLogs(List<DynamicObject> reqList, DynamicObject config,
            List<DynamicObject> saveList, Map<Long, List<DynamicObject>> existLogs,String tripReimburseType) {

        // Unlike the overload above, this applies one given config to every request without
        // evaluating its script, so each bill in reqList gets a record.
        DynamicObjectType entityType = EntityMetadataCache.getDataEntityType("er_autocreate_reim_log");

        // Read once because the same config applies to every bill in the loop.
        int pushTime = config.getInt("pushtime");
        for (DynamicObject bill : reqList) {
            long id = bill.getLong("id");
            DynamicObject log;
            if (existLogs != null && existLogs.containsKey(id)) {
                log = existLogs.get(id).get(0);
            } else {
                log = new DynamicObject(entityType);
            }

            log.set("billno", bill.getString("billno"));
            log.set("billid", id);
            // 公司
            log.set("company", ErCommonUtils.getPk(bill.get("company")));
            // 差旅报销类型
            log.set("tripreimbursetype", tripReimburseType);
            log.set("rstartdate", bill.getDate("rstartdate"));
            log.set("renddate", bill.getDate("renddate"));
            //创建人
            log.set("creator", ErCommonUtils.getPk(bill.get("creator")));
            //申请人
            log.set("applier", ErCommonUtils.getPk(bill.get("applier")));

            DynamicObjectCollection tripEntry = bill.getDynamicObjectCollection("tripentry");

            String toStr = tripEntry.stream().filter(v -> v.get("to") != null)
                    .map(v -> v.getDynamicObject("to").getLocaleString("name").getLocaleValue())
                    .distinct().collect(Collectors.joining("，"));
            // 目的地截取200个字符
            log.set("to", StringUtils.abbreviate(toStr, 200));

            // 自动生成配置及推送时间
            log.set("autocreateconfig", config);
            // Same derivation as the other overload: end date plus pushTime days, truncated to
            // midnight.
            Calendar cal = Calendar.getInstance();
            cal.setTime(log.getDate("renddate"));
            cal.add(Calendar.DATE, pushTime);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            log.set("pushtime", cal.getTime());
            log.set("pushtimeconfig", pushTime);

            saveList.add(log);
        }
    }

    /**
     * 获取生成记录表保存时间（天）
     * @return
     */
    public static int getSaveLogDays(){
        // 读取系统定时任务中设置保存生成记录的天数，默认90天
        int saveLogDays = 90;
        // The default of 90 days is kept when the scheduled job em_autoPushTripReimburse_SKDJ_S is
        // missing, or when its params are empty, lack saveLogDays or hold a non-integer, since
        // each of those throws before the assignment; params {"saveLogDays":30} give 30.
        try {
            DynamicObject dynamicObject =BusinessDataServiceHelper.loadSingleFromCache("sch_job",new QFilter[]{
                    new QFilter("number","=","em_autoPushTripReimburse_SKDJ_S")
            });
            if (dynamicObject!=null){
                String paramsStr = dynamicObject.getString("params");
                JSONObject theStringObj = JSON.parseObject(paramsStr);
                saveLogDays = Integer.parseInt(theStringObj.get("saveLogDays").toString());
            }
        }catch (Exception e){
            logger.info("更新配置结果数据，从调度作业中获取saveLogDays时，转换JSONObject失败。");
        }
        return saveLogDays;
    }

    /**
     * 删除出差申请单对应的自动生成记录
     */
    public static void deleteAutoCreateLogs(Set<Long> idSet){
        // Records are deleted only while at least one enabled auto-create config exists in any
        // organisation; then every record whose billid is in idSet is removed, whatever config
        // produced it.
        try {
            Map<Object, DynamicObject> autoCreateConfig = BusinessDataServiceHelper.loadFromCache("er_tripreim_autocreate", "id", new QFilter[]{
                    new QFilter("enable", "=", "1")});

            if (autoCreateConfig == null || autoCreateConfig.isEmpty()) {
                return;
            }
            // 删除自动生成记录表相关记录
            DeleteServiceHelper.delete("er_autocreate_reim_log",new QFilter[]{new QFilter("billid","in", idSet)});
        }catch (Exception e){
            // Failures are only logged, using the same message as the insert path.
            logger.info("出差申请单审核通过后插入自动生成记录表失败：", e);
        }
    }

    /**
     * 自动下推——》差旅报销单
     * @param billId 出差申请单id
     * @param reimBillid 差旅报销单id
     * @param formId 差旅报销单标识
     * @param errorMap 用于填充 单据id：错误信息
     * @param needSubmit 是否需要提交
     * @param creatorId 创建人id
     * @return 是否成功
     */
    public static boolean initTripReimBill(Long billId, Long reimBillid, String formId,
                                           HashMap<Long, String> errorMap, Boolean needSubmit, Long creatorId) {
        // 获取view，转为DynamicObject
        IFormView view = ErAIUtils.getView(formId);
        // The view comes from ErAIUtils for formId, and the model is bound to the existing bill
        // reimBillid; the finally block closes the view on every path, including the early
        // returns.
        IDataModel model = ErAIUtils.getModel(view, reimBillid);
        boolean saveRes;
        try{

            // 设置push标记
            model.getDataEntity().getDataEntityState().setPushChanged(true);
            // 获得插件代理类
            FormViewPluginProxy pluginProxy = view.getService(FormViewPluginProxy.class);
            logger.info("提交差旅报销单：{}",model.getDataEntity().getDataEntityState().isPushChanged());
            // The push-changed flag is set before the after-bind event is fired through the plugin
            // proxy, so form plugins handle the event with the bill already marked as pushed.
            pluginProxy.fireAfterBindData(new EventObject(view));

            // 指定创建人
            if (creatorId != null){
                // Set after the bind event, so when creatorId is given it replaces any creator
                // value assigned during binding.
                model.setValue("creator", creatorId);
            }
            // 保存
            OperationResult save = view.invokeOperation("save");
            saveRes = save.isSuccess();

            // The failure text joins every error or validation message with no separator, or uses
            // the overall result message when there are none; errorMap stores it cut to 200
            // characters, keyed by the request id, not the reimbursement id.
            if (!saveRes) {
                StringBuilder strBuilder = new StringBuilder();
                List<IOperateInfo> allErrorOrValidateInfo = save.getAllErrorOrValidateInfo();
                if (allErrorOrValidateInfo == null || allErrorOrValidateInfo.size() == 0) {
                    strBuilder.append(save.getMessage());
                } else {
                    allErrorOrValidateInfo.forEach(v -> strBuilder.append(v.getMessage()));
                }
                logger.info("保存差旅报销单失败：reimId:{},失败原因{}", reimBillid, strBuilder.toString());

                errorMap.put(billId, StringUtils.abbreviate(strBuilder.toString(), 200));
                return false;
            }

            if (!needSubmit){
                //不需要提交直接返回
                return true;
            }


            // 提交
            OperationResult submit = view.invokeOperation("submit");
            //关闭页面
            view.close();
            // After a failed submit the bill remains saved from the step above; the submit
            // messages are collected the same way as for save.
            saveRes = submit.isSuccess();

            if (saveRes) {
                return true;
            } else {
                StringBuilder strBuilder = new StringBuilder();
                List<IOperateInfo> allErrorOrValidateInfo = submit.getAllErrorOrValidateInfo();
                if (allErrorOrValidateInfo == null || allErrorOrValidateInfo.size() == 0) {
                    strBuilder.append(submit.getMessage());
                } else {
                    allErrorOrValidateInfo.forEach(v -> strBuilder.append(v.getMessage()));
                }
                logger.info("提交差旅报销单失败：reimId:{},失败原因{}", reimBillid, strBuilder.toString());

                errorMap.put(billId, StringUtils.abbreviate(strBuilder.toString(), 200));
                return false;
            }
        } catch (Exception e) {
            // Any exception from save, submit or the plugins becomes a false result, with the
            // exception message, which may be null, stored in errorMap.
            logger.info("initTripReimBill error",e);
            errorMap.put(billId, e.getMessage());
            return false;
        } finally {
            //关闭页面
            view.close();
        }
    }


    /**
     * 出差申请单是否需要自动下推 过滤的话会对selectedIds进行remove
     *
     * @param billIds   待过滤的出差申请单 表内参数需要传正确
     * @param tableId   报销单表id er_tripreimbursebill.id
     * @param errorMap  用于填充 单据id：错误信息
     * @param needQuery true：从数据库查询出差申请单是否可进行下游单据 false：billIds即为可进行下游的出差申请单id
     * @param billEntityNum 出差申请单表号 "er_tripreqbill" 或 "er_tripreqbill_inter"
     * @return 用于自动下推的billIds
     */
    public static Set<Long> filterHavePush(Set<Long> billIds, Long tableId,
                                           HashMap<Long, String> errorMap, Boolean needQuery,
                                           String billEntityNum) {
        // Example: with needQuery true and billIds {1,2,3}, where 1 and 2 are in status E or G and
        // 2 already has a bill in tableId, the method returns {1}. errorMap gets 3 with the status
        // message and 2 with the already-pushed message, and billIds is left as {3} because the
        // removal below changes the caller's set.
        Set<Long> selectedIds = new HashSet<>(billIds.size());
        // needQuery为true时，从数据库查询状态为审核通过或已付款的单据
        if (needQuery){
            DynamicObjectCollection query = QueryServiceHelper.query(billEntityNum, "id", new QFilter[]{new QFilter("id", "in", billIds),
                    new QFilter("billstatus","in",new String[]{"E", "G"})});
            query.forEach(v-> selectedIds.add(v.getLong("id")));

            // 失败 需要下推，但是单据状态不在 E,G 范围内 billIds-selectedIds
            billIds.removeAll(selectedIds);
            String statusErrorMsg = ResManager.loadKDString("出差申请单的单据状态不在“审核通过”或“已付款”中，无法自动生成。", "AutoPushTripReimburseTask_5", "fi-er-business");
            billIds.forEach(v->{
                String s = errorMap.put(v, statusErrorMsg);
            });
        }else {
            // With needQuery false the caller's set is taken as is and not modified.
            selectedIds.addAll(billIds);
        }

        // 下推前过滤已下推单据
        long startTime = System.currentTimeMillis();
        logger.info("差旅报销单自动下推，查询下游单据前时间" + startTime);
        // 已下推的差旅报销单判断条件
        String errorMsg = ResManager.loadKDString("出差申请单已下推差旅报销单，无法自动生成。", "AutoPushTripReimburseTask_6", "fi-er-business");
        // 源单id -> [下游单据行...]
        Map<Long, List<BFRow>> targetBills = BFTrackerServiceHelper.findDirtTargetBills(billEntityNum, selectedIds.toArray(new Long[0]));
        // Only downstream rows in the given main table count; a request pushed only to other bill
        // types stays selected.
        if (!targetBills.isEmpty()) {
            for (Map.Entry<Long, List<BFRow>> entry : targetBills.entrySet()) {
                Long key = entry.getKey();
                List<BFRow> value = entry.getValue();
                if (value.stream().anyMatch(v -> tableId.equals(v.getId().getMainTableId()))) {
                    selectedIds.remove(key);
                    errorMap.put(key, errorMsg);
                }
            }
        }
        logger.info("差旅报销单自动下推，查询下游单据结束花费时间" + (System.currentTimeMillis() - startTime));
        return selectedIds;
    }

    /**
     * 获取下推成功的出差申请单id与差旅报销单id的对应关系
     *
     * @param successIds 下推成功的出差申请单id
     * @param tableId    报销单表id er_tripreimbursebill.id
     * @return 出差申请单id -> 差旅报销单id，无下游单据时返回null
     */
    public static Map<Long, Long> getPushSuccessBillId(ArrayList<Long> successIds, Long tableId) {
        // <出差申请单id， [差旅报销单bfrow，]>
        Map<Long, List<BFRow>> reimburseBills = BFTrackerServiceHelper
                .findDirtTargetBills("er_tripreqbill", successIds.toArray(new Long[0]));
        // The lookup always uses the domestic request entity er_tripreqbill, and returns null
        // rather than an empty map when no request has any downstream bill.
        if (reimburseBills.isEmpty()) {
            return null;
        }
        // <出差申请单id， 差旅报销单id>
        Map<Long, Long> idMap = Maps.newHashMapWithExpectedSize(reimburseBills.size());
        for (Map.Entry<Long, List<BFRow>> entry : reimburseBills.entrySet()) {
            Long reqId = entry.getKey();
            List<BFRow> downstreamRows = entry.getValue();
            for (BFRow bfRow : downstreamRows) {
                BFRowId idRow = bfRow.getId();
                // Rows in other tables are ignored; if one request has several bills in tableId
                // the last row visited wins, and a request with none is absent from the map.
                if (Objects.equals(tableId, idRow.getMainTableId())){
                    Long reimBillId = idRow.getBillId();
                    idMap.put(reqId, reimBillId);
                }
            }
        }
        return idMap;
    }
}
