/*
 * Sets BillOpPlugin up for the no-approval operation: target invoice status unused, rollback
 * status submitted for any bill, description "no approval", and invoice organization field
 * "company".
 */
package kd.fi.er.opplugin.invoicecloud.checkingpay;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.invoicecloud.kingdee.InvoiceStatusEnum;
import kd.fi.er.opplugin.invoicecloud.kingdee.BillOpPlugin;

public class NoApprovalPlugin extends BillOpPlugin {
    @Override
    protected InvoiceStatusEnum getTargetStatus() {
        return InvoiceStatusEnum.unused;
    }

    @Override
    protected InvoiceStatusEnum getRollbackStatus(DynamicObject dataEntity) {
        return InvoiceStatusEnum.submitted;
    }

    @Override
    protected String getOpDesc() {
        return "no approval";
    }

    @Override
    protected String getInvoiceOrgName(){
        return "company";
    }
}
