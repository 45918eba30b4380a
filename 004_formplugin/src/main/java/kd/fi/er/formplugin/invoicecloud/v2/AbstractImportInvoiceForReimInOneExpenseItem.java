/*
 * Document-level invoice import that merges the imported invoices into one expense item row.
 * itemClick handles the selectinvoiceallinone item. In a dev setup with the simulator flag off, it
 * parses the response of a test serial-number query and runs executeProcess directly; otherwise it
 * opens the invoice cloud selection page. processInvoiceVO chains the services that the
 * overridable factory methods return, using the daily-reimbursement implementations. After
 * processing, loadAfterProcessUpdateView refreshes the invoice validation summary.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.kingdee.action.QueryBySerialNoAction;
import kd.fi.er.business.invoicecloud.util.InvoiceProcessUtil;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService.BeforeImportInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService.DailyReimburseBeforeImportInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService.CreateExpenseItemEntryServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createInvoiceService.CreateInvoiceEntryServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createInvoiceService.CreateInvoiceServiceI;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemWithOrgInvoiceServiceImp;
import kd.fi.er.business.invoicecloud.v2.service.impl.mergeInvoiceService.MergeInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.mergeInvoiceService.MergeInvoicesInOneServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.preHandleInvoiceService.PreHandleInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.preHandleInvoiceService.PreHandleInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.removeInvoiceService.RemoveDuplicateInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.removeInvoiceService.RemoveInvoiceService;
import kd.fi.er.business.invoicecloud.v2.util.InvoiceJsonParseUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.formplugin.invoicecloud.usecase.ShowInvoiceCloudPageUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 单据级导入发票的抽象插件，发票合并到一条费用明细中
 */
public abstract class AbstractImportInvoiceForReimInOneExpenseItem extends AbstractImportInvoicePlugin {

    private static final Log log = LogFactory.getLog(AbstractImportInvoiceForReimInOneExpenseItem.class);

	@Override
	protected String getCloseCallBackKey() {
		// The same literal is compared against the item key in itemClick and is returned by
		// getClickKey.
		return "selectinvoiceallinone";
	}

	@Override
	public void showInvoiceList(List<String> serialNos) {
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		String itemKey = evt.getItemKey();
		if (StringUtils.equalsIgnoreCase(itemKey, this.getCloseCallBackKey())) {

			this.setClickKey(itemKey);
			// dev 环境下可导入测试数据
			if (ErStdConfig.isDev() && !ErStdConfig.getShowImportInvoiceDataSimulatorPC()) {

				// Queries with the serial "test" and runs the full process chain. Any exception is
				// logged and its message is shown as an error notification, so it does not
				// propagate out of itemClick.
				QueryBySerialNoAction action = new QueryBySerialNoAction("test");
				String apiReturnJson = action.execute();
				try {
					List<InvoiceVO> invoiceVOs = InvoiceJsonParseUtils.parseInvoiceVO(apiReturnJson);
					this.executeProcess(invoiceVOs);
				} catch (Exception e) {
					log.error(e);
					this.getView().showErrorNotification(e.getMessage());
				}
			} else {
				ShowInvoiceCloudPageUtil.showSelectInvoicePage(this);
			}
		}
	}
	@Override
	public void processInvoiceVO(InvoiceContext invoiceContext) throws InvoiceCloudException {
		IDataModel model = getModel();

		// 1.导入前预校验
		IInvoiceService beforeImportServiceImpl = this.getBeforeImportInvoiceServiceImpl(invoiceContext);

		// 2.去重服务
		IInvoiceService  removeDuplicateInvoiceService = this.getRemoveDuplicateInvoiceServiceImpl(invoiceContext);

		// 3.预处理发票
		IInvoiceService  addInvoiceItemService = this.getPreHandleInvoiceServiceImpl(invoiceContext);

		// 4.数据复制服务
		IInvoiceService  copyInvoiceVOToInvoiceEntryBOService = this.getCopyInvoiceVoToBoServiceImpl(invoiceContext);

		// 5.金额偏差处理
		IInvoiceService offsetAmountInvoiceService = this.getOffsetInvoiceServiceImpl(invoiceContext);

		// 6.映射费用项目
		IInvoiceService mappingExpenseOrTripItemInvoiceService = new MappingItemWithOrgInvoiceServiceImp(invoiceContext, MappingItemWithOrgInvoiceServiceImp.BillType.ExpenseItem, model.getDataEntity(true));

        // 合并发票规则
        IInvoiceService mergeInvoiceServiceImpl = this.getMergeInvoiceService(invoiceContext);

		// 创建行服务
		IInvoiceService createInvoiceEntryServiceImpl = this.getCreateInvoiceService(invoiceContext);
		// 创建费用明细服务
		IInvoiceService  createExpenseOrTripItemService = this.getCreateExpenseOrTripItemService(invoiceContext);

		
		// This chain starts with the pre-import check and has no incremental service, unlike the
		// by-item base. Its mapping service always uses BillType.ExpenseItem instead of asking
		// getBillType().
		this.addProcessServices(
                beforeImportServiceImpl, // ---------------- 导入前预校验
                removeDuplicateInvoiceService,           // ---------------- 去重服务
                addInvoiceItemService,                   // ---------------- 预处理发票服务
                copyInvoiceVOToInvoiceEntryBOService,    //-----------------发票复制
                offsetAmountInvoiceService,                //----------------计算偏差
                mappingExpenseOrTripItemInvoiceService,  // ---------------- 映射费用项目
                mergeInvoiceServiceImpl,                 // ---------------- 合并发票服务
                createInvoiceEntryServiceImpl,           // ---------------- 创建发票行数据服务
			    createExpenseOrTripItemService); // ---------------- 创建费用明细数据
	}

	/**
	 * 导入前置服务，对发票进行预校验
	 */
	@Override
	public BeforeImportInvoiceService getBeforeImportInvoiceServiceImpl(InvoiceContext invoiceContext){
		// The pre-import check is bound to the current data model.
		return new DailyReimburseBeforeImportInvoiceServiceImpl(invoiceContext,this.getModel());
	}
	
	/**
	 * 去重服务，移除已经存在的发票
	 */
	@Override
	public RemoveInvoiceService getRemoveDuplicateInvoiceServiceImpl(InvoiceContext invoiceContext) {
		return new RemoveDuplicateInvoiceServiceImpl(invoiceContext,this.getModel());
	}

	@Override
	public MergeInvoiceService getMergeInvoiceService(InvoiceContext invoiceContext) {
		// The merge-into-one service gets the view's entity id. The mobile by-item variant passes
		// the selected expense entry id to the same constructor instead.
		return new MergeInvoicesInOneServiceImpl(invoiceContext, this.getView().getEntityId(),this.getModel());
	}

	@Override
	public IInvoiceService getCreateExpenseOrTripItemService(InvoiceContext invoiceContext) {
		return new CreateExpenseItemEntryServiceImpl(invoiceContext);
	}

	/**
	 * 预处理发票服务
     */
	@Override
	public PreHandleInvoiceService getPreHandleInvoiceServiceImpl(InvoiceContext invoiceContext) {
        return new PreHandleInvoiceServiceImpl(invoiceContext);
    }

	@Override
	public CreateInvoiceServiceI getCreateInvoiceService(InvoiceContext invoiceContext) {
		return new CreateInvoiceEntryServiceImpl(invoiceContext,this.getModel());
	}

	/**
	 * 获取公司对象
	 *
	 */
	@Override
	protected DynamicObject getCompany(DynamicObject dataEntity) {
		return dataEntity.getDynamicObject("company");
	}

	// 加载后处理视图更新
	@Override
	protected void loadAfterProcessUpdateView() {
		super.loadAfterProcessUpdateView();
		// Runs after the superclass refresh, then updates the validation summary through the
		// extended view.
		InvoiceProcessUtil.updateInvoiceValidateSummary(this.getExtView());
	}

    /**
     * @return 当前注册的按钮事件 key
     */
	@Override
	protected String getClickKey() {
        // Returns the constant whatever setClickKey stored, the same value as getCloseCallBackKey.
        return "selectinvoiceallinone";
	}
}
