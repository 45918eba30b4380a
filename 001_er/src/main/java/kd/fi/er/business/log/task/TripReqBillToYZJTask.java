/*
 * Sends pending trip-request sync records to an external travel service and writes each record's
 * sync state back. execute loads every record whose synstate is no or fail. getJsonObj groups
 * those records by document number and turns each one into a single-entry map from record id to
 * request body. Inside getJsonObj, mergeTripentry collapses the overlapping date ranges of a
 * record's entry rows. execute posts the bodies in order, and a set of document numbers shared
 * across its loop skips later records of a document once an earlier one fails. All changed records
 * are saved in one update at the end.
 */
package kd.fi.er.business.log.task;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.externalsystem.SyncReqBillToYzjNew;
import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.common.utils.ThrowableHelper;

import org.apache.commons.lang3.StringUtils;

public class TripReqBillToYZJTask extends AbstractTask {
    private static Log logger = LogFactory.getLog(TripReqBillToYZJTask.class);


    /**
     * 定时器入口
     * @param requestContext "在调度器队列中注入的RequestContext."
     * @param map            "调度器将会调用本任务的入口参数，可在前台供用户配置；支持的值类型为：数字类型、文本类型、参数名"
     * @throws KDException
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        //1. 得到需要处理的数据
        DynamicObject[] formInfos = this.getformInfos();
        //2. 根据formInfos,datano聚合数据后的，Map的headdId是formInfos的id
        ArrayList<Map<Long, JSONObject>> jsonObjs = this.getJsonObj(formInfos);

        //3. 判断聚合后的jsonObjs是否为null
        if (jsonObjs == null || jsonObjs.size() == 0) {
            // getJsonObj returns null when no records are pending, so both null and an empty list
            // mean there is nothing to send and nothing is saved.
            logger.info("\u51fa\u5dee\u7533\u8bf7\u5355\u540c\u6b65\u81f3\u4e91\u4e4b\u5bb6\uff1ajsonObjs\u4e3a\u7a7a");
            return;
        }
        //4. 拼接url+token
        String domain = SyncReqBillToYzjNew.getDomain();
        String eid = SyncReqBillToYzjNew.getEid();
        // Both domain and eid must be non-empty even though only domain goes into the URL below.
        if (domain == null || eid == null || "".equals(domain) || "".equals(eid)) {
            logger.info("\u51fa\u5dee\u7533\u8bf7\u5355\u540c\u6b65\u81f3\u4e91\u4e4b\u5bb6\uff1a\u7cfb\u7edf\u53c2\u6570--\u7b2c\u4e09\u65b9\u53c2\u6570--\u4e91\u4e4b\u5bb6\u53c2\u6570\u7684\u5730\u5740\u548ceid\u4e3a\u7a7a");
            return;
        }
        String syncSaveUrl = domain + "/gateway/smartatt-core/v2/thirdflow/travel/syncUpdate?accessToken=";
        // The token is read from the returned map under the key accessToken; a missing token ends
        // the run before any record is changed.
        HashMap<String, Object> tokenResult = SyncReqBillToYzjNew.getTokenNew();
        String accessToken = (String) tokenResult.get("accessToken");
        if (accessToken == null) {
            logger.info("SyncReqBillToYzjSingle accessToken is null");
            return;
        }
        syncSaveUrl = syncSaveUrl + accessToken;
        // accessToken不写入日志
        logger.info("TripReqBillToYZJTask,url:" + syncSaveUrl.substring(0, syncSaveUrl.length() - accessToken.length()));

        // Document numbers whose record failed or was rejected in this run; later records of the
        // same document are skipped so they are not sent out of order.
        HashSet<String> notNeedSycDatano = new HashSet<>();
        //获取到需要更新的formInfos
        ArrayList<DynamicObject> dynamicObjects = new ArrayList<>();

        //遍历需要同步的单据 jsonObjs
        for (Map<Long, JSONObject> jsonObjMap : jsonObjs) {
            JSONObject returnObject = null;
            //遍历Map
            for (Map.Entry<Long, JSONObject> longJSONObjectEntry : jsonObjMap.entrySet()) {
                //Map中只有一个键值对
                Long id = longJSONObjectEntry.getKey();
                JSONObject jsonObj = longJSONObjectEntry.getValue();
                // getJsonObj filled formInstId from the record's datano, so this is the document
                // number checked against the skip set.
                String datano = jsonObj.getJSONObject("formInfo").getString("formInstId");
                // 同一单据之前的记录同步失败，则后续记录不再同步
                if (notNeedSycDatano.contains(datano)) {
                    continue;
                }

                //根据id找出对应的formInfo
                Optional<DynamicObject> first = Arrays.stream(formInfos).filter((formInfo) -> {
                    // The id is parsed from its string form as a Long so it matches the map key
                    // built in getJsonObj.
                    return id.equals(Long.valueOf(formInfo.getString("id")));
                }).findFirst();
                if (!first.isPresent()) {
                    return;
                }
                //同步数据并赋值需要更新的formInfo单据

                try {
                    logger.info("\u51fa\u5dee\u7533\u8bf7\u5355\u540c\u6b65\u81f3\u4e91\u4e4b\u5bb6httpPost\u5f00\u59cb\uff0c\u5165\u53c2\uff1a" + jsonObj.toJSONString());
                    returnObject = HttpServiceHelper.httpPost(syncSaveUrl, jsonObj, 10000);
                } catch (Exception e) {
                    // An exception sets only failmessage and leaves synstate as it was, so the
                    // record is still no or fail and is loaded again by the next run.
                    DynamicObject dynamicObject = first.get();
                    //失败信息
                    dynamicObject.set("failmessage", ResManager.loadKDString("\u63a5\u53e3\u8bf7\u6c42\u5f02\u5e38", "TripReqBillToYZJTask_0", "fi-er-business", new Object[0]));
                    dynamicObjects.add(dynamicObject);
                    notNeedSycDatano.add(datano);
                    String s = ThrowableHelper.toString(e);
                    // The stack-trace text is cut to at most 2000 characters before it is logged.
                    if (s.length() > 2000) {
                        s = s.substring(0, 2000);
                    }
                    logger.info("\u51fa\u5dee\u7533\u8bf7\u5355\u540c\u6b65\u81f3\u4e91\u4e4b\u5bb6\uff0c\u63a5\u53e3\u8bf7\u6c42\u5f02\u5e38\uff1a{}", s);
                }


                if (returnObject != null) {
                    logger.info("\u51fa\u5dee\u7533\u8bf7\u5355\u540c\u6b65\u81f3\u4e91\u4e4b\u5bb6httpPost\u7ed3\u675f\uff0creturnObject\uff1a" + returnObject.toJSONString());
                    String data = returnObject.getString("data");
                    Integer errorCode = returnObject.getInteger("errorCode");
                    String errorMsg = returnObject.getString("errorMsg");
                    String success = returnObject.getString("success");
                    // Success needs a blank errorMsg and a success field that is exactly the
                    // string true; any other reply marks the record fail and blocks the document's
                    // remaining records.
                    if (!StringUtils.isNotBlank(errorMsg) && "true".equals(success)) {
                        DynamicObject dynamicObject = first.get();
                        // Setting synstate to yes keeps getformInfos from loading this record
                        // again, and the old failure message is cleared.
                        dynamicObject.set("synstate", "yes");
                        dynamicObject.set("modifytime", new Date());
                        dynamicObject.set("failmessage", "");
                        dynamicObjects.add(dynamicObject);
                    } else {
                        logger.info("\u51fa\u5dee\u7533\u8bf7\u5355\u540c\u6b65\u81f3\u4e91\u4e4b\u5bb6,\u63a5\u53e3\u8fd4\u56de\u7684\u6570\u636e\u5f02\u5e38\uff1a"
                                + "data\uff1a{}\uff0cerrorCode\uff1a{}\uff0cerrorMsg\uff1a{}\uff0csucess\uff1a{}", data, errorCode, errorMsg, success);
                        DynamicObject dynamicObject = first.get();
                        dynamicObject.set("synstate", "fail");
                        dynamicObject.set("failmessage", errorMsg);
                        dynamicObject.set("modifytime", new Date());
                        dynamicObjects.add(dynamicObject);
                        notNeedSycDatano.add(dynamicObject.getString("datano"));
                    }
                }
            }
        }

        // Every record changed in this run is written in one update after the loop; records
        // skipped through the set keep their stored values.
        SaveServiceHelper.update(dynamicObjects.toArray(new DynamicObject[0]));

    }

    /**
     * 读取synstate为no或fail、需要同步的记录，按创建时间升序
     */
    private DynamicObject[] getformInfos() {
        // Only no and fail records are read, and the createtime ascending order fixes the document
        // order used by the grouping in getJsonObj.
        ArrayList<String> needSynState = new ArrayList<>();
        //读取synstate字段为no或fail的出差申请单
        needSynState.add("no");
        needSynState.add("fail");
        return BusinessDataServiceHelper.load("er_syntripreq",
                "id,datano,travelerid,optype,synstate,failmessage,createtime,modifytime,entryid",
                new QFilter[]{new QFilter("synstate", "in", needSynState)},
                "createtime asc");
    }

    /**
     * Builds one request body per record, in document order and then time order. Each list element
     * is a single-entry map so execute can find the record again by id. An empty input returns
     * null, not an empty list.
     */
    private ArrayList<Map<Long, JSONObject>> getJsonObj(DynamicObject[] formInfos) {

        if (formInfos.length == 0) {
            return null;
        }
        // 2.根据datano分组formInfos，并且组内JSON.toJSONObject
        Map<String, List<DynamicObject>> datanoToforminfos = Arrays.stream(formInfos).
                collect(Collectors.groupingBy((formInfo) -> {
                    // Collecting into a LinkedHashMap keeps documents in the order their first
                    // record appears in the createtime-sorted load.
                    return (String) formInfo.get("datano");
                }, LinkedHashMap::new, Collectors.toList()));
        //遍历datanoToforminfos中的list，对每个list中的数据拼接json字符串
        ArrayList<Map<Long, JSONObject>> jsonObjects = new ArrayList<>();
        for (Map.Entry<String, List<DynamicObject>> stringListEntry : datanoToforminfos.entrySet()) {

            //根据formInfo的创建时间升序，创建时间相同时DELETE在前
            List<DynamicObject> forminfos = stringListEntry.getValue();
            // Within a document, records sort by createtime. When times are equal, a DELETE record
            // (compared ignoring case) goes before any other type, so an ADD and a DELETE at the
            // same instant send the DELETE first. Two equal-time records of the same kind keep
            // their loaded order because Collections.sort is stable.
            Collections.sort(forminfos, (o1, o2) -> {
                Date createtime1 = o1.getDate("createtime");
                Date createtime2 = o2.getDate("createtime");
                if (createtime1.compareTo(createtime2) == 0) {
                    String optype1 = (String) o1.get("optype");
                    String optype2 = (String) o2.get("optype");
                    if (StringUtils.equalsIgnoreCase(optype1, "DELETE") && !StringUtils.equalsIgnoreCase(optype2, "DELETE")) {
                        return -1;
                    } else if (!StringUtils.equalsIgnoreCase(optype1, "DELETE") && StringUtils.equalsIgnoreCase(optype2, "DELETE")) {
                        return 1;
                    }else {
                        return 0;
                    }
                } else {
                    return createtime1.compareTo(createtime2);
                }
            });

            for (DynamicObject formInfo : forminfos) {
                //取出请求参数
                String action = (String) formInfo.get("optype");
                String creatorOid = (String) formInfo.get("travelerid");
                String formInstId = (String) formInfo.get("datano");
                //拼接formInfo
                JSONObject formInfoObject = new JSONObject();
                formInfoObject.put("action", action);
                formInfoObject.put("creatorOid", creatorOid);
                // The traveler id fills both the creator and effect fields, and the document
                // number fills both formInstId and serialNo.
                formInfoObject.put("effectOid", creatorOid);
                formInfoObject.put("formInstId", formInstId);
                formInfoObject.put("serialNo", formInstId);
                formInfoObject.put("formSource", "xinghan");

                JSONObject dataObject = new JSONObject();
                /*
                    将每条 出差申请单的行开始结束时间放入Object中，一个datano对应一个formInfo，formInfo对应需要存入json字符串中的一个对象
                 */
                ArrayList<Object> list = new ArrayList<>();
                String entryid = (String) formInfo.get("entryid");
                // entryid holds comma-separated entry ids; each part must parse as a long,
                // otherwise NumberFormatException propagates out of execute.
                long[] ids = Arrays.stream(entryid.split(",")).mapToLong(Long::parseLong).toArray();
                DynamicObject[] dataEntrys = BusinessDataServiceHelper.load("er_syntripentry",
                        "id,cityname,enddate,startdate",
                        new QFilter[]{new QFilter("id", "in", ids)});
                // Each loaded entry becomes a [start, end] pair, with start at index 0 and end at
                // index 1.
                Date[][] dates = new Date[dataEntrys.length][2];
                for (int i = 0; i < dataEntrys.length; i++) {
                    dates[i][0] = (Date) dataEntrys[i].get("startdate");
                    dates[i][1] = (Date) dataEntrys[i].get("enddate");
                }
                //合并时间相交的行
                Date[][] mergeDates = mergeTripentry(dates);
                for (Date[] mergeDate : mergeDates) {
                    JSONObject entryObject = new JSONObject();
                    // The address of a merged range is the cityname of the first entry whose
                    // startdate equals the range's start. Every merged start is taken from some
                    // entry's startdate, so a match exists.
                    String address = (String) Arrays.stream(dataEntrys).filter(e -> mergeDate[0].equals(e.get("startdate"))).findFirst().get().get("cityname");
                    entryObject.put("address", address);
                    entryObject.put("endTime", mergeDate[1]);
                    entryObject.put("startTime", mergeDate[0]);
                    list.add(entryObject);
                }

                // The document-level data carries the fixed form type TRAVEL and the merged ranges
                // as its list.
                dataObject.put("formType", "TRAVEL");
                dataObject.put("list", list);


                JSONObject result = new JSONObject();
                result.put("formInfo", formInfoObject);
                result.put("data", dataObject);

                HashMap<Long, JSONObject> map = new HashMap<>();
                // The key uses the same id parsing that execute relies on to find the record
                // again.
                map.put(Long.valueOf(formInfo.get("id").toString()), result);

                jsonObjects.add(map);
            }
        }

        return jsonObjects;
    }


    /*
        合并时间相交的行
     */
    public Date[][] mergeTripentry(Date[][] intervals) {

        // 将intervals按起始时间升序排列
        Arrays.sort(intervals,new Comparator<Date[]>(){
            @Override
            public int compare(Date[] o1,Date[] o2){
                // Sorting reorders the caller's array in place by start date.
                return o1[0].compareTo(o2[0]);
            }
        });

        List<Date[]> merged = new ArrayList<>();        //将最终结果封装为这样一个List<Date[]>
        // 遍历所有区间，如果merged中最后一个区间和其相交，则合并，否则直接加入
        for(int i=0; i<intervals.length; i++) {
            Date L = intervals[i][0];
            Date R = intervals[i][1];
            // A range opens a new block only when the last block ends strictly before the range
            // starts. Touching or overlapping ranges extend the block to the later end. For
            // example, days [1,3],[2,5],[5,6],[8,9] give [1,6],[8,9].
            if (merged.size() == 0 || merged.get(merged.size() - 1)[1].compareTo(L) < 0)
                merged.add(new Date[]{L, R});
            else
                merged.get(merged.size() - 1)[1] = merged.get(merged.size() - 1)[1].after(R) ? merged.get(merged.size() - 1)[1] : R;
        }
        // An empty input yields an empty array, which gives the request an empty list.
        return merged.toArray(new Date[merged.size()][]);            //将List转换为二维数组并返回
    }
}
