/*
 * Checks loan and prepay bills when they are submitted. For each bill that has expense rows, it
 * sums the approved amounts in those rows. It subtracts withholding tax when the cost company's
 * world config enables that tax and the bill bears it. The receipt rows must then sum to exactly
 * that total, and no receipt row may use a disabled bank. Only when both of these pass does it run
 * the loan balance check and, for prepay bills, the check of the request against the amounts its
 * linked contracts still allow.
 */
package kd.fi.er.validator;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.daily.reimburse.WriteOffTypeEnum;
import kd.fi.er.business.invoicecloud.kingdee.ErWorldConfig;
import kd.fi.er.business.invoicecloud.kingdee.model.WorldConfigBo;
import kd.fi.er.business.pub.PublicBillUtil;
import kd.fi.er.business.servicehelper.LoanBalanceServiceHelper;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.common.PayerTypeEnum;
import kd.fi.er.common.invoice.model.mapping.InvoiceBillMappingType;
import kd.fi.er.common.invoice.model.taxtype.WhDetailType;
import kd.fi.er.common.invoice.model.taxtype.WithholdingTaxField;

import org.apache.commons.lang3.StringUtils;

/**
 * 借款单-提交校验器-校验收款信息金额、开户银行及关联合同金额
 */
public class LoanBillSubmitValidator extends AbstractValidator {

	private static final Log logger = LogFactory.getLog(LoanBillSubmitValidator.class);

	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntitys = getDataEntities();
		for (ExtendedDataEntity dataEntity : dataEntitys) {
			DynamicObject dynamicObject = dataEntity.getDataEntity();
			DynamicObjectCollection expenseEntrys = dynamicObject.getDynamicObjectCollection("expenseentryentity");
			// A bill with no expense rows skips every check below, including the receipt and bank
			// checks.
			if (expenseEntrys==null || expenseEntrys.isEmpty()) {
				continue;
			}
			// Sums expeapprovecurramount over all expense rows. This total is the target the
			// receipt rows must match.
			BigDecimal approveAmount = expenseEntrys.stream()
					.map(v -> v.getBigDecimal("expeapprovecurramount")).reduce((v1, v2) -> v1.add(v2))
					.orElse(BigDecimal.ZERO);
			String name = dynamicObject.getDynamicObjectType().getName();
			// A null mapping skips the withholding-tax adjustment entirely; otherwise the mapping
			// supplies the key of the cost company field.
			InvoiceBillMappingType invoiceMappingType = ErEntityTypeUtils.getInvoiceMappingType(name);
			if (invoiceMappingType != null) {
				DynamicObject costCompany = null;
				if (StringUtils.isNotEmpty(invoiceMappingType.costCompanyKey)) {
					costCompany = dynamicObject.getDynamicObject(invoiceMappingType.costCompanyKey);
				}
				Long costCompanyId = ErCommonUtils.getPk(costCompany);
				// Tax is only deducted when the cost company has a world config and withholding
				// tax is enabled in it.
				if (ErWorldConfig.hasConfig(costCompanyId)) {
					WorldConfigBo configBO = ErWorldConfig.getConfigBO(costCompanyId);
					if (configBO.enableWithholdingTax()) {
						WhDetailType whTaxType = configBO.getCalWithholdingTaxType(dynamicObject);
						WithholdingTaxField whTaxField = whTaxType.getWhTaxField();
						// A bill type without a whtaxbear field is treated as bearing the tax.
						boolean whTaxBear = true;
						if (dynamicObject.containsProperty("whtaxbear")) {
							whTaxBear = dynamicObject.getBoolean("whtaxbear");
						}
						if(whTaxBear) {
							// 承担代扣税时，核定金额需减去代扣税额
							BigDecimal withholdingTax = BigDecimal.ZERO;
							DynamicObjectCollection whEntrys =
									dynamicObject.getDynamicObjectCollection(whTaxType.getEntryKey());
							DynamicObjectType dynamicObjectType = whEntrys.getDynamicObjectType();
							// If the withholding entry type lacks the parent tax amount field, the
							// tax stays zero and approveAmount is unchanged.
							if (dynamicObjectType.getProperty(whTaxField.parentCurTaxAmount) != null) {
								withholdingTax =
										AmountUtils.getEntryAmount(whEntrys, whTaxField.parentCurTaxAmount);
							}
							// Example: approved 1000 and withholding tax 50 means the receipt rows
							// must sum to 950.
							approveAmount = approveAmount.subtract(withholdingTax);
						}
					}
				}
			}
			// 收款分录金额之和，并记录开户银行已停用的行号
			DynamicObjectCollection accountEntrys = dynamicObject.getDynamicObjectCollection("accountentry");
			BigDecimal sumAmount = BigDecimal.ZERO;
			boolean isHavePayee = false;
			List<Integer> indexs = new ArrayList<>();
			// Row numbers count from 1 and are used in the disabled-bank message.
			int index = 1;
			for (DynamicObject accountEntry : accountEntrys) {
				sumAmount = sumAmount.add(accountEntry.getBigDecimal("receiveamount"));
				String payerType = accountEntry.getString("payertype");
				// Any PAYER row sets isHavePayee, which later forces the loan balance check.
				if (PayerTypeEnum.PAYER.getType().equals(payerType)) {
					isHavePayee = true;
				}
				DynamicObject payerbank = accountEntry.getDynamicObject("payerbank");
				// A row with no bank is not flagged; only a linked bank whose enable flag is false
				// counts.
				if (payerbank != null && !payerbank.getBoolean("enable")) {
					indexs.add(index);
				}
				index++;
			}
			logger.info("approveAmount:" + approveAmount + ",sumAmount:" + sumAmount);
			// compareTo ignores scale, so 100.00 equals 100, but any other difference fails. The
			// three branches are exclusive, so a sum mismatch hides the bank message, and either
			// error skips the balance and contract checks.
			if (sumAmount.compareTo(approveAmount) != 0) {
				addErrorMessage(dataEntity, ResManager.loadKDString("收款信息分录的收款金额之和不等于付现金额。",
						"LoanBillSubmitValidator_4",
						"fi-er-opplugin", new Object[0]));
			} else if (!indexs.isEmpty()) {
				// Example: indexs [2, 5] prints as "[2, 5]". The first replaceAll strips it to
				// "2,5", and the second turns it into "2，5" with a full-width comma.
				addErrorMessage(dataEntity, ResManager.loadKDString("收款信息第%s行中的开户银行已被禁用。",
						"LoanBillSubmitValidator_5",
						"fi-er-opplugin", new Object[] { indexs.toString()
								.replaceAll("[^\\d|,]", "").replaceAll(",", "，")}));
			} else {
				// The balance check runs when a PAYER row exists, or when storageLimits is true
				// for the bill's company and this validator's entity key.
				if (isHavePayee || ErCommonUtils.storageLimits(ErCommonUtils.getPk(
						((DynamicObject) dynamicObject.get("company")).getPkValue()),
						getEntityKey())) {
					// 明细分录是否选择 限制费用类型见借款费用类型配置
					Set<Long> itemSet = dynamicObject.getDynamicObjectCollection("expenseentryentity").stream()
							.map(row -> ErCommonUtils.getPk(row.getDynamicObject("expenseitem"))).filter(pk -> pk != null)
							.collect(Collectors.toSet());
					// Passes the distinct expense item ids, with rows without an item dropped.
					String msg = LoanBalanceServiceHelper.getloanBillMsg(
							dynamicObject.getDynamicObject("company"),
							dynamicObject.getDynamicObject("applier"), itemSet);
					// A non-blank message is fatal and skips the prepay checks for this bill.
					if (StringUtils.isNotBlank(msg)) {
						addFatalErrorMessage(dataEntity, msg);
						continue;
					}
				}
				if (ErEntityTypeUtils.isPrePayBill(dynamicObject.getDataEntityType().getName())) {
					Long pk = ErCommonUtils
							.getPk(((DynamicObject) dynamicObject.get("company")).getPkValue());
					// Parameter er010 is the write-off type. ORGI_WO selects the original-currency
					// comparison below; any other value selects the local-currency one.
					String writeOffType = (String) ErCommonUtils.getEMParameter(pk,
							"er010");
					// 预付明细金额合计（本位币、原币）
					BigDecimal currAmountTO = BigDecimal.ZERO;
					BigDecimal expenseAmountTO = BigDecimal.ZERO;
					// expenseEntrys is already known to be non-empty here, so both totals are
					// always computed.
					if(expenseEntrys != null && !expenseEntrys.isEmpty()) {
						currAmountTO = expenseEntrys.stream().map(e -> (BigDecimal) e.get("currexpenseamount"))
								.reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO);
						expenseAmountTO = expenseEntrys.stream().map(e -> (BigDecimal) e.get("expenseamount"))
								.reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO);
					}
					boolean frameworkcontract = dynamicObject.getBoolean("frameworkcontract");
					if (!frameworkcontract) {//框架合同不校验申请金额
						DynamicObjectCollection contracts = dynamicObject.getDynamicObjectCollection("contractentry");
						// With no contract rows, nothing further is checked.
						if(contracts.size()>0) {
							if (WriteOffTypeEnum.ORGI_WO.getValue().equals(writeOffType) && contracts != null && contracts.size() > 0) {
								// Under ORGI_WO, original-currency amounts are summed across rows,
								// so every contract and expense currency must be the same one.
								// Example: a contract in currency A and an expense row in B give
								// two ids and an error.
								Set<Long> concurrency = contracts.stream().map(v -> (Long) ((DynamicObject) v.get("contractexpcurrency")).getPkValue()).collect(Collectors.toSet());
								Set<Long> expcurrency = expenseEntrys.stream().map(p -> (Long) ((DynamicObject) p.get("entrycurrency")).getPkValue()).collect(Collectors.toSet());
								Set<Long> totalIds = Sets.newHashSet();
								totalIds.addAll(concurrency);
								totalIds.addAll(expcurrency);
								if (totalIds.size() > 1) {
									addErrorMessage(dataEntity, String.format(ResManager.loadKDString("所有预付明细分录币种、关联合同分录币种必须一致。",
											"RelationContractAmountValidator_11", "fi-er-opplugin", new Object[0])));
									continue;
								}
							}
						// These are the local-currency and original-currency totals that the
						// linked contracts still allow to be prepaid.
						BigDecimal currCanAmountTO = contracts.stream()
								.map(e -> (BigDecimal) e.get("concurrcanloanamount")).reduce((a, b) -> a.add(b))
								.orElse(BigDecimal.ZERO);
						BigDecimal canloanAmountTO = contracts.stream()
								.map(e -> (BigDecimal) e.get("contractcanloanamount")).reduce((a, b) -> a.add(b))
								.orElse(BigDecimal.ZERO);
							// 判断申请金额是否大于可借金额
							if (WriteOffTypeEnum.ORGI_WO.getValue().equals(writeOffType)) {
								// Passes the original-currency totals to compareWithTail with 0.1;
								// a positive result means the request exceeds the contract
								// allowance.
								if (PublicBillUtil.compareWithTail(expenseAmountTO, canloanAmountTO, BigDecimal.valueOf(0.1)) > 0) {
									addErrorMessage(dataEntity, ResManager.loadKDString("预付信息申请金额原币合计不能超出关联合同可预付金额原币合计，请修改后再提交。",
											"RelationContractAmountValidator_17", "fi-er-opplugin", new Object[0]));
								}
							} else if (PublicBillUtil.compareWithTail(currAmountTO, currCanAmountTO, BigDecimal.valueOf(0.1)) > 0) {
								addErrorMessage(dataEntity, ResManager.loadKDString("预付信息申请金额本位币合计不能超出关联合同可预付金额本位币合计，请修改后再提交。",
										"RelationContractAmountValidator_4", "fi-er-opplugin", new Object[0]));
							}
						}
					}
				}
			}
		}
	}
}
