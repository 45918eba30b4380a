/*
 * Prepares and pre-processes a trip bill for an operation. onPreparePropertys appends the header,
 * trip-entry, invoice-to-expense mapping and shared invoice-entry field keys that the operation
 * must load. beforeExecuteOperationTransaction then runs on the loaded bills before the
 * transaction and passes each one through CommonServiceHelper.executeRedundancyField. The keys
 * listed here decide which properties the bills carry when they reach that helper and the later
 * operation steps, and the shared invoice-entry names come from InvoiceEntryfields rather than
 * being written out.
 */
package kd.fi.er.opplugin.web;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.common.field.invoiceentry.InvoiceEntryfields;
import kd.sdk.annotation.SdkDeprecated;

public class TripBaseSubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e){
        // Keys go onto the list the event hands out, so each add extends whatever the platform or
        // other plugins have already requested instead of replacing it.
        List<String> fieldKeys = e.getFieldKeys();
        //公共字段
        fieldKeys.add("sourcebillid");//来源单据
        fieldKeys.add("formid");
        fieldKeys.add("amount");
        fieldKeys.add("rstartdate");// 往返第一段起始日期
        fieldKeys.add("rfirstenddate");// 往返第一段结束日期
        fieldKeys.add("renddate");// 往返结束日期
        fieldKeys.add("rvehicle");// 往返交通方式
        fieldKeys.add("rfrom");// 往返第一段出发地
        fieldKeys.add("rto");// 往返第一段目的地
        fieldKeys.add("encashamount");// 申请现金（组织本位币）
        fieldKeys.add("notpayamount");// 申请金额（组织本位币） 对应不垫付费用
        fieldKeys.add("payamount");//申请垫付费用
        fieldKeys.add("company");// 申请单位
        fieldKeys.add("costcompany");// 费用承担单位
        fieldKeys.add("costdept"); // 申请部门
        fieldKeys.add("applier"); //申请人
        fieldKeys.add("applierpositionstr");// 申请人岗位
        fieldKeys.add("overdesc");//超标原因
        fieldKeys.add("approveamount");// 审批金额
        fieldKeys.add("balanceamount");// 差额(未用)
        fieldKeys.add("isloan");// 是否借款
        fieldKeys.add("tripamount");//申请金额
        fieldKeys.add("usedamount"); // 已用金额 （组织本位币）
        fieldKeys.add("createtime");
        fieldKeys.add("tel"); // 电话
        fieldKeys.add("creator");
        fieldKeys.add("triporiamount");
        fieldKeys.add("modifytime");
        fieldKeys.add("comment");

        fieldKeys.add("currency");
        fieldKeys.add("monthsettleamount");

        //2个行程
        fieldKeys.add("rfirstto");//往返第一天的目的地
        // The loan-check type and the partner accommodation standard type are requested beside the
        // second-route keys, though neither is a route field.
        fieldKeys.add("loanchecktype");
        fieldKeys.add("trippartneraccstdtype");

        //差旅费用
        fieldKeys.add("noinvoice");//无票
        fieldKeys.add("from");//出发地
        fieldKeys.add("vehicle");
        fieldKeys.add("to");//目的地
        fieldKeys.add("startdate");//开始日期
        fieldKeys.add("enddate");//结束日期
        fieldKeys.add("tripentryarea");
        fieldKeys.add("tripexpenseitem");//行程费用项目
        fieldKeys.add("tripcurrency");
        fieldKeys.add("traveler");
        fieldKeys.add("tripapporiamount");//申请金额(原币)
        fieldKeys.add("expenseitem");//费用项目
        fieldKeys.add("entryamount");//申请金额(本位币)
        fieldKeys.add("entrycurrency");//币别
        fieldKeys.add("orientryamount");//申请金额(原币)
        fieldKeys.add("daycount");//天数
        fieldKeys.add("caldaycount");//天数
        fieldKeys.add("notaxamount");//不含税金额(本位币)
        fieldKeys.add("taxrate");//税率
        fieldKeys.add("taxamount");//税金
        fieldKeys.add("exchangerate");//汇率
        fieldKeys.add("orientryappamount");//审核金额(原币)
        fieldKeys.add("entryappamount");//审核金额
        fieldKeys.add("expenseseatgrade");
        fieldKeys.add("tripstandardamount");//标准金额
        fieldKeys.add("invoiceno_entry");//发票号码
        fieldKeys.add("useroutstdctrl");
        fieldKeys.add("accsourceentryid");
        // The keys from accloanamount down to payer, and the oriaccnotpayamount/accnotpayamount
        // pair below, bring in the corporate-account figures and the payment settings that belong
        // with them: exchange rate, account currency, pay mode, bank and payer.
        fieldKeys.add("accloanamount");//对公账户冲借款金额
        fieldKeys.add("receiveamount");//收款金额
        fieldKeys.add("lastaccloanamount");
        fieldKeys.add("accexchangerate");
        fieldKeys.add("payeraccount");
        fieldKeys.add("accountcurrency");
        fieldKeys.add("paymode");
        fieldKeys.add("payerbank");
        fieldKeys.add("accreimamount");//对公账户日常报销金额
        fieldKeys.add("payer");

        fieldKeys.add("oriaccnotpayamount");//对公账户不垫付费用
        fieldKeys.add("accnotpayamount");//对公账户不垫付费用
        fieldKeys.add("reqaccountentryid");//报账申请单行Id
        fieldKeys.add("loancurrency");
        fieldKeys.add("iscurrency");
        // These keys, together with the two snapshot keys, checkloanamount and
        // loanoribalanceamount below, load the loan-clearing figures in both original and local
        // currency next to the loan currency.
        fieldKeys.add("loanclearamount");
        fieldKeys.add("loanclearoriamount");//行程金额-本次冲借款金额（原币）
        fieldKeys.add("settlementtype");
        fieldKeys.add("isreimburse");//是否报销
        fieldKeys.add("expcommitcomnum");
        fieldKeys.add("orderformid");
        fieldKeys.add("snaploanclearoriamount");
        fieldKeys.add("snaploanclearamount");
        fieldKeys.add("checkloanamount");//行程金额占用授信
        fieldKeys.add("loanoribalanceamount");//行程金额-借款余额(原币)
        fieldKeys.add("ordernum");
        fieldKeys.add("serialno_entry");//序号
        fieldKeys.add("mulseatgrade");//行程费用多选舱位等级
        //差旅费用分录
        fieldKeys.add("tripexchangerate");//行程汇率
        fieldKeys.add("tripcurrency");//行程币别
        fieldKeys.add("tripentry");//差旅明细
        fieldKeys.add("tripentrystatus");//差旅明细状态
        fieldKeys.add("tripentrysourceid");//差旅明细来源Id
        fieldKeys.add("travelers");//多出行人
        fieldKeys.add("istravelers");//是否多出行人
        fieldKeys.add("itemfrom");//多费用来源
        fieldKeys.add("excludeamount");//剔除金额(行程金额)(不计入申请金额,不计入金额流程,只参与借款抵扣)
        fieldKeys.add("itementryid");//关联行程Id
        fieldKeys.add("invoiceitemtaxamout");// 发票项税金合计
        fieldKeys.add("ismapexpense");
        fieldKeys.add("mapexpenseinfo");
        fieldKeys.add("invoicefrom");
        fieldKeys.add("automapinvoice");
        //发票费用映射
        fieldKeys.add("invoiceandexpense");
        // Dotted keys address fields inside the invoiceandexpense entry: each row's expense-entry
        // id and invoice-entry id link an expense line to an invoice line.
        fieldKeys.add("invoiceandexpense.expenseentryid");
        fieldKeys.add("invoiceandexpense.invoiceentryid");

        // Several keys in this block, such as tripentry, company, costdept, orderformid and
        // loanclearoriamount, also appear earlier; the list simply takes them again, next to new
        // ones such as billno, provider, payername and the trip2 route fields.
        fieldKeys.add("tripentry");
        fieldKeys.add("sourcebillid");
        fieldKeys.add("company");
        fieldKeys.add("costcompany");
        fieldKeys.add("costdept");
        fieldKeys.add("billno");
        fieldKeys.add("entryentity");
        fieldKeys.add("orderformid");
        fieldKeys.add("ordernum");
        fieldKeys.add("provider");
        fieldKeys.add("clearloanentry");
        fieldKeys.add("loanclearoriamount");
        fieldKeys.add("payername");
        fieldKeys.add("billkind");
        fieldKeys.add("trip2from");
        fieldKeys.add("trip2to");
        fieldKeys.add("trip2startdate");
        fieldKeys.add("trip2enddate");

        //共享的发票分录
        fieldKeys.addAll(InvoiceEntryfields.getInstance().getAllFiedName());

                // isover is added after the shared invoice-entry field names, making it the last
                // key the operation requests.
                fieldKeys.add("isover");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e){
    }

    /**
     * Runs before the operation's transaction, after the base class step, and hands every loaded
     * bill to the redundancy-field helper.
     */
    @Override
    @SdkDeprecated
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] dos = e.getDataEntities();
        if (dos == null) {
            dos = e.getDataEntities();
        }
        // The bills are processed one by one in array order, each in its own call to
        // CommonServiceHelper.executeRedundancyField.
        for (DynamicObject d : dos) {
            // 处理冗余字段
            d = CommonServiceHelper.executeRedundancyField(d);
        }
    }
    
}
