package kd.fi.er.opplugin.web;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.er.business.servicehelper.operation.ErOperationServiceHelper;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.common.ErBillStatusEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * 单据审核通过后释放相应的预算
 * 对符合关闭条件的源单调用释放预算操作
 *
 */
public class InvokeCloseUpStreamBillOP extends AbstractOperationServicePlugIn {

    private static Log logger = LogFactory.getLog(InvokeCloseUpStreamBillOP.class);

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        //没有单据时直接返回
        if (dataEntities.length <= 0){
            return;
        }
        // The first bill's entity type stands for the whole batch. Contract bills continue only
        // when the first bill's detailtype is biztype_stopbill; any other contract bill batch
        // releases nothing here.
        String entityName =  dataEntities[0].getDataEntityType().getName();
        if(ErEntityTypeUtils.isContractBill(entityName)
                && !"biztype_stopbill".equals(dataEntities[0].getString("detailtype"))){
            return;
        }
        //批量收集单据id
        List<Long> idList = new ArrayList<>();
        // Each pk value is converted to Long through its string form, because the tracker lookup
        // takes a Long array.
        Arrays.asList(dataEntities).stream().forEach(
                entity -> idList.add(Long.valueOf(String.valueOf(entity.getPkValue()))));
        //查找源单
        Map<String,HashSet<Long>> soruceBillIds = BFTrackerServiceHelper.findSourceBills(entityName,idList.toArray(new Long[idList.size()]));
        logger.info("审核通过后释放预算开始>>>>>>>>>>>>>>>>>soruceBillIds:"+soruceBillIds);

        //根据源单ID查询源单实体对象
        for (Map.Entry<String, HashSet<Long>> entry :
                soruceBillIds.entrySet()) {
            String entryKey = entry.getKey();
            // Source bills of the pmbs_contractpayitem entity are skipped whatever their status.
            if (StringUtils.equalsIgnoreCase(entryKey,"pmbs_contractpayitem")) {
                continue;
            }
            QFilter[] qFilters = new QFilter[]{new QFilter("id","in",entry.getValue())};
            // Only id, billno and billstatus are loaded, which covers the fields isCloseSourceBill
            // reads plus the primary key.
            DynamicObject[] soruceBillArray = BusinessDataServiceHelper.load(entryKey,
                    "id,billno,billstatus",qFilters);
            List<DynamicObject> sourceBillCloseList = Arrays.asList(soruceBillArray).stream().filter(
                    sourceBill->isCloseSourceBill(sourceBill)).collect(Collectors.toList());
            // When no source bill of this entity qualifies, the entity is logged and skipped, so
            // releasebudget is never called with an empty array.
            if (sourceBillCloseList.size() <= 0){
                logger.info("单据实体编号为->"+entry.getValue()+"id为->"+
                        SerializationUtils.toJsonString(Arrays.asList(soruceBillArray))+"单据实例都不符合关闭的条件！");
                continue;
            }
            //执行对应单据释放预算操作
            try {
                logger.info("审核通过后释放预算>>>>>>>>>>>>>>>>>releasebudget>>>>调用");
                // One call covers all qualifying bills of this source entity. An unsuccessful
                // result is only logged, and a caught KDBizException is also only logged, so
                // neither stops the loop over the remaining source entities.
                OperationResult result = ErOperationServiceHelper.execOperate("releasebudget",entryKey,sourceBillCloseList.toArray(
                        new DynamicObject[sourceBillCloseList.size()]), OperateOption.create());
                if(!result.isSuccess()) {
                    logger.info("单据后台释放预算操作->" + entryKey + SerializationUtils.toJsonString(sourceBillCloseList) + "失败->" + JSONObject.toJSONString(result.getAllErrorOrValidateInfo()));
                }
            } catch (KDBizException e1) {
                logger.info("单据后台释放预算操作->"+entryKey+SerializationUtils.toJsonString(sourceBillCloseList)+"异常->"+e1.getStackTraceMessage());
            }
        }
    }

    /**
     * This is an empty override, so nothing runs after the operation transaction in this plugin.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }

    /*
    * 验证源单已关闭且下游单据都不处于B、C状态
    * */
    private boolean isCloseSourceBill(DynamicObject sourceBill){
        // A source entity without a billstatus property can never qualify for release.
        if (!sourceBill.containsProperty("billstatus"))
        {
            return false;
        }
        boolean isClose = sourceBill.getString("billstatus").equals(ErBillStatusEnum.I.toString());
        Long pkid = Long.valueOf(String.valueOf(sourceBill.getPkValue()));
        String srcEntityNum = sourceBill.getDataEntityType().getName();
        Map<String,HashSet<Long>> targetBillIds = BFTrackerServiceHelper.findTargetBills(srcEntityNum,new Long[]{pkid});
        for (Map.Entry<String, HashSet<Long>> entry :
                targetBillIds.entrySet()){
            String targetEntityNum = entry.getKey();
            if (targetEntityNum!=null && targetEntityNum.startsWith("er")){
                Set<Long> oneBillTargetIds = entry.getValue();
                QFilter[] qFilters = new QFilter[]{new QFilter("id","in",oneBillTargetIds)};
                DynamicObjectCollection collection = QueryServiceHelper.query(targetEntityNum,"id,billstatus",qFilters);
                // If the source bill is not in I, isClose is already false, so the first er target
                // entity returns false. With no er targets, the result is the status-I check
                // alone.
                isClose = isClose && isNotInStreamBAndC(collection.toArray(new DynamicObject[0]));
                if (!isClose){
                    return false;
                }
            }
        }
        return isClose;
    }
    private boolean isNotInStreamBAndC(DynamicObject[] targetBillArray){
        for (DynamicObject targetBill :
                targetBillArray) {
            // A single bill in B or C fails the whole set, and an empty array passes.
            String billStatus = targetBill.getString("billstatus");
            if(ErBillStatusEnum.B.toString().equals(billStatus) || ErBillStatusEnum.C.toString().equals(billStatus)) {
                return false;
            }
        }
        return true;
    }
}
