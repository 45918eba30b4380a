/*
 * Gives BillOpPlugin the unaudit rules: invoices return to submitted, a rollback restores audited,
 * and the operation is described as "unaudit".
 */
package kd.fi.er.opplugin.invoicecloud.kingdee;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.invoicecloud.kingdee.InvoiceStatusEnum;

/**
 * 反审核时向发票云回写发票状态为“已提交”，回滚时恢复为“已审核”。
 */
public class BillUnAuditPlugin extends BillOpPlugin {

    @Override
    protected InvoiceStatusEnum getTargetStatus() {
        return InvoiceStatusEnum.submitted;
    }

    @Override
    protected InvoiceStatusEnum getRollbackStatus(DynamicObject dataEntity) {
        return InvoiceStatusEnum.audited;
    }

    @Override
    protected String getOpDesc() {
        return "unaudit";
    }
}
