/*
 * Mobile one-expense-item import: only a click on selectinvoiceallinone, matched
 * case-insensitively, starts importInvoiceMob. After processing, the view shows the expense entry
 * panels and refreshes invoice labels, auto-map availability, expense amount, invoice cloud
 * availability and account rules.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.business.utils.MobShowUtils;
import kd.fi.er.formplugin.daily.mobile.util.CommonViewControlUtil;
import kd.fi.er.formplugin.invoicecloud.v2.clientInterface.InvoiceMobClientInterface;
import kd.fi.er.formplugin.invoicecloud.v2.service.utils.InvoicePluginUtils;

public abstract class AbstractImportInvoiceForReimMobInOneExpenseItem extends AbstractImportInvoiceForReimInOneExpenseItem implements InvoiceMobClientInterface {

    @Override
    // 加载后处理视图更新
    protected void loadAfterProcessUpdateView() {
        // The superclass refresh, including the validation summary, runs before the
        // mobile-specific updates.
        super.loadAfterProcessUpdateView();
        getView().setVisible(true, new String[]{"expenseentryentity", "flexpanelap9", "expenseflex", "reimbursecontrolinfo"});
        InvoicePluginUtils.updateInvoiceLabel(getView());
        // 更新自动勾稽发票的可用性
        InvoiceUtils.updateAutomapinvoiceEnable(this.getView(), new String[]{"automapinvoice"});
        CommonViewControlUtil.setExpenseAmount(this.getModel(), this.getView());
        // 更新发票云导入的可用性
        MobShowUtils.updateInvoiceCloudEnable(this.getModel(), this.getView());
        // 账户相关页面规则
        MobShowUtils.accountPageRules(this.getModel(), this.getView());
    }

    @Override
    public void click(EventObject evt) {
        // Unlike the mobile by-item variant, this does not call super.click, and sources that are
        // not controls are ignored.
        Object source = evt.getSource();
        if (!(source instanceof Control)) {
            return;
        }
        Control ctl = (Control) source;
        String key = ctl.getKey();
        if ("selectinvoiceallinone".equalsIgnoreCase(key)) {
            this.importInvoiceMob(key);
        }
    }

}
