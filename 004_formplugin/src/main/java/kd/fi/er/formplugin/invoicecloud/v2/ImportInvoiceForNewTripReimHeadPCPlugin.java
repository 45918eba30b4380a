/*
 * Reports the TripItem bill type and swallows the selectinvoice toolbar key for trip reimbursement
 * invoice import.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import kd.bos.form.control.events.ItemClickEvent;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemWithOrgInvoiceServiceImp;

/**
 * 差旅报销导入发票插件，忽略选择发票按钮
 *
 */
public class ImportInvoiceForNewTripReimHeadPCPlugin extends AbstractImportInvoiceForReimPCPlugin {

    @Override
    public MappingItemWithOrgInvoiceServiceImp.BillType getBillType() {
        return MappingItemWithOrgInvoiceServiceImp.BillType.TripItem;
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // Returning before super means the parent never sees selectinvoice; all other keys keep
        // the parent's handling.
        if ("selectinvoice".equals(itemKey)) {
            return;
        }
        super.itemClick(evt);
    }
}
