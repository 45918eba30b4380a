/*
 * After a trip reimbursement auto-creation config is saved, recomputes the scheduled push time of
 * that config's unsuccessful log records. For each config it loads the logs whose stored push
 * setting differs from the config's pushtime, moves each log's push time to its trip end date plus
 * that many days at midnight, and saves the changed logs.
 */
package kd.fi.er.opplugin.web;

import java.util.Calendar;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.OperateUtils;

/**
 * @title: 差旅费用报销生成配置,操作事务插件
 * @description: 差旅费用报销生成配置,操作事务插件
 */
public class TripReimAutoCreateConfigOp extends AbstractOperationServicePlugIn {

    private static Log logger = LogFactory.getLog(TripReimAutoCreateConfigOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Every field of the bill entity is requested, so pushtime and the primary key are
        // available after the transaction.
        OperateUtils.addAllFields(e, billEntityType, operateMeta);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        for(DynamicObject dataEntity : e.getDataEntities()){
            // Each config is handled in its own try block, so a failure is logged and the loop
            // continues with the next config.
            try{
                Long id = ErCommonUtils.getPk(dataEntity);
                int pushTime = dataEntity.getInt("pushtime");

                // Logs are matched by config id, and also need a pushtimeconfig different from the
                // current value and an issuccess flag of '0'. Logs already recomputed for this
                // value are therefore skipped.
                QFilter idFilter = new QFilter("autocreateconfig", QCP.equals, id);
                //不成功的记录才需要处理，成功的无需处理
                QFilter filter = new QFilter("pushtimeconfig", QCP.not_equals, pushTime).and(new QFilter("issuccess", QCP.equals, '0'));
                //根据差旅的结束日期、推送时长配置、成功、失败标志更新
                DynamicObject[] load = BusinessDataServiceHelper.load("er_autocreate_reim_log", "id,renddate,pushtime,fpushtimeconfig,createdate,modifydate,pushtimeconfig", new QFilter[]{idFilter,filter});
                for(DynamicObject logBill : load){
                    // The push time is the end date plus pushTime days, truncated to midnight; an
                    // end date of day D at 14:30 with pushTime 3 gives day D+3 at 00:00:00.000.
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(logBill.getDate("renddate"));
                    cal.add(Calendar.DATE,pushTime);
                    cal.set(Calendar.HOUR_OF_DAY,0);
                    cal.set(Calendar.MINUTE,0);
                    cal.set(Calendar.SECOND,0);
                    cal.set(Calendar.MILLISECOND,0);
                    logBill.set("pushtime",cal.getTime());
                    // Storing the value that was applied makes the logs match the config, so the
                    // next run leaves them alone unless pushtime changes again.
                    logBill.set("pushtimeconfig",pushTime);
                }

                // The save call is made only when at least one log matched.
                if(load.length>0){
                    SaveServiceHelper.save(load);
                }
            }catch(Exception ex){
                logger.error(ex.getMessage(), ex);
            }
        }
    }
}
