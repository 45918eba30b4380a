/*
 * Before the pay operation's transaction, this computes invoice and tax totals for each checking
 * bill. onPreparePropertys loads every field so the two entry collections and their amounts are
 * present. For each bill, totalamount and offsetamount are summed over invoiceentry, and taxamount
 * over entryentity. The three sums and their difference are written back onto the bill.
 */
package kd.fi.er.opplugin.trip.checkingpay;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.fi.er.business.utils.OperateUtils;

/**
 * 对账单支付服务端插件
 */
public class CheckingpayOpPlugin extends AbstractOperationServicePlugIn {

    // FieldNames
    private static final String ENTRYENTITY = "entryentity";
    private static final String INVOICEENTRY = "invoiceentry";
    
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // 补充所有字段
        OperateUtils.addAllFields(e, billEntityType, operateMeta);
    }
    // 汇总发票与分录金额，计算抵消税差额
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // Runs over all data entities of the operation, each with its own zeroed totals.
        for(DynamicObject d : e.getDataEntities()){
            DynamicObjectCollection invoiceentry = d.getDynamicObjectCollection(INVOICEENTRY);
            DynamicObjectCollection entryentity = d.getDynamicObjectCollection(ENTRYENTITY);
            BigDecimal invamount = BigDecimal.ZERO;// 发票总金额
            BigDecimal settaxamount = BigDecimal.ZERO;// 单据抵消税总金额
            BigDecimal invffsettaxamount = BigDecimal.ZERO;// 对账抵消税总金额
            for(DynamicObject invoice : invoiceentry){
                    invamount = invamount.add(invoice.getBigDecimal("totalamount"));
                invffsettaxamount = invffsettaxamount.add(invoice.getBigDecimal("offsetamount"));
            }
            for(DynamicObject entry : entryentity){
                settaxamount = settaxamount.add(entry.getBigDecimal("taxamount"));
            }
                // Offset tax on the invoices minus tax on the entries. For example, offsetamounts
                // 10 and 5 against taxamounts 8 and 4 give 15 − 12 = 3; the result is negative
                // when the entries carry more tax.
                BigDecimal differentffsettax = invffsettaxamount.subtract(settaxamount);// 相差抵消税总金额
            d.set("invamount",invamount);
            d.set("settaxamount",settaxamount);
            d.set("invffsettaxamount",invffsettaxamount);
            d.set("differentffsettax",differentffsettax);
        }
    }
}
