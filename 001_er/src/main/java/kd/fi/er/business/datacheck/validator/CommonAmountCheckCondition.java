/*
 * Provides fixed amount-consistency validators for bills, each a function that takes a bill entity
 * and returns a localized error message, or null when the bill passes. A private factory method
 * builds each validator once at class initialization, and a public constant exposes it; a caller
 * treats any non-null result as a failure. The checks compare header amounts with sums over the
 * "accountentry" rows and recompute base-currency amounts from exchange rates within a tolerance.
 * They also test paid plus unpaid against cash or receive amounts, match header approved amounts
 * against entry sums, and cap withholding tax per entry row. Several validators ask
 * BillAmountServiceFacade for a per-entity amount service, and each one stops at its first
 * problem.
 */
package kd.fi.er.business.datacheck.validator;

import java.math.BigDecimal;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.domain.amount.BillAmountServiceFacade;
import kd.fi.er.business.domain.amount.IBillAmountService;
import kd.fi.er.business.domain.amount.ILoanBillAmountService;
import kd.fi.er.business.domain.amount.IReimurseBillAmountSevice;
import kd.fi.er.business.invoicecloud.kingdee.ErWorldConfig;
import kd.fi.er.business.invoicecloud.kingdee.model.WorldConfigBo;
import kd.fi.er.business.isc.IscHelper;
import kd.fi.er.business.servicehelper.PayeeServiceHelper;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.FieldNameHelper;
import kd.fi.er.common.field.expenseentry.ExpenseEntryFields;
import kd.fi.er.common.field.head.BillHeadFields;
import kd.fi.er.common.invoice.model.taxtype.WhDetailType;
import kd.fi.er.common.invoice.model.taxtype.WithholdingTaxField;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang3.StringUtils;

/*
 * 单据金额合规性检查的基础验证
 */
public class CommonAmountCheckCondition {

	/**
	 * Each lambda looks up this logger when it runs, not when it is built, so its place before the
	 * validator constants only matters for readability.
	 */
	private static Log                    logger                         = LogFactory.getLog(CommonAmountCheckCondition.class);

	/**
	 * Each returned lambda reads only its argument and static helpers, so one instance is shared
	 * by every caller.
	 */
	public static final Function<DynamicObject, String> encashedAmtValidator                     = encashedAmtValidator();

	public static final Function<DynamicObject, String> reCalcEncashedAmtValidator               = reCalcEncashedAmtValidator();

	public static final Function<DynamicObject, String> accountEntryAmtValidator                 = accountEntryAmtValidator();

	public static final Function<DynamicObject, String> sumOfEntryAndHeadAmtValidator            = sumOfEntryAndHeadAmtValidator();

	public static final Function<DynamicObject, String> payOrNotAmtValidator                     = payOrNotAmtValidator();

	public static final Function<DynamicObject, String> reCalcEntryCurApproveAmtValidator        = reCalcEntryCurApproveAmtValidator();

	public static final Function<DynamicObject, String> whTaxCantMoreThanTotalAmountValidator    = whTaxCantMoreThanTotalAmountValidator();

	/*
	 * 单据金额合规性检查的基础验证
	 * 1、【非申请单】付现金额=账户收款金额
	 */
	private static Function<DynamicObject, String> encashedAmtValidator(){

		// The header cash amount must equal the sum of the account entry receive amounts;
		// non-apply-pay bills only.
		return dataEntity -> {
			String entityname = dataEntity.getDataEntityType().getName();
			
			//仅存储，不校验
			if(PayeeServiceHelper.storageLimits(dataEntity)){
				return null;
			}
			
			BillHeadFields billHeadInstance = FieldNameHelper.getBillHeadInstance(entityname);
			// The service is fetched up front but only used to add detail to the message when the
			// amounts differ.
			IBillAmountService service = BillAmountServiceFacade.getService(dataEntity.getDataEntityType().getName());
			if (billHeadInstance != null) {
				// Apply-pay bills are accepted without comparison, even when a header field
				// mapping exists.
				if(ErEntityTypeUtils.isApplyPayBill(entityname)) {
					return null;
				}
				BigDecimal payAmount = dataEntity.getBigDecimal(billHeadInstance.encashAmtField);
				DynamicObjectCollection accEntry = dataEntity.getDynamicObjectCollection("accountentry");
				// The sum starts at zero, so an empty entry gives 0. For example, rows of 30 and
				// 70 give 100, which passes against a cash amount of 100.00 because compareTo
				// ignores scale.
				BigDecimal accEntryTotalPayAmount = accEntry.stream().map(row -> row.getBigDecimal("receiveamount")).reduce(BigDecimal.ZERO,BigDecimal::add);
				if(payAmount.compareTo(accEntryTotalPayAmount)!=0) {
					String currencySign = dataEntity.getDynamicObject("currency").getString("sign");
					// The log line carries both amounts with the currency sign, while the returned
					// message is shorter and may be extended by the service.
					logger.info(ResManager.loadKDString("“付现金额”和收款信息“收款金额”不相等。付现金额为%1$s，收款信息收款金额总计为%2$s。",
							"CommonAmountCheckCondition_11", "fi-er-business"),
							StringUtils.joinWith(null, currencySign,stripTrailingZeros(payAmount)),
							StringUtils.joinWith(null, currencySign,stripTrailingZeros(accEntryTotalPayAmount)));
					String encashedAmtValidatorMsg = ResManager.loadKDString("付现金额和收款金额合计不相等，",
							"CommonAmountCheckCondition_0", "fi-er-business");
					if(service != null){
						return encashedAmtValidatorMsg + service.encashedAmtValidatorMsg(dataEntity);
					}
					return encashedAmtValidatorMsg;
				}
			}
			return null;
		};
	}


	/*
	 * 单据金额合规性检查的基础验证
	 * 2、单据头付现金额=金额服务重新计算的付现金额
	 */
	private static Function<DynamicObject, String> reCalcEncashedAmtValidator(){

		return dataEntity -> {
			// Any value set for this config key disables the check entirely.
			if (ErStdConfig.get("ext.service.er.payamountCalc") != null) {
				return null;
			}
			IBillAmountService service = BillAmountServiceFacade.getService(dataEntity.getDataEntityType().getName());
			if(service != null) {
				BigDecimal calcPayAmount = service.calcPayAmount(dataEntity);
				BigDecimal payAmountNow = service.getPayAmountNow(dataEntity);
				// The stored header value is compared with the amount service's own recalculation.
				// Bills without a service pass.
				if(payAmountNow.compareTo(calcPayAmount)!=0) {
					// A negative recalculation paired with a zero header is tolerated. For
					// example, calc -50 with header 0 passes, while calc -50 with header 10 fails.
					if(calcPayAmount.compareTo(BigDecimal.ZERO) < 0 && payAmountNow.compareTo(BigDecimal.ZERO) == 0){
						return null;
					}
					// "%1s" is a width-1 specifier, so longer strings print in full, the same as
					// %s.
					return String.format(ResManager.loadKDString("单头“付现金额”%1s和重新计算的付现金额%2s不相等，数据疑似发生错误。",
							"CommonAmountCheckCondition_1", "fi-er-business"),stripTrailingZeros(payAmountNow),stripTrailingZeros(calcPayAmount));
				}
			}
			return null;
		};

	}

	
	/**
	 * Renders a null amount as the text "null". Otherwise stripTrailingZeros plus toPlainString
	 * turns 100.00 into "100" and keeps 1E+2 from appearing.
	 */
	private static String stripTrailingZeros(BigDecimal decimal){
		if(decimal==null){
			return "null";
		}
		return decimal.stripTrailingZeros().toPlainString();
	}

	/*
	 * 单据金额合规性检查的基础验证
	 * 3、收款信息分录：收款金额本位币与按汇率重新计算的收款金额本位币之差不超过允许误差（可配置）
	 */
	private static Function<DynamicObject, String> accountEntryAmtValidator(){

		return dataEntity -> {
			// Bills whose type has no "accountentry" property pass without a check.
			IDataEntityProperty accountEntryProp = dataEntity.getDataEntityType().getProperties().get("accountentry");
			if(accountEntryProp != null) {
				DynamicObjectCollection accEntry = dataEntity.getDynamicObjectCollection("accountentry");
				for(int idx=0;idx<accEntry.size();idx++) {
					DynamicObject row = accEntry.get(idx);
					//获取付现本币
					BigDecimal receiveAmount = row.getBigDecimal("receiveamount");
					//获取申请币金额
					BigDecimal oriReceiveAmount = row.getBigDecimal("orireceiveamount");
					//获取汇率
					BigDecimal exchangeRate = row.getBigDecimal("accexchangerate");
					// Precision comes from the bill-level currency and is read again for every
					// row. It falls back to 2 only when that currency is null.
					DynamicObject currency = dataEntity.getDynamicObject("currency");
					//默认精度
					int precision = 2;
					if (currency != null) {
						precision = currency.getInt("amtprecision");
					}
					//汇率报价方式，默认0
					String quoteType = StringUtils.isBlank(row.getString("accquotetype"))?"0":row.getString("accquotetype");
					//计算收款金额本位币
					BigDecimal realReceviceAmount = AmountUtils.getCurrencyAmount(oriReceiveAmount, exchangeRate, precision,
							quoteType);

					// The tolerance defaults to 0.1 and is replaced by the "accentryDiffRange"
					// config only when that value is non-blank and numeric. For example, computed
					// 100.05 against stored 100.00 differs by 0.05 and passes, while 100.20 fails.
					BigDecimal diffRange = new BigDecimal("0.1");
					String accentryDiffRange = ErStdConfig.get("accentryDiffRange");
					if (!StringUtils.isBlank(accentryDiffRange) && NumberUtils.isNumber(accentryDiffRange)) {
						diffRange = new BigDecimal(accentryDiffRange.toCharArray());
					}
					// The test uses a strict greater-than, so a difference exactly equal to the
					// tolerance is accepted.
					if (realReceviceAmount.subtract(receiveAmount).abs().compareTo(diffRange) > 0) {
						String currencySign = dataEntity.getDynamicObject("currency").getString("sign");
						// The first failing row ends the loop. Its position is reported from 1,
						// not 0.
						return String.format(ResManager.loadKDString("收款信息分录第%1$s行，收款金额本位币%2$s，实际计算收款金额本位币“%3$s”存在较大误差。",
								"CommonAmountCheckCondition_2", "fi-er-business"), idx+1,
								StringUtils.joinWith(null, currencySign, stripTrailingZeros(receiveAmount)),
								StringUtils.joinWith(null, currencySign, stripTrailingZeros(realReceviceAmount)));
					}

				}

			}
			
			return null;
		};

	}

	/*
	 * 单据金额合规性检查的基础验证
	 * 4、【非申请单】未付、已付校验：
	 * 	单头付现未付已付校验：未付+已付=付现；
	 * 	分录付现未付已付校验：未付+已付=收款金额。
	 * 
	 * EAS和鑫科集成的不校验
	 */
	private static Function<DynamicObject, String> payOrNotAmtValidator(){

		return dataEntity -> {
			// Either integration flag disables both the header and the entry checks.
			if(IscHelper.isIntegratedWithEAS() || IscHelper.isIntegratedWithXK()) {
				return null;
			}
			String entityName = dataEntity.getDataEntityType().getName();
			BillHeadFields billHeadInstance = FieldNameHelper.getBillHeadInstance(entityName);
			// Apply-pay bills return before any amount is read.
			if(ErEntityTypeUtils.isApplyPayBill(entityName)) {
				return null;
			}
			if (billHeadInstance != null) {
				BigDecimal notPayAmount = dataEntity.getBigDecimal("notpayamount");
				BigDecimal payAmount =  dataEntity.getBigDecimal(billHeadInstance.payedAmtFiled);
				BigDecimal encashAmount = dataEntity.getBigDecimal(billHeadInstance.encashAmtField);
				// Header rule: cash minus (paid + unpaid) must be exactly zero. For example, 100 -
				// (60 + 40) = 0 passes, and 100 - (60 + 30) fails.
				if(encashAmount.subtract(payAmount.add(notPayAmount)).compareTo(BigDecimal.ZERO) != 0){
					return ResManager.loadKDString("单头未付金额加已付金额不等于付现金额。", "CommonAmountCheckCondition_3", "fi-er-business");
				}
			}
			DataEntityPropertyCollection properties = dataEntity.getDataEntityType().getProperties();
			IDataEntityProperty accountEntryProp = properties.get("accountentry");
			if(accountEntryProp != null) {
				DynamicObjectCollection accEntry = dataEntity.getDynamicObjectCollection("accountentry");
				// The loop starts at the collection's start row index rather than 0, and the
				// reported row number is that index plus 1.
				for(int index=accEntry.getStartRowIndex();index<accEntry.size();index++) {
					DynamicObject row = accEntry.get(index);
					BigDecimal receiveAmount = row.getBigDecimal("receiveamount");
					BigDecimal payAmount = row.getBigDecimal("accpayedamount");
					BigDecimal notPayAmount = row.getBigDecimal("accnotpayamount");
					// Entry rule: receive amount must equal paid plus unpaid on the row, again
					// with no tolerance.
					if(receiveAmount.subtract(payAmount.add(notPayAmount)).compareTo(BigDecimal.ZERO) != 0){
						String currencySign = dataEntity.getDynamicObject("currency").getString("sign");
						return String.format(ResManager.loadKDString("收款信息分录第%1$s行，未付金额本位币%2$s与已付金额本位币%3$s之和，不等于收款金额本位币%4$s。", 
								"CommonAmountCheckCondition_4", "fi-er-business"), index+1,
								StringUtils.joinWith(null,currencySign,stripTrailingZeros(notPayAmount)),
								StringUtils.joinWith(null,currencySign,stripTrailingZeros(payAmount)),
								StringUtils.joinWith(null,currencySign,stripTrailingZeros(receiveAmount)));
					}
				}
			}
			return null;
		};
	}

	/*
	 * 单据金额合规性检查的基础验证
	 * 5、单据头核定金额=明细分录核定金额汇总，其余校验交给借款/报销金额服务
	 * 
	 * EAS和鑫科集成的不校验
	 */
	private static Function<DynamicObject, String> sumOfEntryAndHeadAmtValidator(){

		return dataEntity -> {
			// Integrated setups skip this check, the same way the paid/unpaid check does.
			if(IscHelper.isIntegratedWithEAS() || IscHelper.isIntegratedWithXK()) {
				return null;
			}
			IBillAmountService service = BillAmountServiceFacade.getService(dataEntity.getDataEntityType().getName());
			if(service != null) {
				DataEntityPropertyCollection properties = dataEntity.getDataEntityType().getProperties();
				// The header approved-amount comparison runs only when the bill type defines
				// "approveamount". The entry total comes from the service, not from a local sum.
				if(properties.get("approveamount") != null) {
					BigDecimal sumApproveAmountOfEntry = service.calcCurrApproveAmount(dataEntity);
					BigDecimal headApproveAmount = dataEntity.getBigDecimal("approveamount");
					if(sumApproveAmountOfEntry.compareTo(headApproveAmount)!=0) {
						return String.format(ResManager.loadKDString("[费用明细/借款明细/差旅明细]分录核定金额汇总%1$s与单头核定金额%2$s不相等。",
								"CommonAmountCheckCondition_5", "fi-er-business"),
								stripTrailingZeros(sumApproveAmountOfEntry),stripTrailingZeros(headApproveAmount));
					}
				}
				// When the head totals match, further header/entry checks go to the loan or
				// reimbursement business check according to the service type. Any other service
				// type passes.
				if (service instanceof ILoanBillAmountService) {
					return new BizAmountCheckCondition.LoanBizAmountCheck<>().sumOfEntryAndHeadValidator(dataEntity, (ILoanBillAmountService) service);
				}else if(service instanceof IReimurseBillAmountSevice) {
					return new BizAmountCheckCondition.ReimBurseBizAmountCheck<>().sumOfEntryAndHeadValidator(dataEntity, (IReimurseBillAmountSevice)service);
				}
			}
			return null;
		};
	}

	/*
	 * 单据金额合规性检查的基础验证
	 * 6、【费用明细/借款明细/差旅明细】
 	 *   核定金额按汇率换算的本位币=核定金额本位币(允许误差0.1)
	 */
	private static Function<DynamicObject, String> reCalcEntryCurApproveAmtValidator(){

		return dataEntity -> {
			// Without expense entry field mappings for this entity, msg stays null and the bill
			// passes.
			ExpenseEntryFields expenseEntryFields = FieldNameHelper.getExpenseEntryFields(dataEntity.getDataEntityType().getName());
			String msg = null;
			if(expenseEntryFields != null){
				// Currency precision is resolved once per bill and reused for every trip and every
				// row.
				int currencyPrecision = AmountUtils.getCurrencyPrecision(dataEntity, expenseEntryFields.currencyKey);
				if(expenseEntryFields.isTripExpenseEntry()){

					DynamicObjectCollection tripEntries = dataEntity.getDynamicObjectCollection("tripentry");
					//卡片视图下在提示前加上行程分录名称和行程序号
					boolean isCardView =  "0".equals(dataEntity.getString("billkind"));
					String entryName = tripEntries.getDynamicObjectType().getDisplayName().getLocaleValue_zh_CN();

					// Each trip row is passed as the parent object, so its nested expense entries
					// are checked. The first trip with an error ends the loop.
					for(int index=0;index<tripEntries.size();index++){
						msg = reCalcEntryCurApproveAmt(tripEntries.get(index), expenseEntryFields, currencyPrecision);
						if( msg != null){
							if (isCardView) {
								msg = String.format(ResManager.loadKDString("%1$s第%2$s个行程中", "CommonAmountCheckCondition_9", "fi-er-business"), entryName,index + 1) + msg;
							}
							return msg;
						}
					}
				} else {
					// Non-trip bills keep their expense entries directly on the bill, so the bill
					// itself is the parent.
					msg = reCalcEntryCurApproveAmt(dataEntity, expenseEntryFields, currencyPrecision);
				}
			}
			return msg;
		};
	}

	/**
	 * Scans the expense entries under one parent. Each row's approved amount is converted with its
	 * exchange rate, and the row fails when the result differs from the stored base-currency
	 * approved amount by more than a fixed 0.1. Unlike the account entry check, this tolerance
	 * cannot be configured.
	 */
	private static String reCalcEntryCurApproveAmt(DynamicObject dynamicObject,ExpenseEntryFields expenseEntryFields,int precision){
		DynamicObjectCollection entryEnties = dynamicObject.getDynamicObjectCollection(expenseEntryFields.entryKey);
		//费用明细/借款明细/差旅分录名称
		String localeValue = entryEnties.getDynamicObjectType().getDisplayName().getLocaleValue_zh_CN();
		for(int index=0;index<entryEnties.size();index++){
			DynamicObject row = entryEnties.get(index);
			BigDecimal oriApproveAmt = row.getBigDecimal(expenseEntryFields.oriApproveAmtKey);
			BigDecimal curApproveAmt = row.getBigDecimal(expenseEntryFields.curApproveAmtKey);
			BigDecimal exchangeRate = row.getBigDecimal(expenseEntryFields.entryExchangerateKey);
			String quoteType = row.getString(expenseEntryFields.quoteType);

			BigDecimal recalcurAppAmount = AmountUtils.getCurrencyAmount(oriApproveAmt, exchangeRate, precision,quoteType);
			// Strict comparison: a difference of exactly 0.1 passes, and 0.11 fails.
			if(recalcurAppAmount.subtract(curApproveAmt).abs().compareTo(new BigDecimal("0.1")) > 0){
				return String.format(ResManager.loadKDString("第%1$s行%2$s中，由核定金额（%3$s）与汇率（%4$s）计算的核定金额本位币（%5$s），与单据显示的核定金额本位币（%6$s）不一致，请重新检查数据。", 
					"CommonAmountCheckCondition_8", "fi-er-business"),index+1,localeValue, 
					stripTrailingZeros(oriApproveAmt),
					stripTrailingZeros(exchangeRate),
					stripTrailingZeros(recalcurAppAmount),
					stripTrailingZeros(curApproveAmt));
			}
		}
		return null;
	}
	
	/*
	 * 
	 * 单据金额合规性检查的基础验证
	 * 预提税费/代扣代缴上税金合计不能超出适用税率上金额/代扣代缴上币别金额合计不能超出适用税率上本币含税金额
	 * 
	 */
	private static Function<DynamicObject, String> whTaxCantMoreThanTotalAmountValidator(){
		// Per entry row, the absolute withholding tax must not exceed the absolute total amount,
		// first in the original currency and then in base currency.
		return dataEntity -> {
			if(ErEntityTypeUtils.isApplyPayBill(dataEntity.getDataEntityType().getName())) {
				return null;
			}			
			// Bills without a "costcompany" property pass. So do companies that have no config or
			// have withholding tax turned off.
			if(dataEntity.containsProperty("costcompany")) {
				DynamicObject costCompany = dataEntity.getDynamicObject("costcompany");
				Long costCompanyId = ErCommonUtils.getPk(costCompany);
				if(!ErWorldConfig.hasConfig(costCompanyId)) {
					return null;
				}
				WorldConfigBo configBO = ErWorldConfig.getConfigBO(costCompanyId);
				if(!configBO.enableWithholdingTax()) {
					return null;
				}
			    // The tax type chosen for this bill determines which entry collection and which
			    // field names are read below.
			    WhDetailType whTaxType = configBO.getCalWithholdingTaxType(dataEntity);
			    WithholdingTaxField whTaxField = whTaxType.getWhTaxField();
			    
			    if(!dataEntity.containsProperty(whTaxType.getEntryKey())){
			    	return null;
			    }
			    DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection(whTaxType.getEntryKey());
			    DynamicObjectType objectType = entryEntity.getDynamicObjectType();
			    // Both tax amount properties must exist on the entry type. Otherwise the bill
			    // passes without looping.
			    if(objectType.getProperty(whTaxField.parentTaxAmount) == null || objectType.getProperty(whTaxField.parentCurTaxAmount) == null){
			    	return null;
			    }
			    
			    for(int index = 0 ; index < entryEntity.size() ; index++) {
			    	DynamicObject entry = entryEntity.get(index);
			    	BigDecimal totalAmount = entry.getBigDecimal(whTaxField.parentTotalAmount);
			    	//根据是否有别名选择对应的totalamount
			    	if(StringUtils.isEmpty(objectType.getProperty(whTaxField.parentTotalAmount).getAlias())) {
			    		totalAmount = entry.getBigDecimal(whTaxField.parentTotalAmount_2);
			    	}
			    	BigDecimal totalCurAmount = entry.getBigDecimal(whTaxField.parentCurTotalAmount);
			    	if(StringUtils.isEmpty(objectType.getProperty(whTaxField.parentCurTotalAmount).getAlias())) {
			    		totalCurAmount = entry.getBigDecimal(whTaxField.parentCurTotalAmount_2);
			    	}
			    	BigDecimal taxAmount = entry.getBigDecimal(whTaxField.parentTaxAmount);
			    	BigDecimal taxCurAmount = entry.getBigDecimal(whTaxField.parentCurTaxAmount);
			    	LocaleString displayName = objectType.getDisplayName();
			    	// Absolute values are compared, so negative rows are checked by magnitude. For
			    	// example, total -100 with tax -120 fails because 100 < 120.
			    	if(totalAmount.abs().compareTo(taxAmount.abs()) < 0) {
			    		String totalAmountName = objectType.getProperty(whTaxField.parentTotalAmount).getDisplayName().getLocaleValue();
			    		if(StringUtils.isEmpty(objectType.getProperty(whTaxField.parentTotalAmount).getAlias())) {
			    			totalAmountName = objectType.getProperty(whTaxField.parentTotalAmount_2).getDisplayName().getLocaleValue();
			    		}
			    		
			    		String whTaxAmountName = objectType.getProperty(whTaxField.parentTaxAmount).getDisplayName().getLocaleValue();
			    		// [费用明细/差旅主明细/借款明细]第X行“YY”超出“XX”，请修改。
			    		return String.format(ResManager.loadKDString("%1$s第%2$s行“%3$s”超出“%4$s”，请修改。", "EM-D-431237", "fi-er-business"),displayName,index+1
			    				,whTaxAmountName,totalAmountName);
			    	}
			    	// The base-currency pair is checked only after the original-currency pair
			    	// passes for the same row.
			    	if(totalCurAmount.abs().compareTo(taxCurAmount.abs()) < 0) {
			    		String totalCurAmountName = objectType.getProperty(whTaxField.parentCurTotalAmount).getDisplayName().getLocaleValue();
			    		if(StringUtils.isEmpty(objectType.getProperty(whTaxField.parentCurTotalAmount).getAlias())) {
			    			totalCurAmountName = objectType.getProperty(whTaxField.parentCurTotalAmount_2).getDisplayName().getLocaleValue();
			    		}
			    		String whCurTaxAmountName = objectType.getProperty(whTaxField.parentCurTaxAmount).getDisplayName().getLocaleValue();
			    		// [费用明细/差旅主明细/借款明细]第X行“YY”超出“XX”，请修改。
			    		return String.format(ResManager.loadKDString("%1$s第%2$s行“%3$s”超出“%4$s”，请修改。", "EM-D-431237", "fi-er-business"),displayName,index+1
			    				,whCurTaxAmountName,totalCurAmountName);
			    	}
			    }
			}
			return null;
		};
	}
}
