/*
 * Static display rules for mobile reimbursement pages. Each rule takes the data model and the
 * view, and returns quietly when the form lacks the field it reads.
 */
package kd.fi.er.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;

/**
 * 移动端报销单页面的显示规则
 */
public class MobShowUtils {

    private MobShowUtils() {
    }

    /**
     * 按费用承担公司是否启用发票云设置单据的发票云标识（isenableinvoice），并显示或隐藏发票云导入的发票区；
     * 设置标识不算修改单据
     */
    public static void updateInvoiceCloudEnable(IDataModel model, IFormView view) {
        if (model.getProperty("costcompany") == null) {
            return;
        }
        DynamicObject costCompany = (DynamicObject) model.getValue("costcompany");
        // A missing cost company counts as not enabled, so the flag becomes false and the invoice
        // attachment panel is hidden.
        boolean enabled = costCompany != null && KingdeeInvoiceCloudConfig.isEnabled((Long) costCompany.getPkValue());
        if (model.getProperty("isenableinvoice") != null) {
            // The changed flag is saved before the write and restored after it, so setting
            // isenableinvoice does not mark the bill as changed.
            boolean dataChanged = model.getDataChanged();
            model.setValue("isenableinvoice", enabled);
            model.setDataChanged(dataChanged);
        }
        view.setVisible(enabled, "invoiceattachpanel");
    }

    /**
     * 收款信息：有收款账户行时才显示收款信息区
     */
    public static void accountPageRules(IDataModel model, IFormView view) {
        if (model.getProperty("accountentry") == null) {
            return;
        }
        // With zero rows the account entry is hidden; with one or more rows it is shown.
        view.setVisible(model.getEntryRowCount("accountentry") > 0, "accountentry");
    }
}
