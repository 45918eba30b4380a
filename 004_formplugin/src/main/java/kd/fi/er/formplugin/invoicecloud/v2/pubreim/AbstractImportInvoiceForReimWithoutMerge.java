/*
 * Base reimbursement-bill form plugin that imports invoices one to one, without amount calculation
 * or merging. itemClick reacts only to the toolbar item whose key equals getCloseCallBackKey: in
 * dev mode with the simulator switch off it parses a canned query result and runs executeProcess
 * at once, otherwise it records the clicked key and opens the invoice selection page.
 * processInvoiceVO builds the service chain and registers it through addProcessServices. The
 * overridden factory methods supply the no-merge implementations used in that chain, so a subclass
 * can swap one step by overriding one method.
 */
package kd.fi.er.formplugin.invoicecloud.v2.pubreim;

import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.kingdee.action.QueryBySerialNoAction;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService.BeforeImportInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService.DailyReimburseBeforeImportInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService.PubReimburseBeforeImportInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService.CreateExpenseItemEntryServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createInvoiceService.CreateInvoiceEntryServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createInvoiceService.CreateInvoiceServiceI;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemWithOrgInvoiceServiceImp;
import kd.fi.er.business.invoicecloud.v2.service.impl.mergeInvoiceService.NoMergeInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.preHandleInvoiceService.PreHandleInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.preHandleInvoiceService.PreHandleInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.removeInvoiceService.RemoveDuplicateInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.removeInvoiceService.RemoveInvoiceService;
import kd.fi.er.business.invoicecloud.v2.util.InvoiceJsonParseUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.formplugin.invoicecloud.usecase.ShowInvoiceCloudPageUtil;
import kd.fi.er.formplugin.invoicecloud.v2.AbstractImportInvoicePlugin;

import org.apache.commons.lang3.StringUtils;

/**
 * description: 报销单表单 不用计算，不用合并的abstract 只利用其process拆分方法
 */
public abstract class AbstractImportInvoiceForReimWithoutMerge extends AbstractImportInvoicePlugin {

    private static final Log log = LogFactory.getLog(AbstractImportInvoiceForReimWithoutMerge.class);

    /**
     * The returned key is compared with the clicked item key in itemClick. Only
     * er_dailyreimbursebill with specialbill equal to "B" yields selectinvoicenomerge1; a null
     * specialbill or any other entity yields selectinvoicenomerge.
     */
    @Override
    protected String getCloseCallBackKey() {
        IFormView view = getView();
        //  区分差旅报销和日常报销单,选择发票界面拉开方式不同
        String entryName = getView().getEntityId();
        if (StringUtils.equals("er_dailyreimbursebill", entryName)) {
            boolean isShow = StringUtils.equals("B", (String) view.getModel().getValue("specialbill"));
            //isshow为true表示出了差旅报销单表单，isshow为false，表示为日常报销单表单
            return isShow ? "selectinvoicenomerge1" : "selectinvoicenomerge";
        }
        return "selectinvoicenomerge";
    }

    /**
     * Left empty, so a call to it has no effect on forms using this plugin.
     */
    @Override
    public void showInvoiceList(List<String> serialNos) {
        // 日常报销单不管
    }
    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // 这一版先不用下拉选项了，就一个选择发票不企业合并
        if (StringUtils.equalsIgnoreCase(itemKey, getCloseCallBackKey())) {
            // This branch runs only when ErStdConfig reports dev mode and the import data
            // simulator for PC is disabled; every other case opens the real selection page.
            if (ErStdConfig.isDev() && !ErStdConfig.getShowImportInvoiceDataSimulatorPC()) {
                QueryBySerialNoAction action = new QueryBySerialNoAction("test");
                // 这里模拟查询不同固定的json(单/多)
                String apiReturnJson = action.execute();
                try {
                    List<InvoiceVO> invoiceVOs = InvoiceJsonParseUtils.parseInvoiceVO(apiReturnJson);
                    this.executeProcess(invoiceVOs);
                } catch (Exception e) {
                    // A parse or process failure is logged and shown to the user, and is not
                    // rethrown out of the click handler.
                    log.error(e);
                    getView().showErrorNotification(e.getMessage());
                }
            } else {
                // 点击按钮的情况
                setClickKey(itemKey);
                ShowInvoiceCloudPageUtil.showSelectInvoicePage(this);
            }
        }
    }


    /**
     * Ten services are created for this import. Five come from factory methods, some overridden
     * here; the mapping, merge and public-reimbursement before-import services are built directly.
     * The mapping step receives the data entity fetched with getDataEntity(true) and the
     * ExpenseItem bill type.
     */
    @Override
    public void processInvoiceVO(InvoiceContext invoiceContext) {
        IDataModel model = this.getModel();
        IInvoiceService beforeImportServiceImpl = this.getBeforeImportInvoiceServiceImpl(invoiceContext);
        IInvoiceService removeDuplicateInvoiceService = this.getRemoveDuplicateInvoiceServiceImpl(invoiceContext);
        IInvoiceService addInvoiceItemService = this.getPreHandleInvoiceServiceImpl(invoiceContext);
        IInvoiceService copyInvoiceVOToInvoiceEntryBOService = this.getCopyInvoiceVoToBoServiceImpl(invoiceContext);
        IInvoiceService offsetAmountInvoiceService = this.getOffsetInvoiceServiceImpl(invoiceContext);
        IInvoiceService mappingExpenseOrTripItemInvoiceService = new MappingItemWithOrgInvoiceServiceImp(invoiceContext, MappingItemWithOrgInvoiceServiceImp.BillType.ExpenseItem, model.getDataEntity(true));
        IInvoiceService mergeInvoiceServiceImpl = new NoMergeInvoiceServiceImpl(invoiceContext, this.getView().getEntityId(), this.getModel());
        IInvoiceService beforeImportInvoiceService = new PubReimburseBeforeImportInvoiceServiceImpl(invoiceContext, this.getView());
        CreateInvoiceServiceI createInvoiceEntryServiceImpl = this.getCreateInvoiceService(invoiceContext);
        IInvoiceService createExpenseOrTripItemService = this.getCreateExpenseOrTripItemService(invoiceContext);
        // addProcessServices receives the services in this order: two before-import steps, with
        // the public-reimbursement one placed after merging, then invoice entry creation and
        // finally expense item creation.
        this.addProcessServices(beforeImportServiceImpl, removeDuplicateInvoiceService, addInvoiceItemService, copyInvoiceVOToInvoiceEntryBOService, offsetAmountInvoiceService, mappingExpenseOrTripItemInvoiceService, mergeInvoiceServiceImpl, beforeImportInvoiceService, createInvoiceEntryServiceImpl, createExpenseOrTripItemService);
    }

    /**
     * Each factory call returns a new instance bound to the given context; this one needs no
     * model.
     */
    @Override
    public IInvoiceService getCreateExpenseOrTripItemService(InvoiceContext invoiceContext) {
        // no merge的 创建报销单分录的实现类
        return new CreateExpenseItemEntryServiceImpl(invoiceContext);
    }

    /**
     * The daily reimbursement implementation is reused here and gets the current model.
     */
    @Override
    public BeforeImportInvoiceService getBeforeImportInvoiceServiceImpl(InvoiceContext invoiceContext) {
        // no merge的 删除单据体的实现类
        return new DailyReimburseBeforeImportInvoiceServiceImpl(invoiceContext, this.getModel());
    }

    /**
     * Deduplication runs against the current model's entries.
     */
    @Override
    public RemoveInvoiceService getRemoveDuplicateInvoiceServiceImpl(InvoiceContext invoiceContext) {
        // no merge的 去重的实现类
        return new RemoveDuplicateInvoiceServiceImpl(invoiceContext, this.getModel());
    }

    @Override
    public PreHandleInvoiceService getPreHandleInvoiceServiceImpl(InvoiceContext invoiceContext) {
        // no merge的 预处理直接寄存发票vo
        return new PreHandleInvoiceServiceImpl(invoiceContext);
    }

    /**
     * Invoice entry rows are written into the current model.
     */
    @Override
    public CreateInvoiceServiceI getCreateInvoiceService(InvoiceContext invoiceContext) {
        // no merge的 创建发票分录的实现类
        return new CreateInvoiceEntryServiceImpl(invoiceContext, this.getModel());
    }
}
