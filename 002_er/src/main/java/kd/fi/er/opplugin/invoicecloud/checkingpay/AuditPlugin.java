/*
 * Runs when a checking pay bill is audited. It extends BillAuditPlugin with the field key
 * "company", extra loaded fields and one validator. onPreparePropertys widens the loaded field
 * list so the validator can read settlement entries, invoice entries and write-off loan rows. The
 * validator compares each bill's header amounts with sums of its entry rows and adds an error
 * message for each failed check rather than throwing.
 */
package kd.fi.er.opplugin.invoicecloud.checkingpay;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.opplugin.invoicecloud.kingdee.BillAuditPlugin;

public class AuditPlugin extends BillAuditPlugin {
    /**
     * Returns the field key "company"; onPreparePropertys also adds this same key to the loaded
     * fields.
     */
    protected String getInvoiceOrgName(){
        return "company";
    }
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

        list.add("writeoffmoney");
        // The dotted key loads the loanamount column of the writeoffmoney rows, which the loan
        // check below sums.
        list.add("writeoffmoney.loanamount");
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            public void validate() {
                ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
                for(ExtendedDataEntity extendedDataEntity : extendedDataEntities){
                    DynamicObject dataEntity = extendedDataEntity.getDataEntity();

                    BigDecimal settleamount_head = dataEntity.getBigDecimal("settleamount");
                    DynamicObjectCollection entryentity = dataEntity.getDynamicObjectCollection("entryentity");
                    BigDecimal total_actentryamount = BigDecimal.ZERO;
                    // With no entry collection the total stays zero, so only a header settlement
                    // amount of zero passes.
                    if(null != entryentity){
                        for(DynamicObject dynamicObject : entryentity){
                            total_actentryamount = total_actentryamount.add(dynamicObject.getBigDecimal("actentryamount"));
                        }
                    }
                    // compareTo ignores scale, so 150.00 equals 150. Entries of 100 and 50 total
                    // 150 and pass against a header of 150, while a header of 149.99 fails.
                    if((settleamount_head.compareTo(total_actentryamount) != 0)){
                        this.addErrorMessage(extendedDataEntity, ResManager.loadKDString(
                                "单据头的“结算金额”应等于“结算单关联信息”分录的“结算金额”之和。","SubmitPlugin_3","fi-er-opplugin"));
                    }

                    BigDecimal totalaccloanamount = dataEntity.getBigDecimal("totalaccloanamount");
                    BigDecimal entryAmount = AmountUtils.getEntryAmount(dataEntity.getDynamicObjectCollection("writeoffmoney"), "loanamount");
                    // Errors when the header totalaccloanamount exceeds the sum of loanamount over
                    // the writeoffmoney rows; for example, 500 against rows of 200 and 200 fails,
                    // and equal values pass.
                    if(totalaccloanamount.compareTo(entryAmount) > 0){
                        this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("当前核销金额大于总借款余额，请修改单据后重试。","SubmitPlugin_4","fi-er-opplugin"));
                    }
                }
            }
        });
    }

}
