/*
 * After trip item rows are generated from invoices, recalculates the amount totals of each trip
 * entry row and the header amount, then refreshes the trip entry grid. The view and invoice
 * context are fixed at construction. process does nothing when the context holds no invoice
 * entries or the form has no tripentry.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.utils.AmountChangeUtil;

/**
 * 按发票生成差旅明细后：重算各行程的金额合计与单据头金额，并刷新行程分录
 */
public class AfterCreateTripItemEntryServiceImpl implements IInvoiceService {

    private final IFormView view;
    private final InvoiceContext invoiceContext;

    public AfterCreateTripItemEntryServiceImpl(IFormView view, InvoiceContext invoiceContext) {
        this.view = view;
        this.invoiceContext = invoiceContext;
    }

    @Override
    public void process() {
        if (invoiceContext.getInvoiceEntryBOs() == null || invoiceContext.getInvoiceEntryBOs().isEmpty()) {
            return;
        }
        IDataModel model = view.getModel();
        if (model.getProperty("tripentry") == null) {
            return;
        }
        int tripEntryCount = model.getEntryRowCount("tripentry");
        for (int tripIndex = 0; tripIndex < tripEntryCount; tripIndex++) {
            AmountChangeUtil.updateTripEntryAndHeadAmount(view, model, tripIndex);
        }
        // The grid is refreshed once, after every row has been recalculated, rather than once per
        // row.
        view.updateView("tripentry");
    }
}
