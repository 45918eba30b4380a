/*
 * Imports invoices on a trip reimbursement form against the single selected row of the
 * "entryentity" grid. Label clicks and toolbar item clicks first record their key in the page
 * cache, then start the inherited import when the key is "expenseimportinvoice" or the cached-key
 * check passes. Before a label click runs, the click is cancelled if no row is selected or the
 * selected row already has an invoice number. The trip item creation service is handed the
 * selected row only when the cached key is the alternate close-callback key, and the incremental
 * merge service, trip bill type, company and a trip-card currency validator feed the same import
 * flow.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService.CreateTripItemEntryServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.incrementalService.IncrementalMergeExpenseOrTripItemInvoiceServiceImp;
import kd.fi.er.business.invoicecloud.v2.service.impl.incrementalService.IncrementalServiceI;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemWithOrgInvoiceServiceImp;
import kd.fi.er.formplugin.invoicecloud.v2.validator.InvoiceValidator;
import kd.fi.er.formplugin.invoicecloud.v2.validator.TripCardInvoiceCurrencyValidator;

import org.apache.commons.lang3.StringUtils;

public class ImportInvoiceForTripReimPCByTripItemEntry extends AbstractImportInvoiceForReimPCByItemEntry {
    private static final Log log = LogFactory.getLog(ImportInvoiceForTripReimPCByTripItemEntry.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers the "trip2advtoolbar" toolbar so its buttons reach itemClick below.
        addItemClickListeners(new String[]{"trip2advtoolbar"});
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        final Object source = evt.getSource();
        if (source instanceof Label) {
            final String key = ((Label) source).getKey();
            // The cache is updated before checkCacheClickKey runs, so a key left by an earlier
            // click is replaced or cleared first.
            putClickKeyInCache(key);
            if (checkCacheClickKey(key)) {
                final DynamicObject seletedItem = this.getSelectedItem();
                if (seletedItem == null) {
                    getView().showTipNotification(ResManager.loadKDString("请先选中一行费用明细分录，再导入发票。", "ImportInvoiceForTripReimPCByTripItemEntry_1", "fi-er-formplugin"));
                    evt.setCancel(true);
                    return;
                }
                // A non-blank invoice number on the row means an invoice is already linked to it,
                // so a second import onto that row is refused.
                final String invoiceCode = seletedItem.getString("invoiceno_entry");
                if (StringUtils.isNotBlank(invoiceCode)) {
                    getView().showTipNotification(ResManager.loadKDString("所选费用行已关联发票，请选择或新建其他费用行，再按规则导入发票。", "ImportInvoiceForTripReimPCByTripItemEntry_2", "fi-er-formplugin"));
                    evt.setCancel(true);
                }
            }
        }
    }

    @Override
    public IncrementalServiceI getIncrementalService(final InvoiceContext invoiceContext, final int index) {
        // The index argument plays no part here; every call builds a new merge service over this
        // form's model with the flag set to true.
        return new IncrementalMergeExpenseOrTripItemInvoiceServiceImp(invoiceContext, getModel(), true);
    }

    @Override
    public void click(final EventObject evt) {
        final Object source = evt.getSource();
        if (source instanceof Label) {
            final String key = ((Label) source).getKey();
            putClickKeyInCache(key);
            // "expenseimportinvoice" starts the import without the cached-key check.
            if (key.equals("expenseimportinvoice") || checkCacheClickKey(key)) {
                super.importInvoiceByExpenseOrTripItem("entryentity", key);
            }
        }
    }

    @Override
    public void itemClick(final ItemClickEvent evt) {
        // 记录 itemKey
        putClickKeyInCache(evt.getItemKey());
        if ("expenseimportinvoice".equals(evt.getItemKey()) || checkCacheClickKey(evt.getItemKey())) {
            final EntryGrid tripItemEntryGrid = (EntryGrid) getView().getControl("entryentity");
            final int[] selectRows = tripItemEntryGrid.getSelectRows();
            // Exactly one selected row is required: several rows give an error, and a null or
            // empty selection gives a tip.
            if (selectRows != null && selectRows.length == 1) {// 选中一行才可以添加发票
                super.importInvoiceByExpenseOrTripItem("entryentity", evt.getItemKey());
            } else if (selectRows != null && selectRows.length > 1) {
                getView().showErrorNotification(ResManager.loadKDString("不支持同时选中多行差旅明细导入发票，只能选中一行差旅明细分录后再导入发票。", "ImportInvoiceForTripReimPCByTripItemEntry_0", "fi-er-formplugin"));
            } else {
                getView().showTipNotification(ResManager.loadKDString("请先选中一行费用明细分录，再导入发票。", "ImportInvoiceForTripReimPCByTripItemEntry_1", "fi-er-formplugin"));
            }
        }
    }

    /**
     * Keeps "clickKey" in the page cache only while the latest key equals the alternate
     * close-callback key. Any other key removes the entry, so a later click never inherits an
     * older flow.
     */
    private void putClickKeyInCache(final String itemKey) {
        if (StringUtils.equals(itemKey, getAnotherCloseCallBackKey())) {
            getPageCache().put("clickKey", itemKey);
        } else {
            getPageCache().remove("clickKey");
        }
    }


    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        super.propertyChanged(e);
        final String name = e.getProperty().getName();
        final ChangeData[] valueDate = e.getChangeSet();
        // Only the first change in the change set is read.
        final Object newData = valueDate[0].getNewValue();
        // The "automapinvoice" checkbox shows both the "expenseimportinvoice" and "mergebyitem"
        // controls when ticked and hides them when cleared.
        if (StringUtils.equalsIgnoreCase(name, "automapinvoice")) {
            if ((boolean) newData) {
                getView().setVisible(Boolean.TRUE, "expenseimportinvoice", "mergebyitem");
            } else {
                getView().setVisible(Boolean.FALSE, "expenseimportinvoice", "mergebyitem");
            }
        }
    }

    @Override
    public boolean isTrip() {
        return true;
    }

    @Override
    protected boolean validateBeforeImport() {
        // No extra check before import for this form.
        return true;
    }

    @Override
    public IInvoiceService getCreateExpenseOrTripItemService(final InvoiceContext invoiceContext) {
        final CreateTripItemEntryServiceImpl service = new CreateTripItemEntryServiceImpl(invoiceContext);
        // The current selected row is passed only when the alternate key is cached. Otherwise the
        // service gets no current row.
        if (checkCacheClickKey(getAnotherCloseCallBackKey())) {
            service.setCurSelectedItem(getSelectedItem());
        }
        return service;
    }

    @Override
    protected int getCurrentIndex() {
        final String billKind = (String) getModel().getValue("billkind");
        // For bill kind "1", the first selected grid row is used, or 0 when nothing is selected.
        // For example, with rows [3, 5] selected it returns 3. Other bill kinds use the model's
        // current row of "entryentity".
        if (StringUtils.equals(billKind, "1")) {
            final EntryGrid expenseEntryGrid = (EntryGrid) getView().getControl("entryentity");
            final int[] selectRows = expenseEntryGrid.getSelectRows();
            if (selectRows != null && selectRows.length > 0) {
                return selectRows[0];
            }
            return 0;
        }
        return getModel().getEntryCurrentRowIndex("entryentity");
    }

    @Override
    public MappingItemWithOrgInvoiceServiceImp.BillType getBillType() {
        return MappingItemWithOrgInvoiceServiceImp.BillType.TripItem;
    }

    @Override
    protected DynamicObject getCompany(DynamicObject dataEntity) {
        return dataEntity.getDynamicObject("company");
    }

    @Override
    protected void loadAfterProcessUpdateView() {
        super.loadAfterProcessUpdateView();
        // The model cache is refreshed before the grid is redrawn, so the view shows the rows that
        // the import wrote.
        getView().getModel().updateCache();
        getView().updateView("entryentity");
    }

    @Override
    protected List<InvoiceValidator> addInvoiceValidators() {
        // The currency check on trip-card invoices is the only extra validator.
        return Collections.singletonList(new TripCardInvoiceCurrencyValidator());
    }
}
