/*
 * Adapts the inherited reimbursement invoice import to trip bills, where each "tripentry" row
 * holds its own nested "entryentity" item rows. It supplies trip services for each stage of the
 * import: removing duplicate items, creating item rows, post-creation work and merging bound to
 * this view's entity and model. The import button is cancelled when the bill has no trip rows. An
 * edited invoice is applied to the item row whose id matches, by adding amount deltas and writing
 * the invoice number and code. After data binding it sets the invoice-entry display flag from a
 * company parameter. It also locks the currency switch once an invoice-cloud item already carries
 * an invoice number.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.AfterCreateTripItemEntryServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.TripRemoveSameItemServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService.CreateTripItemEntryServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemWithOrgInvoiceServiceImp;
import kd.fi.er.business.invoicecloud.v2.service.impl.mergeInvoiceService.MergeInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.mergeInvoiceService.MergeInvoiceServiceImpl;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.formplugin.invoicecloud.v2.validator.InvoiceValidator;
import kd.fi.er.formplugin.invoicecloud.v2.validator.TripCardInvoiceCurrencyValidator;

import org.apache.commons.lang3.StringUtils;

public class ImportInvoiceForTripReimPCPlugin extends AbstractImportInvoiceForReimPCPlugin {
    private static final Log log = LogFactory.getLog(ImportInvoiceForTripReimPCPlugin.class);
    /**
     * Item rows are nested under each trip row, so both keys are needed to reach them.
     */
    private final String TRIP_ITEM_ENTRY = "entryentity";
    private final String TRIP_ENTRY = "tripentry";

    @Override
    public IInvoiceService getBeforeCreateItemServiceImpl(final InvoiceContext invoiceContext) {
        return new TripRemoveSameItemServiceImpl(invoiceContext);
    }

    @Override
    public MappingItemWithOrgInvoiceServiceImp.BillType getBillType() {
        return MappingItemWithOrgInvoiceServiceImp.BillType.TripItem;
    }

    @Override
    public MergeInvoiceService getMergeInvoiceService(final InvoiceContext invoiceContext) {
        return new MergeInvoiceServiceImpl(invoiceContext, this.getView().getEntityId(), this.getModel());
    }

    @Override
    public IInvoiceService getCreateExpenseOrTripItemService(final InvoiceContext invoiceContext) {
        return new CreateTripItemEntryServiceImpl(invoiceContext);
    }

    @Override
    public IInvoiceService getAfterCreateExpenseOrTripItemService(final InvoiceContext invoiceContext) {
        return new AfterCreateTripItemEntryServiceImpl(getView(), invoiceContext);
    }

    @Override
    public void beforeItemClick(final BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        // Only the button whose key matches the close-callback key is checked here. Other buttons
        // pass after the parent check.
        if (StringUtils.equals(itemKey, this.getCloseCallBackKey())) {
            // 单据行程行数
            int tripEntryCount = getModel().getEntryRowCount("tripentry");
            // With zero trip rows there is nowhere to attach item rows, so the import is
            // cancelled.
            if (tripEntryCount < 1) {
                getView().showTipNotification(ResManager.loadKDString("请先添加行程，再导入发票。", "ImportInvoiceForTripReimPCPlugin_0", "fi-er-formplugin"));
                evt.setCancel(true);
                return;
            }
        }
    }

    @Override
    protected String getItemEntryEntityKey() {
        return "entryentity";
    }


    /**
     * 修改费用明细分录 或者 差旅明细分录 分录数据
     */
    @Override
    protected void editExpenseOrTripItemEntry(long expenseItemEntryId, InvoiceEditItemBean invoiceEditItemBean) {
        IDataModel model = getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObjectCollection tripEntrys = dataEntity.getDynamicObjectCollection(TRIP_ENTRY);
        // Scans every trip and every item under it, looking for the item row whose primary key
        // equals expenseItemEntryId. If no row matches, nothing changes.
        for (int tripIndex = 0; tripIndex < tripEntrys.size(); tripIndex++) {
            DynamicObject tripEntry = tripEntrys.get(tripIndex);
            // Moves the trip entry's current row as each trip is scanned, so focus is left on the
            // trip that holds the matched item.
            model.setEntryCurrentRowIndex(TRIP_ENTRY, tripIndex);
            DynamicObjectCollection itemEntrys = tripEntry.getDynamicObjectCollection(TRIP_ITEM_ENTRY);
            for (int itemIndex = 0; itemIndex < itemEntrys.size(); itemIndex++) {
                DynamicObject itemEntry = itemEntrys.get(itemIndex);

                // 对比费用类型分录ID和当前分录行次的id是否一致
                if (Objects.equals(expenseItemEntryId, itemEntry.getPkValue())) {
                    log.info("修改第" + (tripIndex + 1) + "行行程, " + "第" + (itemIndex + 1) + "行差旅项目数据");

                    // Values are read and written by item index within the trip row, addressed by
                    // (itemIndex, tripIndex).
                    BigDecimal reimAmount = (BigDecimal) model.getValue("orientryamount", itemIndex, tripIndex);
                    BigDecimal airportConstructionFeeAmount = (BigDecimal) model.getValue("airportconstructionfee", itemIndex, tripIndex);
                    BigDecimal taxAmount = (BigDecimal) model.getValue("taxamount", itemIndex, tripIndex);
                    BigDecimal excludedAmount = (BigDecimal) model.getValue("notaxamount", itemIndex, tripIndex);

                    // 费用金额 = 原费用金额 + 总金额变化量
                    model.setValue("orientryamount", reimAmount.add(invoiceEditItemBean.getDeltaTotalAmount()), itemIndex, tripIndex);

                    // 机建费 = 原机建费金额 + 机建费变化量
                    model.setValue("airportconstructionfee", airportConstructionFeeAmount.add(invoiceEditItemBean.getDeltaAirportConstructionFee()), itemIndex, tripIndex);

                    // 税额 = 原税额 + 税额变化量
                    model.setValue("taxamount", taxAmount.add(invoiceEditItemBean.getDeltaTaxAmount()), itemIndex, tripIndex);

                    // 不含税金额 = 原不含税金额 + 不含税金额变化量
                    model.setValue("notaxamount", excludedAmount.add(invoiceEditItemBean.getDeltaExcludeTaxAmount()), itemIndex, tripIndex);

                    // 关联-发票号
                    model.setValue("invoiceno_entry", InvoiceUtils.getLimitedInvoiceNo(invoiceEditItemBean.getInvoiceNo()), itemIndex, tripIndex);
                    // 关联-发票代码
                    model.setValue("invoicelink", InvoiceUtils.getLimitedInvoiceCode(invoiceEditItemBean.getInvoiceCode()), itemIndex, tripIndex);
                    // Stops after the first match, so only one item row is ever edited per call.
                    return;
                }
            }
        }
    }

    @Override
    protected void processWhenInvoiceIsDisable() {
        super.processWhenInvoiceIsDisable();
        // Hides the "viewinvoice" control whenever the invoice feature is off. The enable path
        // below shows it again.
        this.getView().setVisible(Boolean.FALSE, "viewinvoice");
    }

    @Override
    protected void processWhenInvoiceIsEnable() {
        super.processWhenInvoiceIsEnable();
        this.getView().setVisible(Boolean.TRUE, "viewinvoice");
    }

    /**
     * 费用行新增字段值"是否显示发票分录"
     */
    protected void showInvoiceEntry() {
        // Defaults to false when the bill has no company. With a company, it is true only when the
        // "isusedmonthlyinvoiceentry" parameter equals 1.
        Boolean isShow = false;
        DynamicObject companyDO = (DynamicObject) getModel().getValue("company");
        Long companyId = null;
        if (companyDO != null) {
            companyId = (Long) companyDO.getPkValue();
            int showInvoiceEntry = SystemParamterUtil.getloancheckparam(companyId, "isusedmonthlyinvoiceentry");
            isShow = (showInvoiceEntry == 1);
        }
        // Written without a database field, so the flag only drives the form and is not saved with
        // the bill.
        ErCommonUtils.setValueWithoutDBField(getModel(), "isshowinvoiceentry", isShow);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        showInvoiceEntry();
        // Locking applies only when "iscurrency" is on.
        if (!(Boolean) this.getModel().getValue("iscurrency")) {
            return;
        }
        boolean enable = true;
        DynamicObjectCollection tripColl = this.getModel().getDataEntity(true).getDynamicObjectCollection("tripentry");
        for (DynamicObject trip : tripColl) {
            // A trip disables the switch when any of its items has the invoice-cloud origin and a
            // non-blank invoice number. The first such trip ends the loop, since one is enough.
            enable = !trip.getDynamicObjectCollection("entryentity").stream().anyMatch(v ->
                    StringUtils.equals(ItemFrom.InvoiceCloud.getValue(), v.getString("itemfrom")) &&
                            StringUtils.isNotBlank(v.getString("invoiceno_entry"))
            );
            if (!enable) {
                break;
            }
        }
        // When the page cache holds the "AbstractTripStdCtrlPlugin-iscurrency-settlementtype"
        // marker, the switch's enable state is not touched here.
        if (this.getPageCache().get("AbstractTripStdCtrlPlugin-iscurrency-settlementtype") == null) {
            this.getView().setEnable(enable, "iscurrency");
        }
    }

    @Override
    protected boolean isUseExpenseDate() {
        // Trip bills do not use the expense date in the inherited import logic.
        return false;
    }

    @Override
    protected String getClickKey() {
        // "selectinvoice" is the click key the inherited logic uses for this form.
        return "selectinvoice";
    }

    @Override
    protected List<InvoiceValidator> addInvoiceValidators() {
        return Collections.singletonList(new TripCardInvoiceCurrencyValidator());
    }
}
