/*
 * Submit operation for checking pay bills, built on SavePlugin. It loads settlement, invoice,
 * buyer and write-off fields, validates amounts, then checks tax amounts inside the transaction.
 * It registers two validators of its own; none come from SavePlugin, whose override is empty and
 * is not called here. beginOperationTransaction first runs the inherited step, then passes every
 * bill, with the operation's key and type, to InvoiceUtils.checkTaxAmount.
 */
package kd.fi.er.opplugin.invoicecloud.checkingpay;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.common.invoice.model.mapping.CheckingPayInvoiceMappingType;
import kd.fi.er.validator.invoicecloud.checkInvoice.CheckingPaySubmitCheckInvoiceValidator;

public class SubmitPlugin extends SavePlugin {

    private static Log log = LogFactory.getLog(SubmitPlugin.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> list = e.getFieldKeys();
        list.add("entryentity");
        list.add("actentryamount");//实际金额
        list.add("invoiceentry");//发票列表
        list.add("totalamount");//价税合计
        list.add("appliercompany");
        list.add(getInvoiceOrgName());//发票法定组织

        list.add("totalamount_head");
        list.add("totalaccloanamount");

        list.add("company");//发票法定组织
        list.add("invoiceentry");
        list.add("personalinvoice");//是否个人发票
        list.add("passverifybuyername");//抬头
        list.add("passverifybuyertaxno");//纳税人识别号
        // Submit also loads ie_validatest, which the audit variant does not request.
        list.add("ie_validatest");

        list.add("writeoffmoney");
        list.add("writeoffmoney.loanamount");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            public void validate() {

                ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
                for(ExtendedDataEntity extendedDataEntity : extendedDataEntities){
                    DynamicObject dataEntity = extendedDataEntity.getDataEntity();

                    BigDecimal settleamount_head = dataEntity.getBigDecimal("settleamount");
                    DynamicObjectCollection entryentity = dataEntity.getDynamicObjectCollection("entryentity");
                    BigDecimal total_actentryamount = BigDecimal.ZERO;
                    if(null != entryentity){
                        for(DynamicObject dynamicObject : entryentity){
                            total_actentryamount = total_actentryamount.add(dynamicObject.getBigDecimal("actentryamount"));
                        }
                    }
                    // Same rule as at audit: a header settleamount of 150 passes against entries
                    // of 100 and 50, and an empty or missing entry list requires zero.
                    if((settleamount_head.compareTo(total_actentryamount) != 0)){
                        this.addErrorMessage(extendedDataEntity, ResManager.loadKDString(
                                "单据头的“结算金额”应等于“结算单关联信息”分录的“结算金额”之和。","SubmitPlugin_3","fi-er-opplugin"));
                    }

                    BigDecimal totalaccloanamount = dataEntity.getBigDecimal("totalaccloanamount");
                    BigDecimal entryAmount = AmountUtils.getEntryAmount(dataEntity.getDynamicObjectCollection("writeoffmoney"), "loanamount");
                    // Errors only when totalaccloanamount is strictly greater than the sum of
                    // write-off loanamount values.
                    if(totalaccloanamount.compareTo(entryAmount) > 0){
                        this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("当前核销金额大于总借款余额，请修改单据后重试。","SubmitPlugin_4","fi-er-opplugin"));
                    }

                }
            }
        });

        // The invoice-level checks live in CheckingPaySubmitCheckInvoiceValidator, which is added
        // as a second validator.
        e.addValidator(new CheckingPaySubmitCheckInvoiceValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {

        super.beginOperationTransaction(e);

        DynamicObject[] dataEntities = e.getDataEntities();
        // A HashSet of the operation key and type; if the two are equal, the set holds a single
        // entry.
        Set<String> operationInfo = Sets.newHashSet((String) operateMeta.get("key"), (String) operateMeta.get("type"));
        for (DynamicObject dynamicObject : dataEntities){
            // Runs for each bill inside the transaction, after the inherited begin step, using the
            // checking pay invoice mapping.
            InvoiceUtils.checkTaxAmount(dynamicObject, CheckingPayInvoiceMappingType.getInvoiceBillMappingType(),
                    operationInfo);
        }

    }
    @Override
    protected DynamicObject getApplyCompany(DynamicObject dataEntity) {
        return dataEntity.getDynamicObject("appliercompany");
    }
}
