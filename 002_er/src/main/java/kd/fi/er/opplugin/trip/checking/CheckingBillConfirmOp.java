/*
 * Confirms monthly travel-provider checking bills with the provider, and runs entirely inside a
 * validator attached to the operation. buildFilter normalizes the selected bill numbers into LIKE
 * patterns and a business-type map. The validator loads the matching er_checkingbill rows, keeps
 * only exact matches, and groups them through groupData (and groupCount for CHAILVYIHAO). It then
 * asks the factory's processor to build one request array, sends it via sendRequest and applies
 * the per-number results in dealResultMap. The shared tripSyncLogParamList is reset at the start
 * of each validation, filled by the processor during sending, and snapshotted by saveErrorLogDO
 * for an asynchronous insert into er_trip_log.
 */
package kd.fi.er.opplugin.trip.checking;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.LogORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.trip.checkingbillconfirm.CheckingBillConfirmProcessor;
import kd.fi.er.business.trip.checkingbillconfirm.factory.CheckingBillConfirmProcessorFactory;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.exception.TripSyncLogUtils;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.common.ExternalConstants;

import org.apache.commons.lang3.StringUtils;

/**
 * 账单确认操作
 */
public class CheckingBillConfirmOp extends AbstractOperationServicePlugIn {

    /**
     * Separator inside provider bill numbers: the text before the first "-" is the base number
     * that several rows share, and it is the key used for grouping, results and counts. For
     * example, "D123-2" becomes "D123".
     */
    private String splitSign = "-";

    private static Log logger = LogFactory.getLog(CheckingBillConfirmOp.class);

    /**
     * 同步时的日志参数
     */
    protected List<TripSyncLogParam> tripSyncLogParamList = null;

    /**
     * Filled only by initSyncLogParam; the confirmation flow below records its logs through
     * tripSyncLogParamList instead.
     */
    protected TripSyncLogParam tripSyncLogParam = null;

    /**
     * Adds these four fields to the properties loaded for the selected entities, because
     * buildFilter and dealResultMap read billnum, server and operationtype from each entity's
     * data.
     */
    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        final List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("billnum");
        fieldKeys.add("billstatusname");
        fieldKeys.add("server");
        fieldKeys.add("operationtype");
    }

    /**
     * The whole confirmation, including the remote call, the status update and the save, happens
     * inside validate(). Entities whose numbers get a non-success result are reported through
     * addErrorMessage on that validator.
     */
    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                // Reset on every validation so the log snapshot taken by saveErrorLogDO holds only
                // the entries added by this run's sendRequest.
                tripSyncLogParamList = new LinkedList<>();
                logger.info("进入账单确认逻辑");
                ExtendedDataEntity[] billEntitys = this.getDataEntities();
                // buildFilter returns the last non-empty server among the selected entities, or
                // this empty string if none has one. The query and the processor therefore use a
                // single provider for the whole selection.
                String server = "";
                List<String> billExpressionList = Lists.newArrayListWithCapacity(16);
                Map<String, String> billNumAndBusinessTypeMap = Maps.newHashMapWithExpectedSize(16);

                //组织查询条件
                server = buildFilter(billEntitys, server, billExpressionList, billNumAndBusinessTypeMap);
                // An empty pattern list means no selected bill had a non-empty number matching a
                // handled provider branch. In that case nothing is queried or sent, no error is
                // added and no log is saved.
                if(CollectionUtils.isNotEmpty(billExpressionList)){
                    QFilter qFilter = new QFilter("server", "=", server);
                    // The patterns are OR-ed together, and that group is AND-ed onto the server
                    // condition.
                    QFilter billNumFilter = null;
                    int index = 0;
                    for (String billNum: billExpressionList) {
                        if(index==0){
                            index++;
                            billNumFilter = QFilter.like("billnum", billNum);
                            continue;
                        }
                        if (index != 0) {
                            billNumFilter.or(QFilter.like("billnum", billNum));
                        }
                    }
                    qFilter.and(billNumFilter);
                    // Loads full rows so their billstatusname can be changed and saved later.
                    // formid names the detail entity that groupData and groupCount query.
                    DynamicObject[] allSelectedListData  = BusinessDataServiceHelper.load("er_checkingbill",
                            "operationtype,id,settlementamount,server,billnum,billstatusname,formid",
                            new QFilter[]{qFilter});

                    // A LIKE pattern can load bills whose number only shares a prefix or suffix.
                    // Each loaded number is normalized the same way as the selection, and a row is
                    // dropped unless it equals one of the selected numbers exactly. Rows are removed from
                    // the copy, not from the list being iterated.
                    Set<String> validateBillNums = billNumAndBusinessTypeMap.keySet();
                    // A mutable copy is needed because the array from load cannot have elements
                    // removed.
                    List<DynamicObject> needConfirmData = Arrays.stream(allSelectedListData).collect(Collectors.toList());
                    //模糊查询可能带出单号前缀相同的其他账单，再次匹配单号是否一致
                    for(String validateBillNum : validateBillNums){
                        // Only rows whose number contains the selected number are examined, so a
                        // row containing none of the selected numbers is never removed by this
                        // loop.
                        List<DynamicObject> samePreBillNums = needConfirmData.stream().filter(dynamicObject -> dynamicObject.getString("billnum").contains(validateBillNum)).collect(Collectors.toList());
                        for(DynamicObject dynamicObject : samePreBillNums){
                            String billnum = dynamicObject.getString("billnum");
                            String newBillNum = "";
                            // Same normalization as buildFilter and groupData. "-" numbers keep
                            // their prefix, and XIECHENG numbers (matched against the provider's
                            // value) lose every CTRIP_BUSINESSTYPE string. For example, "D1234-1"
                            // becomes "D1234" and is dropped if only "D123" was selected.
                            if(billnum.contains(splitSign)){
                                newBillNum = billnum.substring(0,billnum.indexOf(splitSign));
                            }else if(Supplier.XIECHENG.getValue().equals(server)){
                                for(String businessType : ExternalConstants.CTRIP_BUSINESSTYPE){
                                    billnum = billnum.replace(businessType,"");
                                }
                                newBillNum = billnum;
                            }else{
                                newBillNum = billnum;
                            }
                            if(validateBillNums.contains(newBillNum)){
                                continue;
                            }
                            needConfirmData.remove(dynamicObject);
                        }
                    }
                    // From here on the array holds only the exactly matched rows. The same array
                    // is grouped, updated and saved in dealResultMap.
                    allSelectedListData = needConfirmData.toArray(new DynamicObject[0]);

                    // Filled by groupData: formid to raw row numbers, and checking bill number to
                    // its order numbers.
                    Map<String, List<String>> formIdAndBillNumMap = Maps.newHashMapWithExpectedSize(16);
                    Map<String, List<String>> billNumMap = new HashMap<>(16);

                    //根据单号分组
                    Map<String, List<DynamicObject>> groupBillData =
                            groupData(allSelectedListData, formIdAndBillNumMap, billNumMap);
                    Set<Map.Entry<String, List<DynamicObject>>> entries = groupBillData.entrySet();

                    //一单多行的统计
                    Map<String, Integer> countMap = Maps.newHashMapWithExpectedSize(16);

                    // Per-number detail-row counts are computed only for CHAILVYIHAO. For every
                    // other provider countMap stays empty, so travelNoOneCount is passed as null.
                    if(Supplier.CHAILVYIHAO.name().equals(server)){
                        Set<String> formIds = Arrays.stream(allSelectedListData).filter(dynamicObject -> dynamicObject!=null && StringUtils.isNotEmpty(dynamicObject.getString("formid"))).map(dynamicObject -> dynamicObject.getString("formid")).collect(Collectors.toSet());
                        countMap = groupCount(formIdAndBillNumMap,formIds);
                    }
                    JSONArray jsonArray = new JSONArray();
                    logger.info("获取账单确认处理类:{}", server);
                    // Each group adds its request body to the shared jsonArray. The processor may
                    // also write per-number results into resultMap before anything is sent.
                    CheckingBillConfirmProcessor processor =
                            CheckingBillConfirmProcessorFactory.getProcessor(server);
                    Map<String, String> resultMap = new HashMap<>(16);
                    //获取公共参数
                    for (Map.Entry<String, List<DynamicObject>> entry : entries) {
                        // Without a processor no body is built and jsonArray stays empty.
                        // sendRequest then returns nothing, so the outcome depends on what
                        // resultMap already holds.
                        if (processor == null) {
                            break;
                        }
                        String billNum = entry.getKey();
                        List<DynamicObject> bills = entry.getValue();
                        Map<String, Object> needParams = new HashMap<>(16);
                        needParams.put("billNum", billNum);
                        needParams.put("bills", bills);
                        // Key is the normalized base number, matching the keys produced by
                        // groupCount after it cuts batchno at the separator.
                        needParams.put("travelNoOneCount", countMap.get(billNum));
                        needParams.put("businessType", billNumAndBusinessTypeMap.get(billNum));
                        needParams.put("billNumMap", billNumMap);
                        processor.buildConfirmedBodyParam(needParams, jsonArray, resultMap);
                    }

                    //发送请求
                    resultMap.putAll(sendRequest(server, jsonArray));
                    logger.info("账单确认解析结果{}", resultMap);
                    //处理响应结果
                    dealResultMap(billEntitys, server, allSelectedListData, resultMap);
                    //保存日志
                    saveErrorLogDO();
                }
            }

            /**
             * 处理接口响应结果
             * @param billEntitys 账单实体
             * @param server 服务商
             * @param allSelectedListData 选中数据
             * @param resultMap 结果集合
             */
            private void dealResultMap(ExtendedDataEntity[] billEntitys, String server, DynamicObject[] allSelectedListData, Map<String, String> resultMap) {
                // An empty result map means nothing was confirmed, and every selected entity gets
                // the generic failure message in the else branch.
                if (resultMap != null && !resultMap.isEmpty()) {
                    //根据确认结果修改账单状态
                    for (DynamicObject dynamicObject : allSelectedListData) {
                        String billnum = dynamicObject.getString("billnum");
                        if(billnum.contains(splitSign)){
                            billnum = billnum.substring(0, billnum.indexOf(splitSign));
                        }else if(Supplier.XIECHENG.getValue().equals(server)){
                            for(String businessType : ExternalConstants.CTRIP_BUSINESSTYPE){
                                billnum = billnum.replace(businessType,"");
                            }
                        }
                        String reslut = resultMap.get(billnum);
                        // Only an exact "success" result sets the row status to "3". Rows with any
                        // other result or no result keep their loaded status and are still saved
                        // unchanged.
                        if (StringUtils.isNotEmpty(reslut) && reslut.equals("success")) {
                            dynamicObject.set("billstatusname", "3");
                        }
                    }

                    // The save runs in a required transaction. A failure marks rollback and
                    // rethrows, and the outer catch wraps that exception again, so the caller sees
                    // a RuntimeException.
                    try (TXHandle txHandle = TX.required()) {
                        try {
                            SaveServiceHelper.save(allSelectedListData);
                        } catch (Exception e) {
                            txHandle.markRollback();
                            throw new RuntimeException(e);
                        }
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }

                    // Errors are reported per selected entity rather than per loaded row, so each
                    // entity's own number is normalized again here. Here the "-" cut applies only
                    // to DIDI, CHAILVYIHAO and MEITUAN_NEW.
                    for (ExtendedDataEntity billEntity : billEntitys) {
                        DynamicObject bill = billEntity.getDataEntity();
                        String erpBillNum = bill.getString("billnum");
                        //处理行程和打车，一个客户多个单号的情形
                        if ((Supplier.DIDI.name().equalsIgnoreCase(server) || Supplier.CHAILVYIHAO.name().equalsIgnoreCase(server)
                                || Supplier.MEITUAN_NEW.name().equalsIgnoreCase(server))
                                && StringUtils.isNotEmpty(erpBillNum) && erpBillNum.contains(splitSign)) {
                            erpBillNum = erpBillNum.substring(0, erpBillNum.indexOf(splitSign));
                        } else if (Supplier.XIECHENG.name().equalsIgnoreCase(server)){
                            for(String businessType : ExternalConstants.CTRIP_BUSINESSTYPE){
                                erpBillNum = erpBillNum.replace(businessType,"");
                            }
                        }
                        // A non-success result string is itself used as the error message shown
                        // for that entity.
                        if (resultMap.containsKey(erpBillNum) && !"success".equals(resultMap.get(erpBillNum))) {
                            addErrorMessage(billEntity, resultMap.get(erpBillNum));
                        }

                        // Only XIECHENG treats a missing result as a failure. For other providers
                        // an entity without a result gets no error.
                        if ((!resultMap.containsKey(erpBillNum)) && Supplier.XIECHENG.name().equalsIgnoreCase(server)) {
                            addErrorMessage(billEntity,ResManager.loadKDString("账单确认失败。",
                                    "CheckingBillConfirmOp_4", "fi-er-opplugin", new Object[0]));
                        }
                    }
                } else {
                    for (ExtendedDataEntity billEntity : billEntitys) {
                        addErrorMessage(billEntity, ResManager.loadKDString("账单确认失败。",
                                "CheckingBillConfirmOp_4", "fi-er-opplugin", new Object[0]));
                    }
                }
            }

        });
    }

    /**
     * 保存日志
     */
    private void saveErrorLogDO() {
        // 复制日志参数到新集合
        List<TripSyncLogParam> loglist = new ArrayList<>(tripSyncLogParamList);
        logger.info("账单确认日志保存{}", loglist.size());
        // The copied list lets the background task keep its own entries even when a later
        // validation reassigns tripSyncLogParamList. The current RequestContext is passed with the
        // task.
        ThreadService.execute(new Runnable() {
            @Override
            public void run() {
                // With no log entries the task only records the trace id, so no empty insert is
                // attempted.
                if (loglist.isEmpty()) {
                    logger.info("账单确认日志保存,Traceid{}", RequestContext.get().getTraceId());
                    return;
                }
                logger.info("商旅集成，日志保存：loglist:{},traceid:{}", loglist.size(),
                        loglist.get(0).getTraceid());
                MainEntityType entityType = EntityMetadataCache.getDataEntityType("er_trip_log");
                ArrayList<DynamicObject> list = new ArrayList<>();
                for (TripSyncLogParam logParam : loglist) {
                    DynamicObject triplog = new DynamicObject(entityType);
                    triplog.set("traceid", logParam.getTraceid());
                    triplog.set("server", logParam.getServer());
                    triplog.set("function", logParam.getFunction());
                    triplog.set("servernumber", logParam.getServernumber());
                    triplog.set("functionnumber", logParam.getFunctionnumber());
                    triplog.set("status", logParam.getStatus());
                    // Message, request data, response data and bill number are each stored twice.
                    // The main field gets the TripSyncLogUtils-formatted value and the _tag field
                    // gets the raw or CLOB form.
                    triplog.set("message", TripSyncLogUtils.genErrorStr(logParam.getMessage()));
                    triplog.set("message_tag", logParam.getMessage());
                    triplog.set("requesturl", logParam.getRequesturl());
                    triplog.set("requestdata", TripSyncLogUtils.genJsonStr(logParam.getRequestdata()));
                    triplog.set("requestdata_tag", TripSyncLogUtils.genClobJsonStr(logParam.getRequestdata()));
                    triplog.set("responsedata", TripSyncLogUtils.genJsonStr(logParam.getResponsedata()));
                    triplog.set("responsedata_tag", TripSyncLogUtils.genClobJsonStr(logParam.getResponsedata()));
                    triplog.set("billno", TripSyncLogUtils.genErrorStr(logParam.getBillno()));
                    triplog.set("billno_tag", logParam.getBillno());
                    // The user and operation names are stored blank for every log row.
                    triplog.set("username", "");
                    triplog.set("opname", "");
                    list.add(triplog);
                }
                LogORM logORM = LogORM.create();
                // The insert is wrapped the same way as the bill save. A failure rolls back and
                // rethrows inside the Runnable, not in validate.
                try (TXHandle txHandle = TX.required()) {
                    try {
                        logORM.insert(list);
                    } catch (Exception e) {
                        txHandle.markRollback();
                        throw new RuntimeException(e);
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                return;
            }
        }, TaskType.ER_LOG_TASK, RequestContext.get());
    }

    /**
     * 组织查询条件
     */
    private String buildFilter(ExtendedDataEntity[] billEntitys, String server, List<String> billExpressionList, Map<String, String> billNumAndBusinessTypeMap) {
        // Entities with an empty billnum are skipped entirely. They add no pattern, no map entry
        // and do not affect the chosen server.
        for (ExtendedDataEntity billEntity : billEntitys) {
            DynamicObject bill = billEntity.getDataEntity();
            String serverName = bill.getString("server");
            String erpBillNum = bill.getString("billnum");
            if (StringUtils.isEmpty(erpBillNum)) {
                continue;
            }
            String operationtype = bill.getString("operationtype");
            // For these three providers, a number containing "-" is cut to its prefix and matched
            // by prefix. For example, "D123-1" becomes the key "D123" with pattern "D123%".
            // Without a "-" no pattern is added, though the map entry below is still written.
            if ((Supplier.DIDI.name().equalsIgnoreCase(serverName) || Supplier.CHAILVYIHAO.name().equalsIgnoreCase(serverName)
                    || Supplier.MEITUAN_NEW.name().equalsIgnoreCase(serverName)) && erpBillNum.contains(splitSign)) {
                erpBillNum = erpBillNum.substring(0, erpBillNum.indexOf(splitSign));
                billExpressionList.add(erpBillNum+"%");
            } else if(Supplier.XIECHENG.name().equalsIgnoreCase(serverName)){
                for(String businessType : ExternalConstants.CTRIP_BUSINESSTYPE){
                    erpBillNum = erpBillNum.replace(businessType,"");
                }
                billExpressionList.add("%"+erpBillNum);
            } else if(Supplier.MEIYA.name().equalsIgnoreCase(serverName) || Supplier.TONGCHENG.name().equalsIgnoreCase(serverName)){
                // MEIYA and TONGCHENG add the number without wildcards, so the LIKE behaves as an
                // equality match.
                billExpressionList.add(erpBillNum);
            }
            if (StringUtils.isNotEmpty(serverName)) {
                server = serverName;
            }
            //滴滴的operationtype需要转换为业务类型
            if(Supplier.DIDI.name().equalsIgnoreCase(serverName)){
                if("3".equals(operationtype)){
                    billNumAndBusinessTypeMap.put(erpBillNum,"0");
                }else{
                    billNumAndBusinessTypeMap.put(erpBillNum,"1");
                }
            }else{
                billNumAndBusinessTypeMap.put(erpBillNum,operationtype);
            }
        }
        return server;
    }

    /**
     * 分组统计行程单号所关联的明细数量
     * @param formIdAndBillNumMap 单据类型下包含的单号
     * @param formIds 单据类型集合
     * @return 分组统计
     */
    private Map<String, Integer> groupCount(Map<String, List<String>> formIdAndBillNumMap, Set<String> formIds) {
        // Keys are base numbers and values are the total detail rows across all formids. For
        // example, batchno "A1-1" with two rows and "A1-2" with three rows give "A1" = 5.
        Map<String, Integer> countMap = Maps.newHashMapWithExpectedSize(16);
        for(String formId : formIds){
            List<String> billNums = formIdAndBillNumMap.get(formId);
            if(CollectionUtils.isEmpty(billNums)){
                continue;
            }
            // Queries the detail entity named by formid, using the raw, un-normalized row numbers
            // collected by groupData as batchno values.
            DynamicObjectCollection data = QueryServiceHelper.query(formId, "id,batchno", new QFilter[]{new QFilter("batchno", "in", billNums)});
            if(data.isEmpty()){
                continue;
            }
            //key-单号，value-单号关联多行数据
            Map<String, List<DynamicObject>> detailCheckingBills = data.stream().collect(Collectors.groupingBy(dynamicObject -> dynamicObject.getString("batchno")));
            Set<Map.Entry<String, List<DynamicObject>>> entries = detailCheckingBills.entrySet();
            for(Map.Entry<String, List<DynamicObject>> entry : entries){
                String key = entry.getKey();
                // Cutting at the separator merges different suffixes of one base number into a
                // single count.
                if (key.contains(splitSign)) {
                    key = key.substring(0, key.indexOf(splitSign));
                }
                if (countMap.containsKey(key)) {
                    Integer count = countMap.get(key);
                    count += entry.getValue().size();
                    countMap.put(key, count);
                } else {
                    countMap.put(key, entry.getValue().size());
                }
            }
        }
        return countMap;
    }

    /**
     * 分组统计
     * @param allSelectedListDate 所选单据
     * @param formIdAndBillNumMap 单据类型和单号映射
     * @param billNumMap 账单号和订单号映射
     * @return 分组后的单号
     */
    private Map<String, List<DynamicObject>> groupData(DynamicObject[] allSelectedListDate, Map<String, List<String>> formIdAndBillNumMap, Map<String, List<String>> billNumMap) {
        // Rows with an empty number are skipped and appear in neither map. Grouping uses the same
        // base-number normalization as the exact-match filter.
        Map<String, List<DynamicObject>> groupBillData = Maps.newHashMapWithExpectedSize(16);
        for (DynamicObject dynamicObject : allSelectedListDate) {
            String billNum = dynamicObject.getString("billnum");
            if (StringUtils.isEmpty(billNum)) {
                continue;
            }
            if (billNum.contains(splitSign)) {
                billNum = billNum.substring(0, billNum.indexOf(splitSign));
            }else if(Supplier.XIECHENG.getValue().equals(dynamicObject.getString("server"))){
                for (String businessType : ExternalConstants.CTRIP_BUSINESSTYPE){
                    billNum = billNum.replace(businessType,"");
                }
            }
            if (groupBillData.containsKey(billNum)) {
                groupBillData.get(billNum).add(dynamicObject);
            } else {
                List<DynamicObject> dataList =
                        Lists.newArrayListWithCapacity(16);
                dataList.add(dynamicObject);
                groupBillData.put(billNum, dataList);
            }
            // Stores the raw row number, not the normalized one, because the detail entities are
            // queried by the full checkingbillnum or batchno.
            String formId = dynamicObject.getString("formid");
            if(formIdAndBillNumMap.containsKey(formId)){
                List<String> billNumList = formIdAndBillNumMap.get(formId);
                billNumList.add(dynamicObject.getString("billnum"));
            }else{
                List<String> billNumList = Lists.newArrayListWithCapacity(16);
                billNumList.add(dynamicObject.getString("billnum"));
                formIdAndBillNumMap.put(formId, billNumList);
            }
        }

        //查询账单号关联的订单号
        formIdAndBillNumMap.forEach((key,value) -> {
            // One query per formid, restricted to the raw numbers seen under that formid.
            DynamicObjectCollection datas = QueryServiceHelper.query(key, "ordernum,checkingbillnum", new QFilter[]{new QFilter("checkingbillnum", "in", value)});
            // Rows with an empty order number are dropped. The merge function concatenates lists,
            // so a bill with orders O1 and O2 maps to [O1, O2]. A number found under two formids
            // keeps only the later formid's list because of putAll.
            billNumMap.putAll(datas.stream().filter(obj -> StringUtils.isNotEmpty(obj.getString("ordernum"))).collect(Collectors.toMap(obj -> obj.getString("checkingbillnum"), obj -> {
                List<String> objects = new ArrayList<>();
                objects.add(obj.getString("ordernum"));
                return objects;
            }, (exist, newData) -> {
                //一个账单号可对应多个订单号
                exist.addAll(newData);
                return exist;
            })));
        });
        return groupBillData;
    }

    /**
     * Enum names of the providers whose requests are actually sent. A server outside this list
     * gets an empty result and therefore the generic failure for all entities.
     */
    private static final String[] NEED_CONFIRMED_SERVERS =
            new String[]{Supplier.CHAILVYIHAO.name(), Supplier.DIDI.name(), Supplier.XIECHENG.name(),
                    Supplier.MEIYA.name(), Supplier.TONGCHENG.name(), Supplier.MEITUAN_NEW.name()};

    /**
     * 发送账单确认请求
     *
     * @param server 服务商标识
     * @param jsonArray 请求数据
     * @return 返回结果
     */
    private Map<String, String> sendRequest(String server, JSONArray jsonArray) {
        // Returns an empty map for any other server, and also when no body was built.
        if(!Arrays.asList(NEED_CONFIRMED_SERVERS).contains(server)){
            return Maps.newHashMap();
        }
        if (jsonArray == null || jsonArray.size() == 0) {
            return Maps.newHashMap();
        }
        Map<String, String> resultMap = Maps.newHashMapWithExpectedSize(16);
        CheckingBillConfirmProcessor processor =
                CheckingBillConfirmProcessorFactory.getProcessor(server);

        // The processor fills resultMap with per-number outcomes and appends its log entries to
        // the list that saveErrorLogDO later snapshots.
        processor.process(jsonArray, resultMap, tripSyncLogParamList);
        return resultMap;
    }

    /**
     * 初始化日志参数
     */
    @Deprecated
    public void initSyncLogParam(String server) {
        // This first instance is replaced below once the provider name is resolved.
        tripSyncLogParam = new TripSyncLogParam();
        String functionname = ResManager.loadKDString("月结账单确认", "CheckingBillConfirmOp_15",
                "fi-er-opplugin", new Object[0]);
        QFilter filter = new QFilter("number", "=", server);
        // The provider's display name is looked up from er_biz_info by number. If no record is
        // found it stays empty.
        DynamicObject cacheObject =
                BusinessDataServiceHelper.loadSingleFromCache("er_biz_info",
                        "name", new QFilter[]{filter});
        String servername = StringUtils.EMPTY;
        if (null != cacheObject) {
            servername = cacheObject.getString("name");
        }
        // Combines the current trace id, the provider name and the localized function name, then
        // sets the server number, the fixed function number and the current time.
        tripSyncLogParam = new TripSyncLogParam(RequestContext.get().getTraceId(), servername,
                functionname);
        tripSyncLogParam.setServernumber(server);
        tripSyncLogParam.setFunctionnumber("er_checkingbill_confirm");
        tripSyncLogParam.setSynctime(new Date());
    }

}
