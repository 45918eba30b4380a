/*
 * Recalculates the amounts of loan bills in a form data model: header totals summed from the
 * expense or trip entry rows, an optional withholding-tax deduction, and the currency, exchange
 * rate and amounts of row 0 of the receipt-account entry. loan_refreshReceiveAmount nets the
 * approved totals, may create the first accountentry row with a default payer, and then hands both
 * totals to loan_setReciveAmount. That method chooses the account currency and rate from the bill
 * status and a company parameter before it writes the receive and unpaid amounts. The trip-loan
 * methods total the trip rows into header fields and take the account currency from the first trip
 * row. The methods share state only through the IDataModel they are given, so values written by
 * one call are what the next call reads.
 */
package kd.fi.er.formplugin.daily.web.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.fi.er.business.invoicecloud.kingdee.ErWorldConfig;
import kd.fi.er.business.invoicecloud.kingdee.model.WorldConfigBo;
import kd.fi.er.business.servicehelper.PayeeServiceHelper;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.invoice.model.mapping.InvoiceBillMappingType;
import kd.fi.er.common.invoice.model.taxtype.WhDetailType;
import kd.fi.er.common.invoice.model.taxtype.WithholdingTaxField;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 * 差旅借款单和费用借款单的金额计算工具类。
 * <p>
 * 
 */
public class TempEncashAmountUtils {
	
	/**
	 * 函数方法: loan_getEncashedAmount
	 * 描述: 刷新借款金额、审批金额和未付金额
	 * 实现步骤:
	 * 1. 合计费用明细本位币金额，设置借款金额
	 * 2. 合计费用明细审批本位币金额
	 * 3. 启用代扣税且承担代扣税时，扣除代扣税本位币合计
	 * 4. 审批金额 = 审批本位币合计 - 代扣税合计
	 * 5. 未付金额 = 审批金额 - 已付款金额
	 * 输入参数: model
	 * 返回值: 费用明细本位币合计
	 *
	 * @param model
	 */
	@SdkDeprecated
	public static BigDecimal loan_getEncashedAmount(IDataModel model) {
		// loanamount and the returned value are the plain sum of currexpenseamount, taken before
		// any withholding tax is deducted.
		BigDecimal totalLoanAmount = AmountUtils.getEntryAmount(model, "expenseentryentity", "currexpenseamount");
		model.setValue("loanamount", totalLoanAmount);
		BigDecimal totalAmount = AmountUtils.getEntryAmount(model, "expenseentryentity", "expeapprovecurramount");
		BigDecimal payedAmount = (BigDecimal) model.getValue("payamount");// 已付款
		// This stays zero, so nothing is deducted, unless the bill has an invoice mapping, a
		// configured cost company with withholding tax enabled, a true whtaxbear and the tax field
		// present.
		BigDecimal sumWithholdingTax = BigDecimal.ZERO;
		String name = model.getDataEntityType().getName();
		// A null mapping means the entity type has no invoice mapping, and the whole
		// withholding-tax branch is skipped.
		InvoiceBillMappingType invoiceMappingType = ErEntityTypeUtils.getInvoiceMappingType(name);
		if (invoiceMappingType != null) {
			// 费用承担公司
			DynamicObject costCompany = null;
			if(StringUtils.isNotEmpty(invoiceMappingType.costCompanyKey)) {
				costCompany = (DynamicObject) model.getValue(invoiceMappingType.costCompanyKey);
			}
			// costCompany stays null when the mapping has no cost-company key, and that result is
			// what gets passed to hasConfig.
			Long costCompanyId = ErCommonUtils.getPk(costCompany);
			if (ErWorldConfig.hasConfig(costCompanyId)) {
				WorldConfigBo configBO = ErWorldConfig.getConfigBO(costCompanyId);
				if(configBO.enableWithholdingTax()) {
					// whtaxbear defaults to true when the model has no such property, so bills
					// without that field always deduct tax once the other conditions hold.
					boolean whTaxBear = true;
					if (model.getProperty("whtaxbear") != null) {
						whTaxBear = (Boolean)model.getValue("whtaxbear");
					}
					// The entry key and the tax field to sum both come from the company
					// configuration for this model, not from fixed names.
					WhDetailType whTaxType = configBO.getCalWithholdingTaxType(model);
					WithholdingTaxField whTaxField = whTaxType.getWhTaxField();
					// The property check stops a sum over a tax field that this entity type does
					// not define.
					if (whTaxBear && (model.getProperty(whTaxField.parentCurTaxAmount) != null)) {
						sumWithholdingTax = AmountUtils.getEntryAmount(model, whTaxType.getEntryKey(), whTaxField.parentCurTaxAmount);
					}
				}
			}
		}
		// Example: an approved sum of 1000, withholding of 50 and payamount of 300 give
		// approveamount 950 and notpayamount 650.
		BigDecimal encashamount = totalAmount.subtract(sumWithholdingTax);
		model.setValue("approveamount", encashamount);
		model.setValue("notpayamount", encashamount.subtract(payedAmount));
		return totalLoanAmount;
	}

	/**
	 * 函数方法: loan_refreshReceiveAmount
	 * 描述: 刷新收款金额
	 * 实现步骤:
	 * 1. 合计原币审批金额、申请币审批金额，承担代扣税时扣除代扣税金额
	 * 2. 如果申请币金额>0且收款分录为空，新增收款行并设置默认收款账户
	 * 3. 刷新收款申请金额
	 * 输入参数: model
	 * 返回值: null
	 * 
	 * @param model
	 */
	@SdkDeprecated
	public static void loan_refreshReceiveAmount(IDataModel model) {
		// 单据金额
		BigDecimal totalOrgiLoanAmount = AmountUtils.getEntryAmount(model, "expenseentryentity", "expeapproveamount");
		
		// 申请币别金额
		BigDecimal totalLoanAmount = AmountUtils.getEntryAmount(model, "expenseentryentity", "expeapprovecurramount");

		// The two tax sums are kept apart: one is deducted from the original-currency approved
		// total and the other from the application-currency total.
		BigDecimal sumWithholdingTax = BigDecimal.ZERO;
		BigDecimal sumCurWithholdingTax = BigDecimal.ZERO;
		boolean whTaxBear = true;
		if (model.getProperty("whtaxbear") != null) {
			whTaxBear = (Boolean)model.getValue("whtaxbear");
		}
		if (whTaxBear) {
			if (model.getProperty("totalcurwhtaxamount") != null) {
				sumWithholdingTax = AmountUtils.getEntryAmount(model, "expenseentryentity", "withholdingtaxamount");
			}
			if (model.getProperty("curwithholdingtaxamount") != null) {
				sumCurWithholdingTax = AmountUtils.getEntryAmount(model, "expenseentryentity", "curwithholdingtaxamount");
			}
		}

		// 单据金额(扣抵代本币金额)
		totalOrgiLoanAmount = totalOrgiLoanAmount.subtract(sumWithholdingTax);
		// 申请币别金额(扣抵代申请币金额)
		totalLoanAmount = totalLoanAmount.subtract(sumCurWithholdingTax);
		// 如果申请币金额大于0
		int count = model.getEntryRowCount("accountentry");
		// A row is only created when there are no account rows at all. With two or more rows
		// nothing is added, and loan_setReciveAmount then writes nothing because it needs exactly
		// one row.
		if (totalLoanAmount.compareTo(BigDecimal.ZERO) > 0 && count <= 1) {
			// 如果收款分录为空
			if (count == 0) {
				// 追加行
				model.createNewEntryRow("accountentry");
				// 如果不是预付单
				String entityName = model.getDataEntityType().getName();
				// Prepay bills get the new row without a default payer.
				if (!ErEntityTypeUtils.isPrePayBill(entityName)) {
					// The default account is looked up for the applier, and the payer on row 0 is
					// set to null when there is none.
					Object currentUser = model.getValue("applier");
					DynamicObject payer = PayeeServiceHelper
							.getDefaultAccount(Long.valueOf(((DynamicObject) currentUser).getPkValue().toString()));
					model.setValue("payer", payer == null ? null : payer.getPkValue(), 0);
				}
			}
		}
		
		// 刷新收款申请金额
		loan_setReciveAmount(totalOrgiLoanAmount, totalLoanAmount, model);
	}
	
	/**
	 * 函数方法: loan_setReciveAmount
	 * 描述: 刷新收款金额：原币金额和申请币金额
	 * 实现步骤:
	 * 1.设置收款币别及折算率
	 * 2.计算收款原币金额
	 * 3.设置收款申请金额、未付金额
	 * 输入参数: orgiAmount、currAmount、dataModel
	 * 返回值: null
	 * 
	 * @param orgiAmount
	 *            原币申请金额
	 * @param currAmount
	 *            申请币申请金额
	 * @param dataModel
	 */
	private static void loan_setReciveAmount(BigDecimal orgiAmount, BigDecimal currAmount, IDataModel dataModel) {
		// The number of distinct entry currencies decides between the single-currency and
		// multi-currency branches below.
		Set<Long> currencySet = AmountUtils.getCurrencyIdSet(dataModel, "expenseentryentity" , "entrycurrency");
		// 设置收款申请金额、收款币别和折算率必须存在收款分录
		int size = dataModel.getEntryRowCount("accountentry");

		//是否随系统参数根据账户币种展示金额，0时系统参数关闭、1时系统参数开启
		// When company is empty, the flag stays "0".
		String isgetaccountcurrency = "0";
		// The flag becomes "1" when the company's parameter says to show amounts in the account
		// currency.
		if(dataModel.getValue("company") != null) {
			isgetaccountcurrency = SystemParamterUtil.isgetaccountcurrency((Long) ((DynamicObject)dataModel.getValue("company")).getPkValue());

		}

		// 设置收款申请金额
		if (size == 1 && ((DynamicObject) dataModel.getValue("accountcurrency", 0)) != null) {
			// 申请币金额
			BigDecimal receiveAmount = currAmount;
			// 默认收款原币金额=原币申请金额，然后根据不同折算率做对应处理。
			BigDecimal receiveOriAmount = orgiAmount;
			BigDecimal exchangerate = BigDecimal.ZERO;
			BigDecimal accchangeRate = BigDecimal.ZERO;
			String billStatus = (String) dataModel.getValue("billstatus");
			DynamicObject entrycurrency = (DynamicObject) dataModel.getValue("entrycurrency", 0);
			// This is 0 when the first expense row has no currency, so the equality checks against
			// the account currency then fail.
			long entrycurrencyid = entrycurrency != null ? (long) entrycurrency.getPkValue() : 0;
			
			// 不是暂存(A)、审核中(D)状态时，按收款币别折算率计算收款原币金额
			if (!(StringUtils.equals("A", billStatus)|| StringUtils.equals("D", billStatus))) {
				// Bills in a status other than A or D get their original receive amount recomputed
				// from the account row's rate. With a single currency that matches the account
				// currency, the original amount is kept instead.
				DynamicObject accCurrency = (DynamicObject) dataModel.getValue("accountcurrency", 0);
				// 获取收款币别折算率
				BigDecimal accExchangeRate = (BigDecimal) dataModel.getValue("accexchangerate", 0);
				// 收款币别小数位
				int amountPrecision = AmountUtils.getCurrencyPrecision(ErCommonUtils.getPk(accCurrency));
				// accquotetype是指收款币种报价类型
				if (currencySet != null && currencySet.size() == 1 && accCurrency.getPkValue().equals(entrycurrencyid)) {
					// 如果币别相同，收款账户币种的金额等于原币
					receiveOriAmount = orgiAmount;
				} else {
					// Example at precision 2 with a receive amount of 700 and a rate of 7: quote
					// type "0" divides, giving 100.00, and any other quote type multiplies, giving
					// 4900.00.
					String accQuoteType = (String) dataModel.getValue("accquotetype");
					// 如果是直接标价法,收款账户币种的金额等于 申请币金额/折算率
					receiveOriAmount = StringUtils.equals("0", accQuoteType)
							? receiveAmount.divide(accExchangeRate, amountPrecision, RoundingMode.HALF_UP)
							: receiveAmount.multiply(accExchangeRate).setScale(amountPrecision, RoundingMode.HALF_UP);
				}
			} else if (currencySet != null && currencySet.size() > 1  && "0".equals(isgetaccountcurrency)) {
                // 如果是多币种且系统参数关闭，收款币别取本位币、折算率为1
				dataModel.setValue("accountcurrency", ErCommonUtils.getPk(dataModel.getValue("currency")), 0);
				// With several entry currencies and the parameter off, the account row takes the
				// bill currency at rate 1, and the original amount equals the application amount.
				dataModel.setValue("accexchangerate", BigDecimal.ONE, 0);
				receiveOriAmount = currAmount;
			} else if ("0".equals(isgetaccountcurrency)) {
				// 收款账户币种获取分录币别、折算率获取分录上的折算率
				if(entrycurrency != null){
					// With one currency and the parameter off, the account row copies the first
					// expense row's currency and exchangerate, and receiveOriAmount stays
					// orgiAmount.
					dataModel.setValue("accountcurrency", entrycurrencyid, 0);
				}
				exchangerate = (BigDecimal) dataModel.getValue("exchangerate", 0);
				dataModel.setValue("accexchangerate", exchangerate, 0);
			}
			// The account currency is read again because the branches above may have changed it.
			// With the parameter on, this second calculation replaces any earlier
			// receiveOriAmount.
			DynamicObject accCurrency = (DynamicObject) dataModel.getValue("accountcurrency", 0);
			String billstatsus = (String) dataModel.getValue("billstatus");
            if ("1".equals(isgetaccountcurrency) && accCurrency != null) {
				if (currencySet != null && currencySet.size() == 1 && accCurrency.getPkValue().equals(entrycurrencyid)) {
					// 如果币别相同，收款账户币种的金额等于原币
					receiveOriAmount = orgiAmount;
				} else {
					// 按收款币别折算率计算收款原币金额
					receiveOriAmount = AmountUtils.getOriAmount(receiveAmount, (BigDecimal) dataModel.getValue("accexchangerate", 0),
							AmountUtils.getCurrencyPrecision((Long) accCurrency.getPkValue()), (String) dataModel.getValue("accquotetype", 0));
				}
			}
			// 已付原币
			BigDecimal oriPayedAmount = (BigDecimal) dataModel.getValue("oriaccpayedamount", 0);
			// 已付款
			BigDecimal payedAmount = (BigDecimal) dataModel.getValue("accpayedamount", 0);

			// 收款分录
			dataModel.setValue("orireceiveamount", receiveOriAmount, 0);
			// The unpaid amounts are the receive amounts minus what is already paid. Example:
			// receiving 500 with 200 paid leaves accnotpayamount 300.
			dataModel.setValue("receiveamount", receiveAmount, 0);
			dataModel.setValue("oriaccnotpayamount", receiveOriAmount.subtract(oriPayedAmount), 0);
			dataModel.setValue("accnotpayamount", receiveAmount.subtract(payedAmount), 0);
		}
	}
	
	/**
	 * 函数方法: triploan_refshAccCurrency
	 * 描述: 差旅借款时刷新收款币别、折算率及收款金额
	 *
	 * @param model
	 * @param view
	 */
	@SdkDeprecated
	public static void triploan_refshAccCurrency(IDataModel model, IFormView view) {
		DynamicObjectCollection accentry =  model.getEntryEntity("accountentry");
		String isgetaccountcurrency = "0";

		if(model.getValue("company") != null) {
			isgetaccountcurrency = SystemParamterUtil.isgetaccountcurrency(ErCommonUtils.getPk(model.getValue("company")));
		}

		// Only loans that already have at least one account row are changed.
		if(isLoan(model, view) && !accentry.isEmpty()) {
			DynamicObjectCollection tripentry =  model.getEntryEntity("tripentry");
			// With no trip rows, the account currency falls back to the bill currency and nothing
			// else is set.
			if(tripentry.isEmpty()) {
				model.setValue("accountcurrency", ErCommonUtils.getPk(model.getValue("currency")), 0);
				return;
			}
			// With more than one account row, neither branch runs.
			if(accentry.size() == 1) { // 只有一行分录时才取差旅币别
				if("0".equals(isgetaccountcurrency)) {
					DynamicObject currencytemp = tripentry.get(0).getDynamicObject("tripcurrency");
					BigDecimal exchangeRate  = tripentry.get(0).getBigDecimal("tripexchangerate");
					// The quote type is "0" when the model lacks tripquotetype or the first trip
					// row's value is null.
					String tripQuoteType = model.getProperty("tripquotetype") == null ? "0" : ObjectUtils.defaultIfNull(tripentry.get(0).getString("tripquotetype"),"0");
					Boolean  isSingleSectionCurrency = isSingleSectionCurrency(model);
					// When the trip rows use several currencies, the account row takes the bill
					// currency at rate 1 in place of the first row's currency and rate.
					if(!isSingleSectionCurrency) {
						currencytemp = (DynamicObject)model.getValue("currency");
						exchangeRate = BigDecimal.ONE;
					}
		
					//设置收款币别、收款币别折算率
					model.setValue("accountcurrency", ErCommonUtils.getPk(currencytemp),0);
					model.setValue("accexchangerate", exchangeRate,0);
					if(model.getProperty("accquotetype") != null ) {
						model.setValue("accquotetype", tripQuoteType, 0);
					}

				} else {
					String quoteType =  model.getProperty("accquotetype") == null ? "0" :
							ObjectUtils.defaultIfNull((String)model.getValue("accquotetype", 0), "0");
					DynamicObject accountCurrency = accentry.get(0).getDynamicObject("accountcurrency");
					// The amount precision comes from the account currency, or from the bill
					// currency when row 0 has none.
					int amtprecision = accountCurrency == null
							? ((DynamicObject) model.getValue("currency")).getInt("amtprecision")
							: accountCurrency.getInt("amtprecision");
					BigDecimal accExchangeRate = accentry.get(0).getBigDecimal("accexchangerate");
					BigDecimal receiveamount = (BigDecimal) model.getValue("amount");   // 申请币金额
					Set<Long> tripcurrency = AmountUtils.getCurrencyIdSet(model, "tripentry" , "tripcurrency");
					BigDecimal oriReceiveAmount = BigDecimal.ZERO;
					DynamicObjectCollection dynamicObjectCollection = model.getDataEntity().getDynamicObjectCollection("tripentry");
					// When every trip row uses the account currency, the original amount is the
					// sum of triporiaccappamount. Otherwise it is converted from amount. Example:
					// amount 700 at rate 7 with quote type "0" gives 100.
					if (tripcurrency != null && tripcurrency.size() == 1 && accountCurrency != null && tripcurrency.iterator().next().equals(accountCurrency.getPkValue())) {
						oriReceiveAmount = oriReceiveAmount.add(dynamicObjectCollection.stream().map(v -> v.getBigDecimal("triporiaccappamount")).reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO));
					} else {
						oriReceiveAmount = AmountUtils.getOriAmount(receiveamount, accExchangeRate, amtprecision, quoteType);
					}
					// Both unpaid fields are set equal to the receive amounts, with no paid amount
					// subtracted. Each write is then refreshed on the form with its own updateView
					// call.
					model.beginInit();
					//收款账户原币收款申请金额
					model.setValue("orireceiveamount", oriReceiveAmount, 0);
					//收款账户原币未付金额（应付款中收款账户原币应付未付）
					model.setValue("oriaccnotpayamount", oriReceiveAmount, 0);
					//收款账户申请币收款申请金额
					model.setValue("receiveamount", receiveamount, 0);
					//收款账户申请币未付金额（应付款中收款账户申请币应付未付）
					model.setValue("accnotpayamount", receiveamount, 0);
					model.endInit();
					view.updateView("orireceiveamount", 0);
					view.updateView("oriaccnotpayamount", 0);
					view.updateView("receiveamount", 0);
					view.updateView("accnotpayamount", 0);
				}

			}

		}

	}


	/**
	 * Sums tripamount into amount and tripaccappamount into approveamount. For loans, the
	 * tripaccappamount total is also copied into notpayamount, encashamount and loanamount,
	 * without subtracting any payment.
	 */
	@SdkDeprecated
	public static void triploan_refreshTripInfo(IDataModel model, IFormView view) {
		refreshTotalAmount(model,"tripentry","tripamount","amount");// 申请金额
		refreshTotalAmount(model,"tripentry","tripaccappamount","approveamount");// 审批金额
		if(isLoan(model,view)) {
			refreshTotalAmount(model,"tripentry","tripaccappamount","notpayamount");// 未付金额
			refreshTotalAmount(model,"tripentry","tripaccappamount","encashamount");// 押汇金额
			refreshTotalAmount(model,"tripentry","tripaccappamount","loanamount");// 借款总金额
		}

	}

	/**
	 * 函数方法: 合计分录金额并刷新到单据头字段
	 *
	 * @param model
	 * @param entryField
	 * @param entryAmountField
	 * @param totalAmountField
	 * @return
	 */
	protected static BigDecimal refreshTotalAmount(IDataModel model, String entryField, String entryAmountField, String totalAmountField) {
		// Rows are read by index. Zero rows give a total of zero, and a null totalAmountField only
		// returns the sum without writing it.
		BigDecimal totalAmount = BigDecimal.ZERO;

		int entryRowCount = model.getEntryRowCount(entryField);

		for(int i =0 ;i< entryRowCount ;i++) {
			BigDecimal tripAmount = (BigDecimal) model.getValue(entryAmountField, i);
			totalAmount = totalAmount.add(tripAmount);
		}

		if(totalAmountField!=null) {
			model.setValue(totalAmountField, totalAmount);
		}
		return totalAmount;
	}


	/**
	 * A custom isloan form parameter takes precedence over the model field. parseBoolean makes any
	 * text other than a case-insensitive "true" false.
	 */
	@SdkDeprecated
	public  static boolean isLoan(IDataModel model, IFormView view) {
		// 判断是否为借款
		FormShowParameter formShowParameter = view.getFormShowParameter();
		Boolean isLoan = Boolean.FALSE;
		Object isLoanObj = formShowParameter.getCustomParam("isloan");
		if(isLoanObj!=null) {
			isLoan = Boolean.parseBoolean(isLoanObj.toString());
		}else {
			isLoan = (Boolean) model.getValue("isloan");
		}
		return isLoan;
	}


	/**
	 * 函数方法: 判断差旅明细中的币别是否单一
	 *
	 * @param model
	 * @return
	 */
	@SdkDeprecated
	public  static boolean isSingleSectionCurrency(IDataModel model) {
		// An empty trip entry counts as single. Each row is compared with the first by reference
		// or primary key, so a null currency matches only another null. For example, currencies X,
		// X, null give false.
		boolean isSingle = true;   // 单一
		DynamicObjectCollection tripentry = model.getEntryEntity("tripentry");
		if(tripentry.isEmpty()) {
			return isSingle;
		}
		DynamicObject currencytemp = tripentry.get(0).getDynamicObject("tripcurrency");
		for(DynamicObject dobjet : tripentry) {
			DynamicObject currencyObject = dobjet.getDynamicObject("tripcurrency");
			if(currencytemp == currencyObject || (currencytemp != null && currencyObject != null && currencytemp.getPkValue().equals(currencyObject.getPkValue()))) {
				continue;
			}
			isSingle = false;
			break;
		}
		return isSingle;
	}

}
