/*
 * Keeps the expense-detail rows of several expense bill types consistent with the bill header and
 * with each other while the form is edited. When new data is created, existing rows take the
 * header currency and cost fields. Each field change is routed by property name to recompute
 * local-currency amounts, tax, approve amounts, deductible tax and write-off totals. Added or
 * copied rows get cost defaults or have their amount events fired again. Shared page-cache flags
 * link the hooks: "isentrycopy" is set in beforeDoOperation and consumed once in afterAddRow, and
 * "writeOffType" is read by the write-off refreshes.
 */
package kd.fi.er.formplugin.daily.web;

import static kd.fi.er.business.utils.ErEntityTypeUtils.isApplyProjectBill;
import static kd.fi.er.business.utils.ErEntityTypeUtils.isCostEstimateBill;
import static kd.fi.er.business.utils.ErEntityTypeUtils.isDailyApplyBill;
import static kd.fi.er.business.utils.ErEntityTypeUtils.isDailyLoanBill;
import static kd.fi.er.business.utils.ErEntityTypeUtils.isDailyReimburseBill;
import static kd.fi.er.business.utils.ErEntityTypeUtils.isDailyReimburseBillShare;
import static kd.fi.er.business.utils.ErEntityTypeUtils.isPrePayBill;
import static kd.fi.er.business.utils.ErEntityTypeUtils.isPublicReimburseBill;
import static kd.fi.er.business.utils.ErEntityTypeUtils.isPublicReimburseBillShare;
import static kd.fi.er.business.utils.ErEntityTypeUtils.isReimCtlApplyBill;
import static kd.fi.er.business.utils.ErEntityTypeUtils.isTripReimburseBill;
import static kd.fi.er.business.utils.ErEntityTypeUtils.isWithholdingBill;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Submit;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.formop.CopyEntryRow;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.util.InvoicePackageUtil;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErCostCenterUtil;
import kd.fi.er.business.utils.InvoiceOffsetUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.business.utils.model.ChangeField;
import kd.fi.er.formplugin.daily.web.util.WriteOffMoneyUtils;
import kd.fi.er.formplugin.util.OffsetUtils;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class ExpenseEntryPlugin extends AbstractFormPlugin {
	private static Log s_logger = LogFactory.getLog(ExpenseEntryPlugin.class);
	@Override
	@SdkDeprecated
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		IDataModel model = this.getModel();
		
		int entryRowCount = model.getEntryRowCount("expenseentryentity");
		if (entryRowCount > 0) {
			DynamicObject currency = (DynamicObject) model.getValue("currency");
			if (currency == null) {
				Map<String, Object> billMap;
				// A non-empty "package_import_pc" custom parameter picks the invoice-package
				// defaults, built from all custom parameters. Otherwise the defaults are built for
				// the current user id.
				if (StringUtils.isNotEmpty((CharSequence) this.getView().getFormShowParameter().getCustomParam("package_import_pc"))) {
					billMap = InvoicePackageUtil.createNewData(this.getView().getFormShowParameter().getCustomParams());
				} else {
					billMap = CoreBaseBillServiceHelper.createNewData(Long.valueOf(RequestContext.get().getUserId()));
				}
				CoreBaseBillServiceHelper.extService(this.getView(), billMap);
				// The header is only populated from the map here, so the currency is read again
				// afterwards instead of reusing the earlier null.
				CoreBaseBillServiceHelper.initObjByMap(model, billMap);
				// 单据头成本中心
				ErCostCenterUtil.initHeadCostCenter(this.getView(),false);

				currency = (DynamicObject) model.getValue("currency");
			}
			DynamicObject company = (DynamicObject) this.getModel().getValue("company");
			// Mode decides the mandatory fields: "0" makes cost company and department mandatory,
			// "2" makes only the row cost center mandatory, and any other value makes all three
			// mandatory.
			String mode=ErCommonUtils.getCostOrgUseMode(((Long) company.getPkValue()));
			if (!"2".equals(mode)) {
				((BasedataEdit) this.getControl("entrycostcompany")).setMustInput(true);
				((BasedataEdit) this.getControl("entrycostdept")).setMustInput(true);
			}
			if(!"0".equals(mode)) {
				String entryCenterProp = "std_entrycostcenter";
				// The fallback is chosen by whether the control exists. The copy loop below
				// decides by whether the model property exists instead.
				if (getControl(entryCenterProp) == null) {
					// 差旅报销单等单据在表体上录入成本中心属性是entrycostcenter
					entryCenterProp = "entrycostcenter";
				}
				((BasedataEdit) this.getControl(entryCenterProp)).setMustInput(true);
			}
			DynamicObject costCompany = (DynamicObject) model.getValue("costcompany");
			DynamicObject costDept = (DynamicObject) model.getValue("costdept");
			DynamicObject costCenter = (DynamicObject) model.getValue("std_costcenter");
			// A null header value clears the matching row field rather than leaving the row's old
			// value.
			for (int i = 0; i < entryRowCount; i++) {
				model.setValue("entrycurrency", currency == null ? null : currency.getPkValue(), i);
				model.setValue("entrycostcompany", costCompany == null ? null : costCompany.getPkValue(), i);
				model.setValue("entrycostdept", costDept == null ? null : costDept.getPkValue(), i);
				// The standard cost-center property is preferred. If the entity has neither
				// property, no cost center is copied.
				if (model.getProperty("std_entrycostcenter") != null) {
					model.setValue("std_entrycostcenter", costCenter == null ? null : costCenter.getPkValue(), i);
				} else if (model.getProperty("entrycostcenter") != null) {
					model.setValue("entrycostcenter", costCenter == null ? null : costCenter.getPkValue(), i);
				}

			}
		}
	}

	@Override
	@SdkDeprecated
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// Only the first entry of the change set is read, so its row and parent-row index drive
		// every branch below.
		String propName = e.getProperty().getName();
		ChangeData[] valueSet = e.getChangeSet();
		ChangeData changeData = valueSet[0];
		Object propNewValue = changeData.getNewValue();
		Object propOldValue = changeData.getOldValue();
		int rowIndex = changeData.getRowIndex();
		int parentRowIndex = changeData.getParentRowIndex();

		IDataModel dataModel = this.getModel();
		IFormView view = this.getView();
		String entityId = this.getView().getEntityId();
		switch (propName) {
			// The row's exchange rate is fetched again on a date change only when the company's
			// exchange-rate-source parameter is neither 0 nor 1.
			case "happendate":
				DynamicObject company = (DynamicObject) dataModel.getValue("company");
				if (company != null) {
					int exchangeRateFrom = SystemParamterUtil.getExchangeRateFrom(ErCommonUtils.getPk(company));
					Object currency = dataModel.getValue("entrycurrency", rowIndex);
					if (currency != null && (exchangeRateFrom != 0 && exchangeRateFrom != 1)) {
						refreshExchangeRate(dataModel, (DynamicObject) currency, "exchangerate", "expquotetype", rowIndex);
					}
				}
				break;
			case "entrycurrency":
				/*
				 * 币别不能修改为空
				 */
				if (propNewValue == null) {
					// A cleared currency is put back to its old value, and the rate is refreshed
					// from that old currency so rate and currency stay paired.
					dataModel.setValue("entrycurrency", propOldValue, rowIndex);
					refreshExchangeRate(dataModel, (DynamicObject) propOldValue, "exchangerate", "expquotetype",
							rowIndex);
				} else {
					refreshExchangeRate(dataModel, (DynamicObject) propNewValue, "exchangerate", "expquotetype",
							rowIndex);
				}
				break;
			// The tax is recalculated only for the listed bill types that have a tax-rate field.
			// The approve tax, deductible tax and in/out amounts then follow the new tax for every
			// bill type.
			case "taxamount": // 税额
				if (dataModel.getProperty("taxrate") != null && (isDailyReimburseBill(entityId)
						|| isPublicReimburseBill(entityId) || isApplyProjectBill(entityId)
						|| isWithholdingBill(entityId) || isCostEstimateBill(entityId))) {
					AmountChangeUtil.updateTaxAmount(getView(), rowIndex, parentRowIndex, false);
				}
				setDefaultApproveTax(rowIndex);
				OffsetUtils.updateDeductibleTax(getView(), rowIndex, parentRowIndex,
						false, propName);
				AmountChangeUtil.updateInOutAmount(getModel(), rowIndex, parentRowIndex, ChangeField.TAX_AMOUNT);
				break;
			case "expenseamount":
				// The local expense amount is recalculated from the new original amount using the
				// row's rate and quote type.
				AmountUtils.refreshCurrAmount(dataModel, (BigDecimal) propNewValue, "currexpenseamount",
						"exchangerate", "expquotetype", rowIndex);
				if (dataModel.getProperty("taxrate") != null) {
					BigDecimal taxRate = (BigDecimal) dataModel.getValue("taxrate", rowIndex);
					if (isDailyReimburseBill(entityId) || isPublicReimburseBill(entityId)
							|| isWithholdingBill(entityId) || isApplyProjectBill(entityId)
							|| isCostEstimateBill(entityId)) {
						// The last argument is true only when the row's tax rate is non-zero, for
						// example false for a rate of 0.00.
						AmountChangeUtil.updateTaxAmount(getView(), rowIndex, parentRowIndex, taxRate.compareTo(BigDecimal.ZERO) != 0);
					}
				}
				// If reimburse bill, modify approve amount when expense amount changed
				if (isDailyReimburseBill(entityId) || isPublicReimburseBill(entityId)) {
					// On daily and public reimbursements the approve amount starts equal to the
					// entered expense amount.
					Object expenseAmountOri = dataModel.getValue("expenseamount", rowIndex);
					this.getModel().setValue("expeapproveamount", expenseAmountOri, rowIndex);
				}
				break;
			// The original-currency expense amount, not the local amount, is copied into the
			// approve amount.
			case "currexpenseamount":
				/*
				 * 本币费用金额改变时,审批金额同步为费用金额
				 */
				dataModel.setValue("expeapproveamount",
						dataModel.getValue("expenseamount", rowIndex), rowIndex);
				// Falls through: a daily reimbursement's header totals and pay amount follow the
				// rows' local amounts.
			case "expeapprovecurramount":
				if (isDailyReimburseBill(entityId)) {
					WriteOffMoneyUtils.refreshBillHeadAmount(dataModel);
					WriteOffMoneyUtils.refreshReceiveAmount(dataModel, getPageCache().get("writeOffType"), view);
				}
				break;
			case "expeapproveamount":
				// An approve amount above the expense amount has already been reset to the expense
				// amount, so the rest of this branch is skipped for the rejected value.
				if (!validateExpeCurrAmount(rowIndex)) {
					return;
				}
				IPageCache pageCache = this.getView().getPageCache();
				String traceId = RequestContext.get().getTraceId();
				// The marker holds the request trace id followed by "modifyByCode". It exists only
				// while the approve local amount is refreshed and is removed right after.
				pageCache.put("isByCode", traceId + "modifyByCode");
				AmountUtils.refreshCurrAmount(dataModel, (BigDecimal) propNewValue, "expeapprovecurramount",
						"exchangerate", "expquotetype", rowIndex);
				pageCache.remove("isByCode");
				// Loan bills, their "er_dailyloanbill_ssc" variant (matched ignoring case) and
				// prepayment bills copy the approve amounts into the balance amounts.
				if (isDailyLoanBill(dataModel.getDataEntityType().getName())
						|| dataModel.getDataEntityType().getName().equalsIgnoreCase("er_dailyloanbill_ssc")||isPrePayBill(dataModel.getDataEntityType().getName())) {
					modifyExpeBalanceRelAmount(dataModel, rowIndex);
				}
				IDataEntityProperty taxRateProp = dataModel.getProperty("taxrate");
				if (taxRateProp != null) {// 修改审批金额后,更新审批信息,重新计算扣除进项税
					BigDecimal taxRate = (BigDecimal) this.getModel().getValue("taxrate", rowIndex);
					AmountChangeUtil.updateApproveInfo(this.getModel(), rowIndex,
							taxRate.compareTo(BigDecimal.ZERO) != 0);
					OffsetUtils.updateDeductibleTax(this.getView(), rowIndex,
							parentRowIndex, taxRate.compareTo(BigDecimal.ZERO) != 0, propName);
				}
				AmountChangeUtil.updatePrice(dataModel, view, "expenseentryentity", "expeapproveamount", rowIndex, parentRowIndex, "currency", ChangeField.EXPEAPPROVE_AMOUNT);
				break;
			case "proxyamt":
				proxyamtchange(rowIndex, dataModel);
				break;
			case "curproxyamt": // 核销金额
				// Writing off changes the receivable and pay amounts, so the pay label is redrawn
				// before the unpaid amount is copied.
				WriteOffMoneyUtils.writeOffMoney(dataModel, this.getPageCache().get("writeOffType"), view);
				WriteOffMoneyUtils.refreshReceiveAmount(dataModel, getPageCache().get("writeOffType"), getView());
				WriteOffMoneyUtils.showPayAmount(dataModel, (Label) this.getControl("totalencashamountlabel"));
				// 刷新应付金额
				BigDecimal totalNotPayAmount = (BigDecimal) dataModel.getValue("payamount");
				// The unpaid amount mirrors the header pay amount. It is written with init on so
				// this assignment raises no further change event.
				dataModel.beginInit();
				dataModel.setValue("notpayamount", totalNotPayAmount);
				dataModel.endInit();
				break;
			case "exchangerate":
				whenExchangeRateChangeRefreshCurrAmount(valueSet, rowIndex, parentRowIndex, entityId);
				break;
			case "expenseitem":
				// 选中费用项目字段时,选中费用项目带出税率并重新计算税额和差异金额
				// 选中费用项目字段时,选中费用项目带出是否抵扣并重新计算进出项金额和开票金额
				DynamicObject newExpenseItem = (DynamicObject) propNewValue;
				// A cleared expense item leaves tax and offset untouched.
				if (newExpenseItem == null) {
					return;
				}
				// The item's tax rate is applied only when both the item and the bill carry a
				// tax-rate property. The offset flag is checked the same way below.
				if (newExpenseItem.containsProperty("taxrate") && dataModel.getProperty("taxrate") != null) {
					BigDecimal taxRateFromExpenseItem = newExpenseItem.getBigDecimal("taxrate");
					InvoiceUtils.updateTaxWhenItemChange(view, dataModel, taxRateFromExpenseItem, rowIndex, parentRowIndex);
				}
				if (newExpenseItem.containsProperty("offset") && dataModel.getProperty("offset") != null) {
					Boolean itemOffset = newExpenseItem.getBoolean("offset");
					InvoiceUtils.updateOffsetWhenItemChange(view, dataModel, itemOffset, rowIndex, parentRowIndex);
				}
				break;
			// A tax-rate change and an airport construction fee change share one recalculation,
			// which also covers the reimbursement-sharing bill types.
			case "taxrate": // 税率
			case "airportconstructionfee": // 机建费
				if (isDailyReimburseBill(entityId) || isPublicReimburseBill(entityId)
						|| isDailyReimburseBillShare(entityId) || isPublicReimburseBillShare(entityId)
						|| isApplyProjectBill(entityId) || isWithholdingBill(entityId) || isCostEstimateBill(entityId)) {
					AmountChangeUtil.updateTaxAmount(getView(), rowIndex, parentRowIndex, true);
				}
				break;
			case "offset":
				// Deductible tax is recalculated first, with a flag that is true only for a
				// non-zero rate. The invoice offset and output amounts are refreshed after it.
				if (dataModel.getProperty("taxrate") != null) {
					BigDecimal taxRate = (BigDecimal) this.getModel().getValue("taxrate", rowIndex);
					OffsetUtils.updateDeductibleTax(this.getView(), rowIndex, parentRowIndex, taxRate.compareTo(BigDecimal.ZERO) != 0, propName);
				}
				// 是否抵扣改变时,重新计算发票开具/取消金额和进出项金额
				InvoiceOffsetUtils.refreshInvoiceOffsetAndOutAmount(view, rowIndex, parentRowIndex);
				break;
			case "deductibletax":
				BigDecimal taxAmount = (BigDecimal) dataModel.getValue("taxamount", rowIndex, parentRowIndex);
				// The check uses the row and parent row, so it also works in a sub-entry. A
				// rejected value is replaced by the row's full tax amount, and no further
				// recalculation is done.
				if (!OffsetUtils.checkDeductibletax(taxAmount, (BigDecimal) propNewValue)) {
					// 扣除进项税校验
					dataModel.setValue("deductibletax", taxAmount, rowIndex, parentRowIndex);
					return;
				}
				AmountChangeUtil.updatePrice(dataModel, view, "expenseentryentity", "expeapproveamount", rowIndex, parentRowIndex, "entrycurrency", ChangeField.DEDUCTIBLE_TAX);
				AmountChangeUtil.updateInOutAmount(getModel(), rowIndex, parentRowIndex, ChangeField.DEDUCTIBLE_TAX);
				// 抵扣进项税改变后,重新抵扣金额和进出项金额
				InvoiceOffsetUtils.refreshInvoiceOffsetAndOutAmount(view, rowIndex, parentRowIndex);
				break;
			case "itemreasonfortransferout":
				OffsetUtils.updateInvoiceOutReason(rowIndex, parentRowIndex, (String) propNewValue, getView());
				break;
			case "itemnodeductionreason":
				OffsetUtils.updateInvoiceNoDeductionReason(rowIndex, parentRowIndex, (String) propNewValue, getView());
				break;
			case "iteminoutamount":
				// 进出项改变后,重新计算抵扣金额和开票金额
				InvoiceOffsetUtils.refreshInvoiceOffsetAndOutAmount(view, rowIndex, parentRowIndex);
				break;
			case "reimburser":
				// 费用承担人不能清空
				if (propNewValue == null && propOldValue != null) {
					this.getModel().setValue("reimburser", propOldValue, rowIndex);
				}
				break;
			case "pubreimburser":
				// 对公费用承担人不能清空
				if (propNewValue == null && propOldValue != null) {
					this.getModel().setValue("pubreimburser", propOldValue, rowIndex);
				}
				break;
			case "price":
				AmountChangeUtil.setCurPrice(dataModel, this.getView(), (BigDecimal) propNewValue, rowIndex,
						parentRowIndex, "entrycurrency");
				break;
			case "approvetax":
				AmountChangeUtil.updatePrice(dataModel, view, "expenseentryentity", "expeapproveamount", rowIndex, parentRowIndex,
						"entrycurrency",ChangeField.APPROVE_TAX);
				AmountChangeUtil.updateInOutAmount(getModel(), rowIndex, parentRowIndex, ChangeField.APPROVE_TAX);
				break;
		}

	}

	/**
	 * Recalculates each local-currency field of one row from its original-currency field with the
	 * new rate. A pair is handled only when both of its properties exist on the entity. The
	 * trip-booking pair also resets the header month-settlement total.
	 */
	private void whenExchangeRateChangeRefreshCurrAmount(ChangeData[] valueSet,int rowIndex, int parentRowIndex, String entityId){
		IDataModel dataModel = this.getModel();
		if (dataModel.getProperty("tripbookamount") != null && dataModel.getProperty("tripbookcuramount") != null) {
			BigDecimal oriorderamt = (BigDecimal) dataModel.getValue("tripbookamount", rowIndex, parentRowIndex);
			AmountUtils.refreshCurrAmount(dataModel, oriorderamt, "tripbookcuramount", "exchangerate", "expquotetype",
					rowIndex, parentRowIndex);
			// The month-settlement amount is the sum of the trip-booking local amounts over every
			// expense row, not just the changed one.
			BigDecimal monthSettleAmount = AmountUtils.getEntryAmount(dataModel, "expenseentryentity",
					"tripbookcuramount");
			dataModel.setValue("monthsettleamount", monthSettleAmount);
		}
		BigDecimal orgReimAmount = (BigDecimal) dataModel.getValue("expenseamount", rowIndex, parentRowIndex);
		AmountUtils.refreshCurrAmount(dataModel, orgReimAmount, "currexpenseamount", "exchangerate", "expquotetype", rowIndex, parentRowIndex);
		// Loan, prepayment and the loan-bill "ssc" variant also convert the original balance
		// amount into the local balance amount.
		if (isDailyLoanBill(entityId) || isPrePayBill(entityId)||dataModel.getDataEntityType().getName().equalsIgnoreCase("er_dailyloanbill_ssc")) {
			BigDecimal orgBalanceAmount = (BigDecimal) dataModel.getValue("orgiexpebalanceamount", rowIndex,
					parentRowIndex);
			AmountUtils.refreshCurrAmount(dataModel, orgBalanceAmount, "expebalanceamount", "exchangerate",
					"expquotetype", rowIndex, parentRowIndex);
		}
		// The withholding amount is converted for the top-level row only, because the parent row
		// index is not passed on.
		proxyamtchange(rowIndex, dataModel);
		// 审批金额,费用承担
		if (dataModel.getProperty("expeapproveamount") != null
				&& dataModel.getProperty("expeapprovecurramount") != null) {
			BigDecimal approveAmount = (BigDecimal) dataModel.getValue("expeapproveamount", rowIndex, parentRowIndex);
			AmountUtils.refreshCurrAmount(dataModel, approveAmount, "expeapprovecurramount", "exchangerate",
					"expquotetype", rowIndex, parentRowIndex);
		}
		// 单价
		if (dataModel.getProperty("price") != null && dataModel.getProperty("curprice") != null) {
			BigDecimal price = (BigDecimal) dataModel.getValue("price", rowIndex, parentRowIndex);
			AmountUtils.refreshCurrAmount(dataModel, price, "curprice", "exchangerate",
					"expquotetype", rowIndex, parentRowIndex);
		}
		// 小额代扣税 withholdingtaxamount
		// curwithholdingtaxamount
		if (dataModel.getProperty("withholdingtaxamount") != null
				&& dataModel.getProperty("curwithholdingtaxamount") != null) {
			BigDecimal whTaxAmount = (BigDecimal) dataModel.getValue("withholdingtaxamount", rowIndex, parentRowIndex);
			AmountUtils.refreshCurrAmount(dataModel, whTaxAmount, "curwithholdingtaxamount", "exchangerate",
					"expquotetype", rowIndex, parentRowIndex);
		}
	}

	@Override
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		// Only the invoice entry and the expense entry react to row deletion.
		String entryName = e.getEntryProp().getName();
		switch (entryName) {
		case "invoiceentry":
			int rowCount = this.getModel().getEntryRowCount("invoiceentry");
			if (rowCount == 0) {
				InvoiceUtils.lockCurrency(this.getView(), Collections.EMPTY_SET);
			} else {
				// Currency locking follows the invoices that remain. An invoice without a currency
				// adds 0L, so rows with currencies 7, 7 and none give the set {7, 0}.
				Set<Long> invoiceCurrencySet = this.getModel().getEntryEntity("invoiceentry").stream().map(invoiceEntry -> {
					DynamicObject invoiceCurrency = invoiceEntry.getDynamicObject("invoicecurrency");
					if (invoiceCurrency == null) return 0L;
					return (Long) invoiceCurrency.getPkValue();
				}).collect(Collectors.toSet());
				InvoiceUtils.lockCurrency(this.getView(), invoiceCurrencySet);
			}
			break;
		case "expenseentryentity":
			// Header totals and the receivable amount are re-summed after expense rows are removed
			// on daily reimbursements.
			if (isDailyReimburseBill(this.getView().getEntityId())) {
				WriteOffMoneyUtils.refreshBillHeadAmount(this.getModel());
				WriteOffMoneyUtils.refreshReceiveAmount(this.getModel(), getPageCache().get("writeOffType"), getView());
			}
			break;
		}
	}


	/**
	 * Clearing the whole invoice entry passes an empty set to the currency lock.
	 */
	public void afterDeleteEntry(AfterDeleteEntryEventArgs e) {
		String name = e.getEntryProp().getName();
		switch (name) {
		case "invoiceentry":
			InvoiceUtils.lockCurrency(this.getView(), Collections.EMPTY_SET);
			break;
		}
	}

	/**
	 * Converts the row's original withholding amount into curproxyamt. The conversion runs only
	 * when the entity type has a "proxytax" property, and uses only the top-level row index.
	 */
	protected void proxyamtchange(int rowIndex, IDataModel dataModel) {
		// 存在代缴税金的字段才会触发转换
		if (dataModel.getDataEntity().getDataEntityType().getProperties().get("proxytax") != null) {
			BigDecimal oriproxyamt = (BigDecimal) dataModel.getValue("proxyamt", rowIndex);
			AmountUtils.refreshCurrAmount(dataModel, oriproxyamt, "curproxyamt", "exchangerate", "expquotetype", rowIndex);
		}
	}

	// 费用余额信息反算费用余额本位币金额
	private void modifyExpeBalanceRelAmount(IDataModel dataModel, int rowIndex) {
		// The balance fields are written with init on, so they raise no change events. That is why
		// the two cells are refreshed in the view explicitly afterwards.
		dataModel.beginInit();
		dataModel.setValue("expebalanceamount", dataModel.getValue("expeapprovecurramount", rowIndex), rowIndex);
		dataModel.setValue("orgiexpebalanceamount", dataModel.getValue("expeapproveamount", rowIndex), rowIndex);
		dataModel.endInit();
		this.getView().updateView("expebalanceamount", rowIndex);
		this.getView().updateView("orgiexpebalanceamount", rowIndex);
	}

	// 校验审批金额不能大于费用金额,冲销且审批金额为负数时不校验
	private boolean validateExpeCurrAmount(int rowIndex) {
		IDataModel dataModel = this.getModel();
		BigDecimal expeApproveAmount = (BigDecimal) dataModel.getValue("expeapproveamount", rowIndex);
		BigDecimal expenseAmount = (BigDecimal) dataModel.getValue("expenseamount", rowIndex);
		Boolean expisredoffset = Boolean.FALSE;
		// The red-offset flag is read only on public and daily reimbursements. Other bills always
		// run the cap check.
		if (isPublicReimburseBill(this.getView().getEntityId())
				|| isDailyReimburseBill(this.getView().getEntityId()))
			expisredoffset = (Boolean) dataModel.getValue("expisredoffset", rowIndex);
		if (!(expisredoffset && expeApproveAmount.compareTo(BigDecimal.ZERO) < 0)) {
			if (expeApproveAmount.compareTo(expenseAmount) > 0) {
				dataModel.setValue("expeapproveamount", expenseAmount, rowIndex);
				return false;
			}
		}
		return true;
	}

	/**
	 * Rate 1 and quote type "0" are written when the row currency, header currency or company is
	 * missing.
	 */
	private void refreshExchangeRate(IDataModel dataModel, DynamicObject entryCurrency,
			String exchangeRateProp, String quoteTypeProp, int rowIndex) {
		BigDecimal exchangeRate = BigDecimal.ONE;
		String quoteType = "0";// 默认选取部门
		DynamicObject currency = (DynamicObject) dataModel.getValue("currency");
		DynamicObject company = (DynamicObject) dataModel.getValue("company");
		DynamicObject costCompany = (DynamicObject) dataModel.getValue("costcompany");
		Map<String, Object> exchangeRateAndQuoteType = null;
		if (entryCurrency != null && currency != null && company != null) {
			Long srcCurrencyId = (Long) entryCurrency.getPkValue();
			Long targetCurrencyId = (Long) currency.getPkValue();
			// The cached entry key is used once and removed. Without it, the row is taken from the
			// expense entry at the given index.
			Object entryKey = ThreadCache.get("entryKey");
			ThreadCache.remove("entryKey");
			if (null == entryKey) {
				entryKey = "expenseentryentity";
			}
			DynamicObject bill = dataModel.getEntryEntity(entryKey.toString()).get(rowIndex);
			/*
			 * 从参数或单据上获取汇率和汇率类型值
			 */
			exchangeRateAndQuoteType = CommonServiceHelper.getExchangeRateFromSysParams(ErCommonUtils.getPk(company), ErCommonUtils.getPk(costCompany), srcCurrencyId, targetCurrencyId, bill, dataModel.getValue("bizdate"), 0);
			// 获取到的汇率如果是null,则设置为0
			exchangeRate = ObjectUtils.defaultIfNull((BigDecimal) exchangeRateAndQuoteType.get("exchangeRate"),
					BigDecimal.ZERO);
			quoteType = ObjectUtils.defaultIfNull((String) exchangeRateAndQuoteType.get("quoteType"), "0");
			// A rate of exactly 1 between two different currencies is treated as not found and
			// written as null. Equal currencies keep 1.
			if (srcCurrencyId.compareTo(targetCurrencyId) != 0 && BigDecimal.ONE.compareTo(exchangeRate) == 0) {
				exchangeRate = null;
			}
		}
		// 设置汇率
		if (StringUtils.isNotEmpty(quoteType)) {
			dataModel.setValue(quoteTypeProp, quoteType, rowIndex);
		}
		dataModel.setValue(exchangeRateProp, exchangeRate, rowIndex);
	}

	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		super.afterAddRow(e);
		String entryName = e.getEntryProp().getName();
		IDataModel model = this.getModel();
		// The copy flag set in beforeDoOperation is removed at once, so it applies only to the
		// rows added by this one event.
		Boolean isCopy = Boolean.valueOf(this.getPageCache().get("isentrycopy"));
		String adjustmenttype="";
		// The adjustment type is read only when the property exists and has a value; otherwise it
		// stays "".
		if (model.getProperty("adjustmenttype")!=null&&model.getValue("adjustmenttype")!=null)
		adjustmenttype = (String) model.getValue("adjustmenttype");
		this.getPageCache().remove("isentrycopy");
		isCopy = isCopy == null ? Boolean.FALSE : isCopy;
		String entityId = this.getView().getEntityId();
		if ("expenseentryentity".equals(entryName)) {
			RowDataEntity[] rowDataEntities = e.getRowDataEntities();
			if (rowDataEntities.length > 0) {
				DynamicObject currency = (DynamicObject) model.getValue("currency");
				DynamicObject costCompany = (DynamicObject) model.getValue("costcompany");
				DynamicObject costDept = (DynamicObject) model.getValue("costdept");
				DynamicObject costCenter = (DynamicObject) model.getValue("std_costcenter");
				DynamicObject company = (DynamicObject) model.getValue("company");
				for (RowDataEntity rowDataEntity : rowDataEntities) {
					int rowIndex = rowDataEntity.getRowIndex();
					int parentRowIndex = rowDataEntity.getParentRowIndex();
					if (isCopy) { // 行复制
					    // 复制的场合下先初始化日期为业务点操作当天
						model.setValue("happendate", new Date(), rowIndex, parentRowIndex);
						// The offset flag is taken from the expense item only when the company
						// parameter is on and the bill's taxpayer can deduct. In every other case
						// it is false.
						boolean expenseOffset = SystemParamterUtil.manuallyaddexpenseoffset((Long) company.getPkValue());
                        boolean isOrgOffset = InvoiceOffsetUtils.deductibleOfTaxPayer(model);// 是否是一般纳税人
						if (model.getProperty("offset") != null && model.getProperty("expenseitem") != null) {
							// 影响参数&选中了费用项目时才需要设置是否抵扣字段
							if (expenseOffset && isOrgOffset) { // 启用了根据参数决定再单据新增明细时,是否自动按费用类型带出
								DynamicObject expenseItem = (DynamicObject) model.getValue("expenseitem", rowIndex, parentRowIndex);
								if (expenseItem != null) {
									Object offset = expenseItem.get("offset");
									model.setValue("offset", offset, rowIndex, parentRowIndex);
								}
							} else {
								// 默认不抵扣
								model.setValue("offset", false, rowIndex, parentRowIndex);
							}
						}
						// On red-offset adjustments the copied amounts are kept as they are and
						// not recalculated.
						if (!adjustmenttype.equals("isredoffset")) {
							// 金额触发带出:expeapproveamount、taxamount、expeapprovecurramount
							if (model.getProperty("expenseamount") != null) {
								BigDecimal amount = rowDataEntity.getDataEntity().getBigDecimal("expenseamount");
								// 先将金额清 0 再重新赋值,用来触发changeEvent
								this.getModel().setValue("expenseamount", BigDecimal.ZERO, rowIndex);
								this.getModel().setValue("expenseamount", amount, rowIndex);
							}
							if (model.getProperty("taxamount") != null) {
								BigDecimal taxAmount = (BigDecimal) model.getValue("taxamount", rowIndex);
								// 先将金额清 0 再重新赋值,用来触发changeEvent
								model.setValue("taxamount", BigDecimal.ZERO, rowIndex);
								model.setValue("taxamount", taxAmount, rowIndex);
							}
						}
					} else {
						// 行新增
						model.beginInit();
						String centerKey = "std_entrycostcenter";
						if (model.getProperty(centerKey) == null) {
							centerKey = "entrycostcenter";
						}
						model.setValue("entrycostcompany", costCompany == null ? null : costCompany.getPkValue(), rowIndex);
						model.setValue("entrycostdept", costDept == null ? null : costDept.getPkValue(), rowIndex);

						model.setValue(centerKey, costCenter == null ? null : costCenter.getPkValue(), rowIndex);
						model.endInit();
						this.getView().updateView("entrycostcompany", rowIndex);
						this.getView().updateView("entrycostdept", rowIndex);
						this.getView().updateView(centerKey, rowIndex);
						// The currency is set after endInit so its change is handled by the
						// entrycurrency branch, which refreshes the new row's exchange rate.
						model.setValue("entrycurrency", currency == null ? null : currency.getPkValue(), rowIndex);
					}
				}
			}
		}
	}

	@Override
	@SdkDeprecated
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		Object operate = args.getSource();
		String entityId = this.getView().getEntityId();
		// Before submit, trip, public and daily reimbursements update the invoice offset links and
		// the header invoice totals.
		if ((operate instanceof Submit)) {
			boolean isReimber = isTripReimburseBill(entityId) || isPublicReimburseBill(entityId)
					|| isDailyReimburseBill(entityId);
			if (isReimber) {
				// 提交前初始化发票关联主键,主表发票价税合计
				OffsetUtils.updateInvoiceOffsetBeforeOpe(getView(), getModel());
			}
		}
		// The copy flag is set only for the listed bill types when the target grid has selected
		// rows. The grid id comes from the "entryId" parameter, or defaults to the expense entry.
		if (operate instanceof CopyEntryRow) {
			boolean isEntryCopy = isPublicReimburseBill(entityId) || isDailyReimburseBill(entityId)
					|| isDailyLoanBill(entityId) || isDailyApplyBill(entityId) || isReimCtlApplyBill(entityId) || isWithholdingBill(entityId);
			String entryId = "expenseentryentity";
			CopyEntryRow copyEntryRow = (CopyEntryRow) args.getSource();
			if (copyEntryRow.getParameter().containsKey("entryId")) {
				entryId = copyEntryRow.getParameter().get("entryId").toString();
			}
			EntryGrid grid = (EntryGrid) this.getView().getControl(entryId);
			int[] rowsIndex = grid.getSelectRows();
			if (isEntryCopy && rowsIndex.length > 0) {
				this.getPageCache().put("isentrycopy", "true");
			}
		}

	}

	/**
	 * Copies the row's tax amount into the approve tax when that field exists. The approvetax
	 * branch then recalculates the price and in/out amounts.
	 */
	private void setDefaultApproveTax(int rowIndex) {
		if (this.getModel().getProperty("approvetax") != null) {
			BigDecimal taxAmount = (BigDecimal) this.getModel().getValue("taxamount", rowIndex);
			this.getModel().setValue("approvetax", taxAmount, rowIndex);
		}
	}

}
