/*
 * Shared behaviour for the invoice sections of expense-type bill forms. A form plugin forwards its
 * binding, click, property-change and operation events to a subclass of this action, and the
 * subclass supplies the field mapping and the expense entry key. The action keeps three entries in
 * step when invoices or expenses are deleted: invoice heads (invoiceentry), invoice items
 * (invoiceitementry) and the subclass's expense entry. It builds per-expense adjustment models and
 * hands them to subclass hooks. It also refreshes row exchange rates and local-currency amounts,
 * switches invoice-cloud features per cost company, and sends invoice checks to the cloud service
 * before saving.
 */
package kd.fi.er.formplugin.invoicecloud.v2.plugin.action;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.APIHelper;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.provider.param.req.ValidateInvocieReqParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.ValidateInvocieRespParam;
import kd.fi.er.business.invoicecloud.util.BillingPoolUtils;
import kd.fi.er.business.invoicecloud.v2.InvoiceFrom;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.InvoiceServiceHelper;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.InvoiceOffsetUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.business.utils.ReimburseUtils;
import kd.fi.er.business.utils.invoice.InvoiceHelper;
import kd.fi.er.common.invoice.model.InvoiceRelation;
import kd.fi.er.common.invoice.model.RelationMainView;
import kd.fi.er.common.invoice.model.mapping.InvoiceBillMappingType;
import kd.fi.er.common.invoice.utils.InvoiceUtils2;
import kd.fi.er.common.model.invoice.CheckStatus;
import kd.fi.er.common.model.invoice.ItemInvoiceRelationEnum;
import kd.fi.er.common.model.invoice.bill.BillExpenseInfoFildKeyType;
import kd.fi.er.formplugin.invoicecloud.model.AdjustItemEntryModel;
import kd.fi.er.formplugin.invoicecloud.usecase.ShowInvoiceCloudPageUtil;
import kd.fi.er.formplugin.invoicecloud.v2.plugin.business.InvoiceCommonBusinessUtil;
import kd.fi.er.formplugin.invoicecloud.v2.service.utils.DeleteAttachmentByDeleteInvoiceUtil;
import kd.fi.er.formplugin.invoicecloud.v2.util.RelateExpenseOrTripItemAndInvoiceUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Subclasses override the empty hooks, such as adjustItemEntry, deleteExpenseItem,
 * afterDeleteAdjustEntry and the non-auto relation deletes, to act on their own expense entry. The
 * base class decides when those hooks run and what data they receive.
 */
public abstract class CommonAction {

    private static final Log log = LogFactory.getLog(CommonAction.class);
    /**
     * View given at construction. The property-change handlers, afterBindData and the validation
     * methods work on this view, while the delete and click methods use the view passed to them or
     * the plugin's view.
     */
    protected IFormView formView;

    public CommonAction(IFormView formView) {
        this.formView = formView;
    }

    /**
     * Supplies the field keys read throughout: costCompanyKey, companyKey, itemKey and
     * itemOffsetKey. Only costCompanyChanged and companyChanged return early on a null mapping;
     * the other callers read its fields directly.
     */
    public abstract InvoiceBillMappingType getFieldMappingType();

    /**
     * Key of the expense entry whose rows adjustAutoItemEntry and adjustNonAutoItemEntry map by
     * primary key to their item object.
     */
    public abstract String getEntryKey();

    /**
     * Returns a new empty list on each call; subclasses that have expense detail rows override it.
     */
    public List<DynamicObject> getExpenseEntryDetails(IFormView view) {
        return new ArrayList<>();
    }

    /**
     * Nothing is switched when the bill has no cost company field or the field is still empty; the
     * enable flag and the deleteattach button then keep their current state. The collapse setup at
     * the end runs in every case.
     */
    public void afterBindData(EventObject e) {
        String costCompanyKey = this.getFieldMappingType().costCompanyKey;
        IDataModel model = formView.getModel();
        if (model.getProperty(costCompanyKey) != null) {
            Object costCompany = model.getValue(costCompanyKey);
            if (costCompany != null) {
                boolean invoiceIsEnabled = KingdeeInvoiceCloudConfig.isEnabled(ErCommonUtils.getPk(costCompany));
                this.setInvoiceCloudEnable(this.formView, invoiceIsEnabled);
                // The delete-attachment button is shown only while the cost company has invoice
                // cloud enabled.
                this.formView.setVisible(invoiceIsEnabled, new String[]{"deleteattach"});
            }
        }

        //初始化单据上的控件可伸缩状态
        InvoiceHelper.setInvoiceContainCollapse(formView);
    }

    public void entryRowClick(RowClickEvent evt) {

    }

    public void afterAddRow(AfterAddRowEventArgs e) {

    }

    public void beforeDeleteInvoice(IFormView view, int[] rowIndexs) {
    }

    /**
     * Receives the models built by adjustAutoItemEntry or adjustNonAutoItemEntry, keyed by expense
     * row id. needAdjustAmount is false only in the supplement-invoice case of
     * deleteNonAutoInvoiceItemAndAdjustExpense; the auto path always passes true.
     */
    void adjustItemEntry(IFormView view, Map<Long, AdjustItemEntryModel> adjustModels, boolean needAdjustAmount) {
    }

    /**
     * Runs last in deleteInvoiceItemAndAdjustExpense, after the invoice item rows are gone. It is
     * also the whole body of autoDeleteInvoiceExpenseItem.
     */
    void afterDeleteAdjustEntry(IFormView view) {
    }

    /**
     * Handles a hyperlink in the invoice entry. An invoice number opens a view chosen by the row's
     * invoicefrom value, and an invaddr link opens the stored download address. Rows from any
     * other source do nothing.
     */
    public void invoiceHyperLinkClick(AbstractFormPlugin plugin, String fieldName, int rowIndex) {
        IFormView view = plugin.getView();
        IDataModel model = view.getModel();
        InvoiceBillMappingType mappingType = this.getFieldMappingType();
        String costCompanyKey = mappingType.costCompanyKey;
        switch (fieldName) {
            case "invoiceno":
                String invoiceFrom = (String) model.getValue("invoicefrom", rowIndex);
                // Cloud invoices are shown by serial number, limited to this one row. Mobile views
                // get the cloud list for the cost company's config; PC views get the PC list.
                if (StringUtils.equals(invoiceFrom, InvoiceFrom.InvoiceCloud.getValue())) {
                    Object costCompany = model.getValue(costCompanyKey);
                    String serialNo = (String) model.getValue("serialno", rowIndex);
                    // A single-element set, so the opened list shows only the clicked invoice.
                    Set<String> serialNos = Sets.newHashSet(new String[]{serialNo});
                    if (view instanceof IMobileView) {
                        ShowInvoiceCloudPageUtil.showAllInvoiceList(plugin, KingdeeInvoiceCloudConfig.getConfig(ErCommonUtils.getPk(costCompany)), serialNos);
                    } else {
                        ShowInvoiceCloudPageUtil.viewInvoiceLst_pc(plugin, model, serialNos, ErCommonUtils.getPk(costCompany));
                    }
                } else if (StringUtils.equals(invoiceFrom, InvoiceFrom.ManualAdd.getValue())) {
                    // Not every bill carries billingpoolid, so the property is checked before it
                    // is read. A null or zero pool id means the row has no pool bill to open.
                    if (model.getProperty("billingpoolid") != null) {
                        Long poolId = (Long) model.getValue("billingpoolid", rowIndex);
                        if (poolId != null && poolId != 0L) {
                            BillingPoolUtils.viewBillingPoolBill(view, poolId);
                        }
                    }
                } else if (StringUtils.equals(invoiceFrom, InvoiceFrom.PurReceipt.getValue()) && model.getProperty("invaddr") != null) {
                    Object url = model.getValue("invaddr", rowIndex);
                    this.openInvoiceUrl(view, url.toString());
                }
                break;
            // A direct click on the address column opens it whatever the row's source.
            case "invaddr":
                Object url = model.getValue("invaddr", rowIndex);
                this.openInvoiceUrl(view, url.toString());
                break;
        }

    }

    /**
     * lbl_invoicecount opens the cloud list with every serial number on the bill, and
     * vectorapinvoice opens it with only the current invoiceentry row's number. Other controls are
     * ignored. The cost company is read up front for both cases.
     */
    public void click(AbstractFormPlugin plugin, IFormView view, Control source) {
        IDataModel model = view.getModel();
        InvoiceBillMappingType mappingType = this.getFieldMappingType();
        String costCompanyKey = mappingType.costCompanyKey;
        Object costCompany = model.getValue(costCompanyKey);
        String key = source.getKey();
        List<String> serialNos;
        if ("lbl_invoicecount".equals(key)) {
            serialNos = InvoiceServiceHelper.getAllSerialNos(model);
            ShowInvoiceCloudPageUtil.showAllInvoiceList(plugin, KingdeeInvoiceCloudConfig.getConfig(ErCommonUtils.getPk(costCompany)), serialNos);
        } else if ("vectorapinvoice".equals(key)) {
            int currentRowIndex = model.getEntryCurrentRowIndex("invoiceentry");
            String serialNo = (String) model.getValue("serialno", currentRowIndex);
            serialNos = Lists.newArrayList(new String[]{serialNo});
            ShowInvoiceCloudPageUtil.showAllInvoiceList(plugin, KingdeeInvoiceCloudConfig.getConfig(ErCommonUtils.getPk(costCompany)), serialNos);
        }

    }

    /**
     * Paired with the afterOperationDeleteAttachment call in afterDoOperation; both run for every
     * operation key.
     */
    public void beforeDoOperation(AbstractFormPlugin plugin, BeforeDoOperationEventArgs evt) {
        DeleteAttachmentByDeleteInvoiceUtil.setCacheNeedAttachment(evt, plugin);
    }

    /**
     * Only confirmchangeinvoice gets extra handling: the view is closed when it succeeds. The
     * attachment step below still runs for it and for every other operation.
     */
    public void afterDoOperation(AbstractFormPlugin plugin, AfterDoOperationEventArgs eventArgs) {
        String opKey = eventArgs.getOperateKey();
        switch (opKey) {
            case "confirmchangeinvoice":
                OperationResult opResult = eventArgs.getOperationResult();
                if (opResult.isSuccess()) {
                    this.formView.close();
                }
        }

        DeleteAttachmentByDeleteInvoiceUtil.afterOperationDeleteAttachment(eventArgs, plugin);
    }

    public void closedCallBack(AbstractFormPlugin plugin, ClosedCallBackEvent closedCallBackEvent) {

    }

    /**
     * viewinvoice gathers the serial numbers of all invoiceentry rows, or an empty list when there
     * are none, and opens the PC list for the cost company. Bills without invoiceentry, and any
     * other item key, do nothing.
     */
    public void invoiceItemClick(AbstractFormPlugin plugin, ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        IFormView view = plugin.getView();
        IDataModel model = view.getModel();
        InvoiceBillMappingType mappingType = this.getFieldMappingType();
        switch (itemKey) {
            case "viewinvoice":
                List<String> serialNos;
                if (model.getProperty("invoiceentry") != null) {
                    DynamicObjectCollection invoiceEntry = model.getEntryEntity("invoiceentry");
                    Object costCompany = model.getValue(mappingType.costCompanyKey);
                    serialNos = Collections.emptyList();
                    if (invoiceEntry.size() != 0) {
                        // Rows are kept in entry order, including any with an empty serial number.
                        serialNos = (List) invoiceEntry.stream().map((invoice) -> {
                            return invoice.getString("serialno");
                        }).collect(Collectors.toList());
                    }

                    ShowInvoiceCloudPageUtil.viewInvoiceLst_pc(plugin, model, serialNos, ErCommonUtils.getPk(costCompany));
                }
                break;
            default:
                return;
        }
    }

    /**
     * Each change is offered to five handlers in turn. Every handler checks the property name
     * itself, so only the matching ones act. The row index comes from the first change data only.
     * multiReimburseChanged, currentReimburseAmountChanged and valueChanged are not called here
     * and run only when a subclass calls them.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        this.costCompanyChanged(e, name, rowIndex);
        this.companyChanged(e, name, rowIndex);
        this.invoiceCurrencyChanged(e, name, rowIndex);
        this.linkCurrTotalAmount(e, name, rowIndex);
        this.invoiceWithholdingTaxChanged(e, name, rowIndex);
    }

    /**
     * The row currency can be changed but not cleared. A null new value puts the old value back
     * and recomputes the rate from it. A set value recomputes the row's rate and quote type and
     * locks that currency through InvoiceUtils. Bills without invexchangerate stop after that
     * first step and skip the base-currency handling below.
     */
    protected void invoiceCurrencyChanged(PropertyChangedArgs e, String name, int rowIndex) {
        if ("invoicecurrency".equals(name)) {
            ChangeData[] changeSet = e.getChangeSet();
            ChangeData changeData = changeSet[0];
            Object propNewValue = changeData.getNewValue();
            Object propOldValue = changeData.getOldValue();
            // The entry is taken from the changed row's own type, so the all-same check below
            // scans the entry that was edited.
            String entryName = changeData.getDataEntity().getDataEntityType().getName();
            IDataModel model = formView.getModel();
            if (propNewValue != null) {
                if (model.getProperty("invexchangerate") == null) {
                    return;
                }

                // Writes both invexchangerate and invexpquotetype for this row only.
                this.refreshExchangeRate(model, (DynamicObject) propNewValue, "invexchangerate", "invexpquotetype", rowIndex);
                long pkValue = (Long) ((DynamicObject) propNewValue).getPkValue();
                InvoiceUtils.lockCurrency(formView, Collections.singleton(pkValue));
            } else {
                model.setValue("invoicecurrency", propOldValue, rowIndex);
                if (model.getProperty("invexchangerate") == null) {
                    return;
                }
                this.refreshExchangeRate(model, (DynamicObject) propOldValue, "invexchangerate", "invexpquotetype", rowIndex);
            }
            //账号本位币控制
            DynamicObject currency = (DynamicObject) model.getValue("currency");
            // If the row currency equals the bill currency, that row's rate and local amount are
            // disabled. If every row of the entry also has that currency, both columns are hidden;
            // a differing row currency shows them again. Example: bill currency id 1, rows with
            // ids 1 and 2, row 0 set to 1: row 0 is disabled and the columns keep their visibility
            // because row 1 differs.
            Long currencyId = ErCommonUtils.getPk(currency);
            if (null != currencyId) {
                Long rowCurrencyId = ErCommonUtils.getPk(propNewValue != null ? propNewValue : propOldValue);
                //与本位币相同时汇率和本位币金额不可编辑
                formView.setEnable(!currencyId.equals(rowCurrencyId), rowIndex, new String[]{"invexchangerate", "currtotalamount"});
                DynamicObjectCollection entries = model.getEntryEntity(entryName);
                if (CollectionUtils.isNotEmpty(entries) && currencyId.equals(rowCurrencyId)) {
                    boolean allSame = entries.stream().allMatch(item -> {
                        Long currId = ErCommonUtils.getPk(item.getDynamicObject("invoicecurrency"));
                        return currencyId.equals(currId);
                    });
                    if (allSame) {
                        formView.setVisible(false, new String[]{"invexchangerate", "currtotalamount"});
                    }
                } else {
                    formView.setVisible(true, new String[]{"invexchangerate", "currtotalamount"});
                }
            }

        }
    }

    /**
     * Converts the new withholding tax into invcurwithholdingtax using the row's rate, currency
     * and quote type.
     */
    protected void invoiceWithholdingTaxChanged(PropertyChangedArgs e, String name, int rowIndex) {
        if ("invwithholdingtax".equalsIgnoreCase(name)) {
            ChangeData[] changeSet = e.getChangeSet();
            Object newValue = changeSet[0].getNewValue();
            AmountUtils.refreshCurrAmount(this.formView.getModel(), (BigDecimal) newValue, "invcurwithholdingtax", "invexchangerate", "invoicecurrency", "invexpquotetype", rowIndex);
        }
    }

    /**
     * Any change to the rate, the quote type or totalamount recomputes both local amounts of the
     * row. Each amount is recomputed only when the bill has its source field.
     */
    protected void linkCurrTotalAmount(PropertyChangedArgs e, String name, int rowIndex) {
        if ("invexchangerate".equals(name) || "invexpquotetype".equals(name) || "totalamount".equals(name)) {
            IDataModel model = formView.getModel();
            if (model.getProperty("totalamount") != null) {
                BigDecimal totalAmount = (BigDecimal) model.getValue("totalamount", rowIndex);
                AmountUtils.refreshCurrAmount(formView.getModel(), totalAmount, "currtotalamount", "invexchangerate", "invoicecurrency", "invexpquotetype", rowIndex);
            }

            if (model.getProperty("invwithholdingtax") != null) {
                BigDecimal whTaxAmount = (BigDecimal) model.getValue("invwithholdingtax", rowIndex);
                AmountUtils.refreshCurrAmount(formView.getModel(), whTaxAmount, "invcurwithholdingtax", "invexchangerate", "invoicecurrency", "invexpquotetype", rowIndex);
            }
        }
    }

    /**
     * Starts from rate 1 and quote type "0". These defaults are written unchanged when the row
     * currency, the bill currency or the company is missing.
     */
    private void refreshExchangeRate(IDataModel dataModel, DynamicObject entryCurrency, String exchangeRateProp, String quoteTypeProp, int rowIndex) {
        BigDecimal exchangeRate = BigDecimal.ONE;
        String quoteType = "0";
        DynamicObject currency = (DynamicObject) dataModel.getValue("currency");
        DynamicObject company = (DynamicObject) dataModel.getValue("company");
        DynamicObject costCompany = (DynamicObject) dataModel.getValue(this.getFieldMappingType().costCompanyKey);
        Map<String, Object> exchangeRateAndQuoteType = null;
        if (entryCurrency != null && currency != null && company != null) {
            Long srcCurrencyId = (Long) entryCurrency.getPkValue();
            Long targetCurrencyId = (Long) currency.getPkValue();
            DynamicObject bill = dataModel.getDataEntity();
            // The lookup uses the company, the cost company, both currency ids, the whole bill and
            // its bizdate. A missing rate becomes zero and a missing quote type becomes "0".
            exchangeRateAndQuoteType = CommonServiceHelper.getExchangeRateFromSysParams(ErCommonUtils.getPk(company), ErCommonUtils.getPk(costCompany), srcCurrencyId, targetCurrencyId, bill, dataModel.getValue("bizdate"), 0);
            exchangeRate = ObjectUtils.defaultIfNull((BigDecimal) exchangeRateAndQuoteType.get("exchangeRate"), BigDecimal.ZERO);
            quoteType = ObjectUtils.defaultIfNull((String) exchangeRateAndQuoteType.get("quoteType"), "0");
            // A rate of exactly 1 between two different currencies is written as null, which
            // leaves the row rate empty. compareTo ignores scale, so 1.00 counts too. Example: src
            // 2, target 1, rate 1.00 gives null; src 1, target 1, rate 1 stays 1.
            if (srcCurrencyId.compareTo(targetCurrencyId) != 0 && BigDecimal.ONE.compareTo(exchangeRate) == 0) {
                exchangeRate = null;
            }
        }

        // The quote type is skipped only when the service returned an empty string. The rate is
        // always written, even when it is null.
        if (StringUtils.isNotEmpty(quoteType)) {
            dataModel.setValue(quoteTypeProp, quoteType, rowIndex);
        }
        dataModel.setValue(exchangeRateProp, exchangeRate, rowIndex);
    }

    /**
     * Handles invoices removed from auto-mapped expenses. The utility splits the affected expense
     * rows into ones to delete and ones to adjust. The models are built before
     * deleteInvoiceItemIndexs removes the item rows of the deleted heads, because
     * adjustAutoItemEntry sums amounts over exactly those heads' items. Only then are the models
     * passed to adjustItemEntry with amount adjustment on.
     */
    public void deleteInvoiceItemAndAdjustExpense(IFormView view, Map<Long, InvoiceRelation> deleteInvoiceRelationMap) {
        IDataModel model = view.getModel();
        Map<String, Set<Long>> updateItemMap = InvoiceCommonBusinessUtil.afterDeleteInvoiceUpdateItemMap(model, deleteInvoiceRelationMap);
        Set<Long> needDeleteItemEntryIds = updateItemMap.get("deleteItemIds");
        Set<Long> needAdjustItemEntryIds = updateItemMap.get("adjustItemIds");
        this.deleteExpenseItem(view, needDeleteItemEntryIds);
        Map<Long, AdjustItemEntryModel> adjustItemEntryModels = this.adjustAutoItemEntry(view, needAdjustItemEntryIds, deleteInvoiceRelationMap);
        this.deleteInvoiceItemIndexs(view, deleteInvoiceRelationMap);
        this.adjustItemEntry(view, adjustItemEntryModels, true);
        this.afterDeleteAdjustEntry(view);
    }

    /**
     * Non-auto counterpart: the expense rows to adjust are the other-view ids of each deleted
     * invoice's relation, with null relations skipped. Amounts are left alone only when the bill
     * has billstatus, automapinvoice and needsuppleinvoice, is not auto-mapped, needs
     * supplementary invoices and has status E, F or G. Example: status F with automapinvoice false
     * and needsuppleinvoice true gives false; status A gives true.
     */
    public void deleteNonAutoInvoiceItemAndAdjustExpense(IFormView view, Map<Long, InvoiceRelation> deleteInvoiceRelationMap) {
        IDataModel model = view.getModel();
        boolean needAdjustAmount = true;
        if (model.getProperty("billstatus") != null && model.getProperty("automapinvoice") != null && model.getProperty("needsuppleinvoice") != null) {
            boolean automapinvoice = (Boolean) model.getValue("automapinvoice");
            boolean suppleInvoice = (Boolean) model.getValue("needsuppleinvoice");
            Set<String> canSupInvoiceStatus = Sets.newHashSet(new String[]{"E", "F", "G"});
            String billStatus = (String) model.getValue("billstatus");
            if (!automapinvoice && suppleInvoice && canSupInvoiceStatus.contains(billStatus)) {
                needAdjustAmount = false;
            }
        }

        // The subclass hook runs first, so the model state it leaves is what
        // adjustNonAutoItemEntry reads when it looks up each expense's invoices.
        this.deleteNonAutoRelationWhenDelInvoice(view, deleteInvoiceRelationMap);
        Collection<InvoiceRelation> values = deleteInvoiceRelationMap.values();
        Set<Long> needAdjustItemEntryIds = new HashSet<>(values.size());

        for (InvoiceRelation value : values) {
            if (value != null && CollectionUtils.isNotEmpty(value.getOtherViewIds())) {
                needAdjustItemEntryIds.addAll(value.getOtherViewIds());
            }
        }

        Map<Long, AdjustItemEntryModel> adjustItemEntryModels = this.adjustNonAutoItemEntry(view, needAdjustItemEntryIds, deleteInvoiceRelationMap);
        this.adjustItemEntry(view, adjustItemEntryModels, needAdjustAmount);
    }

    /**
     * Runs when expense rows are deleted; the map's keys are the deleted expense ids. Invoice
     * heads that the utility marks for deletion are removed from invoiceentry. Then every invoice
     * item row whose itementryid is a deleted expense is removed from invoiceitementry.
     */
    public void deleteMapInvoice(IFormView view, Map<Long, InvoiceRelation> deleteExpenseRelationMap) {
        IDataModel model = view.getModel();
        DynamicObjectCollection invoiceEntry = model.getEntryEntity("invoiceentry");
        Set<Long> deleteExpenseItemIds = deleteExpenseRelationMap.keySet();
        Map<String, Set<Long>> updateInvoiceMap = InvoiceCommonBusinessUtil.afterDeleteItemUpdateInvoiceMap(model, deleteExpenseRelationMap);
        Set<Long> needDeleteInvoiceHeadIds = updateInvoiceMap.get("deleteInvoiceIds");
        if (!needDeleteInvoiceHeadIds.isEmpty()) {
            // Keeps only heads still present on the bill, so the utility's ids are turned into
            // existing rows before their positions are looked up.
            Set<Long> invoiceEntryIds = (Set) invoiceEntry.stream().filter((invoice) -> {
                return needDeleteInvoiceHeadIds.contains(invoice.getPkValue());
            }).map((invoice) -> {
                return (Long) invoice.getPkValue();
            }).collect(Collectors.toSet());
            int[] deleteInvoiceSeqs = InvoiceUtils2.getIndexes(model, "invoiceentry", invoiceEntryIds);
            if (deleteInvoiceSeqs.length != 0) {
                // With a grid present, row selection is stopped around the delete and the
                // selection is then cleared with -1. Without a grid the rows are simply deleted.
                EntryGrid entryGrid = (EntryGrid) view.getControl("invoiceentry");
                if (entryGrid != null) {
                    entryGrid.setStopSelectRow(true);
                    model.deleteEntryRows("invoiceentry", deleteInvoiceSeqs);
                    entryGrid.setStopSelectRow(false);
                    entryGrid.selectRows(-1);
                } else {
                    model.deleteEntryRows("invoiceentry", deleteInvoiceSeqs);
                }

                // Row positions have shifted, so the cached indexes and relations for this entry
                // are dropped before the next getIndexes call.
                InvoiceUtils2.clearIndexesCache("invoiceentry");
                InvoiceUtils2.clearCacheRelation();
            }
        }

        DynamicObjectCollection invoiceItemEntry = model.getEntryEntity("invoiceitementry");
        Set<Long> itemEntryIds = (Set) invoiceItemEntry.stream().filter((invoiceItem) -> {
            return deleteExpenseItemIds.contains(invoiceItem.getLong("itementryid"));
        }).map((item) -> {
            return (Long) item.getPkValue();
        }).collect(Collectors.toSet());
        int[] deleteInvoiceItemSeqs = InvoiceUtils2.getIndexes(model, "invoiceitementry", itemEntryIds);
        if (deleteInvoiceItemSeqs.length != 0) {
            // Invoice item rows are deleted in init mode, which keeps the deletion from firing
            // change handlers.
            model.beginInit();
            model.deleteEntryRows("invoiceitementry", deleteInvoiceItemSeqs);
            model.endInit();
            InvoiceUtils2.clearIndexesCache("invoiceitementry");
            InvoiceUtils2.clearCacheRelation();
        }
    }

    public void updateInvoiceDetails_auto(IFormView view, Map<Long, InvoiceRelation> deleteExpenseRelationMap) {
        // Auto mapping needs only the deduction refresh; the non-auto variant below first rewrites
        // ismapexpense.
        this.updateTaxDetails(view, deleteExpenseRelationMap);
    }

    public void updateInvoiceDetails_nonauto(IFormView view, Map<Long, InvoiceRelation> deleteExpenseRelationMap) {
        this.updateIsMapExpense(view, deleteExpenseRelationMap);
        this.updateTaxDetails(view, deleteExpenseRelationMap);
    }

    /**
     * 删除发票明细和删除费用时都需要调用这个方法处理抵扣信息
     */
    protected void updateTaxDetails(IFormView view, Map<Long, InvoiceRelation> deleteExpenseRelationMap) {
        // Nothing happens unless the standard config enables invoice-cloud deduction. For each
        // relation, offset and out amount are refreshed for the invoice head ids in its other
        // view, using the bill type derived from the form's entity id.
        boolean invoiceCloudDeductible = ErStdConfig.getInvoiceCloudDeductible();
        if (!invoiceCloudDeductible) {
            return;
        }
        Collection<InvoiceRelation> values = deleteExpenseRelationMap.values();
        String entityId = view.getEntityId();
        BillExpenseInfoFildKeyType billType = ErEntityTypeUtils.getBillType(entityId);

        for (InvoiceRelation invoiceRelation : values) {
            Set<Long> invoiceHeadIds = invoiceRelation.getOtherViewIds();
            InvoiceOffsetUtils.refreshInvoiceOffsetAndOutAmount(view, invoiceHeadIds, billType);
        }
    }

    /**
     * Builds one model per expense row id to adjust after the invoice heads in the map's keys are
     * deleted. An empty id set returns an empty map without reading the model.
     */
    public Map<Long, AdjustItemEntryModel> adjustAutoItemEntry(IFormView view, Set<Long> needAdjustItemEntryIds, Map<Long, InvoiceRelation> deleteInvoiceRelationMap) {
        if (needAdjustItemEntryIds.isEmpty()) {
            return new HashMap<>();
        } else {
            IDataModel model = view.getModel();
            InvoiceBillMappingType billType = this.getFieldMappingType();
            String itemKey = billType.itemKey;
            String offsetKey = billType.itemOffsetKey;
            // Maps the pk of each saved expense row to its item object. Rows whose pk is null or 0
            // are left out, so a lookup for them yields null.
            Map<Object, DynamicObject> idItemMap = (Map) model.getEntryEntity(this.getEntryKey()).stream().filter((expenseEntry) -> {
                return expenseEntry.getPkValue() != null && (Long) expenseEntry.getPkValue() != 0L;
            }).collect(HashMap::new, (map, item) -> {
                DynamicObject object = (DynamicObject) map.put(item.getPkValue(), item.getDynamicObject(itemKey));
            }, HashMap::putAll);
            Map<Long, AdjustItemEntryModel> adjustModelMap = Maps.newHashMapWithExpectedSize(needAdjustItemEntryIds.size());
            // Read once for the bill's costcompany value and applied to every row. When true, all
            // tax of the deleted items counts as tax; otherwise only offsettable tax does and the
            // rest joins the excluded amount.
            boolean nonOffsetImportTaxAmount = KingdeeInvoiceCloudConfig.isNonOffsetImportTaxAmount(ErCommonUtils.getPk(model.getValue("costcompany")));
            Set<Long> deleteInvoiceHeadIds = deleteInvoiceRelationMap.keySet();

            for (Long itemId : needAdjustItemEntryIds) {
                List<DynamicObject> allInvoiceInfo = InvoiceUtils.getAutoInvoiceInfoByItemId(model, itemId);
                List<DynamicObject> allInvoiceItem = InvoiceUtils.getAutoInvoiceItemByItemId(model, itemId);
                // The heads still present decide offset, invoice numbers, codes, seat grade and
                // airport fee. The items of the deleted heads give the amounts, and the items of
                // the remaining heads give the tax rate.
                List<DynamicObject> remainingInvoiceInfo = (List) allInvoiceInfo.stream().filter((info) -> {
                    return !deleteInvoiceHeadIds.contains(info.getPkValue());
                }).collect(Collectors.toList());
                List<DynamicObject> invoiceItems = (List) allInvoiceItem.stream().filter((item) -> {
                    return deleteInvoiceHeadIds.contains(item.getLong("invoiceheadentryid"));
                }).collect(Collectors.toList());
                List<DynamicObject> remainingInvoiceItem = (List) allInvoiceItem.stream().filter((item) -> {
                    return !deleteInvoiceHeadIds.contains(item.getLong("invoiceheadentryid"));
                }).collect(Collectors.toList());
                BigDecimal excludeTaxAmount = invoiceItems.stream().map((invoiceItemDO) -> {
                    return invoiceItemDO.getBigDecimal("excludeamount");
                }).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                BigDecimal taxRate = BigDecimal.ZERO;
                DynamicObject expenseItem = idItemMap.get(itemId);
                boolean offset = false;
                // The offset check below uses these remaining head ids.
                Set<Long> invoiceHeadIds = (Set) remainingInvoiceInfo.stream().map((invoice) -> {
                    return (Long) invoice.getPkValue();
                }).collect(Collectors.toSet());
                if (expenseItem != null) {
                    // Offset requires both that the remaining heads are offsettable and that the
                    // expense item's offset flag is set. An expense row with no item stays false.
                    offset = InvoiceOffsetUtils.isInvoiceOffset(model, invoiceHeadIds) && expenseItem.getBoolean(offsetKey);
                }

                // Deductible tax counts only offsettable items among the deleted heads' items,
                // whichever branch runs next.
                BigDecimal deductibleTax = InvoiceOffsetUtils.getOffsetInvoiceItem(invoiceItems.stream()).map((invoiceItemDO) -> {
                    return invoiceItemDO.getBigDecimal("invoiceitemtaxamout");
                }).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                String invoiceNo = "",invoiceCode = "";
                BigDecimal taxAmount;
                // Worked example with deleted items A (excluded 100, tax 13, offset) and B
                // (excluded 50, tax 3, not offset). This branch gives tax 16, excluded 150, total
                // 166. The other branch gives tax 13, excluded 153, total 166. deductibleTax is 13
                // in both.
                if (nonOffsetImportTaxAmount) {
                    //不抵扣税额继续导入影响税额的业务
                    taxAmount = invoiceItems.stream().map((invoiceItemDO) -> {
                        return invoiceItemDO.getBigDecimal("invoiceitemtaxamout");
                    }).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                    Set<BigDecimal> taxRateSet = (Set) remainingInvoiceItem.stream().map((item) -> {
                        return item.getBigDecimal("invoiceitemtaxrate");
                    }).collect(Collectors.toSet());
                    // A rate is set only when exactly one distinct rate remains. Distinctness
                    // follows BigDecimal.equals, so 0.13 and 0.130 count as two rates and leave
                    // the rate at zero.
                    if (taxRateSet.size() == 1) {
                        taxRate = taxRateSet.iterator().next();
                    }
                } else {
                    taxAmount = InvoiceOffsetUtils.getOffsetInvoiceItem(invoiceItems.stream()).map((invoiceItemDO) -> {
                        return invoiceItemDO.getBigDecimal("invoiceitemtaxamout");
                    }).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                    BigDecimal notOffsetTaxAmount = InvoiceOffsetUtils.getNotOffsetInvoiceItem(invoiceItems.stream()).map((invoiceItemDO) -> {
                        return invoiceItemDO.getBigDecimal("invoiceitemtaxamout");
                    }).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                    // Non-offset tax is folded into the excluded amount, so the total still equals
                    // all tax plus all excluded amount of the deleted items.
                    excludeTaxAmount = excludeTaxAmount.add(notOffsetTaxAmount);
                    // Here the rate is taken only from remaining items that are offsettable.
                    Set<BigDecimal> taxRateSet = (Set) InvoiceOffsetUtils.getOffsetInvoiceItem(remainingInvoiceItem.stream()).map((item) -> {
                        return item.getBigDecimal("invoiceitemtaxrate");
                    }).collect(Collectors.toSet());
                    if (taxRateSet.size() == 1) {
                        taxRate = taxRateSet.iterator().next();
                    }
                }
                // With no remaining heads, the joined number and code are empty strings and the
                // airport fee is zero.
                List<String> invoiceNos = (List) remainingInvoiceInfo.stream().map((invoiceHeadDO) -> {
                    return invoiceHeadDO.getString("invoiceno");
                }).collect(Collectors.toList());
                invoiceNo = StringUtils.join(invoiceNos, ",");
                List<String> invoiceCodes = (List) remainingInvoiceInfo.stream().map((invoiceHeadDO) -> {
                    return invoiceHeadDO.getString("invoicecode");
                }).collect(Collectors.toList());
                invoiceCode = StringUtils.join(invoiceCodes, ",");
                Map seatGrade = ReimburseUtils.getSeatGrade(remainingInvoiceInfo);
                BigDecimal airportConstructionFee = remainingInvoiceInfo.stream().map((invoiceHeadDO) -> {
                    return invoiceHeadDO.getBigDecimal("invoiceairportconstfee");
                }).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                AdjustItemEntryModel adjustModel = new AdjustItemEntryModel();
                adjustModel.setEntryId(itemId);
                // The total is tax plus excluded amount, as computed by whichever branch ran.
                adjustModel.setTotalAmount(taxAmount.add(excludeTaxAmount));
                adjustModel.setTaxRate(taxRate);
                adjustModel.setTaxAmount(taxAmount);
                adjustModel.setExcludeTaxAmount(excludeTaxAmount);
                adjustModel.setOffset(offset);
                adjustModel.setDeductibleTax(deductibleTax);
                adjustModel.setUnionInvoiceNo(invoiceNo);
                adjustModel.setUnionInvoiceCode(invoiceCode);
                adjustModel.setSeatGrade(seatGrade);
                adjustModel.setAirportConstructionFee(airportConstructionFee);
                adjustModelMap.put(itemId, adjustModel);
            }

            return adjustModelMap;
        }
    }

    /**
     * Non-auto version. It sets only offset, the joined numbers and codes and, where needed, the
     * item source; no amounts are computed.
     */
    public Map<Long, AdjustItemEntryModel> adjustNonAutoItemEntry(IFormView view, Set<Long> needAdjustItemEntryIds, Map<Long, InvoiceRelation> deleteInvoiceRelationMap) {
        if (needAdjustItemEntryIds.isEmpty()) {
            return new HashMap<>();
        } else {
            IDataModel model = view.getModel();
            InvoiceBillMappingType mappingType = this.getFieldMappingType();
            String itemKey = mappingType.itemKey;
            String offsetKey = mappingType.itemOffsetKey;
            Map<Object, DynamicObject> idItemMap = new HashMap<>();
            // Without an itemKey the map stays empty, so expenseItem is always null below.
            if (StringUtils.isNotEmpty(itemKey)) {
                idItemMap = (Map) model.getEntryEntity(this.getEntryKey()).stream().filter((expenseItem) -> {
                    return expenseItem.getPkValue() != null && (Long) expenseItem.getPkValue() != 0L;
                }).collect(HashMap::new, (map, item) -> {
                    DynamicObject object = (DynamicObject) map.put(item.getPkValue(), item.getDynamicObject(itemKey));
                }, HashMap::putAll);
            }

            Map<Long, AdjustItemEntryModel> adjustModelMap = new HashMap<>(needAdjustItemEntryIds.size());

            for (Long itemId : needAdjustItemEntryIds) {
                AdjustItemEntryModel adjustModel = new AdjustItemEntryModel();
                List<DynamicObject> invoiceEntryInfo = InvoiceUtils.getNonAutoInvoiceInfoByItemId(model, itemId);
                DynamicObject expenseItem = idItemMap.get(itemId);
                // Offset defaults to true. It stays true when the expense has no invoices left, or
                // when an offset key exists but the row's item is missing. Otherwise it follows
                // the invoices' offset state, combined with the item's flag when offsetKey is set.
                boolean offset = true;
                Set<Long> invoiceHeadIds = (Set) invoiceEntryInfo.stream().map((invoice) -> {
                    return (Long) invoice.getPkValue();
                }).collect(Collectors.toSet());
                if (CollectionUtils.isNotEmpty(invoiceHeadIds)) {
                    if (StringUtils.isNotEmpty(offsetKey)) {
                        if (expenseItem != null) {
                            offset = InvoiceOffsetUtils.isInvoiceOffset(model, invoiceHeadIds) && expenseItem.getBoolean(offsetKey);
                        }
                    } else {
                        offset = InvoiceOffsetUtils.isInvoiceOffset(model, invoiceHeadIds);
                    }
                }

                // Numbers and codes are comma-joined in the order the lookup returns the invoices;
                // with none left both are empty strings.
                String invoiceNo = invoiceEntryInfo.stream().map((invoice) -> {
                    return invoice.getString("invoiceno");
                }).collect(Collectors.joining(","));
                String invoiceCode = invoiceEntryInfo.stream().map((invoice) -> {
                    return invoice.getString("invoicecode");
                }).collect(Collectors.joining(","));
                adjustModel.setOffset(offset);
                adjustModel.setUnionInvoiceNo(invoiceNo);
                adjustModel.setUnionInvoiceCode(invoiceCode);
                // An expense left with no invoices is marked as manually sourced; otherwise
                // itemFrom is left unset.
                if (invoiceEntryInfo.isEmpty()) {
                    adjustModel.setItemFrom(ItemFrom.Manual.getValue());
                }

                adjustModelMap.put(itemId, adjustModel);
            }

            return adjustModelMap;
        }
    }

    public void updateGoodsName(IFormView view) {
    }

    /**
     * iscurrency is re-enabled only when the bill has no auto mapping left; otherwise its enabled
     * state is unchanged.
     */
    public void unLockHeadIsCurrency(IFormView view) {
        Map<Long, Set<Long>> mapInfo = InvoiceUtils.autoMapInvoiceMappingInfo(view.getModel().getDataEntity());
        if (mapInfo.isEmpty()) {
            view.setEnable(Boolean.TRUE, new String[]{"iscurrency"});
        }
    }

    void deleteExpenseItem(IFormView view, Set<Long> needDeleteItemEntryIds) {
    }

    /**
     * Collects the positions of invoice item rows whose invoiceheadentryid is one of the deleted
     * heads, then removes them together in init mode. The positions come from a HashSet, so their
     * order is not fixed, and all of them are passed in one call.
     */
    public void deleteInvoiceItemIndexs(IFormView view, Map<Long, InvoiceRelation> deleteInvoiceRelationMap) {
        Set<Integer> delInvoiceItemIndex = new HashSet<>();
        Set<Long> invoiceHeadIds = deleteInvoiceRelationMap.keySet();
        IDataModel model = view.getModel();
        DynamicObjectCollection invoiceItemEntry = model.getEntryEntity("invoiceitementry");

        long invoiceHeadId;
        for (int i = 0; i < invoiceItemEntry.size(); ++i) {
            invoiceHeadId = invoiceItemEntry.get(i).getLong("invoiceheadentryid");
            if (invoiceHeadIds.contains(invoiceHeadId)) {
                delInvoiceItemIndex.add(i);
            }
        }

        if (!delInvoiceItemIndex.isEmpty()) {
            model.beginInit();
            model.deleteEntryRows("invoiceitementry", delInvoiceItemIndex.stream().mapToInt(Integer::intValue).toArray());
            model.endInit();
            InvoiceUtils2.clearIndexesCache("invoiceitementry");
            InvoiceUtils2.clearCacheRelation();
        }

    }

    public void autoDeleteInvoiceExpenseItem(IFormView view) {
        this.afterDeleteAdjustEntry(view);
    }

    /**
     * Called when the new cost company has no invoice cloud. The tip is shown whenever
     * invoiceentry has rows, but only rows whose invoicefrom matches ItemFrom.InvoiceCloud are
     * removed; other rows stay.
     */
    public void autoDeleteInvoice(IFormView view) {
        IDataModel model = view.getModel();
        if (model.getProperty("invoiceentry") != null) {
            DynamicObjectCollection invoiceEntry = model.getEntryEntity("invoiceentry");
            if (invoiceEntry.size() > 0) {
                view.showTipNotification(ResManager.loadKDString("切换后的费用承担公司未启用发票云，即将清除发票相关信息。", "CommonAction_2", "fi-er-formplugin"));
            }

            Set<Long> invoiceEntryIds = (Set) invoiceEntry.stream().filter((invoice) -> {
                return ItemFrom.InvoiceCloud.getValue().equals(invoice.getString("invoicefrom"));
            }).map((invoice) -> {
                return (Long) invoice.getPkValue();
            }).collect(Collectors.toSet());
            // Positions are looked up after filtering, so an empty id set deletes nothing and
            // leaves the caches untouched.
            int[] deleteIndexs = InvoiceUtils2.getIndexes(model, "invoiceentry", invoiceEntryIds);
            if (deleteIndexs.length > 0) {
                model.deleteEntryRows("invoiceentry", deleteIndexs);
                InvoiceUtils2.clearIndexesCache("invoiceentry");
                InvoiceUtils2.clearCacheRelation();
            }
        }

    }

    /**
     * isenableinvoice wins when both fields exist. A bill with neither field is left untouched.
     */
    public void setInvoiceCloudEnable(IFormView view, boolean isEnable) {
        IDataModel model = view.getModel();
        String enableKey = "";
        if (model.getProperty("isenableinvoice") != null) {
            enableKey = "isenableinvoice";
        } else if (model.getProperty("invoicecloudenable") != null) {
            enableKey = "invoicecloudenable";
        }

        if (model.getProperty(enableKey) != null && StringUtils.isNotEmpty(enableKey)) {
            model.setValue(enableKey, isEnable);
        }

    }

    /**
     * Runs in this order: the subclass expense hook, then removal of cloud invoices, then hiding
     * viewinvoice.
     */
    public void processWhenInvoiceIsDisable(IFormView view) {
        this.autoDeleteInvoiceExpenseItem(view);
        this.autoDeleteInvoice(view);
        view.setVisible(Boolean.FALSE, new String[]{"viewinvoice"});
    }

    public void deleteNonAutoRelationWhenDelExpense(IFormView view, Map<Long, InvoiceRelation> deleteExpenseRelationMap) {
    }

    public void deleteNonAutoRelationWhenDelInvoice(IFormView view, Map<Long, InvoiceRelation> deleteInvoiceRelationMap) {
    }

    /**
     * For every invoice head linked to the deleted expenses, sets ismapexpense to "1" when the
     * cached non-auto mapping still lists an expense for it, and to "0" otherwise. An empty head
     * set is skipped, as are bills whose invoiceentry lacks ismapexpense.
     */
    public void updateIsMapExpense(IFormView view, Map<Long, InvoiceRelation> deleteExpenseRelationMap) {
        Collection<InvoiceRelation> values = deleteExpenseRelationMap.values();
        Set<Long> invoiceHeadIds = (Set) values.stream().flatMap((invoiceRelation) -> {
            return invoiceRelation.getOtherViewIds().parallelStream();
        }).collect(Collectors.toSet());
        if (!CollectionUtils.isEmpty(invoiceHeadIds)) {
            IDataModel model = view.getModel();
            DynamicObjectCollection invoiceEntry = model.getEntryEntity("invoiceentry");
            // The check is made on the entry's row type, so bills whose invoice rows lack the flag
            // never reach setValue.
            if (invoiceEntry.getDynamicObjectType().getProperty("ismapexpense") != null) {
                Set<Long> invoiceEntryIds = (Set) invoiceEntry.stream().filter((invoice) -> {
                    return invoiceHeadIds.contains(invoice.getPkValue());
                }).map((invoice) -> {
                    return (Long) invoice.getPkValue();
                }).collect(Collectors.toSet());
                int[] seqs = InvoiceUtils2.getIndexes(model, "invoiceentry", invoiceEntryIds);
                // The mapping is read once from the cache under the key nonAutoMapItemMappingInfo
                // and used for all rows.
                Map<Long, Set<Long>> nonAutoMapItemMappingInfo = InvoiceUtils2.nonAutoMapItemMappingInfoCache(view, model, "nonAutoMapItemMappingInfo");

                for (int index : seqs) {
                    Integer seq = index;
                    DynamicObject invoice = invoiceEntry.get(seq);
                    Object pkValue = invoice.getPkValue();
                    Set<Long> expenseIds = (Set) nonAutoMapItemMappingInfo.get(pkValue);
                    if (CollectionUtils.isEmpty(expenseIds)) {
                        model.setValue("ismapexpense", "0", seq.intValue());
                    } else {
                        model.setValue("ismapexpense", "1", seq.intValue());
                    }
                }

            }
        }
    }

    /**
     * Acts only when the cost company field changes to a non-null value; clearing it leaves the
     * enable flag as it was. A disabled cloud also triggers processWhenInvoiceIsDisable, which
     * clears cloud invoices.
     */
    protected void costCompanyChanged(PropertyChangedArgs e, String name, int rowIndex) {
        ChangeData[] changeSet = e.getChangeSet();
        Object newValue = changeSet[0].getNewValue();
        InvoiceBillMappingType mappingType = this.getFieldMappingType();
        if (mappingType == null) {
            return;
        }
        if (StringUtils.equals(name, mappingType.costCompanyKey) && newValue != null) {
            // Uses the same enable check as afterBindData, so binding and editing switch the same
            // flag and button.
            boolean invoiceIsEnabled = KingdeeInvoiceCloudConfig.isEnabled(ErCommonUtils.getPk(newValue));
            this.setInvoiceCloudEnable(this.formView, invoiceIsEnabled);
            this.formView.setVisible(invoiceIsEnabled, new String[]{"deleteattach"});
            if (!invoiceIsEnabled) {
                this.processWhenInvoiceIsDisable(this.formView);
            }
        }

    }

    /**
     * A company change only re-evaluates whether tax amounts may be edited.
     */
    protected void companyChanged(PropertyChangedArgs e, String name, int rowIndex) {
        ChangeData[] changeSet = e.getChangeSet();
        Object newValue = changeSet[0].getNewValue();
        InvoiceBillMappingType mappingType = this.getFieldMappingType();
        if (mappingType == null) {
            return;
        }

        if (StringUtils.equals(name, mappingType.companyKey)) {
            this.updateTaxAmountEditable();
        }
    }

    /**
     * Writes the id of value, or null, and refreshes that cell. Bills without the property are
     * left untouched.
     */
    protected void setValueIfExist(IDataModel dataModel, String property, DynamicObject value, int rowIndex) {
        if (dataModel.getProperty(property) != null) {
            dataModel.setValue(property, value == null ? null : value.get("id"), rowIndex);
            this.formView.updateView(property, rowIndex);
        }

    }

    /**
     * When sourceField changes, copies the new object's name into nameField. The value is empty when the
     * field is cleared or the type has no name property. Init mode keeps the copy from firing
     * handlers, so the view is refreshed explicitly.
     */
    protected void valueChanged(PropertyChangedArgs e, String name, int rowIndex, String sourceField, String nameField) {
        if (sourceField.equals(name)) {
            IDataModel model = formView.getModel();
            ChangeData changeData = e.getChangeSet()[0];
            DynamicObject newValue = (DynamicObject) changeData.getNewValue();
            String nameStr = "";
            if (newValue != null) {
                // Checking the type's properties first avoids reading name from objects whose type
                // has no such field.
                boolean hasProperty = newValue.getDataEntityType().getProperties().containsKey("name");
                if (hasProperty) {
                    nameStr = newValue.getString("name");
                }
            }

            model.beginInit();
            model.setValue(nameField, nameStr, rowIndex);
            model.endInit();
            formView.updateView(nameField, rowIndex);
        }

    }


    /**
     * A null or blank address shows a tip instead of opening anything.
     */
    private void openInvoiceUrl(IFormView view, String url) {
        IDataModel model = view.getModel();
        if (url != null && StringUtils.isNotBlank(url)) {
            view.openUrl(url);
        } else {
            String tips = ResManager.loadKDString("发票下载地址为空，无法下载。", "EM-D-646672", "fi-er-formplugin");
            view.showTipNotification(tips);
        }
    }

    /**
     * Sets multireimbursecontrol to true when any invoiceentry row has ismutilreimburse and to
     * false when none does. Bills without the field are skipped.
     */
    void updateMultiReimburseControl(IDataModel dataModel) {
        if (dataModel.getProperty("multireimbursecontrol") != null) {
            Optional<DynamicObject> optional = dataModel.getEntryEntity("invoiceentry").stream().filter((v) -> {
                return v.getBoolean("ismutilreimburse");
            }).findAny();
            dataModel.setValue("multireimbursecontrol", optional.isPresent());
        }
    }

    /**
     * Switching a row's flag on sets the control to true at once. Switching it off recomputes the
     * control from all invoice rows, so it stays true while any row still reads as flagged.
     */
    void multiReimburseChanged(PropertyChangedArgs e, String name, int rowIndex) {
        if ("ismutilreimburse".equals(name)) {
            IDataModel model = this.formView.getModel();
            ChangeData[] changeSet = e.getChangeSet();
            boolean turnOff = (Boolean) changeSet[0].getNewValue();
            if (turnOff) {
                model.setValue("multireimbursecontrol", Boolean.TRUE);
            } else {
                Optional<DynamicObject> optional = model.getEntryEntity("invoiceentry").stream().filter((v) -> {
                    return v.getBoolean("ismutilreimburse");
                }).findAny();
                if (optional.isPresent()) {
                    turnOff = true;
                } else {
                    turnOff = false;
                }

                model.setValue("multireimbursecontrol", turnOff);
            }
        }

    }

    /**
     * First recomputes the bill-level multi-reimburse control, then revisits deleted invoices
     * whose relation was IsOneForN. For each, it takes the first expense id its relation set
     * yields and reads that expense's current relation. When that relation is now IsOneForOne, the
     * current expense amount is updated against that invoice's row, or against -1 when the row is
     * not found. Null relations and other relation kinds are skipped.
     */
    public void calPoolReimburseAmountAfterDeleteInvoice(IFormView view, Map<Long, InvoiceRelation> deleteInvoiceRelationMap) {
        IDataModel dataModel = view.getModel();
        this.updateMultiReimburseControl(dataModel);
        Iterator<Map.Entry<Long, InvoiceRelation>> iterator = deleteInvoiceRelationMap.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<Long, InvoiceRelation> next = iterator.next();
            Long invoiceHeadId = next.getKey();
            InvoiceRelation invoiceRelation = next.getValue();
            if (invoiceRelation == null) {
                continue;
            }

            ItemInvoiceRelationEnum oldRelationEnum = invoiceRelation.getRelationEnum();
            if (ItemInvoiceRelationEnum.IsOneForN == oldRelationEnum) {
                Set<Long> expenseIdSet = invoiceRelation.getOtherViewIds();
                Long expenseId = expenseIdSet.stream().findFirst().get();
                InvoiceRelation newInvoiceRelation = InvoiceUtils2.getInvoiceRelation(view, RelationMainView.VIEW_EXPENSE, expenseId);
                if (newInvoiceRelation == null) {
                    continue;
                }

                ItemInvoiceRelationEnum newRelationEnum = newInvoiceRelation.getRelationEnum();
                if (ItemInvoiceRelationEnum.IsOneForOne == newRelationEnum) {
                    int[] invoiceIndexes = InvoiceUtils2.getIndexes(view.getModel(), "invoiceentry", newInvoiceRelation.getOtherViewIds());
                    int invoiceIndex = -1;
                    if (invoiceIndexes.length != 0) {
                        invoiceIndex = invoiceIndexes[0];
                    }

                    RelateExpenseOrTripItemAndInvoiceUtil.updateInvoiceInfoCurrentExpenseAmount(ErEntityTypeUtils.getInvoiceMappingType(view), view.getModel(), expenseIdSet, invoiceIndex);
                }
            }
        }
    }

    /**
     * For each deleted expense, every linked invoice head still in invoiceentry gets its current
     * expense amount recalculated. IsOneForOne and IsNForOne relations pass their remaining
     * expense ids, and nothing is done when that set is empty. Any other relation kind, or no
     * relation, passes an empty set. The caches are cleared once, after the loop.
     */
    public void calPoolReimburseAmountAfterDeleteExpense(IFormView view, Map<Long, InvoiceRelation> deleteExpenseRelationMap) {
        IDataModel model = view.getModel();
        Iterator<Map.Entry<Long, InvoiceRelation>> iterator = deleteExpenseRelationMap.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<Long, InvoiceRelation> next = iterator.next();
            Long expenseItemId = next.getKey();
            InvoiceRelation relation = next.getValue();

            ItemInvoiceRelationEnum oldRelationEnum = relation.getRelationEnum();
            Set<Long> invoiceHeadIdSet = relation.getOtherViewIds();

            for (Long invoiceHeadId : invoiceHeadIdSet) {
                int[] invoiceIndexes = InvoiceUtils2.getIndexes(model, "invoiceentry", Collections.singleton(invoiceHeadId));
                if (invoiceIndexes.length != 0) {
                    InvoiceRelation invoiceRelation = InvoiceUtils2.getInvoiceRelation(view, RelationMainView.VIEW_INVOICE, invoiceHeadId);
                    if (invoiceRelation != null && invoiceRelation.getRelationEnum() != null) {
                        if (invoiceRelation.getRelationEnum() == ItemInvoiceRelationEnum.IsOneForOne || invoiceRelation.getRelationEnum() == ItemInvoiceRelationEnum.IsNForOne) {
                            Set<Long> expenseIndexSet = invoiceRelation.getOtherViewIds();
                            if (invoiceIndexes.length != 0 && expenseIndexSet != null && expenseIndexSet.size() > 0) {
                                RelateExpenseOrTripItemAndInvoiceUtil.updateInvoiceInfoCurrentExpenseAmount(ErEntityTypeUtils.getInvoiceMappingType(view), model, expenseIndexSet, invoiceIndexes[0]);
                            }
                        } else {
                            RelateExpenseOrTripItemAndInvoiceUtil.updateInvoiceInfoCurrentExpenseAmount(ErEntityTypeUtils.getInvoiceMappingType(view), model, new HashSet<>(2), invoiceIndexes[0]);
                        }
                    } else {
                        RelateExpenseOrTripItemAndInvoiceUtil.updateInvoiceInfoCurrentExpenseAmount(ErEntityTypeUtils.getInvoiceMappingType(view), model, new HashSet<>(2), invoiceIndexes[0]);
                    }
                }
            }
        }

        InvoiceUtils2.clearIndexesCache("invoiceentry");
        InvoiceUtils2.clearCacheRelation();
    }

    /**
     * Unless the row allows excess (isexcessreim), a new amount is reset to oribalanceamount when
     * it is non-zero with a sign different from the balance, or when it is larger in absolute
     * value. Example with balance 100: -20 and 150 are reset to 100, while 80 and 0 are kept. With
     * balance -50, -60 is reset and -30 is kept.
     */
    void currentReimburseAmountChanged(PropertyChangedArgs e, String name, int rowIndex) {
        if ("poolreimburseamount".equals(name)) {
            IDataModel model = this.formView.getModel();
            boolean allowOver = (Boolean) model.getValue("isexcessreim", rowIndex);
            if (!allowOver) {
                BigDecimal reimburseAmount = (BigDecimal) e.getChangeSet()[0].getNewValue();
                BigDecimal oriBalanceAmount = (BigDecimal) model.getValue("oribalanceamount", rowIndex);
                if (reimburseAmount.compareTo(BigDecimal.ZERO) != 0 && reimburseAmount.compareTo(BigDecimal.ZERO) != oriBalanceAmount.compareTo(BigDecimal.ZERO) || reimburseAmount.abs().compareTo(oriBalanceAmount.abs()) > 0) {
                    // Init mode keeps the reset from firing this handler again, so the cell is
                    // refreshed by hand afterwards.
                    model.beginInit();
                    model.setValue("poolreimburseamount", oriBalanceAmount, rowIndex);
                    model.endInit();
                    this.formView.updateView("poolreimburseamount", rowIndex);
                }
            }
        }

    }

    /**
     * Only rows whose ie_validatest is NOT_OK or UNCHECK are sent. An empty result still goes to
     * validateInvoice, which reports that everything has passed, provided the cloud is enabled.
     */
    protected void validateAllInvoice() {
        IDataModel model = this.formView.getModel();
        int invoiceCount = model.getEntryRowCount("invoiceentry");
        if (invoiceCount <= 0) {
            this.formView.showTipNotification(ResManager.loadKDString("当前单据无任何发票，无需查验。", "EM-D-554432", "fi-er-formplugin"));
        } else {
            DynamicObjectCollection invoiceEntry = model.getEntryEntity("invoiceentry");
            List<Integer> needValidateInvoiceIndex = new ArrayList<>();

            for (int index = 0; index < invoiceCount; ++index) {
                DynamicObject invoiceObj = invoiceEntry.get(index);
                String validate_st = invoiceObj.getString("ie_validatest");
                if (StringUtils.equalsAny(validate_st, new CharSequence[]{CheckStatus.NOT_OK.getValue(), CheckStatus.UNCHECK.getValue()})) {
                    needValidateInvoiceIndex.add(index);
                }
            }

            this.validateInvoice(needValidateInvoiceIndex.stream().mapToInt(Integer::intValue).toArray());
        }

    }

    /**
     * Applies the same filter to the selected grid rows only. With nothing selected, a tip is
     * shown and nothing is sent.
     */
    protected void validateSelectedInvoice() {
        EntryGrid invoiceHeadEntryGrid = (EntryGrid) this.formView.getControl("invoiceentry");
        int[] selectRows = invoiceHeadEntryGrid.getSelectRows();
        if (selectRows.length == 0) {
            this.formView.showTipNotification(ResManager.loadKDString("请选中发票进行查验。", "EM-D-833536", "fi-er-formplugin"));
            return;
        } else {
            DynamicObjectCollection invoiceEntry = this.formView.getModel().getEntryEntity("invoiceentry");
            List<Integer> needValidateInvoiceIndex = new ArrayList<>();

            for (int i = 0; i < selectRows.length; ++i) {
                int index = selectRows[i];
                DynamicObject invoiceObj = invoiceEntry.get(index);
                String validate_st = invoiceObj.getString("ie_validatest");
                if (StringUtils.equalsAny(validate_st, new CharSequence[]{CheckStatus.NOT_OK.getValue(), CheckStatus.UNCHECK.getValue()})) {
                    needValidateInvoiceIndex.add(index);
                }
            }

            this.validateInvoice(needValidateInvoiceIndex.stream().mapToInt(Integer::intValue).toArray());
        }
    }

    /**
     * The cloud must be enabled for the cost company before anything is checked, even for an empty
     * list. One request object carries the bill data and is reused; only the serial number changes
     * per row.
     */
    protected void validateInvoice(int[] needValidateInvoiceIndex) {
        IDataModel model = this.formView.getModel();
        Object costCompany = model.getValue(this.getFieldMappingType().costCompanyKey);
        boolean invoiceCloudEnable = KingdeeInvoiceCloudConfig.isEnabled(ErCommonUtils.getPk(costCompany));
        if (!invoiceCloudEnable) {
            this.formView.showTipNotification(ResManager.loadKDString("当前费用承担公司未启用发票云，请先启用。", "EM-D-613600", "fi-er-formplugin"));
        } else {
            log.info("发票查验不通过的row Index:" + Arrays.toString(needValidateInvoiceIndex));
            if (needValidateInvoiceIndex != null && needValidateInvoiceIndex.length != 0) {
                InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(ErCommonUtils.getPk(costCompany));
                ValidateInvocieReqParam validateInvoiceReqParam = new ValidateInvocieReqParam();
                String taxRegNum = config.getTaxRegnum();
                String billId = APIHelper.getBillNoCachedInCloud(model.getDataEntity());
                validateInvoiceReqParam.setTaxRegNum(taxRegNum);
                validateInvoiceReqParam.setInvoiceCompanyId(config.getInvoiceOrgId());
                validateInvoiceReqParam.setBillId(billId);
                validateInvoiceReqParam.setEntityName(model.getDataEntityType().getName());
                validateInvoiceReqParam.setRealBillId((Long) model.getDataEntity().getPkValue());
                DynamicObjectCollection invoiceHeadDOs = model.getEntryEntity("invoiceentry");
                boolean invoiceItemHasSerialNo = model.getProperty("invoiceitemserialno") != null;
                boolean relationHasSerialNo = model.getProperty("invoiceexpserialno") != null;
                List<Integer> validateFailureIndex = Lists.newArrayList();

                for (int rowIndex : needValidateInvoiceIndex) {
                    DynamicObject needValidateInvoiceDO = invoiceHeadDOs.get(rowIndex);
                    validateInvoiceReqParam.setSerialNo(needValidateInvoiceDO.getString("serialno"));

                    ValidateInvocieRespParam validateResult;
                    // A service exception stops the whole batch at that row. Rows already checked
                    // keep their new state in the model, but the summary, the notifications and
                    // the save below are skipped.
                    try {
                        validateResult = APIHelper.validateInvoice(validateInvoiceReqParam);
                    } catch (Exception e) {
                        log.error(e);
                        this.formView.showErrorNotification(String.format(ResManager.loadKDString("发票云查验服务异常，异常原因：%1$s。", "EM-D-263767", "fi-er-formplugin"), e.getMessage()));
                        return;
                    }

                    // Failed rows are collected for the message. A pass without a serial number
                    // only shows a tip and leaves the row's status unchanged.
                    if (!validateResult.isPass()) {
                        validateFailureIndex.add(rowIndex);
                    } else if (StringUtils.isEmpty(validateResult.getInvoiceVO().getSerialNo())) {
                        this.formView.showTipNotification(ResManager.loadKDString("发票序列号为空，请检查数据。", "EM-D-161830", "fi-er-formplugin"));
                    } else {
                        model.setValue("ie_validatest", CheckStatus.OK.getValue(), rowIndex);
                        model.setValue("serialno", validateResult.getInvoiceVO().getSerialNo(), rowIndex);
                        // The returned serial number is copied to invoice item rows and
                        // invoiceandexpense rows whose head id equals this row's pk. Comparing a
                        // long with a Long unboxes the Long, so values are compared, not
                        // references.
                        if (invoiceItemHasSerialNo) {
                            DynamicObjectCollection invoiceItemDOs = model.getEntryEntity("invoiceitementry");

                            for (int i = 0; i < invoiceItemDOs.size(); ++i) {
                                if (invoiceItemDOs.get(i).getLong("invoiceheadentryid") == (Long) needValidateInvoiceDO.getPkValue()) {
                                    invoiceItemDOs.get(i).set("invoiceitemserialno", validateResult.getInvoiceVO().getSerialNo());
                                }
                            }
                        }

                        if (relationHasSerialNo) {
                            DynamicObjectCollection invoiceExpDOs = model.getEntryEntity("invoiceandexpense");

                            for (int i = 0; i < invoiceExpDOs.size(); ++i) {
                                if (invoiceExpDOs.get(i).getLong("invoiceentryid") == (Long) needValidateInvoiceDO.getPkValue()) {
                                    invoiceExpDOs.get(i).set("invoiceexpserialno", validateResult.getInvoiceVO().getSerialNo());
                                }
                            }
                        }
                    }
                }

                // After the loop the summary label is rebuilt, and the bill is saved through the
                // save operation whether or not any rows failed.
                this.updateInvoiceValidateSummary(this.formView);
                if (validateFailureIndex.isEmpty()) {
                    this.formView.showSuccessNotification(ResManager.loadKDString("全部查验通过。", "EM-D-244246", "fi-er-formplugin"));
                } else {
                    // Failed invoice numbers are taken by their row positions and joined with an
                    // enumeration comma for the tip.
                    String notOkInvoiceNos = validateFailureIndex.stream().map((index) -> {
                        return invoiceHeadDOs.get(index).getString("invoiceno");
                    }).collect(Collectors.joining("、"));
                    this.formView.showTipNotification(String.format(ResManager.loadKDString("发票“%s”查验未通过。", "EM-D-547688", "fi-er-formplugin"), notOkInvoiceNos));
                }

                this.formView.invokeOperation("save");
            } else {
                this.formView.showTipNotification(ResManager.loadKDString("选中的发票已全部查验通过，无需再次查验。", "EM-D-360066", "fi-er-formplugin"));
            }
        }
    }

    /**
     * Lists every invoiceentry row still marked NOT_OK, not only the ones just checked; with none,
     * the label text is emptied. Bills whose invoiceentry lacks ie_validatest are left as they
     * are, and a form without the label gets no text.
     */
    private void updateInvoiceValidateSummary(IFormView view) {
        IDataModel model = view.getModel();
        if (model.getDataEntityType().getAllEntities().get("invoiceentry").getProperty("ie_validatest") == null) {
            return;
        }

        DynamicObjectCollection invoiceHeadDOs = model.getDataEntity(true).getDynamicObjectCollection("invoiceentry");
        String notOKInvoiceNos = invoiceHeadDOs.stream().filter((entry) -> {
            return StringUtils.equals(entry.getString("ie_validatest"), CheckStatus.NOT_OK.getValue());
        }).map((entry) -> {
            return entry.getString("invoiceno");
        }).collect(Collectors.joining("，"));
        String validateSummary = "";
        if (StringUtils.isNotBlank(notOKInvoiceNos)) {
            validateSummary = String.format(ResManager.loadKDString("发票“%1$s”%2$s", "EM-D-623625", "fi-er-formplugin"), notOKInvoiceNos, ResManager.loadKDString("查验不通过。", "EM-D-514633", "fi-er-formplugin"));
        }

        Label label = (Label) view.getControl("invoice_validate_summary");
        if (label != null) {
            label.setText(validateSummary);
        }

    }

    /**
     * Applies only to card-grid trip reimbursement bills that have an itemamountedit control. The
     * field is set from whether the company allows editing tax and tax rate.
     */
    protected void updateTaxAmountEditable() {
        Control editableControl = formView.getControl("itemamountedit");
        if (ErEntityTypeUtils.isCardGridTripReimburseBill(formView.getEntityId()) && editableControl != null) {
            IDataModel model = formView.getModel();
            Object company = model.getValue(getFieldMappingType().companyKey);
            boolean allowEdit = ErCommonUtils.isAllowEditTaxAndTaxrate(ErCommonUtils.getPk(company));
            model.setValue("itemamountedit", allowEdit);
        }
    }
}
