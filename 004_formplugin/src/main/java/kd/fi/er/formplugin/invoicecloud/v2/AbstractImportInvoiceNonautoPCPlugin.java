/*
 * Base for PC reimbursement forms that import invoices without automatic mapping. registerListener
 * wires the import buttons and the row clicks of the expense grids. itemClick either opens the
 * invoice-cloud selection page or, in a dev environment without the PC simulator, imports test
 * data straight away. processInvoiceVO builds the same service chain as the mobile base, but with
 * no check step and with expense-item matching turned off. checkIsAllowMapTripOrExpenseEntry
 * decides whether the chosen invoice rows may be related to trip or expense rows.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import java.util.EventObject;
import java.util.List;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.kingdee.action.QueryBySerialNoAction;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.InvoiceVo2BoService.InvoiceVoToInvoiceBoServiceI;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService.PubReimburseBeforeImportInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createInvoiceService.CreateInvoiceServiceI;
import kd.fi.er.business.invoicecloud.v2.util.InvoiceJsonParseUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.formplugin.invoicecloud.usecase.ShowInvoiceCloudPageUtil;
import kd.fi.er.formplugin.invoicecloud.v2.clientInterface.InvoicePcClientInterface;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractImportInvoiceNonautoPCPlugin
    extends AbstractImportInvoiceNonautoPlugin
    implements InvoicePcClientInterface, RowClickEventListener {

    private static final Log log = LogFactory.getLog(AbstractImportInvoiceNonautoPCPlugin.class);

    @Override
    @SdkDeprecated
    public void registerListener(EventObject e) {
        // Grids are looked up by key and skipped when absent, so forms without "entryentity" or
        // "expenseentryentity" still register safely.
        super.registerListener(e);
        addClickListeners(new String[]{"mapinvoice"});
        // 行程导入
        addItemClickListeners(new String[]{"advcontoolbarap22"});
        // 费用明细导入
        addItemClickListeners(new String[]{"advcontoolbarap31"});
        if (this.getView().getControl("entryentity")!=null) {
            AbstractGrid expenseEntryGrid = (AbstractGrid)this.getView().getControl("entryentity");
            expenseEntryGrid.addRowClickListener(this);
        }
        if (this.getView().getControl("expenseentryentity")!=null) {
            AbstractGrid expenseEntryGrid = (AbstractGrid)this.getView().getControl("expenseentryentity");
            expenseEntryGrid.addRowClickListener(this);
        }
    }

    /**
     * 开发环境下未开启数据模拟器时，直接导入测试发票数据。
     * @param evt
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // Only an item whose key matches getClickKey, ignoring case, starts an import; all other
        // item keys fall through with no action.
        if (StringUtils.equalsIgnoreCase(itemKey, getClickKey())) {
            // 测试环境（开发）方便使用数据模拟器，这里写一个测试发票数据。也可以用户自己打开调试窗口。
            if (!ErStdConfig.isUnitTest() && ErStdConfig.isDev()
                && !ErStdConfig.getShowImportInvoiceDataSimulatorPC()) {
                QueryBySerialNoAction action = new QueryBySerialNoAction("test");
                String apiReturnJson = action.execute();
                try {
                    List<InvoiceVO> invoiceVOs = InvoiceJsonParseUtils.parseInvoiceVO(apiReturnJson);
                    executeProcess(invoiceVOs);
                } catch (InvoiceCloudException e) {
                    log.error(e);
                }
            } else {
                // The clicked key is recorded before the selection page opens.
                setClickKey(itemKey);
                ShowInvoiceCloudPageUtil.showSelectInvoicePage(this);
            }
        }
    }

    @Override
    protected String getCloseCallBackKey() {
        // Falls back to "importnotcreateitem", the same value as getClickKey, when the current
        // thread cache has no "clickKey".
        if (ThreadCache.exists("clickKey")) {
            return ThreadCache.get("clickKey").toString();
        }
        return "importnotcreateitem";
    }

    @Override
    protected String getClickKey() {
        return "importnotcreateitem";
    }

    /**
     * Unlike the mobile chain, there is no check step that can stop the import here, and the
     * supplement flag is never set. The cast to InvoiceVoToInvoiceBoServiceI turns expense-item
     * matching off, and it throws ClassCastException if the copy service is another type.
     */
    @Override
    public void processInvoiceVO(InvoiceContext invoiceContext) {
        // 去除重复数据。
        IInvoiceService removeDuplicateInvoiceService = getRemoveDuplicateInvoiceServiceImpl(invoiceContext);
        // 发票预处理 matchInvoice
        IInvoiceService addInvoiceItemService = getPreHandleInvoiceServiceImpl(invoiceContext);
        // invoicevo2bo
        IInvoiceService copyInvoiceVOToInvoiceEntryBOService = getCopyInvoiceVoToBoServiceImpl(invoiceContext);
        // pc端不执行匹配费用规则
        ((InvoiceVoToInvoiceBoServiceI)copyInvoiceVOToInvoiceEntryBOService).setMapExpenseItem(false);
        // 冲减金额，涉及明细金额和发票表头金额回写
        IInvoiceService offsetAmountInvoiceService = getOffsetInvoiceServiceImpl(invoiceContext);
        // 单据业务信息前置处理。
        IInvoiceService beforeImportInvoiceService = new PubReimburseBeforeImportInvoiceServiceImpl(invoiceContext,
            getView());
        // createInvoiceentry
        CreateInvoiceServiceI createInvoiceEntryServiceImpl = getCreateInvoiceService(invoiceContext);
        // Services are passed in the same order as on mobile.
        addProcessServices(removeDuplicateInvoiceService,
            addInvoiceItemService,
            copyInvoiceVOToInvoiceEntryBOService,
            offsetAmountInvoiceService,
            beforeImportInvoiceService,
            createInvoiceEntryServiceImpl);
    }

    /**
     * Allows the relation straight away when the config does not require matching invoice types,
     * or when the bill has no invoice rows. Otherwise it counts the distinct invoicetype values
     * among rows whose key is in invoiceEntryIds and allows at most one. For example, types
     * "A","A" give 1 and are allowed, while "A","B" give 2 and are refused. Ids that match no row
     * give 0, which is also allowed.
     */
    protected boolean checkIsAllowMapTripOrExpenseEntry(List<Long> invoiceEntryIds) {
        boolean isMustSameType = ErStdConfig.isMustSameInvoiceTypeInRelatingInvoice();
        if(!isMustSameType) {
            return true;
        }

        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection invoiceEntryDOs = dataEntity.getDynamicObjectCollection("invoiceentry");
        if(invoiceEntryDOs.isEmpty()) {
            return true;
        }

        long invoiceTypeCount = invoiceEntryDOs.stream()
            .filter(entry -> invoiceEntryIds.contains(ErCommonUtils.getPk(entry)))
            .map(entry -> entry.getString("invoicetype"))
            .distinct()
            .count();

        return invoiceTypeCount <= 1;
    }
}
