/*
 * Computes the deductible tax on expense detail rows of reimbursement and withholding bills, and
 * carries offset flags, offset amounts, transfer-out amounts and reasons onto the invoice rows
 * linked to each detail. Most routines resolve the detail row's id with gainExpenseEntryId and
 * collect its invoice rows with gainInvoiceCount, which reads a thread cache, the bill's mapping
 * entries or the parent page's model. They then classify the link with itemIsOne2One, itemIsN2One
 * or itemIsOne2N and write per-invoice-row values through IDataModel.setValue. Trip bills nest
 * details in "entryentity" under "tripentry" rows, addressed by a row index and a parent index,
 * while daily bills use the flat "expenseentryentity". Most invoice-side writes only run when
 * ErStdConfig.getInvoiceCloudDeductible() is on.
 */
package kd.fi.er.formplugin.util;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.InvoiceOffsetUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.business.utils.model.ChangeField;
import kd.fi.er.common.EntityTypeEnum;
import kd.fi.er.common.invoice.utils.InvoiceUtils2;
import kd.fi.er.common.model.invoice.ItemInvoiceRelationEnum;
import kd.fi.er.common.model.invoice.bill.BillExpenseInfoFildKeyType;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * @Description 可抵扣相关工具类
 */
public class OffsetUtils {

	private static final Log log = LogFactory.getLog(OffsetUtils.class);
	/**
	 * 已不再使用
	 *
	 * @param dataEntity
	 * @param expenseItemRowIndex
	 * @return
	 */
	@Deprecated
	@SdkDeprecated
	public static boolean isInvoiceOffsetForDailyReimBill(DynamicObject dataEntity, int expenseItemRowIndex) {
		// The detail row is addressed only in the flat "expenseentryentity", so this form has no
		// trip variant; the row's primary key is the key InvoiceUtils.mapInvoiceSet uses.
		final Long expenseEntryId = (Long) dataEntity.getDynamicObjectCollection("expenseentryentity").get(expenseItemRowIndex).getPkValue();
		// 费用明细关联的所有发票
		final Set<Long> invoiceHeadIds = InvoiceUtils.mapInvoiceSet(dataEntity, expenseEntryId);
		// allMatch on an empty stream yields true, so a detail with no linked invoice rows counts
		// as offsettable here.
		return dataEntity.getDynamicObjectCollection("invoiceentry").stream().filter(invoiceEntry -> invoiceHeadIds.contains(invoiceEntry.getPkValue())).allMatch(invoiceEntry -> invoiceEntry.getBoolean("offset_invoice"));
	}

	@Deprecated
	public static void setInvoiceOffset(ChangeData[] valueSet, DynamicObject dataEntity, int rowIndex, IDataModel model, IFormView view) {
		// The rowIndex argument is not used; the row and the parent row come from the first
		// ChangeData inside the delegate.
		setInvoiceOffset(valueSet, dataEntity, model, view);
	}

	/**
	 * Only valueSet[0] is read, so when several changes arrive together only the first row is
	 * processed; its new value must be a non-null Boolean.
	 */
	@SdkDeprecated
	public static void setInvoiceOffset(ChangeData[] valueSet, DynamicObject dataEntity, IDataModel model, IFormView view) {
		// 勾选时，需要所有发票全可抵扣，明细本次才是可抵扣，否则， 默认不可抵扣;
		boolean offsetNewValue = (Boolean) valueSet[0].getNewValue();
		int index = valueSet[0].getRowIndex();
		int parentIndex = valueSet[0].getParentRowIndex();
		// With no linked invoice rows invoiceOffset stays true, so the checkbox alone decides
		// whether tax becomes deductible.
		Set<Long> invoiceHeadIds = gainInvoiceCount(dataEntity, index, parentIndex, model, view);
		boolean invoiceOffset = true;
		if (!invoiceHeadIds.isEmpty()) {
			// 是否反向抵扣
			invoiceOffset = InvoiceOffsetUtils.isInvoiceOffset(model, invoiceHeadIds);
		}
		// Deductible tax is the row's taxamount only when the box is ticked and the invoices allow
		// offset; every other combination writes zero, so unticking always clears it.
		BigDecimal deductibletax = BigDecimal.ZERO;
		if (offsetNewValue && invoiceOffset) {
			deductibletax = (BigDecimal) model.getValue("taxamount", index, parentIndex);
		}
		model.setValue("deductibletax", deductibletax, index, parentIndex);
		log.info("差旅/费用明细可抵扣修改联动发票抵扣，"
				+ "offsetNewValue： " + offsetNewValue
				+ "， 抵扣税额 deductibletax："
				+ model.getValue("deductibletax", index));
	}

	/**
	 * Same rule as the ChangeData form, but the new checkbox value and the row are passed in
	 * directly. It also honours the company's amount-to-deductible-tax switch and, when
	 * invoice-cloud deduction is on, pushes the result onto the linked invoice rows.
	 */
	public static void setInvoiceOffset(boolean offSet, DynamicObject dataEntity, int rowIndex, int parentIndex, IDataModel model, IFormView view) {
		// 勾选时，需要所有发票全可抵扣，明细本次才是可抵扣，否则， 默认不可抵扣;
		boolean offsetNewValue = offSet;

		Set<Long> invoiceHeadIds = gainInvoiceCount(dataEntity, rowIndex, parentIndex, model, view);
		int invoiceCount = invoiceHeadIds.size();
		boolean invoiceOffset = true;
		// Only consulted when invoice rows exist; isInvoiceOffsetForBill uses anyMatch, so one
		// offsettable invoice row is enough.
		if (invoiceCount > 0) {
			// 是否反向抵扣
			invoiceOffset = isInvoiceOffsetForBill(dataEntity, rowIndex, parentIndex, model, view);
		}
		// With invoice-cloud deduction on, the invoice check is overridden by the new checkbox
		// value, so the outcome depends on offSet alone and the invoice rows are updated from the
		// detail afterwards.
		boolean invoiceCloudDeductible = ErStdConfig.getInvoiceCloudDeductible();
		if (invoiceCloudDeductible) {
			invoiceOffset = offsetNewValue;
		}
		// The company field must be set, since its value is cast to DynamicObject and its key
		// read; when the switch is on the deductible amount is taken from approvetax rather than
		// taxamount.
		boolean amountToDeductibletax = SystemParamterUtil.isAmountToDeductibletax((Long) ((DynamicObject) model.getValue("company")).getPkValue());

		BigDecimal deductibletax = BigDecimal.ZERO;
		if (offsetNewValue && invoiceOffset) {
			if (amountToDeductibletax) {
				deductibletax = (BigDecimal) model.getValue("approvetax", rowIndex, parentIndex);
			} else {
				deductibletax = (BigDecimal) model.getValue("taxamount", rowIndex, parentIndex);
			}


		}
		// Written before changeInvoiceOffsetForReimBill runs, because that method sums the
		// details' deductibletax when it fills one-to-one and many-to-one invoice rows.
		model.setValue("deductibletax", deductibletax, rowIndex, parentIndex);
		if (invoiceCloudDeductible) {
			changeInvoiceOffsetForReimBill(dataEntity, rowIndex, parentIndex, offsetNewValue, model, view);
		}

	}

	/**
	 * Recomputes one detail row's deductibletax after an edit. It only acts on reimbursement bills
	 * and the withholding bill whose model has both "offset" and "deductibletax". changeProp names
	 * the field that changed and needRecalculate asks for a fresh calculation from the amounts.
	 */
	public static void updateDeductibleTax(IFormView view, int index, int parentIndex, boolean needRecalculate, String changeProp) {
		IDataModel model = view.getModel();
		EntityTypeEnum entityType = ErEntityTypeUtils.getEntityType(view);
		String billStatus = (String) model.getValue("billstatus");
		boolean isNeedCalBill = ErEntityTypeUtils.isReimBill(entityType) || EntityTypeEnum.WITHHOLDINGBILL == entityType;
		// Tolerance used below: a computed value this close under the row's tax amount is rounded
		// up to the tax amount.
		BigDecimal difClear = ErStdConfig.taxDifferenceClear();
		if (isNeedCalBill && model.getProperty("offset") != null && model.getProperty("deductibletax") != null) {
			// The offset value is unboxed later, so the row must hold a non-null Boolean.
			Boolean offset = (Boolean) model.getValue("offset", index, parentIndex);
			BigDecimal deductibletax = BigDecimal.ZERO;
			// For bill status A or D, a change to the offset field itself only copies taxamount or
			// zero and returns early, skipping the approve-amount recalculation and the later log
			// line.
			if (("A".equalsIgnoreCase(billStatus) || "D".equalsIgnoreCase(billStatus))
					&& "offset".equalsIgnoreCase(changeProp)) {
				if (offset) {
					deductibletax = (BigDecimal) model.getValue("taxamount", index, parentIndex);
				}
				model.setValue("deductibletax", deductibletax, index, parentIndex);
				log.info("updateDeductibleTax deductibletax："
						+ deductibletax
						+ "index："
						+ index
						+ " ,parentIndex："
						+ parentIndex
						+ " ,needRecalculate："
						+ needRecalculate
						+ " ,changeProp："
						+ changeProp);
				return;
			}
			// With offset ticked the result is at most the row's tax amount; with it cleared the
			// row is set to zero.
			if (offset) {
				boolean amountToDeductibletax =
						SystemParamterUtil.isAmountToDeductibletax((Long) ((DynamicObject) model.getValue("company")).getPkValue());
				BigDecimal taxAmount = (BigDecimal) model.getValue("taxamount", index, parentIndex);
				// With needRecalculate false, the deductible tax is simply the full tax amount.
				if (needRecalculate) {
					// Company-level switch: derive deductible tax from the approved tax-inclusive
					// amount instead of copying the tax amount.
					if (amountToDeductibletax) {
						// 通过含税总额
						BigDecimal expenseAmount;
						BigDecimal approveAmount;
						BigDecimal airportConstructFee;
						BigDecimal taxRate;
						DynamicObject entryCurrency;
						// Trip details keep their amounts in orientryamount and orientryappamount
						// and always have an airport construction fee field; the approved amount
						// falls back to the claimed amount when the approve field is absent.
						if (EntityTypeEnum.TRIPREIMBURSEBILL == entityType
								|| EntityTypeEnum.TRIPREIMBURSE_CARDGRID == entityType) {
							expenseAmount = (BigDecimal) model.getValue("orientryamount", index, parentIndex);
							if (model.getProperty("orientryappamount") != null) {
								approveAmount = (BigDecimal) model.getValue("orientryappamount", index, parentIndex);
							} else {
								approveAmount = (BigDecimal) model.getValue("orientryamount", index, parentIndex);
							}
							airportConstructFee = (BigDecimal) model.getValue("airportconstructionfee", index, parentIndex);
							taxRate = (BigDecimal) model.getValue("taxrate", index, parentIndex);
							// Tax rate is stored as a percentage and turned into a fraction with
							// four decimals, for example 13 becomes 0.1300.
							taxRate = taxRate.divide(BigDecimal.valueOf(100), 4, RoundingMode.HALF_EVEN);
							entryCurrency = (DynamicObject) model.getValue("entrycurrency", index, parentIndex);
						} else {
							// Daily details use expenseamount and expeapproveamount, and treat a
							// missing airport construction fee field as zero.
							expenseAmount = (BigDecimal) model.getValue("expenseamount", index, parentIndex);
							if (model.getProperty("expeapproveamount") != null) {
								approveAmount = (BigDecimal) model.getValue("expeapproveamount", index, parentIndex);
							} else {
								approveAmount = (BigDecimal) model.getValue("expenseamount", index, parentIndex);
							}
							if (model.getProperty("airportconstructionfee") != null) {
								airportConstructFee = (BigDecimal) model.getValue("airportconstructionfee", index, parentIndex);
							} else {
								airportConstructFee = BigDecimal.ZERO;
							}
							taxRate = (BigDecimal) model.getValue("taxrate", index, parentIndex);
							taxRate = taxRate.divide(BigDecimal.valueOf(100), 4, RoundingMode.HALF_EVEN);
							entryCurrency = (DynamicObject) model.getValue("entrycurrency", index, parentIndex);
						}
						// Without the entry currency there is no amount precision, so the method
						// returns before writing anything.
						if (entryCurrency == null) {
							log.error("error:TripReimburseBill.DETAIL_ENTRYCURRENCY is null, return.");
							return;
						}
						int precision = entryCurrency.getInt("amtprecision");
						// Only an approved amount that differs from the claimed amount triggers
						// recalculation. Example: approved 1130.00, fee 0, rate 0.13, precision 2
						// gives 1130 × 0.13 / 1.13 = 130.00; with a tax amount of 130.01 and a
						// tolerance of 0.01 the gap is within tolerance, so 130.01 is kept.
						if(expenseAmount.compareTo(approveAmount) != 0){
							// 总金额与核定金额不一致时，按核定金额重新计算抵扣税额
							deductibletax = approveAmount.subtract(airportConstructFee).multiply(taxRate)
									.divide(BigDecimal.ONE.add(taxRate), precision, RoundingMode.HALF_EVEN);
							// 抵扣税额不超过税额，差额在尾差范围内时取税额
							if(deductibletax.compareTo(taxAmount) > 0){
								deductibletax = taxAmount;
							}else if(taxAmount.subtract(deductibletax).compareTo(difClear) <= 0){
								deductibletax = taxAmount;
							}
						}else{
							// Claimed and approved amounts agree, so the row's tax amount is used
							// unchanged.
							deductibletax = taxAmount;
						}
						model.setValue("deductibletax", deductibletax, index, parentIndex);
					} else {
						// Without the company switch, a recalculation request only resets the
						// value when the offset field itself changed; any other changed field
						// leaves deductibletax as it was.
						if (StringUtils.equalsIgnoreCase("offset", changeProp)) {
							deductibletax = taxAmount;
							model.setValue("deductibletax", deductibletax, index, parentIndex);
						}
					}
				} else {
					deductibletax = taxAmount;
					model.setValue("deductibletax", deductibletax, index, parentIndex);
				}
			} else {
				// Offset cleared: the row always ends with zero deductible tax, whatever
				// changeProp or needRecalculate say.
				model.setValue("deductibletax", BigDecimal.ZERO, index, parentIndex);
			}
			log.info("updateDeductibleTax deductibletax："
					+ deductibletax
					+ "index："
					+ index
					+ " ,parentIndex："
					+ parentIndex
					+ " ,needRecalculate："
					+ needRecalculate
					+ " ,changeProp："
					+ changeProp);
		}
	}

	/**
	 * 关闭可抵扣 重算转出金额
	 *
	 * @param value
	 * @param model
	 * @param view
	 */
	@Deprecated
	@SdkDeprecated
	public static void updateOutAmount(ChangeData value, IDataModel model, IFormView view) {
		// Recomputes the transfer-out amount (iteminoutamount) of the row named by the change
		// event, from that row's deductibletax, taxamount and approvetax.
		DynamicObject dataEntity = model.getDataEntity(true);
		int index = value.getRowIndex();
		int parentIndex = value.getParentRowIndex();
		// Setting "transferouttax.formula" equal to "1" makes the transfer-out amount tax minus
		// deductible; any other value uses approved tax minus deductible.
		String transferOutTaxFormula = ErStdConfig.get("transferouttax.formula");
		//默认为0
		BigDecimal outAmount = BigDecimal.ZERO;
		// Trip bills address the detail as tripentry[parentIndex].entryentity[index]; daily bills
		// are handled in the else branch with the flat entry.
		if (model.getDataEntity(true).getDynamicObjectType().getProperty("tripentry") != null) {
			DynamicObject item = dataEntity.getDynamicObjectCollection("tripentry").get(parentIndex).getDynamicObjectCollection("entryentity").get(index);
			boolean offset = item.getBoolean("offset");
			//抵扣金额
			BigDecimal offsetAmount = item.getBigDecimal("deductibletax");
			//税额
			BigDecimal taxAmount = item.getBigDecimal("taxamount");
			//核定税额
			BigDecimal approveTax = item.getBigDecimal("approvetax");
			//抵扣金额大于税额时，自动填充为税额
			log.info("明细抵扣税额联动转出金额，抵扣金额大于税额时自动填充为税额。 offsetAmount： " + offsetAmount + "， taxAmount:" + taxAmount);

			// When the absolute deductible tax exceeds the tax amount, deductibletax is capped at
			// the tax amount (only if offset is ticked) and outAmount stays zero for this pass.
			// The cap is written between beginInit and endInit and the view is refreshed by hand
			// with updateView.
			if (offsetAmount.abs().compareTo(taxAmount) > 0) {
				//更新model层
				model.beginInit();
				if (offset) {
					model.setValue("deductibletax", taxAmount, index, parentIndex);
				}
				model.endInit();
				log.info("update view deductibletax, index {}， parentIndex {}"
						, index
						, parentIndex);
				view.updateView("deductibletax", index, parentIndex);
			} else {
				// Example: tax 100, deductible 30, approved tax 90; formula "1" gives 70, any
				// other value gives 60.
				if (StringUtils.equalsIgnoreCase(transferOutTaxFormula, "1")) {
					//取税额作为转出金额计算字段
					outAmount = taxAmount.subtract(offsetAmount);

				} else {
					outAmount = approveTax.subtract(offsetAmount);
				}
			}
			// A negative result, for instance when the deductible exceeds the approved tax, is
			// floored at zero.
			if (BigDecimal.ZERO.compareTo(outAmount) > 0) {
				outAmount = BigDecimal.ZERO;
			}
		} else {
			if (model.getDataEntity(true).getDynamicObjectType().getProperty("expenseentryentity") != null) {
				DynamicObject item = dataEntity.getDynamicObjectCollection("expenseentryentity").get(index);
				boolean offset = item.getBoolean("offset");
				BigDecimal offsetAmount = item.getBigDecimal("deductibletax");
				BigDecimal taxAmount = item.getBigDecimal("taxamount");
				BigDecimal approveTax = item.getBigDecimal("approvetax");
				log.info("明细抵扣税额联动转出金额，抵扣金额大于税额时自动填充为税额。 offsetAmount： " + offsetAmount + "， taxAmount:" + taxAmount);

				if (offsetAmount.abs().compareTo(taxAmount) > 0) {
					//更新model层
					model.beginInit();
					if (offset) {
						model.setValue("deductibletax", taxAmount, index);
					}
					model.endInit();
					view.updateView("deductibletax", index);
				} else {
					if (StringUtils.equalsIgnoreCase(transferOutTaxFormula, "1")) {
						outAmount = taxAmount.subtract(offsetAmount);
					} else {
						outAmount = approveTax.subtract(offsetAmount);
					}
				}
				if (BigDecimal.ZERO.compareTo(outAmount) > 0) {
					outAmount = BigDecimal.ZERO;
				}
			}
		}
		// Written with parentIndex for both bill kinds; when neither entry exists the row receives
		// zero.
		model.setValue("iteminoutamount", outAmount, index, parentIndex);
	}

	/**
	 * Same capping and transfer-out rule as the ChangeData form above, with the row and parent row
	 * passed in directly.
	 */
	@Deprecated
	public static void updateOutAmount(IDataModel model, IFormView view, int index, int parentIndex) {
		DynamicObject dataEntity = model.getDataEntity(true);
		String transferOutTaxFormula = ErStdConfig.get("transferouttax.formula");
		//默认为0
		BigDecimal outAmount = BigDecimal.ZERO;
		// Trip detail is tripentry[parentIndex].entryentity[index]; parentIndex must be valid for
		// trip bills.
		if (model.getDataEntity(true).getDynamicObjectType().getProperty("tripentry") != null) {
			DynamicObject item = dataEntity.getDynamicObjectCollection("tripentry").get(parentIndex).getDynamicObjectCollection("entryentity").get(index);
			boolean offset = item.getBoolean("offset");
			//抵扣金额
			BigDecimal offsetAmount = item.getBigDecimal("deductibletax");
			//税额
			BigDecimal taxAmount = item.getBigDecimal("taxamount");
			//核定税额
			BigDecimal approveTax = item.getBigDecimal("approvetax");
			log.info("差旅明细可抵扣修改联动联动发票可抵扣-联动更新进项转出金额，offsetAmount: " + offsetAmount + "， taxAmount: " + taxAmount);
			//抵扣金额大于税额时，自动填充为税额
			if (offsetAmount.abs().compareTo(taxAmount) > 0) {
				//更新model层
				model.beginInit();
				if (offset) {
					model.setValue("deductibletax", taxAmount, index, parentIndex);
				}
				model.endInit();
				log.info("update view deductibletax, index {}， parentIndex {}"
						, index
						, parentIndex);
				view.updateView("deductibletax", index, parentIndex);
			} else {
				// "1" subtracts from the tax amount, anything else from the approved tax.
				if (StringUtils.equalsIgnoreCase(transferOutTaxFormula, "1")) {
					outAmount = taxAmount.subtract(offsetAmount);
				} else {
					outAmount = approveTax.subtract(offsetAmount);
				}
			}
			// Negative transfer-out amounts are floored at zero.
			if (BigDecimal.ZERO.compareTo(outAmount) > 0) {
				outAmount = BigDecimal.ZERO;
			}
		} else {
			// Daily bills read the flat expense entry; the later write still passes parentIndex.
			if (model.getDataEntity(true).getDynamicObjectType().getProperty("expenseentryentity") != null) {
				DynamicObject item = dataEntity.getDynamicObjectCollection("expenseentryentity").get(index);
				boolean offset = item.getBoolean("offset");
				BigDecimal offsetAmount = item.getBigDecimal("deductibletax");
				BigDecimal taxAmount = item.getBigDecimal("taxamount");
				BigDecimal approveTax = item.getBigDecimal("approvetax");
				log.info("费用明细可抵扣修改联动联动发票可抵扣-联动更新进项转出金额，offsetAmount: " + offsetAmount + "， taxAmount: " + taxAmount);
				if (offsetAmount.abs().compareTo(taxAmount) > 0) {
					//更新model层
					model.beginInit();
					if (offset) {
						model.setValue("deductibletax", taxAmount, index);
					}
					model.endInit();
					view.updateView("deductibletax", index);
				} else {
					if (StringUtils.equalsIgnoreCase(transferOutTaxFormula, "1")) {
						outAmount = taxAmount.subtract(offsetAmount);
					} else {
						outAmount = approveTax.subtract(offsetAmount);
					}
				}
				if (BigDecimal.ZERO.compareTo(outAmount) > 0) {
					outAmount = BigDecimal.ZERO;
				}
			}
		}
		model.setValue("iteminoutamount", outAmount, index, parentIndex);
	}

	/**
	 * 根据【当前明细】的抵扣税额，更新【关联发票可抵扣金额】
	 *
	 * @param expenseItemRowIndex 明细行
	 * @param deductibleTax       明细抵扣税额
	 */
	@Deprecated
	public static void updateInvoiceOffsetAmount(int expenseItemRowIndex, int parentIndex, boolean offset, BigDecimal deductibleTax, IFormView view) {
		// Copies a detail's deductible tax onto its invoice row, but only when invoice-cloud
		// deduction is on and the link is strictly one detail to one invoice row.
		IDataModel model = view.getModel();
		DynamicObject dataEntity = model.getDataEntity(true);
		boolean invoiceCloudDeductible = ErStdConfig.getInvoiceCloudDeductible();
		if (!invoiceCloudDeductible) {
			return;
		}
		// The entry id is only used in the log lines below.
		final Long pkValue = gainExpenseEntryId(dataEntity, expenseItemRowIndex, parentIndex, model);
		// 当前明细关联的所有发票
		// 以获取明细对应发票的映射为基准
		Set<Long> invoiceHeadIds = gainInvoiceCount(dataEntity, expenseItemRowIndex, parentIndex, model, view);
		log.info("pkValue" + pkValue + ": " + invoiceHeadIds);
		// One detail spread over several invoices, or none, cannot be mapped to a single invoice
		// amount, so nothing is written.
		if (invoiceHeadIds.size() != 1) {
			log.info(pkValue + " 明细关联的发票行 != 1   ,不更新");
			return;
		}

		// 本次只能是一对一，才能把抵扣金额量化到发票上
		//判断是否是1对1的关系
		Long invoiceHeadId = invoiceHeadIds.stream().findFirst().get();
		boolean autoInvoice = false;
		// The automapinvoice header flag picks which invoice-to-detail mapping is read; a bill
		// without that field uses the non-auto mapping.
		if (dataEntity.containsProperty("automapinvoice")) {
			autoInvoice = dataEntity.getBoolean("automapinvoice");
		}
		Set<Long> itemIds;
		if (autoInvoice) {
			itemIds = InvoiceUtils.autoMapItemMappingInfo(dataEntity).get(invoiceHeadId);
		} else {
			itemIds = InvoiceUtils.nonAutoMapItemMapingInfo(dataEntity).get(invoiceHeadId);
		}
		// The invoice must also map back to exactly one detail; an invoice shared by several
		// details is left untouched.
		if (itemIds == null || itemIds.size() != 1) {
			log.info("明细行<1不更新");
			return;
		}
		// Recomputed through the cached mappings that itemIsOne2One reads, and written to
		// islinkagedetail on the matched row.
		boolean isOne2One = itemIsOne2One(view, model, invoiceHeadIds);

		// Walks invoice rows by position because setValue needs the row index; only the row whose
		// key is in invoiceHeadIds is written.
		DynamicObjectCollection invoiceEntry = dataEntity.getDynamicObjectCollection("invoiceentry");
		for (int i = 0; i < invoiceEntry.size(); i++) {
			Long invoiceObjID = (Long) invoiceEntry.get(i).getPkValue();
			if (invoiceHeadIds.contains(invoiceObjID)) {
				model.setValue("islinkagedetail", isOne2One, i);

				//如果只对应一行明细，则更新抵扣金额
				model.setValue("offsetamount", deductibleTax, i);
				log.info("费用抵扣税额联动发票抵扣税额，第 " + i + " 行 deductibleTax："
						+ deductibleTax
						+ " invoiceOffsetAmount: "
						+ model.getValue("offsetamount", i));
			}
		}

	}

	//已废弃，空实现
	@Deprecated
	public static void updateInvoiceOffsetBeforeOpe(IDataModel model) {
	}

	/**
	 * Before an operation, rebuilds the offset flag of every invoice row that is linked one-to-one
	 * to a detail, from the whole bill rather than a single row.
	 */
	@SdkDeprecated
	public static void updateInvoiceOffsetBeforeOpe(IFormView view, IDataModel model) {
		//查看是否开启发票云功能
		boolean invoiceCloudDeductible = ErStdConfig.getInvoiceCloudDeductible();
		//未开启直接退出
		if (!invoiceCloudDeductible) {
			// Invoice rows are only synchronised when invoice-cloud deduction is on.
			return;
		}
		DynamicObject dataEntity = model.getDataEntity(true);
		DataEntityPropertyCollection propertyColl = dataEntity.getDynamicObjectType().getProperties();
		//（差旅）/费用明细是否可抵扣
		Map<Long, Boolean> expenseItemOffsetMap = tripOrDailyExpenseItemOffset(dataEntity, propertyColl);
		//明细与发票关联关系
		Map<Long, Set<Long>> expenseItemInvoiceMap = expenseItemMapInvoice(dataEntity, propertyColl);
		//发票与发票下标号的关系
		Map<Long, Integer> invocieIndexMap = invoiceIdAndIndex(dataEntity, propertyColl);
		//根据以上关系更新发票信息（是否一对一，是否可抵扣）
		updateInvoiceEntry(view, model, expenseItemOffsetMap, expenseItemInvoiceMap, invocieIndexMap);

	}

	/**
	 * For each detail, when its invoice set passes itemIsOne2One and the detail's offset flag is
	 * known, sets islinkagedetail and copies the detail's offset flag onto that invoice row.
	 * Details missing from expenseItemOffsetMap and invoices without a row index are skipped.
	 */
	public static void updateInvoiceEntry(IFormView view, IDataModel model, Map<Long, Boolean> expenseItemOffsetMap, Map<Long, Set<Long>> expenseItemInvoiceMap, Map<Long, Integer> invocieIndexMap) {
		for (Map.Entry<Long, Set<Long>> entry : expenseItemInvoiceMap.entrySet()) {
			//费用明细ID
			Long itemId = entry.getKey();
			//对应的发票ID
			Set<Long> invoiceSet = entry.getValue();
			//判断是否满足一对一
			boolean isOne2One = itemIsOne2One(view, model, invoiceSet);
			//获取费用明细是否可抵扣
			Boolean itemOffset = expenseItemOffsetMap.get(itemId);
			//空指针异常验证
			if (itemOffset != null) {
				// A one-to-one set has a single element, so this loop writes at most one invoice
				// row per detail.
				for (Long invoiceId : invoiceSet) {
					//查找发票行的Pk 获取对应的行数
					Integer invoiceIndex = invocieIndexMap.get(invoiceId);
					//一对一时，更新发票行信息
					if (invoiceIndex != null && isOne2One) {
						model.setValue("islinkagedetail", isOne2One, invoiceIndex);
						model.setValue("offset_invoice", itemOffset, invoiceIndex);
					}
				}
			}
		}
	}

	/**
	 * 获取发票行id与行下标的关系
	 *
	 * @param dataEntity
	 * @param propertyColl
	 * @return
	 */
	public static Map<Long, Integer> invoiceIdAndIndex(DynamicObject dataEntity, DataEntityPropertyCollection propertyColl) {
		// Maps invoice row key to its position in "invoiceentry"; empty when the bill type has no
		// invoice entry.
		Map<Long, Integer> itemIdOfinvoiceId = Maps.newHashMap();
		if (propertyColl.get("invoiceentry") != null) {
			DynamicObjectCollection invoiceEntry = dataEntity.getDynamicObjectCollection("invoiceentry");
			for (int index = 0; index < invoiceEntry.size(); index++) {
				DynamicObject invoiceItem = invoiceEntry.get(index);
				itemIdOfinvoiceId.put((Long) invoiceItem.getPkValue(), index);
			}
		}
		return itemIdOfinvoiceId;
	}

	/**
	 * 获取费用明细与发票行之间的映射关系
	 *
	 * @param dataEntity
	 * @param propertyColl
	 * @return
	 */
	public static Map<Long, Set<Long>> expenseItemMapInvoice(DynamicObject dataEntity, DataEntityPropertyCollection propertyColl) {
		// Groups the "invoiceitementry" rows by detail id. Example: rows (7,1), (7,1), (7,2) give
		// {7: {1, 2}}, since repeated pairs collapse in the set.
		Map<Long, Set<Long>> itemIdOfinvoiceId = Maps.newHashMap();
		if (propertyColl.get("invoiceitementry") != null) {
			DynamicObjectCollection invoiceItemEntry = dataEntity.getDynamicObjectCollection("invoiceitementry");
			invoiceItemEntry.stream().forEach(item -> {
				//费用明细id
				Long itemId = item.getLong("itementryid");
				//发票行id
				Long invoiceId = item.getLong("invoiceheadentryid");
				//发票行set
				Set<Long> invocieIdSet = itemIdOfinvoiceId.get(itemId);
				if (invocieIdSet == null) {
					invocieIdSet = Sets.newHashSet();
					itemIdOfinvoiceId.put(itemId, invocieIdSet);
				}
				invocieIdSet.add(invoiceId);
			});
		}
		return itemIdOfinvoiceId;
	}

	/**
	 * 获取（差旅）/费用明细是否可抵扣
	 *
	 * @param dataEntity
	 * @param propertyColl
	 * @return
	 */
	public static Map<Long, Boolean> tripOrDailyExpenseItemOffset(DynamicObject dataEntity, DataEntityPropertyCollection propertyColl) {
		// Maps each detail key to its offset flag. Trip bills take precedence: details of every
		// trip row go into one map and the flat entry is not read.
		Map<Long, Boolean> entryIDOfOffsetMap = Maps.newHashMap();
		if (propertyColl.get("tripentry") != null) {
			DynamicObjectCollection tripEntryColl = dataEntity.getDynamicObjectCollection("tripentry");
			for (DynamicObject tripEntry : tripEntryColl) {
				DynamicObjectCollection entryEntityColl = tripEntry.getDynamicObjectCollection("entryentity");
				//获取费用明细ID，是否可抵扣
				entryEntityColl.stream().forEach(item -> entryIDOfOffsetMap.put((Long) item.getPkValue(), item.getBoolean("offset")));
			}
		} else {
			if (propertyColl.get("expenseentryentity") != null) {
				DynamicObjectCollection expenseEntryColl = dataEntity.getDynamicObjectCollection("expenseentryentity");
				//获取费用明细ID，是否可抵扣
				expenseEntryColl.stream().forEach(item -> entryIDOfOffsetMap.put((Long) item.getPkValue(), item.getBoolean("offset")));
			}
		}
		return entryIDOfOffsetMap;
	}

	@Deprecated
	public static void updateInvoiceEntry(ChangeData[] valueSet, int rowIndex, IDataModel model) {
	}

	@Deprecated
	public static void updateInvoicEntry(ChangeData[] valueSet, int rowIndex, IDataModel model) {
	}

	/**
	 * 费用明细关联发票是否可抵扣
	 *
	 * @param expenseItemRowIndex
	 * @param dataEntity
	 * @return
	 */
	public static boolean isInvoiceOffsetForBill(DynamicObject dataEntity, int expenseItemRowIndex, int parentIndex, IDataModel model, IFormView view) {
		//根据明细获取发票行id
		Set<Long> invoiceHeadIds = gainInvoiceCount(dataEntity, expenseItemRowIndex, parentIndex, model, view);

		// 关联的发票行中任一行可抵扣即为可抵扣
		boolean invoiceOffset = dataEntity.getDynamicObjectCollection("invoiceentry").stream().filter(invoiceEntry -> invoiceHeadIds.contains(invoiceEntry.getPkValue())).anyMatch(invoiceEntry -> invoiceEntry.getBoolean("offset_invoice"));
		// anyMatch on an empty stream yields false; setInvoiceOffset only calls this when at least
		// one invoice row is linked.
		return invoiceOffset;
	}

	/**
	 * 费用可抵扣勾选时 更新发票行对应的抵扣金额
	 *
	 * @param dataEntity
	 * @param expenseItemRowIndex
	 * @param offset
	 */
	public static void changeInvoiceOffsetForReimBill(DynamicObject dataEntity, int expenseItemRowIndex, int parentIndex, boolean offset, IDataModel model, IFormView view) {
		//根据明细获取发票行id
		Set<Long> invoiceHeadIds = gainInvoiceCount(dataEntity, expenseItemRowIndex, parentIndex, model, view);
		// Runs after a detail's offset flag changes and rewrites offset_invoice, offsetamount,
		// inoutamount and islinkagedetail on each linked invoice row; with no linked rows it
		// returns early.
		if (invoiceHeadIds.size() < 1) {
			log.info("当前费用明细关联发票行<1不更新");
			return;
		}
		// The bill type, trip or daily, decides which entry getExpenseItemsOffsetInfoMap scans
		// below.
		String entityId = view.getModel().getDataEntityType().getName();
		BillExpenseInfoFildKeyType type = ErEntityTypeUtils.getBillType(entityId);
		//判断明细与发票是否是1对1
		boolean isOne2One = itemIsOne2One(view, model, invoiceHeadIds);
		//判断明细与发票是否是多对1
		boolean isN2One = false;
		//判断是否是1对多
		boolean isOne2N = false;
		// The relation is tested in order one-to-one, many-to-one, one-to-many, so at most one of
		// the three flags ends up true; all false means many-to-many.
		if (!isOne2One) {
			//判断明细与发票是否是多对1
			isN2One = itemIsN2One(view, model, invoiceHeadIds);
			if (!isN2One) {
				//判断是否是1对多
				isOne2N = itemIsOne2N(view, model, invoiceHeadIds);
			}
		}
		// 更新发票下关联的 offset
		int invoiceDownCount = model.getEntryRowCount("invoiceentry");

		for (int i = 0; i < invoiceDownCount; i++) {

			// The invoice row key is read through the model's invoice entry on each pass; only
			// rows whose key is in invoiceHeadIds are changed.
			Long invoiceObjID = (Long) ((DynamicObjectCollection) model.getValue("invoiceentry")).get(i).getPkValue();
			if (invoiceHeadIds.contains(invoiceObjID)) {
				// 只有关联某个发票所有行全可抵扣，本次明细行选择可抵扣才生效
				boolean invoiceOffset = isInvoiceOffset(dataEntity, invoiceObjID);
				//更新发票行是否一对一
				model.setValue("islinkagedetail", isOne2One, i);
				//既不是一对一也不是多对一的情况
				if (!isOne2One && !isN2One) {
					//一对多情况更新发票行是否可抵扣和抵扣金额
					if (isOne2N) {
						// One detail over several invoices: the invoice row is offsettable only if
						// the detail is ticked and its invoice items allow offset, and its amount
						// is then the summed tax of its offsettable items.
						boolean offsetValue = offset && invoiceOffset;
						BigDecimal offsetAmount = offsetValue ? invoiceOffsetAmount(dataEntity, invoiceObjID) : BigDecimal.ZERO;
						model.setValue("offset_invoice", offsetValue, i);
						model.setValue("offsetamount", offsetAmount, i);
					} else {
						// Many-to-many: ticking applies directly, but unticking keeps the invoice
						// offsettable while any other detail mapped to it is still ticked.
						boolean offsetValue;
						//是否可抵扣为true时根据此明细更新，否则看该发票对应的明细中是否存在可抵扣
						if (offset) {
							offsetValue = offset && invoiceOffset;
						} else {
							//获取发票对应的明细ID
							Set<Long> items = getInvoiceItems(model, invoiceObjID);
							boolean existItemOffset = isExistItemOffset(dataEntity, items, model, view);
							offsetValue = existItemOffset && invoiceOffset;
						}
						BigDecimal offsetAmount = offsetValue ? invoiceOffsetAmount(dataEntity, invoiceObjID) : BigDecimal.ZERO;
						model.setValue("offset_invoice", offsetValue, i);
						model.setValue("offsetamount", offsetAmount, i);
					}

				} else {
					//一对一和多对一的情况，按该发票对应的明细汇总是否可抵扣、抵扣税额和转出金额
					Long invoiceHeadId = invoiceHeadIds.stream().findFirst().get();
					Set<Long> itemIds = InvoiceUtils.getInvoiceMappingItemRelation(view, model).get(invoiceHeadId);
					Map<String, Object> valueMap = getExpenseItemsOffsetInfoMap(model, itemIds, type);
					// An empty map, when the invoice has no mapped details, leaves the invoice row
					// as it was.
					if (!MapUtils.isEmpty(valueMap)) {
						model.setValue("offset_invoice", valueMap.get("offset"), i);
						model.setValue("offsetamount", valueMap.get("deductibletax"), i);
						model.setValue("inoutamount", valueMap.get("iteminoutamount"), i);
					}
				}

			}
		}
	}

	/**
	 * @param bill          当前单据包括明细行数据，费用声明/差旅单
	 * @param invoiceHeadId 发票行id
	 * @return
	 */
	private static boolean isInvoiceOffset(DynamicObject bill, Long invoiceHeadId) {
		// Passes only the invoice item rows that belong to this invoice row to
		// InvoiceOffsetUtils.getInvoiceOffset.
		return InvoiceOffsetUtils.getInvoiceOffset(bill.getDynamicObjectCollection("invoiceitementry").stream()
				.filter(v -> Objects.equals(invoiceHeadId, v.getLong("invoiceheadentryid"))));
	}

	/**
	 * 明细行是否可抵扣
	 *
	 * @param bill
	 * @param itemIds 明细行id
	 * @return
	 */
	public static boolean isExistItemOffset(DynamicObject bill, Set<Long> itemIds, IDataModel model, IFormView view) {
		// For trip bills only the currently focused trip row is searched, so details under other
		// trips are not found; itemIds must be non-null.
		DynamicProperty tripEntries = bill.getDynamicObjectType().getProperty("tripentry");
		Stream<DynamicObject> stream;
		if (tripEntries != null) {
			int curTrip = model.getEntryCurrentRowIndex("tripentry");
			DynamicObject tripEntry = bill.getDynamicObjectCollection("tripentry").get(curTrip);
			stream = tripEntry.getDynamicObjectCollection("entryentity").stream().filter(v -> itemIds.contains(v.getPkValue()));
		} else {
			stream = bill.getDynamicObjectCollection("expenseentryentity").stream().filter(v -> itemIds.contains(v.getPkValue()));
		}
		// True when at least one matching detail is ticked; no match gives false.
		return stream.anyMatch(v -> v.getBoolean("offset"));
	}

	/**
	 * Same search, but the rows are read through dataModel.getEntryEntity, while the focused trip
	 * row index comes from model.
	 */
	public static boolean isExistItemOffset(IDataModel dataModel, Set<Long> itemIds, IDataModel model, IFormView view) {
		DynamicProperty tripEntries = dataModel.getDataEntity().getDynamicObjectType().getProperty("tripentry");
		Stream<DynamicObject> stream;
		if (tripEntries != null) {
			int curTrip = model.getEntryCurrentRowIndex("tripentry");
			DynamicObject tripEntry = dataModel.getEntryEntity("tripentry").get(curTrip);
			stream = tripEntry.getDynamicObjectCollection("entryentity").stream().filter(v -> itemIds.contains(v.getPkValue()));
		} else {
			stream = dataModel.getEntryEntity("expenseentryentity").stream().filter(v -> itemIds.contains(v.getPkValue()));
		}
		return stream.anyMatch(v -> v.getBoolean("offset"));
	}


	/**
	 * 费用明细/差旅明细行 关联发票行
	 *
	 * @param dataEntity
	 * @param expenseItemRowIndex
	 * @return
	 */
	public static Set<Long> gainInvoiceCount(DynamicObject dataEntity, int expenseItemRowIndex, int parentIndex, IDataModel model, IFormView view) {
		// The parent page, when there is one, supplies both the automapinvoice flag and extra
		// invoice links for details edited in a child form.
		IFormView parentView = view.getViewNoPlugin(view.getFormShowParameter().getParentPageId());
		IDataModel pModel = null;
		if (parentView != null) {
			pModel = parentView.getModel();
		}
		//存储当前明细和其父ID合集
		Set<Long> expenseIdSet = new HashSet<>();
		// May be null for a trip bill with no trips, no details or a row index past the end.
		Long expenseEntryId = gainExpenseEntryId(dataEntity, expenseItemRowIndex, parentIndex, model);
		//是否自动关联发票
		Boolean autoInvoice = false;
		// The form's own automapinvoice field wins; the parent page's field is read only when the
		// form lacks it, and the default is false.
		if (model.getProperty("automapinvoice") != null) {
			autoInvoice = (Boolean) model.getValue("automapinvoice");
		} else if (pModel != null && pModel.getProperty("automapinvoice") != null) {
			autoInvoice = (Boolean) pModel.getValue("automapinvoice");
		}
		// splitline holds the id of the detail this row was split from, as text. Example: "1001"
		// makes the lookup set {own id, 1001}, so a split row also finds its parent's invoices.
		String parentId = (String) model.getValue("splitline", expenseItemRowIndex, parentIndex);
		//取本身的ID
		expenseIdSet.add(expenseEntryId);
		//取费用明细父节点的ID
		if (StringUtils.isNotEmpty(parentId)) {
			expenseIdSet.add(Long.parseLong(parentId));
		}
		// 当前明细关联的所有发票
		Set<Long> invoiceHeadIds = new HashSet<>();

		// 以获取明细对应发票的映射为基准
		if (autoInvoice) {
			// A non-empty thread cache is preferred; otherwise invoice item rows are scanned for
			// either id in the set.
			Map<Long, Set<Long>> autoMapInvoiceMappingInfo = (Map<Long, Set<Long>>) ThreadCache.get("autoMapInvoiceMappingInfo");
			if (autoMapInvoiceMappingInfo != null && !autoMapInvoiceMappingInfo.isEmpty()) {
				for (Long id : expenseIdSet) {
					Set<Long> ids = autoMapInvoiceMappingInfo.get(id);
					if (CollectionUtils.isNotEmpty(ids)) {
						invoiceHeadIds.addAll(ids);
					}
				}
			} else {
				invoiceHeadIds = model.getEntryEntity("invoiceitementry").stream().filter(invoiceItemEntry -> expenseIdSet.contains(invoiceItemEntry.getLong("itementryid"))).map(invoiceItemEntry -> invoiceItemEntry.getLong("invoiceheadentryid")).collect(Collectors.toSet());
			}
		} else {
			// Non-auto mapping: cache first, otherwise the "invoiceandexpense" entry, which is
			// matched on the row's own id only and not on the split parent.
			Map<Long, Set<Long>> nonAutoMapInvoiceMappingInfo = (Map<Long, Set<Long>>) ThreadCache.get("nonAutoMapInvoiceMappingInfo");
			if (nonAutoMapInvoiceMappingInfo != null && !nonAutoMapInvoiceMappingInfo.isEmpty()) {
				for (Long id : expenseIdSet) {
					Set<Long> ids = nonAutoMapInvoiceMappingInfo.get(id);
					if (CollectionUtils.isNotEmpty(ids)) {
						invoiceHeadIds.addAll(ids);
					}
				}
			} else {
				//无缓存时取发票费用关系
				Set<Long> invoiceHeadIdsForInvoiceAndExpense = gainInvoiceCountForInvoiceandExpense(dataEntity, expenseItemRowIndex, parentIndex, model);
				for (Long invoiceHeadId : invoiceHeadIdsForInvoiceAndExpense) {
					invoiceHeadIds.add(invoiceHeadId);
				}
			}

		}
		//存在父页面时，合并父页面中的发票关系
		if (pModel != null) {
			//差旅行程分录
			IDataEntityProperty tripEntry = pModel.getProperty("tripentry");
			//发票明细行
			IDataEntityProperty invoiceEntryProp = pModel.getProperty("invoiceitementry");
			if (invoiceEntryProp != null) {
				Integer index;
				// Trip parents are indexed by the current detail row; other parents by the "index"
				// custom parameter of the show parameter, and a missing parameter skips the merge.
				if (tripEntry != null) {
					//差旅明细行取值下标为当前行
					index = expenseItemRowIndex;
				} else {
					//费用明细行取值下标为自定义参数下标
					index = (Integer) view.getFormShowParameter().getCustomParam("index");
				}
				if (index != null) {
					// Auto mapping filters the parent's invoice items by the same id set, whereas
					// non-auto mapping resolves the detail row at the given index in the parent.
					if (autoInvoice) {
						//根据明细ID从父页面获取发票行IDs
						Set<Long> pInvoiceHeadIds = pModel.getDataEntity(true).
								getDynamicObjectCollection("invoiceitementry").stream()
								.filter(invoiceItemEntry -> expenseIdSet.contains(invoiceItemEntry.getLong("itementryid"))).
								map(invoiceItemEntry -> invoiceItemEntry.getLong("invoiceheadentryid")).collect(Collectors.toSet());
						if (pInvoiceHeadIds != null && !pInvoiceHeadIds.isEmpty()) {
							invoiceHeadIds.addAll(pInvoiceHeadIds);

						}
					} else {
						Set<Long> pInvoiceHeadIdsForInvoiceAndExpense = gainInvoiceCountForInvoiceandExpense(pModel.getDataEntity(true), index, parentIndex, pModel);
						if (pInvoiceHeadIdsForInvoiceAndExpense != null && !pInvoiceHeadIdsForInvoiceAndExpense.isEmpty()) {
							invoiceHeadIds.addAll(pInvoiceHeadIdsForInvoiceAndExpense);
						}
					}
				}
			}
		}
		return invoiceHeadIds;
	}

	/**
	 * Looks up the "invoiceandexpense" link rows for the detail and returns their invoice row ids.
	 */
	public static Set<Long> gainInvoiceCountForInvoiceandExpense(DynamicObject dataEntity, int expenseItemRowIndex, int parentIndex, IDataModel model) {
		final Long expenseEntryId = gainExpenseEntryId(dataEntity, expenseItemRowIndex, parentIndex, model);
		// A detail that cannot be resolved yields an empty set instead of a lookup on null.
		if (expenseEntryId == null) {
			return Collections.emptySet();
		}
		return model.getEntryEntity("invoiceandexpense").stream().filter(invoiceItemEntry -> Objects.equals(expenseEntryId, invoiceItemEntry.getLong("expenseentryid"))).map(invoiceItemEntry -> invoiceItemEntry.getLong("invoiceentryid")).collect(Collectors.toSet());
	}

	/**
	 * 发票行可抵扣税额合计
	 *
	 * @param dataEntity    费用报销单/差旅报销单
	 * @param invoiceHeadId 发票行id
	 */
	public static BigDecimal invoiceOffsetAmount(DynamicObject dataEntity, Long invoiceHeadId) {
		// Sums invoiceitemtaxamout over this invoice's item rows that
		// InvoiceOffsetUtils.getOffsetInvoiceItem keeps. Example: kept items with 6.00 and 3.00
		// give 9.00; no kept items gives zero.
		return InvoiceOffsetUtils.getOffsetInvoiceItem(dataEntity.getDynamicObjectCollection("invoiceitementry").stream().filter(invoiceItemEntry -> Objects.equals(invoiceHeadId, invoiceItemEntry.getLong("invoiceheadentryid")))).map(invoiceItemEntry -> invoiceItemEntry.getBigDecimal("invoiceitemtaxamout")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
	}

	/**
	 * @param dataModel     费用报销单/差旅报销单
	 * @param invoiceHeadId 发票行id
	 */
	public static BigDecimal invoiceOffsetAmount(IDataModel dataModel, Long invoiceHeadId) {
		// Same sum as the DynamicObject form, reading the rows through the model.
		return InvoiceOffsetUtils.getOffsetInvoiceItem(dataModel.getEntryEntity("invoiceitementry").stream().filter(invoiceItemEntry -> Objects.equals(invoiceHeadId, invoiceItemEntry.getLong("invoiceheadentryid")))).map(invoiceItemEntry -> invoiceItemEntry.getBigDecimal("invoiceitemtaxamout")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
	}

	/**
	 * @param dataModel     费用报销单/差旅报销单
	 * @param invoiceHeadId 发票行id
	 */
	public static BigDecimal invoiceTaxAmount(IDataModel dataModel, Long invoiceHeadId) {
		// Same sum without the offset filter, so every item tax of the invoice row counts.
		return dataModel.getEntryEntity("invoiceitementry").stream().filter(invoiceItemEntry -> Objects.equals(invoiceHeadId, invoiceItemEntry.getLong("invoiceheadentryid"))).map(invoiceItemEntry -> invoiceItemEntry.getBigDecimal("invoiceitemtaxamout")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
	}

	/**
	 * @param model          单据
	 * @param expenseItemIds 明细行id
	 * @param type           单据类型 差旅/日常
	 * @return
	 */
	public static Map<String, Object> getExpenseItemsOffsetInfoMap(IDataModel model, Set<Long> expenseItemIds, BillExpenseInfoFildKeyType type) {
		// A null or empty id set returns an empty map, which callers treat as "nothing to write".
		if (expenseItemIds != null && !expenseItemIds.isEmpty()) {
			Map<String, Object> offsetMap = new HashMap<>();
			boolean offset = false;
			BigDecimal deductibleTax = BigDecimal.ZERO;
			BigDecimal itemInOutAmount = BigDecimal.ZERO;
			// Trip bills scan every detail of every trip row, not only the focused trip.
			if (type == BillExpenseInfoFildKeyType.TripReimburse) {
				DynamicObjectCollection tripEntry = model.getEntryEntity("tripentry");
				for (int tripIndex = 0; tripIndex < tripEntry.size(); tripIndex++) {
					DynamicObjectCollection entryEntity = tripEntry.get(tripIndex).getDynamicObjectCollection("entryentity");
					for (int expenseIndex = 0; expenseIndex < entryEntity.size(); expenseIndex++) {
						DynamicObject expenseItem = entryEntity.get(expenseIndex);
						Long pkValue = (Long) expenseItem.getPkValue();
						String splitline = expenseItem.getString("splitline");
						// splitline must be empty or numeric. A detail counts when its own id or
						// its split parent's id is in the set. Example: A (ticked, deductible 10,
						// transfer-out 2) and its split B (unticked, 5, 1) give offset true, 15
						// and 3.
						Long parentId = StringUtils.isEmpty(splitline) ? null : Long.valueOf(Long.parseLong(splitline));
						if (expenseItemIds.contains(pkValue) || expenseItemIds.contains(parentId)) {
							offset = expenseItem.getBoolean("offset") || offset;
							deductibleTax = deductibleTax.add(expenseItem.getBigDecimal("deductibletax"));
							itemInOutAmount = itemInOutAmount.add(expenseItem.getBigDecimal("iteminoutamount"));
						}
					}
				}
			} else {
				DynamicObjectCollection entryEntity = model.getEntryEntity("expenseentryentity");
				for (int expenseIndex = 0; expenseIndex < entryEntity.size(); expenseIndex++) {
					DynamicObject expenseItem = entryEntity.get(expenseIndex);
					Long pkValue = (Long) expenseItem.getPkValue();
					String splitline = expenseItem.getString("splitline");
					Long parentId = StringUtils.isEmpty(splitline) ? null : Long.valueOf(Long.parseLong(splitline));
					if (expenseItemIds.contains(pkValue) || expenseItemIds.contains(parentId)) {
						offset = expenseItem.getBoolean("offset") || offset;
						deductibleTax = deductibleTax.add(expenseItem.getBigDecimal("deductibletax"));
						itemInOutAmount = itemInOutAmount.add(expenseItem.getBigDecimal("iteminoutamount"));
					}
				}
			}
			// The keys match the detail field names, so callers write the values to the invoice
			// fields offset_invoice, offsetamount and inoutamount.
			offsetMap.put("offset", offset);
			offsetMap.put("deductibletax", deductibleTax);
			offsetMap.put("iteminoutamount", itemInOutAmount);
			return offsetMap;
		}
		return new HashMap<>();
	}

	/**
	 * 获取报销单费用明细的id
	 *
	 * @param dataEntity          报销单数据
	 * @param expenseItemRowIndex 费用明细行号
	 * @return 明细ID
	 */
	public static Long gainExpenseEntryId(DynamicObject dataEntity, int expenseItemRowIndex, int parentIndex, IDataModel model) {
		// The trip test uses the model's entity type, but the rows are read from the dataEntity
		// argument, so both must describe the same bill.
		final boolean isTrip = model.getDataEntity(true).getDynamicObjectType().getProperty("tripentry") != null;
		Long expenseEntryId;
		if (isTrip) {
			DynamicObjectCollection tripEntries = dataEntity.getDynamicObjectCollection("tripentry");
			// An empty trip entry or empty detail list gives null rather than an exception;
			// callers such as gainInvoiceCountForInvoiceandExpense check for it.
			if (CollectionUtils.isEmpty(tripEntries)) {
				return null;
			}
			DynamicObject tripEntry = tripEntries.get(parentIndex);

			DynamicObjectCollection entryEntity = tripEntry.getDynamicObjectCollection("entryentity");
			if (entryEntity == null || entryEntity.isEmpty()) {
				return null;
			}
			expenseEntryId = null;
			// A detail index past the end also gives null; the daily branch below has no such
			// check, and an out-of-range index fails in get.
			if (entryEntity.size() > expenseItemRowIndex) {
				expenseEntryId = (Long) entryEntity.get(expenseItemRowIndex).getPkValue();
			}
		} else {
			expenseEntryId = (Long) dataEntity.getDynamicObjectCollection("expenseentryentity").get(expenseItemRowIndex).getPkValue();
		}
		return expenseEntryId;
	}

	@Deprecated
	public static void updateInvoiceOutAmount(int rowIndex, BigDecimal inoutAmount, IFormView view) {
	}

	/**
	 * Sets inoutamount on the invoice rows linked to a detail; the outcome depends on the link
	 * type and on the tax-payer deduction rule.
	 */
	@Deprecated
	@SdkDeprecated
	public static void updateInvoiceOutAmount(int expenseItemRowIndex, int parentIndex, BigDecimal inoutAmount, IFormView view) {
		IDataModel model = view.getModel();

		DynamicObject dataEntity = model.getDataEntity(true);
		boolean invoiceCloudDeductible = ErStdConfig.getInvoiceCloudDeductible();
		if (!invoiceCloudDeductible) {
			return;
		}
		//获取当前的进项转出规则
		boolean deductibleOfTaxPayer = InvoiceOffsetUtils.deductibleOfTaxPayer(view.getModel());

		Set<Long> invoiceHeadIds = gainInvoiceCount(dataEntity, expenseItemRowIndex, parentIndex, model, view);
		if (invoiceHeadIds.size() < 1) {
			log.info("当前费用明细未关联发票");
			return;
		}
		// The first invoice row of the set supplies the mapped details used for the summed amount;
		// a detail with no invoice or an invoice with no details stops the method.
		Long invoiceHeadId = invoiceHeadIds.stream().findFirst().get();
		Set<Long> itemIds = InvoiceUtils.getInvoiceMappingItemRelation(view, model).get(invoiceHeadId);
		if (itemIds == null || itemIds.size() < 1) {
			log.info("发票未关联明细");
			return;
		}
		boolean isOne2One = itemIsOne2One(view, model, invoiceHeadIds);
		boolean isN2One = false;
		if (!isOne2One) {
			isN2One = itemIsN2One(view, model, invoiceHeadIds);
		}

		String entityId = view.getModel().getDataEntityType().getName();
		BillExpenseInfoFildKeyType type = ErEntityTypeUtils.getBillType(entityId);
		// Without a bill type the detail entries cannot be summed, so nothing is written.
		if (type == null) {
			log.info(entityId + "未匹配到合适的类型,不联动发票信息分录.");
			return;
		}

		DynamicObjectCollection invoiceEntry = dataEntity.getDynamicObjectCollection("invoiceentry");
		boolean isexportLog = ErStdConfig.isExportLog();
		for (int i = 0; i < invoiceEntry.size(); i++) {
			Long invoiceObjID = (Long) invoiceEntry.get(i).getPkValue();
			if (invoiceHeadIds.contains(invoiceObjID)) {
				//一对一或多对一时，发票行转出金额取明细转出金额合计
				if (isOne2One || isN2One) {
					//开启时取明细转出金额合计，关闭时为0
					if (deductibleOfTaxPayer) {
						Map<String, Object> valueMap = getExpenseItemsOffsetInfoMap(model, itemIds, type);
						if (MapUtils.isEmpty(valueMap)) {
							continue;
						}
						log.info("1 for 1 updateInvoiceOutAmount deductibleOfTaxPayer true " + valueMap.get("iteminoutamount"));
						model.setValue("inoutamount", valueMap.get("iteminoutamount"), i);     //开启时为费用进项转出金额
					} else {
						log.info("1 for 1 updateInvoiceOutAmount deductibleOfTaxPayer false 0");
						model.setValue("inoutamount", BigDecimal.ZERO, i);   //关闭时为0
					}
				} else {
					//发票行税额
					BigDecimal taxAmount = invoiceEntry.get(i).getBigDecimal("taxamount_invoice");
					//发票行可抵扣
					BigDecimal offsetAmount = invoiceEntry.get(i).getBigDecimal("offsetamount");
					//转出金额=发票行税额-发票行可抵扣，不小于0
					BigDecimal outAmount = BigDecimal.ZERO;
					if (offsetAmount.compareTo(taxAmount) < 0) {
						outAmount = taxAmount.subtract(offsetAmount);
					}
					if (deductibleOfTaxPayer) {
						if (isexportLog) {
							log.info("updateInvoiceOutAmount deductibleOfTaxPayer true " + inoutAmount);
						}
						model.setValue("inoutamount", outAmount, i);     //开启时为发票行转出金额
					} else {
						if (isexportLog) {
							log.info("updateInvoiceOutAmount deductibleOfTaxPayer false 0");
						}
						model.setValue("inoutamount", BigDecimal.ZERO, i);   //关闭时为0
					}
				}
				// islinkagedetail is rewritten on every linked row, false unless the link is
				// one-to-one.
				model.setValue("islinkagedetail", isOne2One, i);
			}
		}
	}

	/**
	 * 更新当前明细关联发票行的【转出原因】
	 *
	 * @param expenseItemRowIndex
	 * @param parentIndex
	 * @param reasonfortransferout
	 * @param view
	 */
	@SdkDeprecated
	public static void updateInvoiceOutReason(int expenseItemRowIndex, int parentIndex, String reasonfortransferout, IFormView view) {
		// Delegates to updateInvoice with the invoice field "reasonfortransferout".
		updateInvoice(expenseItemRowIndex, parentIndex, reasonfortransferout, view, "reasonfortransferout");
	}

	@Deprecated
	public static void updateInvoiceOutReason(int rowindex, String reasonfortransferout, IFormView view) {
	}

	/**
	 * 更新当前发票行对应明细的【不可抵扣原因】
	 * 费用明细修改"可抵扣"，联动更新关联发票对应行的不可抵扣原因
	 *
	 * @param expenseItemRowIndex
	 * @param parentIndex
	 * @param itemNoDeductionReason
	 * @param view
	 */
	public static void updateInvoiceNoDeductionReason(int expenseItemRowIndex, int parentIndex, String itemNoDeductionReason, IFormView view) {
		// Delegates to updateInvoice with the invoice field "nodeductionreason".
		updateInvoice(expenseItemRowIndex, parentIndex, itemNoDeductionReason, view, "nodeductionreason");
	}

	/**
	 * 将原因更新到当前明细关联发票行的指定字段
	 *
	 * @param expenseItemRowIndex 明细行
	 * @param parentIndex
	 * @param reasonfortransferout
	 * @param view
	 */
	private static void updateInvoice(int expenseItemRowIndex, int parentIndex, String reasonfortransferout, IFormView view, String fieldName) {
		// Writes the given text into fieldName of the invoice row linked to the detail, and
		// refreshes islinkagedetail on that row.
		IDataModel model = view.getModel();
		DynamicObject dataEntity = model.getDataEntity(true);
		boolean invoiceCloudDeductible = ErStdConfig.getInvoiceCloudDeductible();
		if (!invoiceCloudDeductible) {
			return;
		}
		final Set<Long> invoiceHeadIds = gainInvoiceCount(dataEntity, expenseItemRowIndex, parentIndex, model, view);
		// A detail linked to several invoices keeps their reasons unchanged; an empty set passes
		// here but matches no row.
		if (invoiceHeadIds.size() > 1) {
			return;
		}
		boolean isOne2One = itemIsOne2One(view, model, invoiceHeadIds);

		DynamicObjectCollection invoiceEntry = dataEntity.getDynamicObjectCollection("invoiceentry");
		for (int i = 0; i < invoiceEntry.size(); i++) {
			Long invoiceObjID = (Long) invoiceEntry.get(i).getPkValue();
			if (invoiceHeadIds.contains(invoiceObjID)) {
				model.setValue("islinkagedetail", isOne2One, i);
				model.setValue(fieldName, reasonfortransferout, i);
			}
		}
	}

	/**
	 * 发票总可抵扣
	 */
	@Deprecated
	public static void setHeadSumOffsetAmount(IDataModel model) {
		// Sums offsetamount over every invoice row, zero when there are none, and writes it to the
		// header.
		if (model.getProperty("invoiceoffsetamount") != null) {
			BigDecimal invoiceOffsetAmount = model.getDataEntity(true).getDynamicObjectCollection("invoiceentry").stream().map(v -> v.getBigDecimal("offsetamount")).reduce((a1, a2) -> a1.add(a2)).orElse(BigDecimal.ZERO);
			model.setValue("invoiceOffsetAmount", invoiceOffsetAmount);
		}
	}

	/**
	 * 预提冲销可抵扣勾选时，抵扣税额取税额，否则为0
	 *
	 * @param model
	 * @param valueSet
	 */
	public static void setWithholdingOffset(IDataModel model, ChangeData[] valueSet) {
		// Only the first change is used; the row is in a flat entry, so no parent index is passed,
		// and the new value must be a non-null Boolean.
		int rowIndex = valueSet[0].getRowIndex();
		boolean offset = (Boolean) valueSet[0].getNewValue();
		if (offset) {
			model.setValue("deductibletax", model.getValue("taxamount", rowIndex), rowIndex);
		} else {
			model.setValue("deductibletax", BigDecimal.ZERO, rowIndex);
		}
	}


	/**
	 * 是否一条明细对应一张发票
	 *
	 * @param invoiceHeadIds
	 */
	public static boolean itemIsOne2One(IFormView view, IDataModel model, Set<Long> invoiceHeadIds) {
		// True only when exactly one invoice row is given and the mapping lists exactly one detail
		// for it.
		boolean isOne2One = false;
		if (invoiceHeadIds.size() == 1) {
			// 一张发票
			Long invoiceEntryId = invoiceHeadIds.stream().findFirst().get();
			Boolean autoInvoice = false;
			if (model.getProperty("automapinvoice") != null) {
				autoInvoice = (Boolean) model.getValue("automapinvoice");
			}
			Map<Long, Set<Long>> mapItemMapping;
			// The auto mapping is read only when a view is available; otherwise, or with
			// automapinvoice off, the non-auto cached mapping is used.
			if (autoInvoice && view != null)
				mapItemMapping = InvoiceUtils2.autoMapItemMappingInfoCache(view, model, "autoMapItemMappingInfo");
			else
				mapItemMapping = InvoiceUtils2.nonAutoMapItemMappingInfoCache(view, model, "nonAutoMapItemMappingInfo");
			Set<Long> itemIds = mapItemMapping.get(invoiceEntryId);
			if (itemIds != null && itemIds.size() == 1) {
				// 对应一条明细
				isOne2One = true;
			}
		}
		return isOne2One;
	}

	public static boolean itemIsN2One(IFormView view, IDataModel model, Set<Long> invoiceHeadIds) {
		final DynamicObject dataEntity = model.getDataEntity(true);

		// Many-to-one needs exactly one invoice row whose mapping lists two or more details.
		if (invoiceHeadIds.size() != 1) {
			return false;
		}
		Long invoiceEntryId = invoiceHeadIds.stream().findFirst().get();
		// 一张发票
		Boolean autoInvoice = false;
		if (model.getProperty("automapinvoice") != null) {
			autoInvoice = (Boolean) model.getValue("automapinvoice");
		}
		Map<Long, Set<Long>> mapItemMapping;
		if (autoInvoice && view != null)
			mapItemMapping = InvoiceUtils2.autoMapItemMappingInfoCache(view, model, "autoMapItemMappingInfo");
		else
			mapItemMapping = InvoiceUtils2.nonAutoMapItemMappingInfoCache(view, model, "nonAutoMapItemMappingInfo");
		Set<Long> itemIds = mapItemMapping.get(invoiceEntryId);
		if (itemIds != null && itemIds.size() <= 1) {
			return false;
		}
		// 对应多条明细项目
		Set<Long> invoiceIds = InvoiceUtils.getInvoiceIdsOfItems(dataEntity, itemIds);
		if (invoiceIds.size() == 1 && invoiceIds.contains(invoiceEntryId)) {
			// 只关联这一张发票
			return true;
		}
		return false;
	}

	/**
	 * 是否一条明细对应多张发票
	 *
	 * @param invoiceHeadIds
	 * @param model
	 * @return
	 */
	public static boolean itemIsOne2N(IFormView view, IDataModel model, Set<Long> invoiceHeadIds) {
		// 只有一张发票时不是一对多
		if (invoiceHeadIds.size() <= 1) {
			return false;
		}
		Set<Long> itemIds = new HashSet<>();
		Boolean autoInvoice = false;
		if (model.getProperty("automapinvoice") != null) {
			autoInvoice = (Boolean) model.getValue("automapinvoice");
		}
		// Collects the details mapped to every invoice in the set, using the same auto or non-auto
		// choice as the other checks.
		for (Long invoiceEntryId : invoiceHeadIds) {
			if (autoInvoice && view != null) {
				Set<Long> auto = InvoiceUtils2.autoMapItemMappingInfoCache(view, model, "autoMapItemMappingInfo").get(invoiceEntryId);
				if (auto != null)
					itemIds.addAll(auto);
			} else {
				Set<Long> nonAuto = InvoiceUtils2.nonAutoMapItemMappingInfoCache(view, model, "nonAutoMapItemMappingInfo").get(invoiceEntryId);
				if (nonAuto != null)
					itemIds.addAll(nonAuto);
			}
		}
		// Zero and null ids are dropped before counting, so they do not count as a second detail.
		// Example: invoices 5 and 6 both mapping to {a} give true.
		itemIds.remove(0L);
		itemIds.remove(null);
		if (itemIds.size() == 1) {
			return true;
		}
		return false;
	}

	/**
	 * 获取发票关联明细关系
	 *
	 * @param view
	 * @param model
	 * @param invoiceHeadIds
	 * @return
	 */
	public static ItemInvoiceRelationEnum getItemInvoiceRelation(IFormView view, IDataModel model, Set<Long> invoiceHeadIds) {
		// Checks run in this order and the first match wins; an empty set, or any shape matching
		// none, is reported as many-to-many.
		if (itemIsOne2One(view, model, invoiceHeadIds)) {
			return ItemInvoiceRelationEnum.IsOneForOne;
		}
		if (itemIsOne2N(view, model, invoiceHeadIds)) {
			return ItemInvoiceRelationEnum.IsOneForN;
		}
		if (itemIsN2One(view, model, invoiceHeadIds)) {
			return ItemInvoiceRelationEnum.IsNForOne;
		}
		return ItemInvoiceRelationEnum.IsNForN;
	}

	/**
	 * 获取invoiceEntryId对应明细行id
	 *
	 * @param invoiceEntryId
	 * @return
	 */
	public static Set<Long> getInvoiceItems(IDataModel model, Long invoiceEntryId) {
		// Returns what the auto or non-auto mapping holds for the invoice row, read straight from
		// the bill; Map.get gives null for an invoice with no entry.
		DynamicObject dataEntity = model.getDataEntity(true);
		boolean autoInvoice = false;
		if (dataEntity.containsProperty("automapinvoice")) {
			autoInvoice = dataEntity.getBoolean("automapinvoice");
		}
		Set<Long> itemIds;
		if (autoInvoice) {
			itemIds = InvoiceUtils.autoMapItemMappingInfo(dataEntity).get(invoiceEntryId);
		} else {
			itemIds = InvoiceUtils.nonAutoMapItemMapingInfo(dataEntity).get(invoiceEntryId);
		}
		return itemIds;
	}

	/**
	 * 计算差额征收
	 * @param rowIndex
	 * @param dataModel
	 * @param view
	 */
	@Deprecated
	public static void calculateOffset(int rowIndex,boolean needRecalculate, IDataModel dataModel, IFormView view){

		// Works on a flat daily detail row, using parent index -1 where a helper asks for one; the
		// row needs a non-null tax rate and entry currency.
		BigDecimal expenseAmount = (BigDecimal) dataModel.getValue("expenseamount", rowIndex);
		BigDecimal expenseTaxrate = (BigDecimal) dataModel.getValue("taxrate", rowIndex);
		expenseTaxrate = expenseTaxrate.divide(BigDecimal.valueOf(100), 4, RoundingMode.HALF_EVEN);
		DynamicObject expenseCurrencyDO = (DynamicObject) dataModel.getValue("entrycurrency", rowIndex);
		int precision = expenseCurrencyDO.getInt("amtprecision");
		BigDecimal taxAmount;
		// Recalculation derives tax from the claimed amount. Example: 1060 with fee 0 and rate 6
		// gives 0.06, then 1060 × 0.06 / 1.06 = 60.00 and a tax-exclusive amount of 1000.00.
		if(needRecalculate){
			BigDecimal airportConstructionAmount = (BigDecimal) dataModel.getValue("airportconstructionfee", rowIndex);
			taxAmount = expenseAmount.subtract(airportConstructionAmount).multiply(expenseTaxrate)
					.divide(BigDecimal.ONE.add(expenseTaxrate), precision, RoundingMode.HALF_EVEN);
		}else{
			taxAmount = (BigDecimal)dataModel.getValue("taxamount", rowIndex);
		}
		BigDecimal noTaxAmount = expenseAmount.subtract(taxAmount);
		// All writes up to endInit run inside beginInit, and the affected fields are refreshed one
		// by one with updateView afterwards.
		dataModel.beginInit();
		String itemFrom = (String) dataModel.getValue("itemfrom", rowIndex);
		boolean autoInvoice = false;
		if (dataModel.getProperty("automapinvoice") != null) {
			autoInvoice = (Boolean) dataModel.getValue("automapinvoice");
		}
		boolean isFromInCloud = StringUtils.equals(itemFrom, ItemFrom.InvoiceCloud.getValue());
		// An invoice-cloud detail on an auto-mapped bill, for a company that may not edit tax,
		// keeps its existing tax; only orientryamount is rebuilt as claimed amount minus the old
		// tax.
		boolean notAllowEdit = autoInvoice && isFromInCloud && !ErCommonUtils.isAllowEditTaxAndTaxrate(ErCommonUtils.getPk(dataModel.getValue("company")));
		if(!notAllowEdit){
			dataModel.setValue("taxamount", taxAmount, rowIndex);
			dataModel.setValue("approvetax", taxAmount, rowIndex);
			dataModel.setValue("orientryamount", noTaxAmount, rowIndex);
			if((Boolean)dataModel.getValue("offset", rowIndex)){
				dataModel.setValue("deductibletax", taxAmount, rowIndex);
			}else{
				dataModel.setValue("deductibletax", BigDecimal.ZERO, rowIndex);
			}
			// The transfer-out amount is only recomputed when the detail entry has that field; the
			// price is recomputed in either case.
			if (dataModel.getDataEntity(true).getDynamicObjectCollection("expenseentryentity").getDynamicObjectType()
					.getProperties().get("iteminoutamount") != null) {
				AmountChangeUtil.updateInOutAmount(dataModel, rowIndex, -1, ChangeField.DEDUCTIBLE_TAX);
			}
			AmountChangeUtil.updatePrice(dataModel, view,
					"expenseentryentity", "expeapproveamount",
					rowIndex, -1, "currency", ChangeField.All);

		}else{
			BigDecimal oldtaxAmount = (BigDecimal)dataModel.getValue("taxamount", rowIndex);
			BigDecimal newTaxAmount = expenseAmount.subtract(oldtaxAmount);
			dataModel.setValue("orientryamount", newTaxAmount, rowIndex);
		}
		// Rows from entry import always take the computed tax, even when editing is otherwise
		// blocked; deductible tax is set only with offset ticked and a positive rate, and
		// transfer-out is then zeroed.
		if(StringUtils.equals(itemFrom, ItemFrom.EntryImport.getValue())){
			dataModel.setValue("taxamount", taxAmount, rowIndex);
			dataModel.setValue("orientryamount", noTaxAmount, rowIndex);
			if((Boolean)dataModel.getValue("offset", rowIndex)
					&& expenseTaxrate.compareTo(BigDecimal.ZERO) > 0){
				dataModel.setValue("deductibletax", taxAmount, rowIndex);
				if (dataModel.getDataEntityType().getProperties().get("iteminoutamount") != null) {
					dataModel.setValue("iteminoutamount", BigDecimal.ZERO, rowIndex);
				}
				AmountChangeUtil.updatePrice(dataModel, view, "expenseentryentity", "expeapproveamount", rowIndex, -1, "currency", ChangeField.All);
			}

		}
		// Invoice-side offset and transfer-out amounts are refreshed from the new row values
		// before init mode ends.
		InvoiceOffsetUtils.refreshInvoiceOffsetAndOutAmount(view, rowIndex, 0);
		dataModel.endInit();
		view.updateView("taxamount", rowIndex);
		view.updateView("orientryamount", rowIndex);
		view.updateView("approvetax", rowIndex);
		view.updateView("deductibletax",rowIndex);
		view.updateView("iteminoutamount",rowIndex);
		view.updateView("price",rowIndex);

	}

	/**
	 * 计算单价，可抵扣切换时，重新计算逻辑
	 *
	 * @param dataModel
	 * @param view
	 * @param rowIndex
	 */
	@Deprecated
	@SdkDeprecated
	public static void updatePrice(IDataModel dataModel, IFormView view, int rowIndex) {
		// Price is the tax-exclusive approved amount given by AmountChangeUtil.getNoTaxAmount from
		// the approved amount, the deductible tax and the approved tax.
		BigDecimal expeApproveAmount = (BigDecimal) dataModel.getValue("expeapproveamount", rowIndex);
		BigDecimal deductibletax = (BigDecimal) dataModel.getValue("deductibletax", rowIndex);
		BigDecimal approveTax = (BigDecimal) dataModel.getValue("approvetax", rowIndex);
		BigDecimal price = AmountChangeUtil.getNoTaxAmount(expeApproveAmount, deductibletax, approveTax);
		setPrice(dataModel, view, price, rowIndex);

	}

	@Deprecated
	@SdkDeprecated
	public static void setPrice(IDataModel dataModel, IFormView view, BigDecimal price, int rowIndex) {
		// Writing price also rewrites curprice, so both stay in step.
		dataModel.setValue("price", price, rowIndex);
		setCurPrice(dataModel, view, price, rowIndex);


	}

	@Deprecated
	public static void setCurPrice(IDataModel dataModel, IFormView view, BigDecimal price, int rowIndex) {
		// Nothing happens without a price or without a curprice field; a missing or zero exchange
		// rate is treated as 1.
		IDataEntityProperty curPriceProp = dataModel.getProperty("curprice");
		if (price != null && curPriceProp != null) {
			BigDecimal exchangeRate = (BigDecimal) dataModel.getValue("exchangerate", rowIndex);
			if (exchangeRate == null || exchangeRate.compareTo(BigDecimal.ZERO) == 0) {
				exchangeRate = BigDecimal.ONE;
			}
			// An absent quote-type field or an empty value counts as "0".
			String quoteType = !StringUtils.isEmpty("expquotetype") && dataModel.getProperty("expquotetype") != null ? ObjectUtils.defaultIfNull((String) dataModel.getValue("expquotetype", rowIndex), "0") : "0";
			BigDecimal curPrice;
			// Quote type "1" divides by the rate, any other value multiplies. Example: price 100
			// and rate 7 at precision 2 give 14.29 or 700.00.
			if (StringUtils.equals("1", quoteType)) {
				curPrice = price.divide(exchangeRate, AmountUtils.getCurrencyPrecision(dataModel, "currency"), RoundingMode.HALF_UP);
			} else {
				curPrice = price.multiply(exchangeRate).setScale(AmountUtils.getCurrencyPrecision(dataModel, "currency"), RoundingMode.HALF_UP);
			}

			dataModel.setValue("curprice", curPrice, rowIndex);
			view.updateView("curprice", rowIndex);
		}

	}

	/**
	 * 判断抵扣金额范围
	 *
	 * @param taxAmount
	 * @param deductibletax
	 * @return
	 */
	public static boolean checkDeductibletax(BigDecimal taxAmount, BigDecimal deductibletax) {
		// Valid when the deductible tax has the same sign as the tax and is no larger in
		// magnitude: 0 ≤ d ≤ tax for non-negative tax, tax ≤ d ≤ 0 for negative tax. Example: tax
		// 10 with 12 fails, tax -10 with -4 passes, and zero with zero passes.
		if ((taxAmount.compareTo(BigDecimal.ZERO) >= 0 && (taxAmount.subtract(deductibletax).compareTo(BigDecimal.ZERO) < 0 || deductibletax.compareTo(BigDecimal.ZERO) < 0)) || (taxAmount.compareTo(BigDecimal.ZERO) < 0 && (taxAmount.subtract(deductibletax).compareTo(BigDecimal.ZERO) > 0 || deductibletax.compareTo(BigDecimal.ZERO) > 0))) {
			return false;
		}
		return true;

	}

	/**
	 * 已不再使用，固定返回0
	 *
	 * @param dynamicObject
	 * @param rowindex
	 * @return
	 */
	@Deprecated
	public static BigDecimal invoiceOffsetAmountForDailyReimBill(DynamicObject dynamicObject, int rowindex) {
		return BigDecimal.ZERO;
	}
}
