/*
 * Web plugin for the public reimbursement bill that imports invoices for bills pushed from an
 * invoice receipt. After data binding, a bill counts as from a receipt when its parent form is
 * pur_invoice, or when configured upstream sources exist and every expense entry's itemfrom is one
 * of them. A pushed bill in status A then has its invoices fetched and imported without item
 * details, linked to expense entries, normalized row by row, and saved through a queued client
 * callback. The fetchdatabtn toolbar item runs the same import on demand. handleBillFromPurReceipt
 * chains fetchInvoiceData, the import service, entry mapping and the validation summary refresh.
 */
package kd.fi.er.formplugin.invoicecloud.v2.pubreim;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.invoicecloud.InvoiceService;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.component.ImportInvoiceForPubWithoutItemService;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemWithOrgInvoiceServiceImp;
import kd.fi.er.business.pool.reim.util.ReimBotpUtils;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.ImageUtils;
import kd.fi.er.common.ErBillStatusEnum;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.bill.BillOfInvoice;
import kd.fi.er.formplugin.invoicecloud.v2.ImportInvoiceForDailyReimPCPlugin;
import kd.fi.er.formplugin.invoicecloud.v2.util.RelateExpenseOrTripItemAndInvoiceUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * description: 公对公报销单Web插件
 */
public class ImportInvoiceForPubReimPCPlugin extends ImportInvoiceForDailyReimPCPlugin{
    private static final Log log = LogFactory.getLog(ImportInvoiceForPubReimPCPlugin.class);
    /**
     * Callback name queued at the end of afterBindData and matched in clientCallBack, so save is
     * invoked from the callback and not inside afterBindData.
     */
    private static final String CALLBACK_SAVE = "CALLBACK_SAVE";
    @Override
    public MappingItemWithOrgInvoiceServiceImp.BillType getBillType() {
        return MappingItemWithOrgInvoiceServiceImp.BillType.ExpenseItem;
    }
    @Override
    public void afterBindData(EventObject e) {
        // Any exception, including one from super.afterBindData, is shown as a notification and
        // logged, so binding never fails outright.
        try {
            super.afterBindData(e);
            IFormView view = getView();
            DynamicObject dataEntity = view.getModel().getDataEntity();
            String sourceFormId = CommonServiceHelper.getParentViewFormId(view);

            // 判断直接来源于发票签收单的数据
            boolean fromPurReceipt = StringUtils.equals("pur_invoice", sourceFormId);

            if(!fromPurReceipt){
                List<String> source = ErStdConfig.getSourceOfUpstreamBill();
                // 能进到这里说明有配置不从发票签收单下推过来，而是从其他地方下推，电子税务局等
                // 如果是直接新增 或者从电子税务局下推的（ item表的 itemfrom存的是type）符合这个条件，发票单据体的发票来源也符合这个条件
                if(CollectionUtils.isNotEmpty(source) && dataEntity.getDynamicObjectType().getProperty("expenseentryentity")!=null){
                    DynamicObjectCollection entries = getModel().getEntryEntity("expenseentryentity");
                    fromPurReceipt = entries.stream().allMatch(item -> source.contains(item.getString("itemfrom")));
                }
            }
            if (fromPurReceipt) {
                // The import runs only when the bill was pushed according to T_ER_PUBREIMBILL_TC
                // and its status equals ErBillStatusEnum.A; otherwise binding ends with nothing
                // imported or saved.
                boolean isPush  = ReimBotpUtils.isPush((Long) dataEntity.getPkValue(),"T_ER_PUBREIMBILL_TC");
                String billStatus = (String) this.getModel().getValue("billstatus");
                if (isPush && ErBillStatusEnum.A.toString().equals(billStatus)) {
                    handleBillFromPurReceipt();
                    // Collects the distinct positive invoice entry ids that already have a row in
                    // invoiceandexpense; null and zero ids are dropped.
                    List<Long> witchDetaiInvoice = new ArrayList();
                    DynamicObjectCollection invoiceandexpense = dataEntity.getDynamicObjectCollection("invoiceandexpense");
                    if (CollectionUtils.isNotEmpty(invoiceandexpense)) {
                        witchDetaiInvoice.addAll(invoiceandexpense.stream().map(item -> item.getLong("invoiceentryid")).filter(item -> null != item && item.compareTo(0L) > 0).distinct().collect(Collectors.toList()));
                    }
                    DynamicObjectCollection entries = getModel().getEntryEntity("invoiceentry");
                    for (int i = 0; i < entries.size(); i++) {
                        DynamicObject invoice = entries.get(i);
                        BigDecimal rate = invoice.getBigDecimal("invexchangerate");
                        // Only invoice rows whose exchange rate is null, zero or negative are
                        // adjusted; rows with a positive rate are left as they are.
                        if (null == rate || BigDecimal.ZERO.compareTo(rate) >= 0) {
                            String ismapexpense = invoice.getString("ismapexpense");
                            Long pk = ErCommonUtils.getPk(invoice);
                            // A row without a pk, or one not linked in invoiceandexpense, gets
                            // ismapexpense set to "0".
                            if (null == pk || !witchDetaiInvoice.contains(pk)) {
                                this.getModel().setValue("ismapexpense", "0", i);
                            }
                            Object oldValue = this.getModel().getValue("invoicecurrency", i);
                            // An empty currency is filled from the invoice cloud configuration for
                            // this bill. An existing one is cleared with a normal setValue and
                            // then put back inside beginInit/endInit.
                            if (null == oldValue) {
                                Long invoiceEntryCurrency = KingdeeInvoiceCloudConfig.getInvoiceCurrency(dataEntity);
                                this.getModel().setValue("invoicecurrency", invoiceEntryCurrency, i);
                            } else {
                                this.getModel().setValue("invoicecurrency", null, i);
                                this.getModel().beginInit();
                                this.getModel().setValue("invoicecurrency", oldValue, i);
                                this.getModel().endInit();
                            }
                        }
                    }

                    // 保存单据
                    getView().addClientCallBack(CALLBACK_SAVE);
                }
            }
        }catch (Exception invoiceCloudException){
            getView().showErrorNotification(invoiceCloudException.getMessage());
            log.error(invoiceCloudException);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // The parent handles its own items first. Here fetchdatabtn imports regardless of bill
        // status and does not queue a save, unlike afterBindData.
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey){
            case "fetchdatabtn":{
                // 获取发票云发票数据
                try {
                    // Failures here are logged and notified, as in afterBindData.
                    handleBillFromPurReceipt();
                } catch (Exception invoiceCloudException) {
                    getView().showErrorNotification(invoiceCloudException.getMessage());
                    log.error(invoiceCloudException);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * 处理发票数据是由发票签收单下推产生的场景
     */
    private void handleBillFromPurReceipt() throws InvoiceCloudException {
        // 获取发票数据
        List<InvoiceVO> invoiceVOS = fetchInvoiceData();
        // With no invoices the method returns before mapping, so the validation summary is not
        // refreshed either.
        if (CollectionUtils.isEmpty(invoiceVOS)) {
            log.info("发票签收单下推后，没有获取到发票数据");
            return;
        }
        IInvoiceService service = this.getImportInvoiceWithoutItemService(invoiceVOS);
        // 处理发票数据（整合成BO)
        service.process();
        // 根据发票上的年月日和四个匹配信息和费用明细进行关联
        // 差旅 年月日 部门 费用类型 金额
        BillOfInvoice bill = BillOfInvoice.DailyReimburseBill;
        // The expense entry name comes from BillOfInvoice.DailyReimburseBill, and both id lists
        // are passed to the mapping utility with the view.
        List<Long> expenseEntryIds = getEntryIds(bill.getExpenseEntryEntityName());
        List<Long> invoiceEntryIds = getEntryIds("invoiceentry");
        RelateExpenseOrTripItemAndInvoiceUtil.mapExpenseEntryAndInvoiceEntryBy(this.getView(), bill, expenseEntryIds, invoiceEntryIds);
        // The summary is refreshed after mapping so it reflects the new links.
        updateInvoiceValidateSummary(getView());
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        // The parent handles its callbacks first; only CALLBACK_SAVE triggers the save operation
        // here.
        super.clientCallBack(e);
        if(e.getName().equals(CALLBACK_SAVE)){
            // 保存单据
            this.getView().invokeOperation("save");
        }
    }

    /**
     * 获取单据体ID列表
     * 不统计新增保存时默认新增的空行
     */
    private List<Long> getEntryIds(String entry) {
        // Rows with pk 0 are excluded. Example: rows with pks 101 and 0 give [101].
        DynamicObjectCollection entries = this.getModel().getEntryEntity(entry);
        return entries.stream().filter(expenseEntry
                -> !Objects.equals(expenseEntry.getPkValue(),0L)).map(e -> (Long) e.getPkValue()).collect(Collectors.toList());
    }

    /**
     * 查询序列号获取不含明细项目和分摊数据的发票信息(InvoiceVO)
     */
    private List<InvoiceVO> fetchInvoiceData() {
        // Serial numbers come from invoice rows with a non-blank serialno; the set collapses
        // duplicates.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection invoiceEntryDOs = dataEntity.getDynamicObjectCollection("invoiceentry");
        Set<String> serialNos = invoiceEntryDOs.stream().filter(e -> StringUtils.isNotBlank(e.getString("serialno"))).map(e -> e.getString("serialno")).collect(Collectors.toSet());
        log.info(String.format("发票信息分录上获取到的序列号：%s", String.join(",", serialNos)));
        // With no serial numbers, the invaddr URLs are sent instead. The Xh invoice cloud switch
        // selects fetchXhInvoiceData; otherwise fetchInvoiceData also gets a key built from
        // "er_publicreimbursebill_" plus the pk, and the bill number.
        if (CollectionUtils.isEmpty(serialNos)) {
            Set<String> urls = invoiceEntryDOs.stream().filter(e -> StringUtils.isNotBlank(e.getString("invaddr"))).map(e -> e.getString("invaddr")).collect(Collectors.toSet());
            log.info("发票信息分录上没有序列号，把 url 传给发票云获取发票信息：" + urls);
            boolean xh = KingdeeInvoiceCloudConfig.isEnableXhInvoiceCloud();
            Long costCompanyId = ErCommonUtils.getPk(getCostCompanyDO());
            if (xh) {
                serialNos = ImageUtils.fetchXhInvoiceData(urls, costCompanyId);
            } else {
                serialNos = ImageUtils.fetchInvoiceData(urls, costCompanyId, "er_publicreimbursebill_" + dataEntity.getPkValue(), dataEntity.getString("billno"));
            }
        }
        // If neither source yields a serial number, an empty list is returned and
        // handleBillFromPurReceipt stops early.
        if (CollectionUtils.isEmpty(serialNos)) return Collections.emptyList();
        return InvoiceService.getInstanceService().queryInvoicesBySerialNos(this, serialNos, getCostCompanyDO());
    }

    /**
     * The context carries the plugin's invoice configuration, the fetched invoices, both views and
     * this plugin's class. The service also receives the view, the model and the invoice currency.
     */
    private IInvoiceService getImportInvoiceWithoutItemService(List<InvoiceVO> invoiceVOs) {
        InvoiceContext invoiceContext = new InvoiceContext();
        this.buildInvoiceConfig(invoiceContext);
        invoiceContext.setInvoiceVOs(invoiceVOs);
        invoiceContext.setView(this.getView());
        invoiceContext.setExtView(this.getExtView());
        invoiceContext.setImportInvoiceClass(this.getClass());
        return new ImportInvoiceForPubWithoutItemService(invoiceContext, getView(), getModel(), getInvoiceCurrency());
    }

}
