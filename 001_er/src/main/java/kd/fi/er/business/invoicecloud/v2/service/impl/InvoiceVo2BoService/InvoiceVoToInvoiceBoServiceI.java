/*
 * Holds two flags on top of the shared invoice context: a supplement flag, false unless set, and
 * an expense-item mapping flag, true unless set. The class adds no processing of its own and only
 * stores and returns these values for its subclasses.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.InvoiceVo2BoService;

import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.AbstractInvoiceService;
import kd.sdk.annotation.SdkDeprecated;

public abstract class InvoiceVoToInvoiceBoServiceI extends AbstractInvoiceService {

    private boolean isSupplement = false;   //是否补单格式识别进来的

    public boolean isSupplement() {
        return isSupplement;
    }

    public void setSupplement(boolean supplement) {
        isSupplement = supplement;
    }

    //是否进行费用项目映射，默认true
    private boolean isMapExpenseItem = true;

    public boolean isMapExpenseItem() {
        return isMapExpenseItem;
    }

    @SdkDeprecated
    public void setMapExpenseItem(boolean mapExpenseItem) {
        isMapExpenseItem = mapExpenseItem;
    }

    public InvoiceVoToInvoiceBoServiceI(InvoiceContext invoiceContext) {
        super(invoiceContext);
    }

}
