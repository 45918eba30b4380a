/*
 * Opens the invoice cloud selection page from the PC reimbursement form when the new-import icon
 * is clicked, and takes the company from the form's company field. registerListener wires the icon
 * only if that control exists. click compares the source key with getCloseCallBackKey and stores
 * it as the click key before opening the page, so the key is set by the time an import result is
 * processed.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.fi.er.formplugin.invoicecloud.usecase.ShowInvoiceCloudPageUtil;
import kd.fi.er.formplugin.invoicecloud.v2.clientInterface.InvoicePcClientInterface;

/**
 * 针对费用，PC端发票导入，抽象类
 *
 */
public abstract class AbstractImportInvoiceNewForReimPCPlugin extends AbstractImportInvoiceNewForReimPlugin implements InvoicePcClientInterface {

    /**
     * 注册图标点击事件
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        if (getControl("newimportinvoice") != null) {
            // 导入发票图标
            addClickListeners(new String[]{"newimportinvoice"});
        }
    }

    @Override
    protected DynamicObject getCompany(DynamicObject dataEntity) {
        return dataEntity.getDynamicObject("company");
    }

    /**
     * 导入发票按钮key
     *
     * @return
     */
    @Override
    protected String getCloseCallBackKey() {
        return "newimportinvoice";
    }

    /**
     * 图标点击事件
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // Clicks from any other control are ignored here.
        if (key.equals(getCloseCallBackKey())) {
            setClickKey(key);
            // 导入发票标签页面，PC端
            ShowInvoiceCloudPageUtil.showSelectInvoicePage(this);
        }
    }

}
