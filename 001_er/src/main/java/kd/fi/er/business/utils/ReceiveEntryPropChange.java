/*
 * Keeps the receipt account entry ("accountentry") amounts consistent: original amount, local
 * amount, not-paid amounts, and the rounding tail left against the bill's cash amount. Header
 * values are read from getValueModel and entry values are written to setValueModel; when the two
 * differ, the entry counts as split across pages. An original-amount edit recomputes the row, then
 * handleDiiff recomputes every row and puts the tail on one row. A rate edit on a single-row entry
 * with iscurrency set instead derives the original amount from the cash amount. The static
 * directAmount and the currency checks behind pubAllCurrencyEleSame work on expense or travel
 * bills independently of the entry logic.
 */
package kd.fi.er.business.utils;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.kingdee.ErWorldConfig;
import kd.fi.er.business.invoicecloud.kingdee.model.WorldConfigBo;
import kd.fi.er.common.invoice.model.taxtype.WhDetailType;
import kd.fi.er.common.invoice.model.taxtype.WithholdingTaxField;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 收款单处理辅助逻辑
 */
public class ReceiveEntryPropChange{
	
	/**
	 * Source of header values such as iscurrency, the cash amount and the currency precision.
	 */
	private IDataModel getValueModel;// 获取值的model
	/**
	 * Target of every entry write; the same object as getValueModel unless the two-model
	 * constructor is given different models.
	 */
	private IDataModel setValueModel;// 赋值的model
	
	protected static Log logger =  LogFactory.getLog(ReceiveEntryPropChange.class);

	public ReceiveEntryPropChange(IDataModel getValueModel,IDataModel setValueModel){
		this.getValueModel = getValueModel;
		this.setValueModel = setValueModel;
	}

	/**
	 * With one model, pageSplit() is false and both reads and writes go to it.
	 */
	public ReceiveEntryPropChange(IDataModel model){
		this(model, model);
	}


	/**
	 * Recalculates the edited row's local and not-paid amounts first, so that handleDiiff then
	 * works from the updated original amount when it reconciles all rows.
	 */
	public void orireceiveamountChange(Object propValue, int rowIndex) {
		refreshAmount(rowIndex);
		handleDiiff("accountentry", "receiveamount", "orireceiveamount",
				"accexchangerate","currency");
	}

	/**
	 * For a single-row entry with iscurrency set, the rate edit keeps the cash amount and derives
	 * the original amount from it; in every other case the local amount is recomputed forward from
	 * the original amount.
	 */
	public void accExchangeRateChange(Object propValue, int rowIndex, IFormView view) {
		// 汇率变更处理汇率计算币尾差
		if(needReForwardCalc()) {
			// 反规则计算公式，以本币=原币*汇率计算
			refreshOriAmount(propValue, rowIndex, view);
		}else {
			orireceiveamountChange(propValue, rowIndex);
		}
		
	}
	
	/**
	 * True only when iscurrency is Boolean.TRUE and the account entry counts as exactly one row.
	 * In split mode, rows are counted by primary key across both models, and only when each side
	 * has at most one row; otherwise the set stays empty, the count is 0 and the result is false.
	 * For example, one row with the same pk on both sides gives a count of 1 (true), while two
	 * different pks give 2 (false).
	 */
	private boolean needReForwardCalc() {
		Object isCurrency = getValueModel.getValue("iscurrency");
		boolean needReForwardCalc = false;
		if(Boolean.TRUE.equals(isCurrency)) {
			int rowCount = 0;
			DynamicObjectCollection first = getValueModel.getDataEntity(true).getDynamicObjectCollection("accountentry");
			if(pageSplit()) {
				Set<Object> idSet = Sets.newHashSet();
				DynamicObjectCollection second = setValueModel.getDataEntity(true).getDynamicObjectCollection("accountentry");
				if(first.size()<=1 && second.size()<=1) {
					second.forEach(v->idSet.add(v.getPkValue()));
					first.forEach(v->idSet.add(v.getPkValue()));
				}
				rowCount = idSet.size();
			} else {
				rowCount = first.stream().toArray().length;
			}
			needReForwardCalc = rowCount==1 ;
		}
		return needReForwardCalc;
	}
	
	/**
	 * Decided by equals on the two models, so the single-argument constructor always yields false.
	 */
	private boolean pageSplit() {
		return !getValueModel.equals(setValueModel);
	}
	
	/**
	 * 反向计算原币计算公式原币=本币/汇率
	 * @param propValue
	 * @param rowIndex
	 * @param view
	 */
	public void refreshOriAmount(Object propValue, int rowIndex, IFormView view) {
		// The cash amount of the bill becomes the local amount, and the original amount is worked
		// out from it.
		BigDecimal encashAmount = AmountChangeUtil.getCashAmount(getValueModel);

		// 反向算原币
		BigDecimal exchangeRate = (BigDecimal)propValue;
		// A zero rate is replaced by 1, so the reverse calculation never receives a zero rate.
		if( exchangeRate.compareTo(BigDecimal.ZERO) == 0) {
			exchangeRate = BigDecimal.ONE;
		}
		// Quote type falls back to "0" when the model has no accquotetype property or the row's
		// value is null.
		String quoteType = setValueModel.getProperty("accquotetype")==null ? "0" : ObjectUtils.defaultIfNull(((String)setValueModel.getValue("accquotetype",rowIndex)), "0");
		DynamicObject accountCurrency = (DynamicObject)setValueModel.getValue("accountcurrency",rowIndex);
		// Precision comes from the row's account currency, or from the header currency when the
		// row has none.
		int amtprecision = accountCurrency==null? ((DynamicObject)setValueModel.getValue("currency")).getInt("amtprecision"): accountCurrency.getInt("amtprecision");
		//原币
		BigDecimal oriamount = AmountUtils.getOriAmount(encashAmount, exchangeRate, amtprecision, quoteType);
		// 给原币赋值
		setValueModel.beginInit();
		setValueModel.setValue("orireceiveamount", oriamount, rowIndex);
		setValueModel.endInit();
		view.updateView("orireceiveamount", rowIndex);
		// 给本币赋值
		setValueModel.setValue("receiveamount", encashAmount,rowIndex);
		setValueModel.setValue("accnotpayamount", encashAmount,rowIndex);
		setValueModel.setValue("oriaccnotpayamount", oriamount,rowIndex);
		view.updateView("accnotpayamount", rowIndex);	
	
	}
	
	/**
	 * Tolerance for the tail difference, read from ErStdConfig when the instance is created; only
	 * a difference within plus or minus this value is absorbed.
	 */
	private BigDecimal diff = ErStdConfig.getAccentryDiffRange();

	/**
	 * 一张单内写入收款尾差
	 * 汇率不为1的行
	 */
	public void handleDiiff(String accountentry,String accReceiveamount,String accOriReceiveAmount,String accExchangeRate,String currency) {
		if(needReForwardCalc()) {
			return;
		}else {
			logger.info(">>>>>>>>>>>>>>...>>>>开始处理尾差>>>>");
			boolean hasRateNotOne = isExchangerateNotOne(accountentry,accExchangeRate);
			if(!hasRateNotOne){
				return;
			}
			int currencyPrecision = AmountUtils.getCurrencyPrecision(getValueModel,currency);
			int accountEntrySize = setValueModel.getEntryRowCount(accountentry);
			BigDecimal totalEntryReceiveAmount = BigDecimal.ZERO;
			// Stays -1 when no row qualifies, and then no tail is applied.
			int lastRowIndex = -1;
			// 重新计算本币，并汇总
			for(int rowIndex=0;rowIndex<accountEntrySize;rowIndex++){
				BigDecimal exchangeRate = ObjectUtils.defaultIfNull((BigDecimal)setValueModel.getValue(accExchangeRate,rowIndex),BigDecimal.ONE);
				BigDecimal oriReceiveAmount =  ObjectUtils.defaultIfNull((BigDecimal)setValueModel.getValue(accOriReceiveAmount,rowIndex),BigDecimal.ZERO);
				// 判断是不是还存在汇率不为1的行
				if(exchangeRate.compareTo(BigDecimal.ONE)!=0 && oriReceiveAmount.compareTo(BigDecimal.ZERO)!=0){
					lastRowIndex = rowIndex; // 最后一条符合条件的行
				}
				// Same quote-type fallback as in refreshOriAmount, read per row.
				String quoteType = setValueModel.getProperty("accquotetype")==null ? "0" : ObjectUtils.defaultIfNull(((String)setValueModel.getValue("accquotetype",rowIndex)), "0");
				BigDecimal receiveAmount = AmountUtils.getCurrencyAmount(oriReceiveAmount, exchangeRate, currencyPrecision, quoteType);
				setValueModel.setValue(accReceiveamount, receiveAmount,rowIndex);
				setValueModel.setValue("accnotpayamount", receiveAmount,rowIndex);
				totalEntryReceiveAmount = totalEntryReceiveAmount.add(receiveAmount);
			}
			BigDecimal encashamount = AmountChangeUtil.getCashAmount(getValueModel);
			BigDecimal tailDiff = encashamount.subtract(totalEntryReceiveAmount);
			logger.info(">>>>>>totalEntryReceiveAmount："+totalEntryReceiveAmount + ">>>>> encashamount:" + encashamount + ">>>>>tailDiff:" + tailDiff);
			// The bounds are inclusive: a tail equal to the tolerance or its negative is still
			// absorbed.
			if(lastRowIndex!=-1 && accountEntrySize>0 && (tailDiff.compareTo(diff)<=0 && tailDiff.compareTo(diff.multiply(BigDecimal.valueOf(-1))) >=0)){
				BigDecimal lastExchangeRate = ObjectUtils.defaultIfNull((BigDecimal)setValueModel.getValue(accExchangeRate,lastRowIndex),BigDecimal.ONE);
				BigDecimal lastOriAmount =  ObjectUtils.defaultIfNull((BigDecimal)setValueModel.getValue(accOriReceiveAmount,lastRowIndex),BigDecimal.ZERO);
				String quoteType = setValueModel.getProperty("accquotetype")==null ? "0" : ObjectUtils.defaultIfNull(((String)setValueModel.getValue("accquotetype",lastRowIndex)), "0");
				// 最后一条本币=差额+原最后一条本币
				BigDecimal lastRowAmount =AmountUtils.getCurrencyAmount(lastOriAmount, lastExchangeRate, currencyPrecision, quoteType);
				setValueModel.setValue(accReceiveamount, tailDiff.add(lastRowAmount),lastRowIndex);
				setValueModel.setValue("accnotpayamount", tailDiff.add(lastRowAmount),lastRowIndex);
				
				logger.info(">>>>>>>>>>>>>>...>>>>尾差处理结束>>>>");
			}
		}
		
	}

	
	/**
	 * 判断分录内是否有汇率不为1的行
	 * @param entryName
	 * @param exchangerateName
	 * @return
	 */
	public boolean isExchangerateNotOne( String entryName, String exchangerateName) {
		// Reads getValueModel's entry and stops at the first rate that differs from 1. Null rates
		// are ignored, and an empty entry gives false.
		DynamicObjectCollection entry = getValueModel.getEntryEntity(entryName);
		boolean hasRateNotOne = false;
		for(DynamicObject detail : entry) {
			BigDecimal exchangerate = detail.getBigDecimal(exchangerateName);
			if(exchangerate!=null && exchangerate.compareTo(BigDecimal.ONE) != 0){
				hasRateNotOne = true;
				break;
			}
		}
		return hasRateNotOne;
	}
	
	
	/**
	 * After the row's local amount is recomputed, not-paid equals received minus paid in both
	 * currencies; a paid amount counts as zero when its property is absent from the model.
	 */
	private void refreshAmount(int rowIndex){
		// 分录金额计算
		refreshEntryAmount("accountentry", "orireceiveamount", "receiveamount", "accexchangerate", "accquotetype",rowIndex);
		// 本币未付金额计算
		BigDecimal oriPayedAmount = BigDecimal.ZERO;
		BigDecimal payedAmount = BigDecimal.ZERO;
		if(setValueModel.getProperty("oriaccpayedamount")!=null){
			oriPayedAmount = (BigDecimal) setValueModel.getValue("oriaccpayedamount",rowIndex);
		}
		if(setValueModel.getProperty("accpayedamount")!=null){
			payedAmount = (BigDecimal) setValueModel.getValue("accpayedamount",rowIndex);
		}
		BigDecimal oriRecAmount = (BigDecimal) setValueModel.getValue("orireceiveamount",rowIndex);
		BigDecimal recAmount = (BigDecimal) setValueModel.getValue("receiveamount",rowIndex);
		setValueModel.setValue("oriaccnotpayamount", oriRecAmount.subtract(oriPayedAmount),rowIndex);
		setValueModel.setValue("accnotpayamount", recAmount.subtract(payedAmount),rowIndex);
	}


	/**
	 * @param entryField
	 * @param oriAmountField
	 * @param amountField
	 * @param exchangeRateField
	 * @param rowIndex
	 * @description 根据原币和汇率自动算本币
	 */
	@Deprecated 
	public void refreshEntryAmount(String entryField, String oriAmountField,   String amountField, String exchangeRateField,int rowIndex){
		// Row -1 is treated as the first row. The local amount is original times rate, rounded
		// HALF_UP to the header currency precision; for example, 3.333 × 2 = 6.666 becomes 6.67 at
		// precision 2.
		if(rowIndex==-1){
			rowIndex=0;
		}
		int rowNum = setValueModel.getEntryRowCount(entryField);
		if(rowNum == 0){
			return;
		}
		BigDecimal oriAmount = (BigDecimal)setValueModel.getValue(oriAmountField,rowIndex);
		BigDecimal exchangeRate = (BigDecimal) setValueModel.getValue(exchangeRateField,rowIndex);
		if(exchangeRate == null){
			exchangeRate = BigDecimal.ONE;
		}
		// Unlike the quote-type overload, this version does not default a null original amount.
		BigDecimal amount = oriAmount.multiply(exchangeRate).setScale(AmountUtils.getCurrencyPrecision(setValueModel,"currency"), RoundingMode.HALF_UP);
		setValueModel.setValue(amountField,amount,rowIndex);
	}
	
	/**
	 * @param entryField
	 * @param oriAmountField
	 * @param amountField
	 * @param exchangeRateField
	 * @param quoteTypeField
	 * @param rowIndex
	 * @description 根据原币和汇率自动算本币
	 */
	public void refreshEntryAmount(String entryField, String oriAmountField,   String amountField, String exchangeRateField,String quoteTypeField,int rowIndex){
		// Same row handling as the deprecated overload, but a null original amount becomes 0, a
		// null rate becomes 1, and the conversion goes through AmountUtils with the row's quote
		// type.
		if(rowIndex==-1){
			rowIndex=0;
		}
		int rowNum = setValueModel.getEntryRowCount(entryField);
		if(rowNum == 0){
			return;
		}
		BigDecimal oriAmount = ObjectUtils.defaultIfNull((BigDecimal)setValueModel.getValue(oriAmountField,rowIndex),BigDecimal.ZERO);
		BigDecimal exchangeRate = ObjectUtils.defaultIfNull((BigDecimal)setValueModel.getValue(exchangeRateField,rowIndex),BigDecimal.ONE);
		String quoteType = setValueModel.getProperty(quoteTypeField)==null ? "0" : ObjectUtils.defaultIfNull(((String)setValueModel.getValue(quoteTypeField,rowIndex)), "0");
		BigDecimal amount = AmountUtils.getCurrencyAmount(oriAmount, exchangeRate, AmountUtils.getCurrencyPrecision(setValueModel,"currency"), quoteType);
		setValueModel.setValue(amountField,amount,rowIndex);
	}


	/**
	 * 直接回款=各行费用总和-核销金额
	 * @param model
	 * @param isOri
	 * @return
	 */
	@SdkDeprecated
	public static BigDecimal directAmount(IDataModel model, boolean isOri){
		// Result is the approved sum minus the write-off sum, minus proxy tax, minus withholding
		// tax, with field names chosen by isOri. For example, approved 1000, month-settled 200,
		// write-off 300 and proxy 50 give 1000 − 200 − 300 − 50 = 450. When the model has neither
		// expenseentryentity nor entryentity, the result is 0.
		BigDecimal sumApprveAmount = BigDecimal.ZERO;
		BigDecimal sumAccloanAmount = BigDecimal.ZERO;
		BigDecimal sumProxyAmount = BigDecimal.ZERO;
		BigDecimal sumWithholdingTax = BigDecimal.ZERO;
		if(model.getProperty("expenseentryentity")!=null) { // 费用报销单
			Object costCompany = model.getValue("costcompany");
			String ApprveAmount = isOri? "expeapproveamount" : "expeapprovecurramount";
			String accloanamount = isOri?"accloanamount":"curraccloanamount";
			String proxyamt = isOri?"proxyamt":"curproxyamt";// 代缴个税金额
			String monthSettleAmt =  isOri?"tripbookamount": "tripbookcuramount";;// 已月结金额
			// Stays empty unless the cost company has a world configuration; the property check
			// further down guards its use.
			String withholdingTaxProp = "";
			String woWhTaxProp = isOri?"accwhtaxamount" : "curaccwhtaxamount";
			// 费用金额总和
			sumApprveAmount = model.getDataEntity(true)
					.getDynamicObjectCollection("expenseentryentity")
					.stream()
					.map(v -> v.getBigDecimal(ApprveAmount))
					.reduce((a, b) -> a.add(b))
					.orElse(BigDecimal.ZERO);
			// 核销金额总和
			if(model.getProperty("writeoffmoney")!=null) {
				sumAccloanAmount = model.getDataEntity(true)
						.getDynamicObjectCollection("writeoffmoney")
						.stream()
						.map(v -> v.getBigDecimal(accloanamount))
						.reduce((a, b) -> a.add(b))
						.orElse(BigDecimal.ZERO);
			}
			// 代缴个税金额
			if(model.getProperty(proxyamt)!=null && (Boolean) model.getValue("proxytax")){
				sumProxyAmount = model.getDataEntity(true)
						.getDynamicObjectCollection("expenseentryentity")
						.stream()
						.map(v -> v.getBigDecimal(proxyamt))
						.reduce((a, b) -> a.add(b))
						.orElse(BigDecimal.ZERO);
			} 
			// 剔除已月结金额
			if(model.getProperty(monthSettleAmt)!=null) {
				BigDecimal monthSettleAmount = AmountUtils.getEntryAmount(model,"expenseentryentity", monthSettleAmt);
				sumApprveAmount = sumApprveAmount.subtract(monthSettleAmount);
			}
			// 代扣税需要加上
			Long costCompanyId = ErCommonUtils.getPk(costCompany);
			// The withholding configuration is looked up by the cost company's primary key.
			// Write-off withholding is added back, and entry withholding tax is subtracted, only
			// when withholding is enabled and the bill bears it.
			if(ErWorldConfig.hasConfig(costCompanyId)){
				WorldConfigBo configBO = ErWorldConfig.getConfigBO(costCompanyId);
				WhDetailType whTaxType = configBO.getCalWithholdingTaxType(model);// 先一股脑取扣缴税
				WithholdingTaxField whTaxField = whTaxType.getWhTaxField();// 扣缴税相关字段
				
				withholdingTaxProp = isOri?whTaxField.parentTaxAmount:whTaxField.parentCurTaxAmount;// 扣缴税
				// 开启了代扣税才需要相关加减项
				if(configBO.enableWithholdingTax()){
					// When the model has no whtaxbear property, the bill is treated as bearing the
					// tax.
					boolean whTaxBear = true;// 默认承担代扣税
					if(model.getProperty("whtaxbear")!=null){
						whTaxBear = (Boolean)model.getValue("whtaxbear");
					}
					
					if(whTaxBear){
						// 代扣税
						if(model.getProperty(woWhTaxProp)!=null) {
							BigDecimal woWhTaxAmount = AmountUtils.getEntryAmount(model, "writeoffmoney", woWhTaxProp);
							sumApprveAmount = sumApprveAmount.add(woWhTaxAmount);
						}
						// 扣缴税
						if(model.getProperty(withholdingTaxProp)!=null) {
							sumWithholdingTax = AmountUtils.getEntryAmount(model, whTaxType.getEntryKey(), withholdingTaxProp);
						}
					}
				}
				
			}

		}else if(model.getProperty("entryentity")!=null) { // 差旅报销单&差旅申请单
			String ApprveAmount = isOri? "orientryappamount" : "entryappamount";// 差旅报销单审批金额
			String accloanamount = isOri?"loanclearoriamount":"loanclearamount";// 差旅报销单核销金额
			String reqAmount = isOri?"triporiaccappamount":"tripaccappamount";// 差旅申请单金额
			// A travel request sums its trip rows directly. A travel reimbursement sums the nested
			// detail rows of each trip row, leaving out rows whose settlementtype is "2".
			if(ErEntityTypeUtils.isTripReqBill(model.getDataEntityType().getName())){ // 差旅申请单
				sumApprveAmount = model.getEntryEntity("tripentry")
						.stream()
						.map(v -> v.getBigDecimal(reqAmount))
						.reduce((a, b) -> a.add(b))
						.orElse(BigDecimal.ZERO);;
			}else{ // 差旅报销单
				// 每一行差旅行->汇总费用现金金额
				sumApprveAmount = model.getEntryEntity("tripentry")
						.stream()
						.flatMap(tripEntry -> tripEntry.getDynamicObjectCollection("entryentity")
								.stream()
								.filter(v->!"2".equals(v.getString("settlementtype")))// 排除备用金
								.map(v -> v.getBigDecimal(ApprveAmount))
						)
						.reduce((a, b) -> a.add(b))
						.orElse(BigDecimal.ZERO);;
			}
			
			if(model.getProperty("clearloanentry")!=null) {
				// 核销金额总和
				sumAccloanAmount = model.getEntryEntity(
						"clearloanentry")
						.stream()
						.map(v -> v.getBigDecimal(accloanamount))
						.reduce((a, b) -> a.add(b))
						.orElse(BigDecimal.ZERO);
			}
		}
		return sumApprveAmount.subtract(sumAccloanAmount).subtract(sumProxyAmount).subtract(sumWithholdingTax);
	}
	/**
	 * 判断所有分录币别和本币币别是否相等
	 *
	 * @param model
	 * @param entryName 分录名称
	 * @param eleName 分录字段名
	 * @param accEle 比较的值
	 * @param defaultFlag 分录或字段不存在时的返回值
	 * @return
	 */
	private boolean checkAllCurrencyEleIsAccCurrency(IDataModel model, String entryName, String eleName, Object accEle, boolean defaultFlag){
		// Returns defaultFlag when the entry or field property is missing or the entry is empty,
		// and false for entry names outside the switch. Otherwise the result is true only when no
		// row differs from accEle. Strings are compared null-aware. Decimals are compared by
		// compareTo, so 1.0 equals 1.00. Objects are compared by id against accEle's pk, and a row
		// with no value counts as matching. Any other accEle type, including null, never
		// mismatches.
		if(model.getProperty(entryName) != null && model.getProperty(eleName) != null){
			DynamicObjectCollection entry = model.getEntryEntity(entryName);
			if(entry.size() == 0){
				return defaultFlag;
			}

			Stream<DynamicObject> stream;
			switch(entryName){
				case "tripentry":
					if(ErEntityTypeUtils.isTripReqBill(model.getDataEntityType().getName())){ // 差旅申请单
						stream = entry.stream();
					}else{
						// For a travel reimbursement, the check runs over the nested detail rows,
						// leaving out rows whose settlementtype is "2", which matches
						// directAmount.
						stream = entry.stream()
								.flatMap(tripEntry -> tripEntry.getDynamicObjectCollection("entryentity")
										.stream()
								).filter(x -> !"2".equals(x.getString("settlementtype")))// 排除备用金
								.collect(Collectors.toList()).stream();
					}
					break;
				case "expenseentryentity":
				case "clearloanentry":
				case "writeoffmoney":
					stream = entry.stream();
					break;
				default :
					return false;
			}

			return !stream.anyMatch(v -> {
				if(accEle instanceof String){
					return !StringUtils.equals((String)accEle, v.getString(eleName));
				}else if(accEle instanceof BigDecimal){
					return v.getBigDecimal(eleName).compareTo((BigDecimal)accEle) != 0;
				}else if(accEle instanceof DynamicObject){
					DynamicObject entryCurrency = v.getDynamicObject(eleName);
					return entryCurrency != null && entryCurrency.getLong("id") != ErCommonUtils.getPk(accEle);
				}
				return false;
			});
		}
		return defaultFlag;
	}

	/**
	 * 判断所有分录汇率和本币汇率是否相等
	 * @param model
	 * @param entryName
	 * @param rateName
	 * @param accRate
	 * @param defaultFlag
	 */
	@Deprecated
	public boolean entryAllRateIsAccRate(IDataModel model, String entryName, String rateName, BigDecimal accRate, Boolean defaultFlag){
		return checkAllCurrencyEleIsAccCurrency(model,entryName,rateName,accRate,defaultFlag);
	}

	/**
	 * 判断所有分录币别和本币币别是否相等
	 * @param accCurrency
	 * @param accQuoteType
	 * @param exchangeRate
	 * @return
	 */
	private boolean allCurrencyEleSame(DynamicObject accCurrency, String accQuoteType, BigDecimal exchangeRate){
		// Field names are chosen by bill type: expense bills use expenseentryentity, and other
		// bills use tripentry with names specific to requests or reimbursements.
		String entryName = "expenseentryentity";
		String accQuoteName = "expquotetype";
		String rateName = "exchangerate";
		String currencyName = "entrycurrency";
		if(getValueModel.getProperty("expenseentryentity") == null){
			entryName = "tripentry";
			if(ErEntityTypeUtils.isTripReqBill(getValueModel.getDataEntityType().getName())){ // 差旅申请单
				currencyName = "tripcurrency";
				accQuoteName = "tripquotetype";
				rateName = "tripexchangerate";
			}else{
				accQuoteName = "detailquotetype";
				rateName = "exchangerate";
				currencyName = "entrycurrency";
			}
		}
		//费用币别和本币相等
		boolean currencyFlag = checkAllCurrencyEleIsAccCurrency(getValueModel, entryName, currencyName, accCurrency, false);

		// 汇率和换算方式都相等
		boolean rateTypeFlag = checkAllCurrencyEleIsAccCurrency(getValueModel, entryName, rateName, exchangeRate, false);
		boolean QuoteTypeFlag = checkAllCurrencyEleIsAccCurrency(getValueModel, entryName, accQuoteName, accQuoteType, false);
		return currencyFlag && QuoteTypeFlag && rateTypeFlag;

	}

	/**
	 * 核销币别和本币是否相等or无核销
	 * @param accCurrency
	 * @return
	 */
	private boolean loanEntryEleSame(DynamicObject accCurrency){
		// The flag is first assigned inside the conditions themselves: it is true when there are
		// no write-off rows or every write-off amount is zero. Only when there are non-zero
		// write-offs and the type is "1" is the loan currency compared; an empty entry then
		// defaults to true. Otherwise the value from that assignment is returned.
		boolean writeOffFlag = true;

		// 判断核销数据如何处理
		if(getValueModel.getProperty("expenseentryentity")!=null && getValueModel.getProperty("writeofftype")!=null // 费用单
				&& !(writeOffFlag = getValueModel.getDataEntity(true).getDynamicObjectCollection("writeoffmoney").size() == 0 || getValueModel.getEntryEntity("writeoffmoney").stream().allMatch(row -> row.getBigDecimal("accloanamount").compareTo(BigDecimal.ZERO) == 0))
				&& StringUtils.equals((String)getValueModel.getValue("writeofftype"),"1")){
			// 核销分录相关金额和本币金额相等才行
			writeOffFlag = checkAllCurrencyEleIsAccCurrency(getValueModel, "writeoffmoney", "loancurrency", accCurrency, true);
		}else if(getValueModel.getProperty("loanchecktype")!=null  // 报销单
				&& !(writeOffFlag = getValueModel.getDataEntity(true).getDynamicObjectCollection("clearloanentry").size()	== 0 || 	getValueModel.getEntryEntity("clearloanentry").stream().allMatch(row -> row.getBigDecimal("loanclearoriamount").compareTo(BigDecimal.ZERO) == 0))
				&& StringUtils.equals((String)getValueModel.getValue("loanchecktype"),"1") // true核销分录即为实际核销金额
		){
			// 核销分录相关金额和本币金额相等才行
			writeOffFlag = checkAllCurrencyEleIsAccCurrency(getValueModel, "clearloanentry", "loancurrency", accCurrency, true);
		}
		return writeOffFlag;
	}

	/**
	 * 判断所有分录币别和本币币别是否相等
	 * @param accCurrency
	 * @param accQuoteType
	 * @param exchangeRate
	 * @return
	 */
	public boolean pubAllCurrencyEleSame(DynamicObject accCurrency, String accQuoteType, BigDecimal exchangeRate){
		// True only when entry currency, rate and quote type all match, and the write-off
		// currencies also match or there is nothing written off.
		return allCurrencyEleSame(accCurrency,accQuoteType, exchangeRate) && loanEntryEleSame(accCurrency);
	}
}
