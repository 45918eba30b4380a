/*
 * Carries out a manual payment on expense bills of several types. A validator first rejects any
 * bill whose cash amount is not positive or whose status is already G. Inside the transaction,
 * beginOperationTransaction copies that cash amount into the bill's paid, balance and unpaid
 * fields, marks every account entry as fully received, and stores the bill's prior status in an
 * er_manualpay record. endOperationTransaction then runs the wbsourcebill operation for
 * contract-related bill types, and afterExecuteOperationTransaction sends a message afterwards.
 * getEncashedAmount chooses the cash-amount field by bill type and is shared by the validator and
 * the transaction step.
 */
package kd.fi.er.opplugin.web;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.message.ErMessageServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.trip.dailybiz.TripReimWriteBackOrderUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.OperateUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.ErBillStatusEnum;

/**
 * 手动付款操作插件
 */
public class ManualPayOp extends AbstractOperationServicePlugIn {

    /**
     * Used only by endOperationTransaction to log the outcome of the wbsourcebill write-backs.
     */
    private static Log logger = LogFactory.getLog(ManualPayOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Field loading is delegated to OperateUtils with the bill type and operation metadata,
        // because the later hooks read and write many fields, entries and properties such as
        // balanceamount and head_paydate.
        OperateUtils.addAllFields(e, billEntityType, operateMeta);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        // Both checks run for every bill, so one bill can get two error messages. A bill type that
        // getEncashedAmount does not support throws KDBizException here instead of adding a
        // message.
        e.addValidator(new AbstractValidator() {

            @Override
            public void validate() {

                for (ExtendedDataEntity entity : this.getDataEntities()) {

                    DynamicObject dobj = entity.getDataEntity();

                    BigDecimal encashedAmount = getEncashedAmount(dobj);

                    //付现金额不大于0时，阻止手动付款
                    if (BigDecimal.ZERO.compareTo(encashedAmount) >= 0) {
                        // compareTo returning 0 or more means the amount is zero or negative, so 0
                        // and -50 are rejected while 0.01 passes.
                        addErrorMessage(entity, ResManager.loadKDString("付现金额大于0才能手动付款。", "ManualPayOp_0", "fi-er-opplugin", new Object[0]));
                    }

                    String billstatus = dobj.getString("billstatus");
                    // 已付款的单据，不允许重复手动付款
                    if(ErBillStatusEnum.G.name().equals(billstatus)){
                        addErrorMessage(entity, ResManager.loadKDString("已付款的单据不允许重复手动付款。", "ManualPayOp_1", "fi-er-opplugin", new Object[0]));
                    }
                }
            }
        });
    }

    @Override
    public void afterExecuteOperationTransaction(final AfterOperationArgs e) {

        DynamicObject[] billDyObjArray = e.getDataEntities();

        // An empty batch returns early because the entity number below is taken from the first
        // bill.
        if (billDyObjArray == null || billDyObjArray.length <= 0) {
            return;
        }

        // The first bill's type name stands for the whole batch, so one entity number is passed to
        // the message helper.
        String entityNumber = billDyObjArray[0].getDynamicObjectType().getName();

        // Sends the notification for the applier field using the er_cas_pay key.
        ErMessageServiceHelper.sendMessage(billDyObjArray, entityNumber, "applier", "er_cas_pay");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);

    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // Runs inside the transaction, after beginOperationTransaction has set the amounts and
        // statuses.
        DynamicObject[] billDyObjArray = e.getDataEntities();
        // 对公单据手动付款成功后，反写合同台账
        String entityNumber = billDyObjArray[0].getDynamicObjectType().getName();

        // Only prepayment, public reimbursement, apply-pay and daily loan bills take part in the
        // write-back.
        if(ErEntityTypeUtils.isPrePayBill(entityNumber) || ErEntityTypeUtils.isPublicReimburseBill(entityNumber) || ErEntityTypeUtils.isApplyPayBill(entityNumber) || ErEntityTypeUtils.isDailyLoanBill(entityNumber)){
            OperateOption option = OperateOption.create();
            Object[] pKids = Arrays.stream(billDyObjArray).map(v -> v.getPkValue()).toArray(Object[]::new);
            // Runs wbsourcebill on the same bills, with default options, by primary key.
            OperationResult operationResult = OperationServiceHelper.executeOperate("wbsourcebill", entityNumber, pKids, option);
            Set<Object> recsrcbillid = new HashSet<>();
            // The source-bill step runs only for apply-pay bills whose first write-back succeeded.
            if (operationResult.isSuccess() && ErEntityTypeUtils.isApplyPayBill(entityNumber)){
                // 费用申请单手动付款，需要判定收款单据是否是关联公单生成的
                Arrays.stream(billDyObjArray).forEach(data -> {
                    DynamicObjectCollection accountentry = data.getDynamicObjectCollection("accountentry");
                    // Collecting into a set drops duplicate recsrcbillid values across entries and
                    // bills.
                    recsrcbillid.addAll((Collection<? extends Object>) accountentry.stream().map(v -> v.get("recsrcbillid")).collect(Collectors.toSet()));
                });

                // Filters the collected ids down to those that exist as public reimbursement
                // bills. Ids of any other source type drop out here.
                DynamicObjectCollection pubColl = QueryServiceHelper.query("er_publicreimbursebill", "id", new QFilter[]{new QFilter("id", "in", recsrcbillid)});
                if(pubColl.size()>0){
                    // 对来源对公报销单反写费用合同台账
                    Object[] pubids = pubColl.stream().map(v -> v.get("id")).toArray(Object[]::new);
                    OperateOption operateOption = OperateOption.create();
                    // This reuses operationResult, so from here on it holds the result of the
                    // second write-back.
                    operationResult = OperationServiceHelper.executeOperate("wbsourcebill", "er_publicreimbursebill", pubids, operateOption);
                    if(operationResult.isSuccess()){// 反写合同台账
                        logger.info("手动付款,对公报销单反写合同台账成功！");
                    }else{
                        ValidateResultCollection validateResult =  operationResult.getValidateResult();
                        logger.info("手动付款,对公报销单反写费用合同台账失败,原因:"+validateResult.getMessage());
                    }
                }

                logger.info("手动付款,反写合同成功!");
            }else{
                // Reached when the first write-back did not succeed or when the bills are not
                // apply-pay bills.
                ValidateResultCollection validateResult =  operationResult.getValidateResult();
                logger.info("手动付款失败,原因:"+validateResult.getMessage());
            }
        }

    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        for (DynamicObject elem : e.getDataEntities()) {
            BigDecimal encashamount = getEncashedAmount(elem);
            String formid = elem.getDataEntityType().getName();

            // 付款金额 【payamount】
            if(tripBill(formid) || ErEntityTypeUtils.isDailyLoanBill(formid) || ErEntityTypeUtils.isPrePayBill(formid) || ErEntityTypeUtils.isApplyPayBill(formid)) {
                // Daily and public reimbursement bills already use payamount as their cash amount,
                // so it is overwritten only for the other types. For example, a daily loan bill
                // with approveamount 800 gets payamount 800.
                elem.set("payamount",encashamount);
            }

            // 已付款/【payedamount】
            if(ErEntityTypeUtils.isDailyReimburseBill(formid) || ErEntityTypeUtils.isPublicReimburseBill(formid)){
                // Daily and public reimbursement bills record the cash amount as paid. Other types
                // copy it into balanceamount, but only where the containsKey check finds that
                // property on the bill type.
                elem.set("payedamount",encashamount);
            }else{
                DataEntityPropertyCollection properties=elem.getDynamicObjectType().getProperties();
                if(properties.containsKey("balanceamount")){
                    // 待摊金额/余额/【balanceamount】
                    elem.set("balanceamount",encashamount);
                }
            }

            // 未付款/【notpayamount】
            elem.set("notpayamount",0);

            // Each account entry becomes fully received in both currencies. For example,
            // orireceiveamount 200 gives oriaccbalamount 200, oriaccpayedamount 200 and
            // oriaccnotpayamount 0.
            DynamicObjectCollection accountEntry = elem.getDynamicObjectCollection("accountentry");
            for (DynamicObject accountItem : accountEntry) {
                // 原币应收金额/【orireceiveamount】
                BigDecimal oriReveiveAmount = accountItem.getBigDecimal("orireceiveamount");
                // 本位币应收金额/【receiveamount】
                BigDecimal receiveAmount = accountItem.getBigDecimal("receiveamount");

                //原币待收款金额
                accountItem.set("oriaccbalamount", oriReveiveAmount);
                //本位币待收款金额
                accountItem.set("accbalamount", receiveAmount);
                //原币不收款金额
                accountItem.set("oriaccnotpayamount", 0);
                //本位币不收款金额
                accountItem.set("accnotpayamount", 0);
                //原币已收款金额
                accountItem.set("oriaccpayedamount", oriReveiveAmount);
                //本位币已收款金额
                accountItem.set("accpayedamount", receiveAmount);
                // G is the status that the validator treats as already paid.
                accountItem.set("billstatusfield", ErBillStatusEnum.G.name());

            }

            // On trip request bills, each trip row's balance fields take the values of
            // triporiaccappamount and tripaccappamount.
            if(ErEntityTypeUtils.isTripReqBill(elem.getDynamicObjectType().getName())) {
                DynamicObjectCollection tripEntry = elem.getDynamicObjectCollection("tripentry");
                for (DynamicObject tripItem : tripEntry) {
                    tripItem.set("oriaccbalanceamount", tripItem.getBigDecimal("triporiaccappamount"));
                    tripItem.set("accbalanceamount", tripItem.getBigDecimal("tripaccappamount"));
                }
            }

            QFilter billNoFilter = new QFilter("billno","=", elem.getString("billno"));
            QFilter formIdFilter = new QFilter("formid","=",elem.getDynamicObjectType().getName());
            // Records are keyed by billno plus formid. If one exists, the first match is reused,
            // so repeating the operation updates that record rather than adding another.
            DynamicObject[] records =  BusinessDataServiceHelper.load("er_manualpay","statusbeforepay",new QFilter[]{billNoFilter,formIdFilter});
            DynamicObject record = null;

            if(records.length>0){
                record = records[0];
            }else {
                //添加进表单
                record = BusinessDataServiceHelper.newDynamicObject("er_manualpay");
                record.set("billno", elem.get("billno"));
                record.set("formid", elem.getDynamicObjectType().getName());
            }

            // The status is queried from stored data by billno rather than read from the in-memory
            // bill. If no row is found, statusbeforepay keeps whatever the record already held.
            DynamicObject dynamicObject = QueryServiceHelper.queryOne(elem.getDynamicObjectType().getName(),"billstatus",new QFilter[]{billNoFilter});
            if(null != dynamicObject){
                //保存原状态
                record.set("statusbeforepay",dynamicObject.get("billstatus"));
            }
            // Saved once per bill inside the loop, separately from the bill itself.
            SaveServiceHelper.save(new DynamicObject[] { record });

            // The pay date is stamped with the current time only when the bill type has
            // head_paydate and the queried status is E.
            if (elem.getDynamicObjectType().getProperty("head_paydate") != null) {
                if(null != dynamicObject && dynamicObject.getString("billstatus").equals(ErBillStatusEnum.E.name())){
                    Date  payDate = new Date();
                    elem.set("head_paydate", payDate);
                }

            }


            Long companyId = ErCommonUtils.getPk(elem.get("company"));
            // repaymentdate is recomputed only when the property exists, the company resolves to a
            // key, and the company's repayment-date parameter returns 1.
            if (elem.getDynamicObjectType().getProperty("repaymentdate") != null && companyId != null) {
                if (SystemParamterUtil.getRepaymentDateBase(companyId) == 1) {
                    elem.set("repaymentdate", CoreBaseBillServiceHelper.computeRepaymentDate(elem));
                }
            }
        }

        // Runs after all bills are updated. Every bill except a card-grid trip reimbursement
        // passes its type name, id and the code "C" to reimburseStatus.
        Arrays.stream(e.getDataEntities()).forEach(dynamicObject -> {
            if (!ErEntityTypeUtils.isCardGridTripReimburseBill(dynamicObject.getDynamicObjectType().getName())) {
                TripReimWriteBackOrderUtil.reimburseStatus(dynamicObject.getDataEntityType().getName(), dynamicObject.getLong("id"), "C");
            }
        });

    }

    //付现金额
    private BigDecimal getEncashedAmount(DynamicObject elem) {
        // Dispatches on bill type to the field holding the cash amount. For example, a trip
        // reimbursement returns encashamount and a prepayment returns approveamount.
        String formid = elem.getDynamicObjectType().getName();
        if (dailyBill(formid)) {
            //日常报销单、对公报销单 付款金额 payamount
            return elem.getBigDecimal("payamount");
        } else if (dailyLoanBill(formid)) {
            //申请付款、预付款单、日常借款单 审批金额 approveamount
            return elem.getBigDecimal("approveamount");
        } else if (tripBill(formid)) {
            //出差申请、差旅报销单 报销打款金额 encashamount
            return elem.getBigDecimal("encashamount");
        }
        String msg = ResManager.loadKDString("不支持的单据类型。", "ManualPayOp_2", "fi-er-opplugin", new Object[0]);
        // Any type outside the three groups stops the operation with this error, carrying the form
        // id.
        throw new KDBizException(new ErrorCode(msg, "%s"), formid);
    }

    private boolean dailyBill(String formid) {
        return ErEntityTypeUtils.isDailyReimburseBill(formid)
                || ErEntityTypeUtils.isPublicReimburseBill(formid);
    }

    private boolean dailyLoanBill(String formid) {
        return ErEntityTypeUtils.isDailyLoanBill(formid)
                || ErEntityTypeUtils.isPrePayBill(formid)
                || ErEntityTypeUtils.isApplyPayBill(formid);
    }

    /**
     * Includes card-grid trip reimbursements, so they also read encashamount and get payamount
     * set.
     */
    private boolean tripBill(String formid) {
        return ErEntityTypeUtils.isTripReqBill(formid)
                || ErEntityTypeUtils.isTripReimburseBill(formid)
                || ErEntityTypeUtils.isCardGridTripReimburseBill(formid);
    }
}
