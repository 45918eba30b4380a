/*
 * Gives BillOpPlugin the audit rules: the invoice target status is audited, any rollback returns
 * to submitted whatever the bill's state, and the operation is described as "audit".
 */
package kd.fi.er.opplugin.invoicecloud.kingdee;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.invoicecloud.kingdee.InvoiceStatusEnum;

/**
 * 审核时向发票云回写发票状态为“已审核”，回滚时恢复为“已提交”。
 */
public class BillAuditPlugin extends BillOpPlugin {

    @Override
    protected InvoiceStatusEnum getTargetStatus() {
        return InvoiceStatusEnum.audited;
    }

    @Override
    protected InvoiceStatusEnum getRollbackStatus(DynamicObject dataEntity) {
        return InvoiceStatusEnum.submitted;
    }

    @Override
    protected String getOpDesc() {
        return "audit";
    }
}
