/*
 * Submit plugin for trip request approval. It loads the trip, loan and account fields and adds one
 * validator. Inside the transaction, it marks every trip row of each bill with status "E". For
 * bills flagged as loans, it also resets each row's claimable balances in both currencies to the
 * approved claim amounts and logs them. After the transaction, it checks the company parameter
 * "tripreqbillsyncyzj" for each bill and publishes the bill number to a message queue topic when
 * the value is "1".
 */
package kd.fi.er.opplugin.web;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.messagepublish.ErMessagePublisher;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.validator.TripReqApproveSubmitValidator;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

@SdkDeprecated
public class TripReqApproveSubmitOp extends AbstractOperationServicePlugIn {

    /**
     * Used only for the balance log written inside the transaction.
     */
    private static Log logger = LogFactory.getLog(TripReqApproveSubmitOp.class);

    /**
     * Names the header, trip-row and account-row fields loaded for this operation, including the
     * claim and balance amounts the transaction step reads and writes.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("formid");
        fieldKeys.add("isloan");
        fieldKeys.add("notpayamount");
        fieldKeys.add("loanamount");
        fieldKeys.add("plandays");
        fieldKeys.add("createtime");
        fieldKeys.add("balanceamount");
        fieldKeys.add("payamount");
        fieldKeys.add("usedamount");
        fieldKeys.add("modifytime");
        fieldKeys.add("approveamount");
        fieldKeys.add("sourcebillid");
        fieldKeys.add("tel");
        fieldKeys.add("repaymentdate");
        fieldKeys.add("triptype");
        fieldKeys.add("creator");
        fieldKeys.add("company");
        fieldKeys.add("costdept");
        fieldKeys.add("costcompany");
        fieldKeys.add("rfirstto");
        fieldKeys.add("rfirstenddate");
        fieldKeys.add("encashamount");
        fieldKeys.add("applier");
        fieldKeys.add("bizdate");
        fieldKeys.add("from");
        fieldKeys.add("vehicle");
        fieldKeys.add("to");
        fieldKeys.add("startdate");
        fieldKeys.add("enddate");
        fieldKeys.add("rstartdate");
        fieldKeys.add("renddate");
        fieldKeys.add("rvehicle");
        fieldKeys.add("rfrom");
        fieldKeys.add("rto");
        fieldKeys.add("amount");
        fieldKeys.add("tripcurrency");
        fieldKeys.add("triporiamount");
        fieldKeys.add("tripexchangerate");
        fieldKeys.add("tripamount");

        // Source values copied into the balance fields below when the bill is a loan.
        fieldKeys.add("triporiaccappamount");// 申领金额原币
        fieldKeys.add("tripaccappamount");// 申领金额本位币
        fieldKeys.add("oriaccbalanceamount");// 可申领余额原币
        fieldKeys.add("accbalanceamount");// 可申领余额本位币
        fieldKeys.add("oriaccbalanceamount");
        fieldKeys.add("accbalanceamount");
        fieldKeys.add("tripentrystatus");// 明细状态
        fieldKeys.add("tripexpenseitem");

        // Loads the entryentity and accountentry collections alongside the account-row fields
        // listed after them.
        fieldKeys.add("entryentity");
        fieldKeys.add("accountentry");
        fieldKeys.add("receiveamount");// 申请金额
        fieldKeys.add("entryrepaydate");// 还款日期
        fieldKeys.add("orireceiveamount");// 申请金额原币
        fieldKeys.add("accexchangerate");// 申请汇率
        fieldKeys.add("payeraccount02");// 付款人账号
        fieldKeys.add("accountcurrency");// 申请币别
        fieldKeys.add("payer");// 付款人
        fieldKeys.add("paymode");// 付款方式
        fieldKeys.add("payerbank");// 付款银行
        fieldKeys.add("payeraccount");// 付款账号
        fieldKeys.add("payerdeptid");
        fieldKeys.add("payercompid");

    }

    /**
     * Appends the validator directly to the list the event holds.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        List<AbstractValidator> validators = e.getValidators();
        validators.add(new TripReqApproveSubmitValidator());
    }

    /**
     * Runs inside the operation transaction after the superclass step, so the status and balance
     * changes are saved with the bill.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        for (DynamicObject tripreqbill : e.getDataEntities()) {
            DynamicObjectCollection tripenrtys = tripreqbill.getDynamicObjectCollection("tripentry");
            // Read once per bill; the value applies to every trip row of that bill.
            boolean isLoan = tripreqbill.getBoolean("isloan");
            for (DynamicObject tripenrty : tripenrtys) {
                // Every trip row gets status "E", whether or not the bill is a loan.
                tripenrty.set("tripentrystatus", "E");
                // 反写可申请金额(原币和本位币)
                if (isLoan) {
                    // The balance is set to the approved claim amount. Example: a
                    // triporiaccappamount of 500 gives an oriaccbalanceamount of 500, and likewise
                    // for the local-currency pair.
                    tripenrty.set("oriaccbalanceamount", tripenrty.get("triporiaccappamount"));
                    tripenrty.set("accbalanceamount", tripenrty.get("tripaccappamount"));
                    tripenrty.set("oriaccbalanceamount", tripenrty.get("triporiaccappamount"));
                    tripenrty.set("accbalanceamount", tripenrty.get("tripaccappamount"));
                    // The message format is loaded through ResManager with four positional
                    // placeholders. The values are read after assignment, so each logged balance
                    // equals its approved amount.
                    logger.info(String.format(ResManager.loadKDString("核定金额原币:%1$s, 可用金额原币:%2$s, 核定金额本位币:%3$s, 可用金额本位币:%4$s",
                        "TripReqApproveSubmitOp_3", "fi-er-opplugin", new Object[0]),
                        tripenrty.get("triporiaccappamount"), tripenrty.get("oriaccbalanceamount"),
                        tripenrty.get("tripaccappamount"), tripenrty.get("accbalanceamount")));
                }
            }
        }
    }
    
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // A new message map is built for each bill, so no bill number carries over to the next
        // bill.
        for (DynamicObject dynamicObject : e.getDataEntities()) {
            Map<String, Object> sendMsg = new HashMap<>(); 
            // The parameter is looked up per bill through its company's primary key and cast to
            // String.
            String syncReqbillToYZJParam = (String)ErCommonUtils.getEMParameter(ErCommonUtils.getPk(dynamicObject.getDynamicObject("company")),
                "tripreqbillsyncyzj");
            // StringUtils.equals returns false on null, so a missing parameter sends no message.
            if (StringUtils.equals(syncReqbillToYZJParam, "1")) {
                sendMsg.put("billNo", dynamicObject.getString("billno"));
                // The payload holds only billNo and goes to the "fi" queue under the fixed topic
                // name.
                ErMessagePublisher.publishMessageToMq("fi", "fi.er.tripreqbill.audit.synctoyzj", sendMsg);
            }
        }
    }
}
