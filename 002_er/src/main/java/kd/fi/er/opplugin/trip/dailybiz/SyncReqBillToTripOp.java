/*
 * Pushes expense and trip bills to the trip (商旅) service once an operation's transaction has
 * finished, choosing what to send from the bill entity name and the operation key. initialize
 * captures both values into fields that every later switch reads, so it must run first; a switch
 * on a null String throws NullPointerException. onPreparePropertys loads the fields the push logic
 * reads, and onAddValidators attaches order-check validators for some bill and operation pairs.
 * afterExecuteOperationTransaction dispatches each bill to a TripCommonUtil push with an approve
 * type and a status code. Daily apply and public reimburse bills are pushed on a background
 * thread; all other pushes run inline.
 */
package kd.fi.er.opplugin.trip.dailybiz;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.InitOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.businessutil.TripReqInterUtil;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.validator.trip.dailybiz.DailyApplyCheckOrderValidator;
import kd.fi.er.validator.trip.dailybiz.TripReimburseCheckOrderValidator;
import kd.fi.er.validator.trip.dailybiz.TripReqCheckOrderValidator;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 日常业务同步商旅服务
 */
@SdkDeprecated
public class SyncReqBillToTripOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(SyncReqBillToTripOp.class);

    /**
     * 业务单据编号
     */
    private String entityNumber;

    /**
     * 业务操作key
     */
    private String operateKey;

    /**
     * 初始化操作
     */
    @Override
    public void initialize(InitOperationArgs e) {
        super.initialize(e);
        BillEntityType mainType = null;

        // billEntityType is inherited from the plugin base class; only a BillEntityType yields a
        // name, otherwise entityNumber stays null.
        IDataEntityType entityType = billEntityType;
        if (entityType instanceof BillEntityType) {
            mainType = (BillEntityType) entityType;
        }
        if (mainType != null) {
            entityNumber = mainType.getName();
        }
        // The operation metadata map carries the operation key under "key", e.g. "audit" or
        // "unsubmit"; without that entry operateKey stays null.
        Map<String, Object> opParameter = operateMeta;
        if (null != opParameter && null != opParameter.get("key")) {
            operateKey = (String) opParameter.get("key");
        }

        logger.info("商旅集成,申请单同步," + "业务单据是:" + entityNumber + ",业务操作是:" + operateKey);
    }

    /**
     * 准备数据
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        // Adding keys here makes the framework load these properties with the bills, so later
        // reads such as isloan and applier in handleReqBillSync find them on the data entities.
        List<String> fieldKeys = e.getFieldKeys();
        // Entity names not listed here add no extra fields, including er_publicreimbursebill,
        // whose push only needs the primary key.
        switch (entityNumber) {
            case "er_tripreqbill":
            case "er_tripreqbill_inter":
                fieldKeys.add("applier");//申请人
                fieldKeys.add("billno");//单据编号
                fieldKeys.add("isloan");//是否借款单
                fieldKeys.add("ischange");//是否变更单
                fieldKeys.add("company");//申请人公司
                fieldKeys.add("biztype");//业务类型
                break;
            case "er_tripreimbursebill":
            case "er_tripreimburse_cardgrid":
                fieldKeys.add("tripentry");//出差行数据
                fieldKeys.add("entryentity");//报销明细
                fieldKeys.add("ordernum");//订单号
                break;
            case "er_dailyvehiclebill":
                fieldKeys.add("applier");//申请人
                fieldKeys.add("billno");//单据编号
                fieldKeys.add("company");//申请人公司
                break;
            case "er_dailyapplybill":
                fieldKeys.add("billno");//单据编号
                fieldKeys.add("reimbursetype");//报销方式
                fieldKeys.add("company");//申请人公司
                break;
            default:
                break;
        }
    }

    /**
     * 添加校验器。
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Only the listed entity and operation pairs get a validator; any other combination runs
        // with the validators already present.
        List<AbstractValidator> validators = e.getValidators();
        switch (entityNumber) {
            case "er_tripreqbill":
            case "er_tripreqbill_inter":
                // These operations undo or change a request that may already have trip orders, so
                // TripReqCheckOrderValidator is attached to check orders first.
                switch (operateKey) {
                    case "unaudit"://反审核
                    case "closebill"://关闭单据
                    case "invalidbtn"://作废
                    case "unsubmit"://撤销
                    case "noapproval"://审批中退回
                    case "tripchange"://出差变更
                        validators.add(new TripReqCheckOrderValidator());
                        break;
                    default:
                        break;
                }
                break;
            case "er_tripreimbursebill":
            case "er_tripreimburse_cardgrid":
                switch (operateKey) {
                    case "submit"://提交
                        validators.add(new TripReimburseCheckOrderValidator());
                        break;
                    default:
                        break;
                }
                break;
            case "er_dailyapplybill":
                switch (operateKey) {
                    case "unaudit"://反审核
                        validators.add(new DailyApplyCheckOrderValidator());
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * 事务提交后，消息推送
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);

        // For request bills, submit and unsubmit use approve type "checkIsVip" while the
        // approval-stage operations use "alreadyApproved"; status "1" marks forward actions and
        // "2" reversing ones. Example: unaudit on er_tripreqbill calls handleReqBillSync(e,
        // "alreadyApproved", "2", "unaudit").
        switch (entityNumber) {
            case "er_tripreqbill":
            case "er_tripreqbill_inter":
                switch (operateKey) {
                    case "submit"://提交
                        handleReqBillSync(e, "checkIsVip", "1",operateKey);
                        break;
                    case "unsubmit"://撤回
                        handleReqBillSync(e, "checkIsVip", "2",operateKey);
                        break;
                    case "triprevoke"://撤回变更
                    case "audit"://审核
                        handleReqBillSync(e, "alreadyApproved", "1",operateKey);
                        break;
                    case "unaudit"://反审核
                    case "closebill"://关闭单据
                    case "invalidbtn"://作废
                    case "tripchange"://出差变更
                    case "noapproval"://审批退回
                        handleReqBillSync(e, "alreadyApproved", "2",operateKey);
                        break;
                    default:
                        break;
                }
                // Returning here keeps request bills out of the vehicle loop after the switch;
                // only er_dailyvehiclebill breaks out to reach it.
                return;
            case "er_tripreimbursebill":
            case "er_tripreimburse_cardgrid":
                switch (operateKey) {
                    case "submit"://提交
                        // Reimburse bills send status "2" on submit and "3" for each of the four
                        // reversing operations; other keys send nothing.
                        handleReburseBillSync(e, "2");
                        break;
                    case "unsubmit"://撤销
                    case "invalidbtn"://作废
                    case "noapproval"://审核退回
                    case "unaudit"://反审核
                        handleReburseBillSync(e, "3");
                        break;
                    default:
                        break;
                }
                return;
            case "er_dailyvehiclebill":
                // break rather than return, so control falls through to the vehicle-bill loop
                // below the switch.
                break;
            case "er_dailyapplybill":
                // One background task is queued per bill; the current RequestContext is passed to
                // ThreadService so the task runs under the same request context, and this method
                // returns without waiting.
                for (DynamicObject dynamicObject : e.getDataEntities()) {
                    switch (operateKey) {
                        case "audit"://审核
                            ThreadService.execute(new Runnable() {
                                @Override
                                public void run() {
                                    // The trace id is logged inside the task so the asynchronous
                                    // push can be matched to the request that queued it.
                                    logger.info("商旅异步执行traceid:{}", RequestContext.get().getTraceId());
                                    // Audit sends status "1"; the anonymous class reads the loop's
                                    // dynamicObject and the operateKey field.
                                    TripCommonUtil.pushDailyApplBill("er_dailyapplybill", (Long) dynamicObject.getPkValue(), operateKey, "1");
                                }
                            }, TaskType.ER_TRIP_TASK, RequestContext.get());
                            break;
                        case "closebill":
                        case "unaudit"://反审核
                            ThreadService.execute(new Runnable() {
                                @Override
                                public void run() {
                                    logger.info("商旅异步执行traceid:{}", RequestContext.get().getTraceId());
                                    // closebill and unaudit both send status "2" for daily apply
                                    // bills.
                                    TripCommonUtil.pushDailyApplBill("er_dailyapplybill", (Long) dynamicObject.getPkValue(), operateKey, "2");
                                }
                            }, TaskType.ER_TRIP_TASK, RequestContext.get());
                            break;
                        default:
                            break;
                    }
                }
                return;
            case "er_publicreimbursebill":
                // Public reimburse bills reuse the daily apply push, but with other codes: audit
                // sends "2" and unaudit sends "3".
                for (DynamicObject dynamicObject : e.getDataEntities()) {
                    switch (operateKey) {
                        case "audit"://审核
                            ThreadService.execute(new Runnable() {
                                @Override
                                public void run() {
                                    logger.info("商旅异步执行traceid:{}", RequestContext.get().getTraceId());
                                    TripCommonUtil.pushDailyApplBill("er_publicreimbursebill", (Long) dynamicObject.getPkValue(), operateKey, "2");
                                }
                            }, TaskType.ER_TRIP_TASK, RequestContext.get());
                            break;
                        case "unaudit"://反审核
                            ThreadService.execute(new Runnable() {
                                @Override
                                public void run() {
                                    logger.info("商旅异步执行traceid:{}", RequestContext.get().getTraceId());
                                    TripCommonUtil.pushDailyApplBill("er_publicreimbursebill", (Long) dynamicObject.getPkValue(), operateKey, "3");
                                }
                            }, TaskType.ER_TRIP_TASK, RequestContext.get());
                            break;
                        default:
                            break;
                    }
                }
                return;
            default:
                // Any other entity name pushes nothing.
                return;
        }

        //处理用车单
        for (DynamicObject dynamicObject : e.getDataEntities()) {
            switch (operateKey) {
                case "submit"://提交
                case "audit"://审核
                    TripCommonUtil.pushDailyVehicleBillToMQ("er_dailyvehiclebill", (Long) dynamicObject.getPkValue(), operateKey, "1");
                    break;
                case "unsubmit"://撤销
                case "noapproval"://审核退回
                    TripCommonUtil.pushDailyVehicleBillToMQ("er_dailyvehiclebill", (Long) dynamicObject.getPkValue(), operateKey, "2");
                    break;
            }
        }
    }

    /**
     * Pushes each bill unless a filter skips it: an inter-type request whose business type does
     * not match "1", a loan bill, or, on audit only, a bill whose applier is on the no-approval
     * whitelist.
     */
    private void handleReqBillSync(AfterOperationArgs e, String approveType, String syncStatus,String operateKey) {
        for (DynamicObject dynamicObject : e.getDataEntities()) {

            //申请单中间表只同步匹配业务类型的单据
            if(ErEntityTypeUtils.isTripReqBillInter(dynamicObject.getDynamicObjectType().getName())){
                if(!TripReqInterUtil.matchTripReqBiztype(dynamicObject, "1")) {
                    continue;
                }
            }

            //出差借款单不同步
            if (dynamicObject.getBoolean("isloan")) {
                logger.info("商旅集成,出差申请单同步," + "同步的单据为出差借款单");
                continue;
            }
            //审核时，免审批白名单中的申请人不同步
            if ("er_tripreqbill".equalsIgnoreCase(entityNumber)||"er_tripreqbill_inter".equalsIgnoreCase(entityNumber)) {
                // this.operateKey and the operateKey parameter hold the same value here, because
                // every caller passes the field.
                if("audit".equalsIgnoreCase(this.operateKey)) {
                    // applier is also a field loaded by onPreparePropertys; its primary key is the
                    // user id checked against whitelist type "1".
                    DynamicObject userObject = dynamicObject.getDynamicObject("applier");
                    Long userId = (Long) userObject.getPkValue();
                    Boolean isNoApprova = CommonServiceHelper.noApprovaWhiteList(userId, "1");
                    if (isNoApprova) {
                        //标识为不同步单据给商旅
                        continue;
                    }
                }
            }
            // The entity name pushed is the operation's entityNumber, so er_tripreqbill_inter
            // bills are sent under that name.
            TripCommonUtil.pushReqbillToMQ(entityNumber, (Long) dynamicObject.getPkValue(), operateKey, approveType, syncStatus);
        }
    }

    private void handleDailyVehicleBillSync(AfterOperationArgs e, String syncStatus,String operateKey) {
        for (DynamicObject dynamicObject : e.getDataEntities()) {
            TripCommonUtil.pushDailyVehicleBillToMQ("er_dailyvehiclebill", (Long) dynamicObject.getPkValue(), operateKey, syncStatus);
        }
    }

    private void handleReburseBillSync(AfterOperationArgs e, String syncStatus) {
        for (DynamicObject dynamicObject : e.getDataEntities()) {
            // Uses each bill's own data entity type name rather than entityNumber, always approve
            // type "alreadyApproved", and the operateKey field.
            TripCommonUtil.pushReqbillToMQ(dynamicObject.getDataEntityType().getName(), (Long) dynamicObject.getPkValue(), operateKey, "alreadyApproved", syncStatus);
        }
    }
}
