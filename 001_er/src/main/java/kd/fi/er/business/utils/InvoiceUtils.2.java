package kd.fi.er.business.utils;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.logging.Log;
import kd.bos.util.Pair;
import kd.fi.er.common.invoice.model.mapping.CheckingPayInvoiceMappingType;
import kd.fi.er.common.invoice.model.mapping.InvoiceBillMappingType;
import kd.fi.er.common.invoice.model.mapping.TripReimburseInvoiceMappingType;
import kd.fi.er.common.invoice.utils.InvoiceUtils2;
import kd.sdk.annotation.SdkDeprecated;

public class InvoiceUtils {

	private static final Log log;

	/**
	 * 对于本位币金额及核定金额 的校验.
	 *
	 * @param bill                      单据
	 * @param invoiceBillMappingType    映射类型
	 * @return 超出差额范围时的格式化差额
	 */
	public static List<String> checkCurrKeyAmount(DynamicObject bill,
												  InvoiceBillMappingType invoiceBillMappingType) {
		List<String> resultList = Lists.newArrayList();
		// Bills marked as having no invoice or needing supplementary invoices are not checked. The
		// property checks let bill types without these fields pass through to the later checks.
		if ((bill.getDynamicObjectType().getProperty("noinvoice") != null && bill.getBoolean("noinvoice"))
			|| (bill.getDynamicObjectType().getProperty("needsuppleinvoice") != null && bill.getBoolean("needsuppleinvoice"))) {
			return resultList;
		}

		//获取发票
		DynamicObjectCollection invoiceEntry = bill.getDynamicObjectCollection("invoiceentry");
		if (invoiceEntry.isEmpty()){
			return resultList;
		}

		Pair<String, String> keyPair = setAmountKey(invoiceBillMappingType, true);
		String expAmountKey = keyPair.getKey();

		String invAmountKey = keyPair.getValue();
		// The first invoice row's type stands for all rows; if it lacks the amount field the check
		// is skipped entirely.
		DynamicObjectType objType =  ((DynamicObject)invoiceEntry.get(0)).getDynamicObjectType();
		if (objType.getProperty(invAmountKey) == null) {
			return resultList;
		}
		// When every invoice row is an excess reimbursement there is nothing to reconcile. An
		// empty stream would also match, but the empty case has already returned.
		if(objType.getProperty("isexcessreim") != null
			&& invoiceEntry.stream().allMatch(item -> item.getBoolean("isexcessreim"))) {
			return resultList;
		}
		//发票本位币金额sum
		BigDecimal currTotalAmount = invoiceEntry.stream().map(item -> item.getBigDecimal(invAmountKey)).filter(Objects::nonNull)
				.reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
		//核定后的本位币金额sum
		DynamicObjectCollection entryEntities = null;
		BigDecimal entryCurrTotal = BigDecimal.ZERO;
		if (TripReimburseInvoiceMappingType.getInvoiceBillMappingType() == invoiceBillMappingType) {
			//差旅报销单
			DynamicObjectCollection tripentries = bill.getDynamicObjectCollection("tripentry");
			// billkind "1" reads trip row 0 only, so such a bill must carry at least one trip row;
			// other kinds merge the expense rows of every trip and skip trips whose collection is
			// null.
			if ("1".equals(bill.getString("billkind"))) {
				//billkind 为 1 时只取第一个行程的费用分录
				entryEntities = tripentries.get(0).getDynamicObjectCollection("entryentity");
			} else {
				//汇总所有行程的费用分录
				DynamicObjectCollection entities = new DynamicObjectCollection();
				tripentries.forEach(item -> {
					DynamicObjectCollection collection = item.getDynamicObjectCollection("entryentity");
					if (collection != null) {
						entities.addAll(collection);
					}
				});
				entryEntities = entities;
			}
		} else if (CheckingPayInvoiceMappingType.getInvoiceBillMappingType() == invoiceBillMappingType) {
			//核销支付单没有费用分录，金额在主表
			entryCurrTotal = bill.getBigDecimal("settleamount");
		} else {
			entryEntities = bill.getDynamicObjectCollection(invoiceBillMappingType.expenseEntityKey);
		}

		if (entryEntities != null && !entryEntities.isEmpty()) {
			// Only rows flagged isovercheck count toward the approved total. For the checking-pay
			// type entryEntities stays null, so the settleamount read earlier is kept; an empty
			// expense collection leaves the total at zero.
			entryCurrTotal = entryEntities.stream().filter(item -> item.getBoolean("isovercheck"))
					.map(item -> item.getBigDecimal(expAmountKey)).filter(Objects::nonNull)
					.reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
		}

		log.info("单据编号：" + bill.getString("billno") + "， 费用"+invoiceBillMappingType.curApproveAmountKey+"核定金额本位币报销总和： " +
				entryCurrTotal + "， 发票本位币金额总和：" + currTotalAmount);
		BigDecimal differAmount = entryCurrTotal.subtract(currTotalAmount);
		DynamicObject currency = bill.getDynamicObject("currency");
		BigDecimal diff = ErStdConfig.getSafeAccentryDiffRange();
		// Only an excess of expense total over invoice total beyond the configured range is
		// reported; invoices exceeding expenses, or a gap equal to the range, add nothing.
		// Example: expenses 1000.00, invoices 990.00, range 5 gives a difference of 10.00, which
		// is formatted in the bill currency and returned.
		if (differAmount.compareTo(diff) > 0) {
			String formatStr = AmountFormatsUtil.formatMoneyByUser(
					RequestContext.get().getCurrUserId(), currency, differAmount);
			resultList.add(formatStr);
		}
		return resultList;
	}

	/**
	 * 提交/保存提交时，按税额尾差配置抹平费用税额与发票税额的差额。
	 * @param bill
	 * @param invoiceBillMappingType
	 * @param operationInfoSet
     * @return
     */
	public static List<String> checkTaxAmount(DynamicObject bill, InvoiceBillMappingType invoiceBillMappingType, Set<String> operationInfoSet) {
		List<String> resultList = Lists.newArrayList();
		// Other operations return an empty list and leave the bill untouched.
		if (!operationInfoSet.contains("submit") && !operationInfoSet.contains("saveapprove")) {
			/**
			 * 只有 submit/saveapprove 操作时才需要此校验。
			 */
			log.info("不支持的操作:" + operationInfoSet);
			return resultList;
		}

		BigDecimal stdDifference;
		try {
			stdDifference = ErStdConfig.taxDifferenceClear();
		}
		catch (Exception e) {
			log.error("获取税额差值失败", e);
			return resultList;
		}
		log.info("单据id:" + bill.getPkValue() + ",需要抹平税额尾差:" + stdDifference);
		// A configured value of zero means the tail-difference adjustment is switched off.
		if (BigDecimal.ZERO.compareTo(stdDifference) == 0) {
			return resultList;
		}

		//获取单据的税额合计、发票的税额合计
		// 单据上的：taxamount
		// 发票上的：taxamount_invoice
		Map<String, BigDecimal> itemMap = itemOfInvoice(bill, invoiceBillMappingType, Sets.newHashSet("taxamount"));
		Map<String, BigDecimal> invoiceMap = invoiceInfo(bill, invoiceBillMappingType, Sets.newHashSet("taxamount_invoice"));
		BigDecimal itemTaxAmount = itemMap.get("taxamount");
		BigDecimal invoiceTaxAmount = invoiceMap.get("taxamount_invoice");

		log.info("单据编号：" + bill.getString("billno") + "， 费用税额总和： " + itemTaxAmount + "， 发票税额总和：" + invoiceTaxAmount);

		// Only invoice tax below expense tax is adjusted. Example: expense tax 13.00 and invoice
		// tax 12.95 pass 0.05 to clearDifference; the reverse case returns an empty list.
		if (invoiceTaxAmount.compareTo(itemTaxAmount) < 0) {
			BigDecimal difference = itemTaxAmount.subtract(invoiceTaxAmount);
			//取出发票对应的分录行
			Set<Long> itemIds = Sets.newHashSet();
			// Unlike itemOfInvoice, only the mapping selected by the automapinvoice value is used
			// to collect expense row ids here.
			boolean autoInvoice = false;
			if (bill.containsProperty("automapinvoice")) {
				autoInvoice = bill.getBoolean("automapinvoice");
			}
			if (autoInvoice) {
				Map<Long, Set<Long>> invoiceItemMap = InvoiceUtils2.autoMapInvoiceMappingInfoCache(bill, "autoMapInvoiceMappingInfoCache");
				itemIds.addAll(invoiceItemMap.keySet());
			}
			else {
				Map<Long, Set<Long>> invoiceAndItemMap = InvoiceUtils2.nonAutoMapInvoiceMappingInfoCache(bill, "nonAutoMapInvoiceMappingInfoCache");
				itemIds.addAll(invoiceAndItemMap.keySet());
			}

			//当前配置范围内的差值抹平
			//修改差值
			String fmt = ResManager.loadKDString("单据编号：%1$s， 费用税额总和 - 发票税额总和 = %2$s", "InvoiceUtils_15", "fi-er-business");
			log.info(String.format("单据编号：%s， 费用税额总和 - 发票税额总和 = %s", bill.getString("billno"), difference));
			resultList.add(String.format(fmt, bill.getString("billno"), difference));
			clearDifference(bill, difference, itemIds, invoiceBillMappingType);
		}
		return resultList;
	}

	/**
	 * 差额检查
	 *
	 * @param bill
	 * @param type
	 */

	@SdkDeprecated
	public static List<String> checkTaxAmount(DynamicObject bill, BillEntityType type) {
		List<String> resultList = Lists.newArrayList();
		BigDecimal stdDifference = BigDecimal.ZERO;
		try {
			stdDifference = ErStdConfig.taxDifferenceClear();
		}
		catch (Exception e) {
			log.error("获取税额差值失败", e);
			return resultList;
		}
		log.info("单据id:" + bill.getPkValue() + ",尾差:" + stdDifference);
		if (BigDecimal.ZERO.compareTo(stdDifference) == 0) {
			return resultList;
		}
		//获取单据的税额合计、发票的税额合计
		Map<String, BigDecimal> itemMap = itemOfInvoice(bill, type, Sets.newHashSet("taxamount"));
		Map<String, BigDecimal> invoiceMap = invoiceInfo(bill, type, Sets.newHashSet("taxamount_invoice"));
		BigDecimal itemTaxAmout = itemMap.get("taxamount");
		BigDecimal invoiceTaxAmout = invoiceMap.get("taxamount_invoice");
		log.info("单据编号：" + bill.getString("billno") + "， 费用税额总和： " + itemTaxAmout + "， 发票税额总和：" + invoiceTaxAmout);
		if (invoiceTaxAmout.compareTo(itemTaxAmout) < 0) {
			BigDecimal difference = itemTaxAmout.subtract(invoiceTaxAmout);
			//取出发票对应的分录行
			Set<Long> itemIds = Sets.newHashSet();
			boolean autoInvoice = false;
			if (bill.containsProperty("automapinvoice")) {
				autoInvoice = bill.getBoolean("automapinvoice");
			}
			if (autoInvoice) {
				Map<Long, Set<Long>> invoiceItemMap = autoMapInvoiceMappingInfo(bill);
				itemIds.addAll(invoiceItemMap.keySet());
			}
			else {
				Map<Long, Set<Long>> invoiceAndItemMap = nonAutoMapInvoiceMappingInfo(bill);
				itemIds.addAll(invoiceAndItemMap.keySet());
			}
			//当前配置范围内的差值抹平
			//修改差值
			String fmt = ResManager.loadKDString("单据编号：%1$s， 费用税额总和 - 发票税额总和 = %2$s", "InvoiceUtils_15", "fi-er-business");
			log.info(String.format("单据编号：%s， 费用税额总和 - 发票税额总和 = %s", bill.getString("billno"), difference));
			resultList.add(String.format(fmt, bill.getString("billno"), difference));
			clearDiffernce(bill, difference, itemIds, type);
		}
		return resultList;
	}


	/**
	 * 差额检查
	 *
	 * @param bill
	 * @param type
	 */
	public static List<String> checkOffsetTaxAmount(DynamicObject bill, BillEntityType type) {
		List<String> resultList = Lists.newArrayList();
		// This check only reports the gap between deductible tax and invoice tax; it changes no
		// values and runs only when tax-difference validation is enabled.
		if (!ErStdConfig.isTaxDifferenceValidate()) {
			return resultList;
		}
		//获取单据的可抵扣税额合计、发票的税额合计
		Map<String, BigDecimal> itemMap = itemOfInvoice(bill, type, Sets.newHashSet("deductibletax"));
		Map<String, BigDecimal> invoiceMap = invoiceInfo(bill, type, Sets.newHashSet("taxamount_invoice"));
		BigDecimal itemOffsetTaxAmout = itemMap.get("deductibletax");
		BigDecimal invoiceOffsetTaxAmout = invoiceMap.get("taxamount_invoice");
		log.info("单据编号：" + bill.getString("billno") + "， 费用可抵扣税额总和： " + itemOffsetTaxAmout + "， 发票可抵扣税额总和：" + invoiceOffsetTaxAmout);
		if (invoiceOffsetTaxAmout.compareTo(itemOffsetTaxAmout) < 0) {
			BigDecimal difference = itemOffsetTaxAmout.subtract(invoiceOffsetTaxAmout);
			String fmt = ResManager.loadKDString("单据编号：%1$s， 费用可抵扣税额总和 - 发票可抵扣税额总和 = %2$s", "InvoiceUtils_18", "fi-er-business");
			log.info(String.format("单据编号：%s， 费用可抵扣税额总和 - 发票可抵扣税额总和 = %s", bill.getString("billno"), difference));
			resultList.add(String.format(fmt, bill.getString("billno"), difference));
		}
		return resultList;
	}


	@Deprecated
	public static Map<String, BigDecimal> itemOfInvoice(DynamicObject dataEntity, BillEntityType type, Set<String> keys) {
		Map<Long, Set<Long>> invoiceItemMap = new HashMap<>();
		Map<Long, Set<Long>> invoiceAndItemMap = new HashMap<>();
		if (dataEntity.containsProperty("automapinvoice")) {
			invoiceItemMap = autoMapInvoiceMappingInfo(dataEntity);
			invoiceAndItemMap = nonAutoMapInvoiceMappingInfo(dataEntity);
		}
		else {
			invoiceAndItemMap = nonAutoMapInvoiceMappingInfo(dataEntity);
		}
		Set<Long> itemIds = Sets.newHashSet();
		itemIds.addAll(invoiceItemMap.keySet());
		itemIds.addAll(invoiceAndItemMap.keySet());
		Map<String, BigDecimal> itemMap = getItemValue(dataEntity, itemIds, type, keys);
		return itemMap;
	}

	/**
	 * 获取费用汇总行指定的金额
	 * @param dataEntity
	 * @param type
	 * @param keys
	 * @return
     */
	public static Map<String, BigDecimal> itemOfInvoice(DynamicObject dataEntity, InvoiceBillMappingType type, Set<String> keys) {
		Map<Long, Set<Long>> invoiceItemMap = new HashMap<>();
		Map<Long, Set<Long>> invoiceAndItemMap;
		if (dataEntity.containsProperty("automapinvoice")) {
			invoiceItemMap = InvoiceUtils2.autoMapInvoiceMappingInfoCache(dataEntity, "autoMapInvoiceMappingInfo");
			invoiceAndItemMap = InvoiceUtils2.nonAutoMapInvoiceMappingInfoCache(dataEntity, "nonAutoMapInvoiceMappingInfo");
		}
		else {
			invoiceAndItemMap = InvoiceUtils2.nonAutoMapInvoiceMappingInfoCache(dataEntity, "nonAutoMapInvoiceMappingInfo");
		}

		Set<Long> itemIds = Sets.newHashSet();
		itemIds.addAll(invoiceItemMap.keySet());
		itemIds.addAll(invoiceAndItemMap.keySet());
		Map<String, BigDecimal> itemMap = getItemValue(dataEntity, itemIds, type, keys);
		return itemMap;
	}

	@Deprecated
	public static Map<String, BigDecimal> itemOfInvoice(IDataModel model, BillEntityType type, Set<String> keys) {
		Map<Long, Set<Long>> invoiceItemMap = new HashMap<>();
		Map<Long, Set<Long>> invoiceAndItemMap = new HashMap<>();
		if (model.getProperty("automapinvoice") != null) {
			invoiceItemMap = autoMapInvoiceMappingInfo(model);
			invoiceAndItemMap = nonAutoMapInvoiceMappingInfo(model);
		}
		else {
			invoiceAndItemMap = nonAutoMapInvoiceMappingInfo(model);
		}
		Set<Long> itemIds = Sets.newHashSet();
		itemIds.addAll(invoiceItemMap.keySet());
		itemIds.addAll(invoiceAndItemMap.keySet());
		Map<String, BigDecimal> itemMap = getItemValue(model, itemIds, type, keys);
		return itemMap;
	}

	/**
	 * Map values are the invoice entry ids linked to each expense row; all of them are flattened
	 * into one set, so an invoice shared by several rows is summed once.
	 */
	public static Map<String, BigDecimal> invoiceInfo(DynamicObject dataEntity, InvoiceBillMappingType type, Set<String> keys) {
		Map<Long, Set<Long>> invoiceItemMap = new HashMap<>();
		Map<Long, Set<Long>> invoiceAndItemMap;
		if (dataEntity.containsProperty("automapinvoice")) {
			invoiceItemMap = InvoiceUtils2.autoMapInvoiceMappingInfoCache(dataEntity, "autoMapInvoiceMappingInfoCache");
			invoiceAndItemMap = InvoiceUtils2.nonAutoMapInvoiceMappingInfoCache(dataEntity, "nonAutoMapInvoiceMappingInfoCache");
		}
		else {
			invoiceAndItemMap = InvoiceUtils2.nonAutoMapInvoiceMappingInfoCache(dataEntity, "nonAutoMapInvoiceMappingInfoCache");
		}
		Set<Long> invoiceItemEntryIds = Sets.newHashSet();
		invoiceItemMap.values().forEach(invoice -> {
			invoiceItemEntryIds.addAll(invoice);
		});
		invoiceAndItemMap.values().forEach(invoice -> {
			invoiceItemEntryIds.addAll(invoice);
		});
		Map<String, BigDecimal> invoiceMap = getInvoiceValue(dataEntity, invoiceItemEntryIds, keys);
		return invoiceMap;
	}

	public static Map<String,BigDecimal> invoiceInfo( DynamicObject dataEntity , BillEntityType type , Set<String> keys){
		Map<Long,Set<Long>> invoiceItemMap = new HashMap<>();
		Map<Long,Set<Long>> invoiceAndItemMap = new HashMap<>();
		if( dataEntity.containsProperty("automapinvoice")){
			invoiceItemMap = autoMapInvoiceMappingInfo(dataEntity);
			invoiceAndItemMap = nonAutoMapInvoiceMappingInfo(dataEntity);
		}
		else {
			invoiceAndItemMap = nonAutoMapInvoiceMappingInfo(dataEntity);
		}
		Set<Long> invoiceItemEntryIds = Sets.newHashSet();
		invoiceItemMap.values().forEach(invoice -> {
			invoiceItemEntryIds.addAll(invoice );
		});
		invoiceAndItemMap.values().forEach(invoice -> {
			invoiceItemEntryIds.addAll(invoice);
		});
		Map<String,BigDecimal> invoiceMap = getInvoiceValue(dataEntity,invoiceItemEntryIds,keys);
		return invoiceMap;
	}

	@Deprecated
	public static Map<String,BigDecimal> invoiceInfo( IDataModel model , BillEntityType type , Set<String> keys){
		boolean autoInvoice = false;
		Map<Long,Set<Long>> invoiceItemMap;
		if( model.getProperty("automapinvoice") != null){
			autoInvoice = (Boolean)model.getValue("automapinvoice");
		}
		if( autoInvoice){
			invoiceItemMap = autoMapInvoiceMappingInfo(model);
		}
		else {
			invoiceItemMap = nonAutoMapInvoiceMappingInfo(model);
		}
		Set<Long> invoiceItemEntryIds = Sets.newHashSet();
		invoiceItemMap.values().forEach(invoice -> {
			invoiceItemEntryIds.addAll(invoice);
		});
		Map<String,BigDecimal> invoiceMap = getInvoiceValue(model,invoiceItemEntryIds,keys);
		return invoiceMap;
	}

	/**
	 * 获取费用行对应发票集合
	 * @param bill
	 * @param expenseId 费用行分录id
	 * @return
	 */
	public static Set<Long> mapInvoiceSet(DynamicObject bill, Long expenseId){
		Set<Long> invoiceSet = Sets.newHashSet();
		boolean autoInvoice = false;
		if (bill.containsProperty("automapinvoice")) {
			autoInvoice = bill.getBoolean("automapinvoice");
		}
		if (autoInvoice) {
			Set<Long> autoInvoiceSet = autoMapInvoiceMappingInfo(bill).get(expenseId);
			if(autoInvoiceSet != null){
				invoiceSet.addAll(autoInvoiceSet);
			}
		}
		else {
			Set<Long> nonAutoInvoiceSet = nonAutoMapInvoiceMappingInfo(bill).get(expenseId);
			if(nonAutoInvoiceSet != null){
				invoiceSet.addAll(nonAutoInvoiceSet);
			}
		}
		return invoiceSet;
	}

	/**
	 * 获取费用行对应发票ID集合(使用DataModelCache，DM模式下可用)
	 * @param dataModel DataModel
	 * @param expenseId 费用行ID
	 * @return
	 */
	public static Set<Long> mapInvoiceSetCache(IDataModel dataModel, Long expenseId){
		Set<Long> invoiceSet = Sets.newHashSet();
		boolean autoInvoice = false;
		if (dataModel.getProperty("automapinvoice") != null) {
			autoInvoice = (Boolean) dataModel.getValue("automapinvoice");
		}
		if (autoInvoice) {
			Set<Long> autoInvoiceSet = InvoiceUtils2.autoMapInvoiceMappingInfoCache(dataModel, "autoMapInvoiceMappingInfo").get(expenseId);
			if(autoInvoiceSet != null){
				invoiceSet.addAll(autoInvoiceSet);
			}
		}
		else {
			Set<Long> nonAutoInvoiceSet = InvoiceUtils2.nonAutoMapInvoiceMappingInfoCache(dataModel, "nonAutoMapInvoiceMappingInfo").get(expenseId);
			if(nonAutoInvoiceSet != null){
				invoiceSet.addAll(nonAutoInvoiceSet);
			}
		}
		return invoiceSet;
	}

}
