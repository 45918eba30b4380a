/*
 * Unaudit step for checking pay bills, using "company" as the invoice organization field.
 */
package kd.fi.er.opplugin.invoicecloud.checkingpay;

import kd.fi.er.opplugin.invoicecloud.kingdee.BillUnAuditPlugin;

public class UnAuditPlugin extends BillUnAuditPlugin {
    protected String getInvoiceOrgName(){
        return "company";
    }
}
