/*
 * Shows the invoice attachment delete panel on the mobile reimbursement form only when the
 * cost-bearing company has the invoice cloud config enabled.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.formplugin.invoicecloud.v2.clientInterface.InvoiceMobClientInterface;

/**
 * 手机端报销单导入发票，抽象类
 */
public abstract class AbstractImportInvoiceForReimMobPlugin extends AbstractImportInvoiceForReimPlugin implements InvoiceMobClientInterface {

    @Override
    protected void setDeleteAttachButtonVisible() {
        // 费用承担公司开启发票云配置时才显示附件删除面板
        Long costCompanyId = ErCommonUtils.getPk(getCostCompanyDO());
        // A missing company id counts as disabled, so the config lookup is never called without an
        // id.
        boolean invoiceIsEnabled = costCompanyId == null ? false : KingdeeInvoiceCloudConfig.isEnabled(costCompanyId);
        this.getView().setVisible(invoiceIsEnabled, new String[]{"invoiceattachpanel"});
    }

}
