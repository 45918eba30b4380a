/*
 * On audit of trip request bills, writes records for a schedule-driven sync. For each bill it
 * first saves a DELETE record for every row of the bill's latest PASS batch. It then saves one
 * er_syntripentry row per trip entry and one er_syntripreq PASS row per traveller, each linked to
 * its trip entry ids. Nothing happens when the fixed schedule record is missing or its status is
 * off. Bills for which isTripReqBillInter is true are handled only when their business type
 * matches "1". All records created in one run share one creation time, which buildDeleteDyn relies
 * on to find the latest batch.
 */
package kd.fi.er.opplugin.web;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.businessutil.TripReqInterUtil;
import kd.fi.er.business.utils.ErEntityTypeUtils;

import org.apache.commons.lang3.StringUtils;

/**
 *  出差申请-审核时 生成待同步的行程及出行人数据
 */
public class SyncReqToYZJAuditOp extends AbstractOperationServicePlugIn {
    private static Log logger = LogFactory.getLog(SyncReqToYZJAuditOp.class);
    public static final String SCHEDULE_ENTITY_ID = "sch_schedule";

    /**
     * Loads the sch_schedule record with a fixed id; the audit hook treats a null result as no
     * schedule and does nothing.
     */
    public static DynamicObject getScheduleDO() {// ID 3IGQX4KNN==G
        return BusinessDataServiceHelper.loadSingle(SCHEDULE_ENTITY_ID,
                new QFilter[]{new QFilter("id", "=", "3IGQX4KNN==G")});
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Traveller, change time and business type fields are added so the type check and
        // traveller loop have them loaded.
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("multitravelers");// 出差人
        fieldKeys.add("travelers");// 出差人
        fieldKeys.add("changetime");
        fieldKeys.add("biztype");
    }
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        //如果关闭了定时任务   则不需要实时同步
        DynamicObject scheduleDO = getScheduleDO();
        if(scheduleDO == null){
            return;
        }
        boolean isenable = scheduleDO.getBoolean("status");
        if(!isenable){
            return;
        }
        for (DynamicObject bill: e.getDataEntities()) {
            // 同步申请单
            if(!ErEntityTypeUtils.isTripReqBillInter(bill.getDynamicObjectType().getName()) || TripReqInterUtil.matchTripReqBiztype(bill, "1")){
                String billno = bill.getString("billno");
                // 为这张单据之前同步过的数据生成删除记录
                ArrayList<DynamicObject> deleteDyns = buildDeleteDyn(billno, new Date());
                SaveServiceHelper.save(deleteDyns.toArray(new DynamicObject[0]));

                // 需要保存的出差行程
                ArrayList<DynamicObject> tripentryDyns = new ArrayList<>();
                // 行程对应的出行人数据
                ArrayList<DynamicObject> formInfoDyns = new ArrayList<>();
                //  所有出行人
                Map<String, DynamicObject> allformInfos = new HashMap<>();
                DynamicObjectCollection tripentries = bill.getDynamicObjectCollection("tripentry");

                // One id is generated per trip entry and consumed in order through i, so traveller
                // rows can reference the entry id before anything is saved.
                long[] longs = ORM.create().genLongIds("er_syntripentry", tripentries.size());

                int i = 0;
                // 本次生成的数据使用同一创建时间
                Date createDate = new Date();

                for (DynamicObject tripentry : tripentries) {
                    Object startdate = tripentry.get("startdate");
                    // The end date is normalised to a Timestamp whether the field holds a Date or
                    // already a Timestamp.
                    Timestamp enddate =tripentry.get("enddate") instanceof Date?new Timestamp(((Date) tripentry.get("enddate")).getTime()):(Timestamp)tripentry.get("enddate");
                    DynamicObject to = (DynamicObject) tripentry.get("to");


                    DynamicObject tripentrydyn = BusinessDataServiceHelper.newDynamicObject("er_syntripentry");
                    tripentrydyn.set("startdate", startdate);
                    // 结束日期为零点时，延至当天最后一毫秒
                    if(enddate.getHours()==0 && enddate.getMinutes()==0&&enddate.getSeconds()==0&&enddate.getNanos()==0){
                        tripentrydyn.set("enddate", new Timestamp(enddate.getTime()+3600*1000*24-1));
                    }else{
                        tripentrydyn.set("enddate", enddate);

                    }
                    tripentrydyn.set("cityname", to.get("name"));
                    tripentrydyn.set("citynumber", to.get("number"));
                    tripentrydyn.set("createtime", createDate);
                    Long tripentryid = longs[i];
                    i++;
                    tripentrydyn.set("id", tripentryid);
                    tripentryDyns.add(tripentrydyn);

                    DynamicObjectCollection travelers = tripentry.getDynamicObjectCollection("travelers");
                     Map<String, DynamicObject> currformInfos = new HashMap<>();
                    for (DynamicObject traveler : travelers) {
                        // The user's open id and number back each other up when blank: with number
                        // empty and open id "u1", both become "u1". The open id is then the key
                        // for matching travellers.
                        DynamicObject user = (DynamicObject) traveler.get("fbasedataid");
                        String  useropenid = user.getString("useropenid");
                        String userNumber = user.getString("number");
                        if(StringUtils.isBlank(userNumber)){
                            userNumber = useropenid;
                        }
                        if(StringUtils.isBlank(useropenid)){
                            useropenid = userNumber;
                        }
                        // allformInfos holds travellers already met on earlier trip entries of
                        // this bill. For those, the new entry id is appended to entryid, so "101"
                        // becomes "101,102".
                        if(allformInfos.containsKey(useropenid)){
                            // 如果出行人已存在  则只需要追加一条明细关联id
                            DynamicObject formInfo = allformInfos.get(useropenid);
                            formInfo.set("entryid", formInfo.get("entryid").toString()+","+tripentryid);
                            SaveServiceHelper.update(new DynamicObject[] {formInfo});
                            currformInfos.put(useropenid, formInfo);
                        }else {
                            // 如果不存在  则新插入
                            formInfoDyns.add(buildsyntripreqDyn(billno, billno+"-"+userNumber, useropenid, "PASS", "no", createDate, createDate, tripentryid.toString()));
                        }
                    }
                    // 一行程的出行人
                    currformInfos.putAll(formInfoDyns.stream().collect(Collectors.toMap(formInfo -> formInfo.get("travelerid").toString(),
                            formInfo -> formInfo, (v1, v2) -> v2)));
                    allformInfos.putAll(currformInfos);
                }
                // Trip entries and traveller rows are saved together once all entries of the bill
                // are processed.
                SaveServiceHelper.save(tripentryDyns.toArray(new DynamicObject[0]));
                SaveServiceHelper.save(formInfoDyns.toArray(new DynamicObject[0]));
            }
        }
    }

    protected static ArrayList<DynamicObject> buildDeleteDyn(String billno, Date date) {
        // 查询之前的数据
        ArrayList<DynamicObject> deletes = new ArrayList<>();
        // Only PASS rows of this bill number are read; DELETE rows written earlier are excluded.
        DynamicObjectCollection CreateFormInfosByBillno = QueryServiceHelper.query("er_syntripreq", "createtime,datano,travelerid,entryid", new QFilter[] {
                new QFilter("billno", "=", billno),
                new QFilter("optype", "=", "PASS"),
        });
        // A bill with no earlier PASS rows produces no deletes.
        if(CreateFormInfosByBillno.size() == 0){
            return deletes;
        }
        // The latest batch is every row whose createtime equals the maximum. This works because
        // one audit run stamps all of its rows with the same time.
        Optional<DynamicObject> optional = CreateFormInfosByBillno.stream().max(Comparator.comparing(r -> r.getDate("createtime")));
        Date maxDate = optional.map(dynamicObject -> new Date(dynamicObject.getDate("createtime").getTime())).orElse(null);
        List<DynamicObject> latestCreateFormInfosByBillno = CreateFormInfosByBillno.stream().filter(v -> v.getDate("createtime").compareTo(maxDate) == 0).collect(Collectors.toList());
        for (DynamicObject dynamicObject : latestCreateFormInfosByBillno) {
            String datano = (String)dynamicObject.get("datano");
            String travelerid = (String)dynamicObject.get("travelerid");
            String entryid = (String)dynamicObject.get("entryid");
            // Each delete reuses the datano, traveller and entry ids of the row it cancels.
            deletes.add(buildsyntripreqDyn(billno, datano, travelerid,"DELETE","no", date, date, entryid));
        }
        return deletes;
    }

    /**
     * Builds a new, unsaved er_syntripreq object; callers decide when to save it.
     */
    protected static DynamicObject buildsyntripreqDyn(String tripreqbillno, String datano, String openId, String optype, String synstate, Date createtime, Date modifytime, String tripentryid) {
        DynamicObject formInfo = BusinessDataServiceHelper.newDynamicObject("er_syntripreq");
        formInfo.set("billno", tripreqbillno);
        formInfo.set("datano", datano);
        formInfo.set("travelerid", openId);
        formInfo.set("optype", optype);// PASS,REJECT,DELETE
        formInfo.set("synstate", synstate);// no 需要同步,done 已经同步
        formInfo.set("createtime", createtime);
        formInfo.set("modifytime", modifytime);
        formInfo.set("entryid",tripentryid);
        return formInfo;
    }

}
