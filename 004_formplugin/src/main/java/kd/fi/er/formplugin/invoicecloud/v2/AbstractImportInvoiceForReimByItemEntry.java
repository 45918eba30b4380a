/*
 * Imports invoices against one selected expense or trip item row. processInvoiceVO builds a chain
 * of invoice services from the factory methods and passes them to addProcessServices in a fixed
 * order. Before a click on the merge-by-item button goes through, beforeClick cancels it when the
 * selected row already has an invoice number. getSelectedItem and getOrSetSelectedExpenseEntryId
 * both find the selected row, first in expenseentryentity and otherwise in an entryentity grid
 * under tripentry. Both give a row whose id is 0 a newly generated id, so the row can be referred
 * to later.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.orm.ORM;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService.PubReimburseBeforeImportInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.incrementalService.IncrementalServiceI;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemWithOrgInvoiceServiceImp;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractImportInvoiceForReimByItemEntry extends AbstractImportInvoicePlugin {

    /**
     * Key of the merge-by-item import button; beforeClick checks this key, and the mobile subclass
     * listens for it.
     */
    protected static final String IMPORT_INVOICE_MERGEBY_ITEM = "importinvoicemergebyitem";
    protected static final String TRIP_IMPORT_MERGE = "invoice_add";

    /**
     * The services are passed in this order: dedupe, pre-handle, copy VO to BO, amount offset,
     * item mapping, merge, incremental, PubReimburseBeforeImportInvoiceServiceImpl, invoice entry
     * creation, then expense or trip item creation.
     */
    @Override
    public void processInvoiceVO(InvoiceContext invoiceContext) throws InvoiceCloudException {
        IDataModel model = getModel();

        // 创建各种服务
        IInvoiceService removeDuplicateInvoiceService = this.getRemoveDuplicateInvoiceServiceImpl(invoiceContext);
        IInvoiceService addInvoiceItemService = this.getPreHandleInvoiceServiceImpl(invoiceContext);
        IInvoiceService copyInvoiceVOToInvoiceEntryBOService = this.getCopyInvoiceVoToBoServiceImpl(invoiceContext);
        IInvoiceService offsetAmountInvoiceService = this.getOffsetInvoiceServiceImpl(invoiceContext);
        // The mapping service takes its bill type from getBillType(), which subclasses supply,
        // together with the current header data entity.
        IInvoiceService mappingExpenseOrTripItemInvoiceService = new MappingItemWithOrgInvoiceServiceImp(invoiceContext, getBillType(), model.getDataEntity(true));
        IInvoiceService mergeInvoiceServiceImpl = getMergeInvoiceService(invoiceContext);
        // The incremental service is built with the index returned by the subclass's
        // getCurrentIndex().
        IncrementalServiceI incrementServiceImpl = getIncrementalService(invoiceContext, getCurrentIndex());
        IInvoiceService afterImportInvoiceService = new PubReimburseBeforeImportInvoiceServiceImpl(invoiceContext, getView());
        IInvoiceService createInvoiceEntryServiceImpl = getCreateInvoiceService(invoiceContext);
        IInvoiceService createExpenseOrTripItemService = getCreateExpenseOrTripItemService(invoiceContext);

        // 添加处理服务
        addProcessServices(removeDuplicateInvoiceService, addInvoiceItemService, copyInvoiceVOToInvoiceEntryBOService, offsetAmountInvoiceService, mappingExpenseOrTripItemInvoiceService, mergeInvoiceServiceImpl, incrementServiceImpl, afterImportInvoiceService, createInvoiceEntryServiceImpl, createExpenseOrTripItemService);
    }

    /**
     * Only the merge-by-item button gets the existing-invoice check; other keys go through the
     * superclass handling alone.
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (StringUtils.equals(key, IMPORT_INVOICE_MERGEBY_ITEM)) {
            checkInvoiceImport(evt, key);
        }
    }

    /**
     * When no single row is selected, getSelectedItem returns null and the click proceeds
     * unchecked. When the row's invoiceno_entry is not blank, a tip is shown and the click is
     * cancelled. Calling getSelectedItem may also assign an id to the row.
     */
    protected void checkInvoiceImport(BeforeClickEvent evt, String key) {
        DynamicObject selectedItem = getSelectedItem();
        if (selectedItem == null) {
            return;
        }
        String invoiceCode = selectedItem.getString("invoiceno_entry");
        if (StringUtils.isNotBlank(invoiceCode)) {
            this.getView().showTipNotification(ResManager.loadKDString("所选费用分录行已有关联发票信息，请选择或新建其他费用分录行后，再按规则导入发票。", "AbstractImportInvoiceForReimPCByItemEntry_2", "fi-er-formplugin"));
            evt.setCancel(true);
        }
    }

    /**
     * 获取增量服务
     */
    public abstract IncrementalServiceI getIncrementalService(InvoiceContext invoiceContext, int currentIndex);

    // 获取当前索引
    protected abstract int getCurrentIndex();

    // 获取或设置选中费用分录ID
    protected Long getOrSetSelectedExpenseEntryId() {
        // Stays 0 when the model has neither an expenseentryentity nor a tripentry property.
        Long curExpenseEntryId = 0L;
        if (this.getModel().getProperty("expenseentryentity") != null) {
            EntryGrid expenseEntryGrid = (EntryGrid) getView().getControl("expenseentryentity");
            // Exactly one non-negative selected row is required. For example, {} or {2, 3} or {-1}
            // all throw KDBizException on the next check.
            int[] selectRows = expenseEntryGrid.getSelectRows();
            // 如果没有选中明细行或者选中的行不是只有一行，提示错误信息
            if (selectRows == null || selectRows.length < 1 || selectRows.length > 1 || selectRows[0] < 0) {
                throw new KDBizException(ResManager.loadKDString("未选中明细行或选中了多行，请检查。", "AbstractImportInvoiceForReimByItemEntry_0", "fi-er-formplugin"));
            }

            // selectRowList.get(0) and selectRows[0] refer to the same row index.
            List<Integer> selectRowList = Arrays.stream(selectRows).boxed().collect(Collectors.toList());
            DynamicObjectCollection expenseEntryCollection = this.getModel().getDataEntity(true).getDynamicObjectCollection("expenseentryentity");
            if (expenseEntryCollection == null || expenseEntryCollection.isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("当前选中分录为空，请检查。", "AbstractImportInvoiceForReimByItemEntry_1", "fi-er-formplugin"));
            }

            // A row id of 0 is replaced by a long id generated with the header's data entity type.
            // The new id is written back, so the returned value matches the row.
            curExpenseEntryId = expenseEntryCollection.get(selectRowList.get(0)).getLong("id");
            if (curExpenseEntryId == 0L) {
                curExpenseEntryId = ORM.create().genLongId(this.getModel().getDataEntityType());
                expenseEntryCollection.get(selectRows[0]).set("id", curExpenseEntryId);
            }
        } else if (this.getModel().getProperty("tripentry") != null) {
            // With billkind "1", the selection comes from the entryentity grid. Any other billkind
            // falls back to getSelectedItem.
            String billKind = (String) this.getModel().getValue("billkind");
            if (StringUtils.equals(billKind, "1")) {
                EntryGrid tripExpenseEntry = (EntryGrid) getView().getControl("entryentity");
                int[] selectRows = tripExpenseEntry.getSelectRows();
                // 如果没有选中明细行或者选中的行不是只有一行，提示错误信息
                if (selectRows == null || selectRows.length < 1 || selectRows.length > 1 || selectRows[0] < 0) {
                    throw new KDBizException(ResManager.loadKDString("未选中明细行或选中了多行，请检查。", "AbstractImportInvoiceForReimByItemEntry_0", "fi-er-formplugin"));
                }
                List<Integer> selectRowList = Arrays.stream(selectRows).boxed().collect(Collectors.toList());
                // This always reads entryentity under the first tripentry row, whichever trip row
                // is current.
                DynamicObjectCollection expenseEntryCollection = this.getModel().getDataEntity(true).getDynamicObjectCollection("tripentry").get(0).getDynamicObjectCollection("entryentity");
                if (expenseEntryCollection == null || expenseEntryCollection.isEmpty()) {
                    throw new KDBizException(ResManager.loadKDString("当前选中分录为空，请检查。", "AbstractImportInvoiceForReimByItemEntry_1", "fi-er-formplugin"));
                }

                curExpenseEntryId = expenseEntryCollection.get(selectRowList.get(0)).getLong("id");
                if (curExpenseEntryId == 0L) {
                    curExpenseEntryId = ORM.create().genLongId(this.getModel().getDataEntityType());
                    expenseEntryCollection.get(selectRows[0]).set("id", curExpenseEntryId);
                }
            } else {
                DynamicObject selectedItem = getSelectedItem();
                if (selectedItem != null) {
                    // The primary key value is tried first, then the id field. If both are null, 0
                    // is returned. If no row is selected, the initial 0 is returned.
                    curExpenseEntryId = (Long) selectedItem.getPkValue();
                    if (curExpenseEntryId == null) {
                        curExpenseEntryId = selectedItem.getLong("id");
                    }
                    if (curExpenseEntryId == null) {
                        return 0L;
                    }
                }
            }
        }
        return curExpenseEntryId;
    }

    // 获取选中分录
    protected DynamicObject getSelectedItem() {
        // Unlike getOrSetSelectedExpenseEntryId, a selection other than exactly one row returns
        // null instead of throwing, for example {0, 1} gives null. An empty collection still
        // throws.
        if (this.getModel().getProperty("expenseentryentity") != null) {
            EntryGrid expenseEntryGrid = (EntryGrid) getView().getControl("expenseentryentity");
            int[] selectRows = expenseEntryGrid.getSelectRows();
            if (selectRows == null || selectRows.length != 1 || selectRows[0] < 0) {
                return null;
            }

            int rowIndex = selectRows[0];
            DynamicObjectCollection expenseEntryCollection = this.getModel().getDataEntity(true).getDynamicObjectCollection("expenseentryentity");
            if (expenseEntryCollection == null || expenseEntryCollection.isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("当前选中分录为空，请检查。", "AbstractImportInvoiceForReimByItemEntry_1", "fi-er-formplugin"));
            }

            DynamicObject dynamicObject = expenseEntryCollection.get(rowIndex);
            // This assigns an id as a side effect, so a later call on the same row returns that
            // id.
            if (dynamicObject.getLong("id") == 0L) {
                Long entryId = ORM.create().genLongId(this.getModel().getDataEntityType());
                dynamicObject.set("id", entryId);
            }
            return dynamicObject;
        } else if (this.getModel().getProperty("tripentry") != null) {
            String billKind = (String) this.getModel().getValue("billkind");
            if (StringUtils.equals(billKind, "1")) {
                EntryGrid tripExpenseEntry = (EntryGrid) getView().getControl("entryentity");
                int[] selectRows = tripExpenseEntry.getSelectRows();
                if (selectRows == null || selectRows.length != 1 || selectRows[0] < 0) {
                    return null;
                }

                int rowIndex = selectRows[0];
                DynamicObjectCollection expenseEntryCollection = this.getModel().getDataEntity(true).getDynamicObjectCollection("tripentry").get(0).getDynamicObjectCollection("entryentity");
                if (expenseEntryCollection == null || expenseEntryCollection.isEmpty()) {
                    throw new KDBizException(ResManager.loadKDString("当前选中分录为空，请检查。", "AbstractImportInvoiceForReimByItemEntry_1", "fi-er-formplugin"));
                }
                DynamicObject dynamicObject = expenseEntryCollection.get(rowIndex);
                if (dynamicObject.getLong("id") == 0L) {
                    Long entryId = ORM.create().genLongId(this.getModel().getDataEntityType());
                    dynamicObject.set("id", entryId);
                }
                return dynamicObject;
            } else {
                // For billkinds other than "1", the row is located by the model's current row
                // indexes of tripentry and entryentity rather than by grid selection.
                int tripRowIndex = this.getModel().getEntryCurrentRowIndex("tripentry");
                int tripItemRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
                DynamicObject dynamicObject = this.getModel().getEntryEntity("tripentry").get(tripRowIndex).getDynamicObjectCollection("entryentity").get(tripItemRowIndex);
                if (dynamicObject.getLong("id") == 0L) {
                    Long entryId = ORM.create().genLongId(this.getModel().getDataEntityType());
                    dynamicObject.set("id", entryId);
                }
                return dynamicObject;
            }
        }
        // Returns null when the model has neither an expenseentryentity nor a tripentry property.
        return null;
    }
}
