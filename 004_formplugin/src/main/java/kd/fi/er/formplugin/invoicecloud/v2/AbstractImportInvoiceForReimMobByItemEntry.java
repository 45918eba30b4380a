/*
 * Mobile by-item import: listens for the importinvoiceallforone and merge-by-item keys, passes
 * either one to importInvoiceMob, and chooses the merge service from the click key.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemWithOrgInvoiceServiceImp;
import kd.fi.er.business.invoicecloud.v2.service.impl.mergeInvoiceService.MergeInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.mergeInvoiceService.MergeInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.mergeInvoiceService.MergeInvoicesInOneServiceImpl;
import kd.fi.er.formplugin.invoicecloud.v2.clientInterface.InvoiceMobClientInterface;

import org.apache.commons.lang3.StringUtils;

/**
 * 移动端按费用明细行导入发票的抽象插件
 */
public abstract class AbstractImportInvoiceForReimMobByItemEntry extends AbstractImportInvoiceForReimByItemEntry implements InvoiceMobClientInterface {


    @Override
    public void registerListener(EventObject e) {
        // Both keys are registered here. The inherited beforeClick still applies the
        // existing-invoice check to the merge-by-item key.
        this.addClickListeners("importinvoiceallforone", IMPORT_INVOICE_MERGEBY_ITEM);
    }

	/**
	 * 合并规则：按点击的按钮选择合并服务
	 */
	@Override
	public MergeInvoiceService getMergeInvoiceService(InvoiceContext invoiceContext){
		// With the merge-by-item key, invoices are merged per item, keyed by the view's entity id.
		// Any other key merges everything into the selected expense entry. Finding that entry can
		// throw KDBizException when not exactly one row is selected.
		String cacheKey = this.getClickKey();

		MergeInvoiceService service ;

        if (StringUtils.equals(cacheKey, IMPORT_INVOICE_MERGEBY_ITEM))
        {
            service = new MergeInvoiceServiceImpl(invoiceContext, this.getView().getEntityId(), this.getModel());
        }
        else
        {
            service =  new MergeInvoicesInOneServiceImpl(invoiceContext, this.getOrSetSelectedExpenseEntryId().longValue(), this.getModel());
        }

		MappingItemWithOrgInvoiceServiceImp.BillType billType = getBillType();
		// 仅费用明细类单据使用费用日期
		boolean isDailyOrPub = (billType == MappingItemWithOrgInvoiceServiceImp.BillType.ExpenseItem);
		service.setUseExpenseDate(isDailyOrPub);
		return service;
	}

    @Override
    public void click(EventObject evt) {
        // The superclass click runs first; then only the two registered keys start a mobile
        // import.
        super.click(evt);
        Object source = evt.getSource();
        if (!(source instanceof Control)) {
            return;
        }
        Control ctl = (Control) source;
        String key = ctl.getKey();
        if (StringUtils.equals(key, "importinvoiceallforone") || StringUtils.equals(key,IMPORT_INVOICE_MERGEBY_ITEM)) {
            this.importInvoiceMob(key);
        }
    }

}
