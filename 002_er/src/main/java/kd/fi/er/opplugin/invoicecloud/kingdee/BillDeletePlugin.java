/*
 * Gives BillOpPlugin the delete rules: invoices are set to unused, and on rollback the status to
 * restore is picked from the bill's own billstatus value.
 */
package kd.fi.er.opplugin.invoicecloud.kingdee;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.invoicecloud.kingdee.InvoiceStatusEnum;

/**
 * 删除时释放单据上的发票（发票云状态回写为“未使用”），回滚时按单据状态恢复：
 * 暂存、审核未通过的为“缓存”，其余为“已提交”。
 */
public class BillDeletePlugin extends BillOpPlugin {

    @Override
    protected InvoiceStatusEnum getTargetStatus() {
        return InvoiceStatusEnum.unused;
    }

    @Override
    protected InvoiceStatusEnum getRollbackStatus(DynamicObject dataEntity) {
        // A bill type without a billstatus property is treated as having a null status, which
        // leads to the save status.
        String billStatus = dataEntity.getDynamicObjectType().getProperty("billstatus") == null ? null
                : dataEntity.getString("billstatus");
        // A null status, "A" or "D" rolls back to save; any other value, for example "C", rolls
        // back to submitted.
        return billStatus == null || "A".equals(billStatus) || "D".equals(billStatus)
                ? InvoiceStatusEnum.save : InvoiceStatusEnum.submitted;
    }

    @Override
    protected String getOpDesc() {
        return "delete";
    }
}
