/*
 * Normalizes each invoice in the shared InvoiceContext by filling gaps in the header and line
 * items, and records notes in one InvoiceProcessResult. process registers that result in the
 * context under this class's name, then for every invoice runs the header step before the item
 * step. The order matters because the item step compares lines against the header total, which the
 * header step may have raised by the insurance premium. The header step defaults the date,
 * balance, type and currency. The item step builds a line when there are none, rebuilds an
 * all-zero first line from header amounts, flags whether lines match the total, and fills missing
 * line tax rates from a single header rate.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.preHandleInvoiceService;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.invoicecloud.kingdee.InvoiceTypeEnum;
import kd.fi.er.business.invoicecloud.util.InvoiceTypeUtils;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.common.model.invoice.InvoiceItemVO;
import kd.fi.er.common.model.invoice.InvoiceProcessMessage;
import kd.fi.er.common.model.invoice.InvoiceProcessResult;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class PreHandleInvoiceServiceImpl extends PreHandleInvoiceService {

	private final static Log
			log = LogFactory.getLog(PreHandleInvoiceServiceImpl.class);
	/**
	 * Loaded once when the class initializes and shared by all instances; membership in this set
	 * decides which invoices get a default currency id.
	 */
	private final static Set<String> proformaInvoiceType = InvoiceTypeUtils.loadProformaInvoiceTypes();

	@SdkDeprecated
	public PreHandleInvoiceServiceImpl(InvoiceContext invoiceContext) {
		super(invoiceContext);
	}

	@Override
	public void process() {
		List<InvoiceVO> invoiceVOs = invoiceContext.getInvoiceVOs();
		// One result collects the messages for every invoice in this run, so notes from different
		// invoices end up in one list.
		InvoiceProcessResult ipr = new InvoiceProcessResult();
		ipr.setServiceName(this.getClass().getName());
		// Registered under the runtime class name before any invoice is processed, so the entry
		// exists even when the invoice list is empty.
		invoiceContext.getInvoiceResult().put(this.getClass().getName(), ipr);
		for (InvoiceVO invoiceVO : invoiceVOs) {
			List<InvoiceItemVO> invoiceItemVOs = invoiceVO.getItems();
			processInvoiceHead(invoiceVO, ipr);

			processInvoiceItem(invoiceVO, invoiceItemVOs, ipr);

		}
	}

	private void processInvoiceHead(InvoiceVO invoiceVO, InvoiceProcessResult ipr) {
		Date invoiceDate = invoiceVO.getInvoiceDate();
		// A missing date is replaced by the current moment, and an info message naming the serial
		// number is logged and stored in the result.
		if (invoiceDate == null) {
			String nullDateInfo = String.format(
					ResManager.loadKDString(
							"这张发票的开票日期为空：%s，取当前日期。",
							"PreHandleInvoiceServiceImpl_2", "fi-er-business"),
					invoiceVO.getSerialNo());
			log.info(nullDateInfo);
			ipr.getProcessResult().add(new InvoiceProcessMessage(nullDateInfo, "info"));
			invoiceVO.setInvoiceDate(new Date());
		}

		InvoiceTypeEnum invoiceType = InvoiceTypeEnum.getByValue(invoiceVO.getInvoiceType());
		// For these two types the insurance premium is added to the total, with nulls counted as
		// zero; e.g. a total of 50 and a premium of 5 give 55.
		if (invoiceType == InvoiceTypeEnum.key_10 || invoiceType == InvoiceTypeEnum.key_28) {
			BigDecimal oldTotalAmount = ObjectUtils.defaultIfNull(invoiceVO.getTotalAmount(), BigDecimal.ZERO);
			BigDecimal insuranceAmount = ObjectUtils.defaultIfNull(invoiceVO.getInsurancePremium(), BigDecimal.ZERO);
			invoiceVO.setTotalAmount(oldTotalAmount.add(insuranceAmount));
		}
		// Runs after the premium step, so a null or zero original balance takes the already
		// adjusted total.
		if (invoiceVO.getOriBalanceAmount() == null
			|| BigDecimal.ZERO.compareTo(invoiceVO.getOriBalanceAmount()) == 0) {
			invoiceVO.setOriBalanceAmount(invoiceVO.getTotalAmount());
		}

		//发票类型校验
		String rawInvoiceType = StringUtils.defaultIfBlank(invoiceVO.getInvoiceType(), InvoiceTypeEnum.key_11.getValue());
		QFilter numberQf = new QFilter("number", "=", rawInvoiceType);
		QFilter enableQf = new QFilter("enable", "=", '1');
		// Only an enabled er_invoicetype record whose number equals the code counts. Any other
		// code is replaced by key_11 and an info message is recorded, so the type written back is
		// either a matched code or key_11.
		DynamicObjectCollection typeArr = QueryServiceHelper.query("er_invoicetype", "id", new QFilter[]{numberQf, enableQf});
		if (typeArr == null || typeArr.size() == 0) {
			String notExistInfo = String.format(ResManager.loadKDString(
					"编码为“%s”的发票类型不存在或未启用，请及时联系发票云更新发票枚举类型或在苍穹发票类型（发票云）基础资料中增加。",
					"PreHandleInvoiceServiceImpl_1", "fi-er-business"), rawInvoiceType);
			log.info(notExistInfo);
			ipr.getProcessResult().add(new InvoiceProcessMessage(notExistInfo, "info"));
			rawInvoiceType = InvoiceTypeEnum.key_11.getValue();
		}
		invoiceVO.setInvoiceType(rawInvoiceType);

		// 19类型以完税凭证号作为发票号
		if (StringUtils.equals(rawInvoiceType, InvoiceTypeEnum.key_19.getValue())) {
			invoiceVO.setInvoiceNo(invoiceVO.getTaxPaidProofNo());
		}
		// 形式发票币种为空时默认为0
		if (proformaInvoiceType.contains(invoiceVO.getInvoiceType())) {
			// Proforma invoices with no currency get id 0; a currency that is already set is kept.
			Long currencyId = invoiceVO.getCurrencyId();
			if (currencyId == null) {
				invoiceVO.setCurrencyId(0L);
			}
		}
	}


	private void processInvoiceItem(InvoiceVO invoiceVO, List<InvoiceItemVO> invoiceItemVOs, InvoiceProcessResult ipr) {
		// With no lines, a single line is built from the header and the local list is re-read from
		// the invoice, because the list passed in may have been null.
		if (CollectionUtils.isEmpty(invoiceItemVOs)) {
			createInvoiceItem(invoiceVO);
			invoiceItemVOs = invoiceVO.getItems();
		}
		// The zero-amount step runs first, so a line rebuilt from header amounts can then receive
		// a rate from the header rates in the tax-rate step.
		processWhenDetailAmountIsZero(invoiceVO, invoiceItemVOs, ipr);

		processWhenDetailTaxRateIsNull(invoiceVO, invoiceItemVOs, ipr);

	}

	private void processWhenDetailAmountIsZero(InvoiceVO invoiceVO, List<InvoiceItemVO> invoiceItemVOs, InvoiceProcessResult ipr) {
		BigDecimal totalAmount = invoiceVO.getTotalAmount();

		// Sums detail plus tax over all lines, treating nulls as zero; an empty list sums to zero.
		BigDecimal invoiceItemTotalAmount = invoiceItemVOs.stream().map(invoiceItemVO1 ->
				ObjectUtils.defaultIfNull(invoiceItemVO1.getDetailAmount(), BigDecimal.ZERO)
						.add(ObjectUtils.defaultIfNull(invoiceItemVO1.getTaxAmount(), BigDecimal.ZERO))
		).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);

		// 处理行为0的情况
		boolean allZero = invoiceItemVOs.stream().allMatch(invoiceItem -> invoiceItem.getDetailAmount() == null
				|| BigDecimal.ZERO.compareTo(invoiceItem.getDetailAmount()) == 0);

		boolean invoiceItemEqual = true;

		// Any difference, however small, marks the lines as unequal: lines of 100 + 13 against a
		// total of 113 stay equal, but 100 + 12 do not.
		if (invoiceItemTotalAmount.subtract(ObjectUtils.defaultIfNull(totalAmount, BigDecimal.ZERO)).abs().compareTo(BigDecimal.ZERO) > 0) {
			invoiceItemEqual = false;
		}

		// When every line's detail amount is null or zero and the header total is nonzero, only
		// the first line is rewritten. Its tax is the header tax amount if nonzero, else the total
		// tax amount if nonzero, else zero, and its detail is total minus tax; e.g. a total of 113
		// with tax 13 gives a detail of 100. The lines then count as equal, while the other lines
		// are left unchanged.
		if (allZero) {
			if (totalAmount != null && totalAmount.compareTo(BigDecimal.ZERO) != 0) {
				// 用表头金额修改第一条票据行
				InvoiceItemVO invoiceItemVO = invoiceItemVOs.get(0);
				invoiceItemVO.setTaxRate(invoiceVO.getTaxRate());

				BigDecimal taxAmount = BigDecimal.ZERO;

				if (invoiceVO.getTaxAmount() != null
						&& BigDecimal.ZERO.compareTo(invoiceVO.getTaxAmount()) != 0) {
					taxAmount = invoiceVO.getTaxAmount();
				} else if (invoiceVO.getTotalTaxAmount() != null
						&& BigDecimal.ZERO.compareTo(invoiceVO.getTotalTaxAmount()) != 0) {
					taxAmount = invoiceVO.getTotalTaxAmount();
				}

				invoiceItemVO.setTaxAmount(taxAmount);
				invoiceItemVO.setDetailAmount(totalAmount.subtract(taxAmount));

				invoiceItemEqual = true;
			}
		}

		invoiceVO.setInvoiceItemEqual(invoiceItemEqual);

	}


	/**
	 * 发票没有明细时，按表头金额生成一条发票行
	 */
	private void createInvoiceItem(InvoiceVO invoiceVO) {
		InvoiceItemVO invoiceItemVO = new InvoiceItemVO();
		BigDecimal totalAmount = ObjectUtils.defaultIfNull(invoiceVO.getTotalAmount(), BigDecimal.ZERO);
		// Here a non-null header tax amount is used even when it is zero. E.g. a total of 106 with
		// tax 6 gives a unit price and detail of 100 at quantity one.
		BigDecimal taxAmount = BigDecimal.ZERO;
		if (invoiceVO.getTaxAmount() != null) {
			taxAmount = invoiceVO.getTaxAmount();
		} else if (invoiceVO.getTotalTaxAmount() != null) {
			taxAmount = invoiceVO.getTotalTaxAmount();
		}
		BigDecimal excludedTaxAmount = totalAmount.subtract(taxAmount);
		invoiceItemVO.setTaxRate(invoiceVO.getTaxRate());
		invoiceItemVO.setUnitPrice(excludedTaxAmount);
		invoiceItemVO.setDetailAmount(excludedTaxAmount);
		invoiceItemVO.setTaxAmount(taxAmount);
		// 设置默认单位
		invoiceItemVO.setUnit("");
		// 设置默认规格型号
		invoiceItemVO.setSpecModel("");
		// 设置默认商品编码
		invoiceItemVO.setGoodsCode(invoiceVO.getInvoiceType());
		// 设置默认项目
		invoiceItemVO.setGoodsName("");
		// 设置数量
		invoiceItemVO.setNum(BigDecimal.ONE);

		List<InvoiceItemVO> items = invoiceVO.getItems();
		// A null item list is replaced by a new list stored on the invoice, so the added line is
		// visible through the invoice.
		if (items == null) {
			items = new ArrayList<>(1);
			invoiceVO.setItems(items);
		}
		items.add(invoiceItemVO);
		log.info("【发票云】PreHandleInvoiceServiceImpl createInvoiceItem:" + JSON.toJSONString(invoiceItemVO));
	}

	private void processWhenDetailTaxRateIsNull(InvoiceVO invoiceVO, List<InvoiceItemVO> invoiceItemVOs, InvoiceProcessResult ipr) {
		// 行税率为空而有税额时，若表头只有一种税率则取该税率
		for (InvoiceItemVO invoiceItemVO : invoiceItemVOs) {
			BigDecimal taxRate = invoiceItemVO.getTaxRate();
			BigDecimal taxAmount = invoiceItemVO.getTaxAmount();

			// Lines that already have a nonzero rate, or that carry no tax, are left alone.
			if (taxRate != null && BigDecimal.ZERO.compareTo(taxRate) != 0) {
				continue;
			}

			if (taxAmount == null || BigDecimal.ZERO.compareTo(taxAmount) == 0) {
				continue;
			}

			// The five header rates are normalized to percent strings, so equal rates written
			// differently collapse in the set: "13%" and "0.13" both become "13".
			String taxRate1 = formatDecimalStr(invoiceVO.getTaxRate1());
			String taxRate2 = formatDecimalStr(invoiceVO.getTaxRate2());
			String taxRate3 = formatDecimalStr(invoiceVO.getTaxRate3());
			String taxRate4 = formatDecimalStr(invoiceVO.getTaxRate4());
			String taxRate5 = formatDecimalStr(invoiceVO.getTaxRate5());

			Set<String> taxRateSet = Sets.newHashSet(taxRate1, taxRate2, taxRate3, taxRate4, taxRate5);
			// Blank and null entries are dropped. A rate is assigned only when exactly one
			// distinct value remains, and it is converted back to a fraction, e.g. "13" becomes
			// 0.13. When no value or several distinct values remain, the line keeps its rate.
			taxRateSet.remove("");
			taxRateSet.remove(null);

			if (taxRateSet.size() == 1) {
				BigDecimal newTaxRate = new BigDecimal(taxRateSet.iterator().next()).divide(new BigDecimal(100));
				invoiceItemVO.setTaxRate(newTaxRate);
			}
		}
	}

	/**
	 * Returns null or empty input as is. A value ending in a percent sign is already in percent
	 * and only loses trailing zeros, so "13.0%" gives "13". Any other value is read as a fraction
	 * and multiplied by 100, so "0.06" gives "6". Unparseable text yields "0", which stays in the
	 * rate set as a value.
	 */
	private String formatDecimalStr(String taxRateStr) {
		if (StringUtils.isEmpty(taxRateStr)) {
			return taxRateStr;
		}
		String formatStr = taxRateStr;
		BigDecimal taxRate = BigDecimal.ZERO;
		if (StringUtils.isNotEmpty(formatStr)) {
			if (formatStr.endsWith("%")) {
				formatStr = formatStr.replace("%", "");
				return new BigDecimal(formatStr).stripTrailingZeros().toPlainString();
			}

			try {
				taxRate = new BigDecimal(formatStr);
			} catch (Exception exception) {
				taxRate = BigDecimal.ZERO;
			}
		}
		return taxRate.multiply(new BigDecimal(100)).stripTrailingZeros().toPlainString();
	}
}
