/*
 * Drives the mobile trip reimbursement page's link with the invoice cloud. A new bill is passed to
 * APIHelper.getBillNoCachedInCloud and given an id if it has none. After binding, the page shows
 * the invoice count and total amount when the invoice cloud is enabled for the cost company, and
 * registers the check callback. The attachment panel's visibility follows the same enabled check.
 * Chosen serial numbers are listed in the mini program, and close callbacks are passed on to
 * attachment deletion handling.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.APIHelper;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemWithOrgInvoiceServiceImp;
import kd.fi.er.business.utils.AmountFormatsUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.formplugin.invoicecloud.usecase.ShowInvoiceCloudPageUtil;
import kd.fi.er.formplugin.invoicecloud.v2.clientInterface.InvoiceMobClientInterface;
import kd.fi.er.formplugin.invoicecloud.v2.service.model.InvoiceEvent;
import kd.fi.er.formplugin.invoicecloud.v2.service.utils.InvoicePluginUtils;

/**
 * 移动端行程报销单主页与金蝶发票云关联的控制插件
 *
 */
public class TripReimburseAboutInvoiceMainPageMobPlugin extends AbstractImportInvoiceForReimPlugin implements InvoiceMobClientInterface {
	private static final Log log = LogFactory.getLog(TripReimburseAboutInvoiceMainPageMobPlugin.class);

	//报销单行程区

	private final String TRIP_ITEM_ENTRY = "entryentity";
	private final String TRIP_ENTRY = "tripentry";


	@Override
	public void afterCreateNewData(EventObject e) {
		APIHelper.getBillNoCachedInCloud(this.getModel().getDataEntity());
		//如果未生成过ID，则生成一个
		ErCommonUtils.genBillIdIfNotExist(this.getModel());
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		InvoicePluginUtils.handleDeleteAttachment(this, new InvoiceEvent<>(closedCallBackEvent));
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		this.updateInvoiceLabel();
		//回调
		ShowInvoiceCloudPageUtil.registCheckback(this);
	}

	/**
	 * Leaves both labels untouched when there is no cost company or the invoice cloud is off for
	 * it.
	 */
	private void updateInvoiceLabel() {
		boolean invoiceIsEnabled = false;
		DynamicObject newCostCompanyDO = getCostCompanyDO();
		if (newCostCompanyDO != null) {
			invoiceIsEnabled = KingdeeInvoiceCloudConfig.isEnabled((Long) newCostCompanyDO.getPkValue());
		}
		if (invoiceIsEnabled) {
			//使用数据层获取发票信息
			DynamicObjectCollection invoiceHeadEntryDOs = this.getModel().getDataEntity(true).getDynamicObjectCollection("invoiceentry");
			//发票张数
			int invoiceCount = invoiceHeadEntryDOs.stream().mapToInt(invoiceHead -> invoiceHead.getInt("count")).sum();
			//发票金额
			BigDecimal invoiceAmount = invoiceHeadEntryDOs.stream().map(invoiceHeadDO -> invoiceHeadDO.getBigDecimal("totalamount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
			Label invoiceCountLab = (Label) getControl("lbl_invoicecount");
			Label invoiceAmountLab = (Label) getControl("lbl_totalamount");
			invoiceCountLab.setText(String.valueOf(invoiceCount));
			// 发票币种与单据币种不同时，按发票币种显示金额
			DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
			Long invoiceEntryCurrency = getInvoiceCurrency();
			// When the invoice currency differs from the bill currency, the iscurrency flag is set
			// and the amount is shown in the invoice currency. If that currency cannot be loaded,
			// the bill currency is kept.
			if (invoiceEntryCurrency != null && !currency.getPkValue().equals(invoiceEntryCurrency)) {
				this.getModel().setValue("iscurrency", Boolean.TRUE);
				String selectPropties = "id,createorg,number,name,enable,sign,amtprecision";
				DynamicObject invoiceCurrency = BusinessDataServiceHelper.loadSingle(invoiceEntryCurrency, "bd_currency", selectPropties);
				if (invoiceCurrency != null) {
					currency = invoiceCurrency;
				}
			}
			// The amount is formatted for the current user with the chosen currency's settings.
			String formatMoneyByUser = AmountFormatsUtil.formatMoneyByUser(Long.valueOf(RequestContext.get().getCurrUserId()), currency, invoiceAmount);
			invoiceAmountLab.setText(formatMoneyByUser);
		}
	}

	@Override
	protected void processWhenInvoiceIsDisable() {
		// 移动端无需处理
	}

	@Override
	protected void setDeleteAttachButtonVisible() {
		Long costCompanyId = ErCommonUtils.getPk(this.getCostCompanyDO());
		// The panel is visible only when a cost company is set and the invoice cloud is enabled
		// for it.
		boolean invoiceIsEnabled = costCompanyId == null ? false : KingdeeInvoiceCloudConfig.isEnabled(costCompanyId.longValue());
		this.getView().setVisible(invoiceIsEnabled, "invoiceattachpanel");
	}

	@Override
	protected String getItemEntryEntityKey() {
		return "entryentity";
	}

	@Override
	public MappingItemWithOrgInvoiceServiceImp.BillType getBillType() {
		return MappingItemWithOrgInvoiceServiceImp.BillType.TripItem;
	}


	@Override
	public IInvoiceService getCreateExpenseOrTripItemService(InvoiceContext invoiceContext) {
		return null;
	}

	@Override
	public boolean isPc() {
		return false;
	}

	@Override
	public String getCustomeEventName() {
		return "";
	}

	@Override
	public void showInvoiceList(List<String> serialNos) {
		// A null or empty list shows nothing. Otherwise the invoice cloud settings of the cost
		// company decide the mini program page that is opened.
		if (null == serialNos || serialNos.isEmpty()) {
			return;
		}
		// 获取已配置的信息
		InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(ErCommonUtils.getPk(getCostCompanyDO()));
		ShowInvoiceCloudPageUtil.showAllInvoiceListInMiniProgram(this, config, serialNos);
	}
}
