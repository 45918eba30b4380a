/*
 * Rebuilds the auto-creation logs of a trip reimbursement config after the config changes. For
 * each config it turns the control strategy into a company filter and combines it with an end-date
 * window, approved or closed status and reimbursetime 0 to find candidate trip requests. It then
 * drops requests that already have an unsuccessful log for this config and requests that already
 * have a reimbursement bill downstream. The rest are grouped by company, turned into new logs by
 * AutoCreateTripReimUtils using each company's reimbursement type, and saved. Finally, when a
 * company filter exists, it deletes the config's logs for companies outside that filter.
 */
package kd.fi.er.opplugin.web;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bd.service.AssignQueryService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.fi.er.business.utils.AutoCreateTripReimUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.OperateUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

/**
 * 差旅自动生成报销配置变更/更新,操作事务插件
 */
public class TripReimAutoCreateConfigUpgradeOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(TripReimAutoCreateConfigUpgradeOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        OperateUtils.addAllFields(e, billEntityType, operateMeta);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        //按报销日志保留天数构建出差申请单的结束日期过滤条件
        QFilter timeFilter = this.getTimeFilter();

        // The reimbursement bill's main table id is used below to recognise downstream rows that
        // are reimbursement bills.
        TableDefine tableDefine = EntityMetadataCache.loadMainTableDefine("er_tripreimbursebill");
        Long tableId = tableDefine.getTableId();

        for(DynamicObject dataEntity : e.getDataEntities()){

            //重新动态构建一个筛选条件供查询使用，防止共用产生问题
            ArrayList<QFilter> reqFilterList = new ArrayList<>();

            //根据配置策略和使用组织，筛选出依赖出差申请单上的使用组织
            QFilter orgFilter = this.getOrgFilter(dataEntity);
            // getOrgFilter returns null for strategies other than 1, 2, 6 and 7; the query then
            // has no company restriction, and the final deletion is skipped.
            if (orgFilter != null){
                reqFilterList.add(orgFilter);
            }

            logger.info("更新配置结果数据,所更新的配置数据为："+ ErCommonUtils.getPk(dataEntity));
            //时间过滤
            reqFilterList.add(timeFilter);
            //申请单单据状态为 审核通过、关闭
            reqFilterList.add(new QFilter("billstatus", QCP.in, new String[]{"E", "G"}));
            // 申请单报销时间为 结束日期
            reqFilterList.add(new QFilter("reimbursetime", QCP.equals, 0));

            DynamicObjectCollection reqQuery = QueryServiceHelper.query("er_tripreqbill", "id", reqFilterList.toArray(new QFilter[0]));
            logger.info("更新配置结果数据,第一次查询到符合条件的申请单数为："+reqQuery.size());
            //申请单id收集
            HashSet<Long> reqBillIds = new HashSet<>(reqQuery.size());
            // The set drops duplicate ids and allows the removals below.
            reqQuery.forEach(v->reqBillIds.add(v.getLong("id")));

            //已存在的记录需要进行过滤，所以需要过滤已拥有的记录
            DynamicObjectCollection logQuery = QueryServiceHelper.query("er_autocreate_reim_log", "id,billid", new QFilter[]{
                    new QFilter("autocreateconfig", QCP.equals,ErCommonUtils.getPk(dataEntity)),
                    new QFilter("issuccess",QCP.equals,"0")
            });
            logger.info("更新配置结果数据,查询到当前已存在的记录数为："+logQuery.size());

            // Only logs with issuccess "0" are removed here, so a request whose only log for this
            // config is successful stays a candidate.
            logQuery.forEach(v->reqBillIds.remove(v.getLong("billid")));

            logger.info("更新配置结果数据,根据已存在的记录数对申请单进行过滤，过滤到得到的申请单数为："+reqBillIds.size());
            //根据已经下推单据筛选符合条件的出差申请单
            if (!reqBillIds.isEmpty()){
                // A request is dropped if any of its direct target rows has the reimbursement main
                // table id, meaning it has already been pushed to a reimbursement bill.
                Map<Long, List<BFRow>> targetBills = BFTrackerServiceHelper.findDirtTargetBills("er_tripreqbill", reqBillIds.toArray(new Long[0]));
                if (!targetBills.isEmpty()){
                    for (Map.Entry<Long, List<BFRow>> entry : targetBills.entrySet()) {
                        Long key = entry.getKey();
                        List<BFRow> value = entry.getValue();
                        if (value.stream().anyMatch(v->tableId.equals(v.getId().getMainTableId()))){
                            reqBillIds.remove(key);
                        }
                    }
                }
            }

            logger.info("更新配置结果数据,过滤已经报销的申请单，过滤后申请单数为："+reqBillIds.size());

            // The loaded fields (company, dates, creator, applier, trip entry destinations) are
            // what convertAutoCreateLogs receives for building logs.
            DynamicObject[] reqBills = BusinessDataServiceHelper.load("er_tripreqbill", "id,billno,company,rstartdate,renddate,creator,applier,tripentry.to", new QFilter[]{
                    new QFilter("id",QCP.in,reqBillIds)
            });

            ArrayList<DynamicObject> saveList = new ArrayList<>(reqBills.length);

            // 根据申请单的使用组织分组然后再根据组织取不同的控制策略生成对应的自动生成记录单保存
            Map<Long, List<DynamicObject>> group = Arrays.stream(reqBills).filter(v->v.get("company")!=null).collect(Collectors.groupingBy(v -> v.getLong("company.id")));

            // Requests without a company were left out of the grouping. The reimbursement type is
            // read once per company, and the helper appends the new logs to saveList.
            for (Map.Entry<Long, List<DynamicObject>> entry : group.entrySet()) {
                Long companyId = entry.getKey();
                List<DynamicObject> reqList = entry.getValue();
                String tripReimburseType = SystemParamterUtil.getTripReimburseType(companyId);
                AutoCreateTripReimUtils.convertAutoCreateLogs(reqList,dataEntity,saveList, null,tripReimburseType);
            }

            // All new logs of this config are saved in a single call, and only when there are any.
            if (!saveList.isEmpty()){
                logger.info("更新配置结果数据,新生成的记录数为："+saveList.size());
                SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
            }

            //在进行完初始化生成之后，再对配置所有的使用组织下不属于本次更新组织范围内的记录中删除出来
            if (orgFilter!=null){
                // The filter value is a single Long for strategy 7 and an id collection for the
                // other strategies, so the deletion uses not_equals or not_in to match.
                Object value = orgFilter.getValue();
                QFilter qFilter;
                if (value instanceof Long){
                    qFilter = new QFilter("company", QCP.not_equals, value);
                }else{
                    qFilter = new QFilter("company", QCP.not_in, value);
                }

                DeleteServiceHelper.delete("er_autocreate_reim_log",new QFilter[]{
                        qFilter,
                        new QFilter("autocreateconfig",QCP.equals,ErCommonUtils.getPk(dataEntity))
                });
            }
        }
    }

    // 根据配置的控制策略构建对应的使用组织过滤条件
    private QFilter getOrgFilter(DynamicObject dataEntity) {

        // Strategies 1 and 2 use the assigned organisations plus the creating org; strategy 6 uses
        // the creating org's subordinate organisations; strategy 7 uses the creating org alone.
        QFilter orgfilter = null;

        long id = dataEntity.getLong("id");
        String ctrlStrategy = dataEntity.getString("ctrlstrategy");
        Long createOrgPk = ErCommonUtils.getPk(dataEntity.get("createorg"));

        /*

         1属于指定组织
         2.不属于指定组织
         6.本级组织及下级
         7.仅限创建者所在组织
         */

        if ("1".equals(ctrlStrategy) || "2".equals(ctrlStrategy)){
            //查询出所有生效的组织id，解析出对应id记录
            AssignQueryService service = new AssignQueryService("er_tripreim_autocreate");
            try {
                // The keys of the assignment result are the organisation ids. If the config is
                // assigned to orgs 101 and 102 and created by 100, the filter becomes company in
                // {100, 101, 102}. Any exception is rethrown unchecked, which ends the whole
                // operation.
                Set<Long> keySet = service.assignQueryByData("er_tripreim_autocreate", Collections.singletonList(id), createOrgPk, ctrlStrategy).keySet();
                Set<Long> orgIds = new HashSet<>(keySet);
                orgIds.add(createOrgPk);
                orgfilter = new QFilter("company", QCP.in, orgIds);
                System.out.println();
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }else if ("6".equals(ctrlStrategy)){//本级、下级组织
            // Subordinates are looked up starting from the creating org alone.
            List<Long> orgIds = OrgServiceHelper.getAllSubordinateOrgs("01",Lists.newArrayList(createOrgPk),true);
            orgfilter = new QFilter("company", QCP.in, orgIds);
        }else if ("7".equals(ctrlStrategy)){//仅限创建者所在组织
            orgfilter = new QFilter("company", QCP.equals, createOrgPk);
        }

        return orgfilter;
    }

    /**
     * 根据报销日志保留天数筛选开始时间
     */
    private QFilter getTimeFilter(){
        // With a log retention of 30 days, the window starts at midnight 30 days before today, and
        // only requests whose renddate is on or after that moment qualify.
        int saveLogDays = AutoCreateTripReimUtils.getSaveLogDays();
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        cal.add(Calendar.DATE,-saveLogDays);
        cal.set(Calendar.HOUR_OF_DAY,0);
        cal.set(Calendar.MINUTE,0);
        cal.set(Calendar.SECOND,0);
        cal.set(Calendar.MILLISECOND,0);
        return new QFilter("renddate", QCP.large_equals, cal.getTime());
    }

}
