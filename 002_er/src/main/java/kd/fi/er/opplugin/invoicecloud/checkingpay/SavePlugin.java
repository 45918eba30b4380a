/*
 * Extends BillSavePlugin with invoice organization field "company"; its empty onAddValidators does
 * not call super and registers no validators.
 */
package kd.fi.er.opplugin.invoicecloud.checkingpay;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.fi.er.opplugin.invoicecloud.kingdee.BillSavePlugin;

public class SavePlugin extends BillSavePlugin {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
    }
    @Override
    protected String getInvoiceOrgName(){
        return "company";
    }

}
