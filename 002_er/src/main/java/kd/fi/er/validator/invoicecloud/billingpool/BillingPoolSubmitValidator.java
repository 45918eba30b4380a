/*
 * Checks billing-pool records on submit. For each record it first requires detail rows when the
 * total amount is missing or zero. For invoice-flagged pool types it then requires an invoice
 * type, and an invoice number and a date unless the type's number is exempted by configuration.
 * After this pass, checkDup runs over all records: the nested helper builds each record's
 * dimension field list, a string key and a database filter, and records sharing a key, within the
 * batch or among stored matches, are reported as duplicates. Errors attach to each record through
 * addErrorMessage.
 */
package kd.fi.er.validator.invoicecloud.billingpool;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.billingpool.model.BillingPoolConfigModel;
import kd.fi.er.business.billingpool.util.BillingPoolConfigUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;

/**
 * 账单池提交校验器
 */
public class BillingPoolSubmitValidator extends AbstractValidator {

	private static final Log logger = LogFactory.getLog(BillingPoolSubmitValidator.class);
	private static final String TOTAL_AMOUNT = "totalamount";

	@Override
	public void validate() {
		ExtendedDataEntity[] billEntitys = this.getDataEntities();
		// 不添加单据号
		this.setAddBillNoForContent(false);
		for (int i = 0; i < billEntitys.length; i++) {
			ExtendedDataEntity billEntity = billEntitys[i];
			DynamicObject srcBill = billEntity.getDataEntity();
			BigDecimal total = srcBill.getBigDecimal(TOTAL_AMOUNT);
			// A missing or zero total is an error only when the detail collection is also empty; a
			// bill with detail rows and a zero total passes this check.
			if (null == total || BigDecimal.ZERO.compareTo(srcBill.getBigDecimal(TOTAL_AMOUNT)) == 0) {
				if (CollectionUtils.isEmpty(srcBill.getDynamicObjectCollection("entryentity"))) {
					addErrorMessage(billEntity,
							ResManager.loadKDString("请至少填写一行账单明细。",
									"BillingPoolGenericValidator_0", "fi-er-formplugin"));
				}
			}

			DynamicObject billpooltype = srcBill.getDynamicObject("billpooltype");

			// The invoice field checks apply only when the pool type is flagged as an invoice
			// type; other bills skip them.
			if (billpooltype != null && billpooltype.getBoolean("isinvoice")) {
				// 根据发票种类，是否必填 发票号码、发票/账单日期
				String strConfig = ErStdConfig.get("billingpool.mustinput.config");

				//增加默认值
				JSONObject config = new JSONObject();
				// Configured JSON replaces both defaults at once, so a config holding only one key
				// leaves the other list with no exemptions.
				if (StringUtils.isNotBlank(strConfig)) {
					config = JSONObject.parseObject(strConfig);
				} else {
					config.put("noInvoiceNo", "31,24,11");
					config.put("noInvoiceDate", "24,11,14");
				}

				String noInvoiceNo = config.getString("noInvoiceNo");
				String noInvoiceDate = config.getString("noInvoiceDate");

				// defaultString turns a missing key into "", whose split gives a one-element list
				// holding "", so no non-empty type number is exempt and the field becomes
				// required.
				List<String> noInvoiceNos = Arrays.asList(StringUtils.defaultString(noInvoiceNo).split(","));
				List<String> noInvoiceDates = Arrays.asList(StringUtils.defaultString(noInvoiceDate).split(","));

				String invoiceNo = srcBill.getString("invoiceno");
				Date invoiceDate = srcBill.getDate("invoicedate");

				DynamicObject invoiceType = srcBill.getDynamicObject("invoicetype");

				// Without an invoice type the exemption lists cannot be consulted, so the bill
				// gets one error and skips the number and date checks.
				if (null == invoiceType) {
					String tip = ResManager.loadKDString("账单池过滤条件中，“发票类型”必填。", "BillingPoolSubmitValidator_9", "fi-er-opplugin");
					this.addErrorMessage(billEntity, tip);
					continue;
				}

				String typeNum = invoiceType.getString("number");

				String billNo = billEntity.getBillNo();

				boolean isPass = true;

				// Type numbers are compared as strings against the exemption list; with the
				// defaults, a type numbered "31" skips the invoice-number check but not the date
				// check, since "31" is absent from the date list.
				if (!noInvoiceNos.contains(typeNum)) {
					// A lone "-" is treated the same as an empty invoice number.
					if (StringUtils.isBlank(invoiceNo) || "-".equals(invoiceNo)) {
						String tip = ResManager.loadKDString("账单（%1$s）的发票类型为%2$s，“发票号码”必填。", "BillingPoolSubmitValidator_0", "fi-er-opplugin");
						this.addErrorMessage(billEntity, String.format(tip, billNo, invoiceType.getString("name")));
						isPass = false;
					}
				}
				if (!noInvoiceDates.contains(typeNum)) {
					if (null == invoiceDate) {
						String tip = ResManager.loadKDString("账单（%1$s）发票类型为%2$s，“发票/账单日期”必填。", "BillingPoolSubmitValidator_1", "fi-er-opplugin");
						this.addErrorMessage(billEntity, String.format(tip, billNo, invoiceType.getString("name")));
						isPass = false;
					}
				}
				if (!isPass) {
					continue;
				}
			}
		}
		// 校验重复，规则：开启账单列表重复校验设置，账单池不能提交已存在账单的重复数据
		checkDup(billEntitys);
	}


	/**
	 * Groups bills by dimension key in a multimap of (bill number, invoice number) pairs: each
	 * eligible submitted bill adds itself, then every stored record matching a submitted bill on
	 * all its dimensions is added under that bill's key. Example: submitted B1 with key K, stored
	 * records B1 and B7 match, the list is [B1, B1, B7], self-removal leaves {B7}, so B1 is
	 * reported against B7.
	 */
	private void checkDup(ExtendedDataEntity[] billEntitys) {
		ArrayListMultimap<Object, ImmutablePair<String, String>> multimap = ArrayListMultimap.create();
		List<QFilter[]> qFilters = Lists.newArrayListWithExpectedSize(billEntitys.length);
		Map<ExtendedDataEntity, UniQueDimensionMonster> validatorMap = Maps.newHashMapWithExpectedSize(billEntitys.length);
		for (ExtendedDataEntity billEntity : billEntitys) {
			boolean uniqueCon = false;
			DynamicObject costCompany = billEntity.getDataEntity().getDynamicObject("costcompany");
			if (null != costCompany) {
				Long pk = ErCommonUtils.getPk(costCompany);
				List<BillingPoolConfigModel> billingPoolConfigModels = BillingPoolConfigUtils.queryPoolConfigs(pk);
				if (!billingPoolConfigModels.isEmpty()) {
					// Only the first pool configuration returned for the cost company decides
					// whether uniqueness is enforced; a bill with no cost company or no
					// configuration is never checked.
					uniqueCon = billingPoolConfigModels.get(0).isUniqueCon();
				}
			}
			if (!uniqueCon) { continue; }
			//发票类型未设置唯一性条件时跳过
			DynamicObject invoicetype = billEntity.getDataEntity().getDynamicObject("invoicetype");
			// A null invoice type does not skip here; non-invoice pool types then fall back to the
			// fixed dimensions inside the helper.
			if(invoicetype!=null){
				String uniquecondition = invoicetype.getString("uniquecondition");
				if(StringUtils.isBlank(uniquecondition)){
					continue;
				}
			}

			UniQueDimensionMonster uniQueDimension = new UniQueDimensionMonster(billEntity.getDataEntity());
			// A null key means the helper found no pool type, or an invoice pool without an
			// invoice type or condition, so the bill is left out of every later step.
			if (uniQueDimension.getDimensionValue() == null) {
				continue;
			}
			multimap.put(uniQueDimension.getDimensionValue(), genVal(billEntity.getDataEntity()));
			qFilters.add(uniQueDimension.getDBFilter());
			validatorMap.put(billEntity, uniQueDimension);
		}

		Object[] existFromDB = getExistBillingFromDB(qFilters);
		// Each loaded record is matched against every eligible submitted bill, not only the one
		// whose filter found it, so one stored record can be counted under several keys.
		for (Object existBilling : existFromDB) {
			DynamicObject billEntity = (DynamicObject) existBilling;
			Set<Map.Entry<ExtendedDataEntity, UniQueDimensionMonster>> entries = validatorMap.entrySet();
			for (Map.Entry<ExtendedDataEntity, UniQueDimensionMonster> entry : entries) {
				String[] uniqueDimension = entry.getValue().getUniqueDimension();
				if (matchingDimension(uniqueDimension, billEntity, entry.getKey())) {
					multimap.put(entry.getValue().getDimensionValue(), genVal(billEntity));
				}
			}
		}

		Set<Map.Entry<ExtendedDataEntity, UniQueDimensionMonster>> entries = validatorMap.entrySet();
		for (Map.Entry<ExtendedDataEntity, UniQueDimensionMonster> entry : entries) {
			String dimensionValue = entry.getValue().getDimensionValue();
			List<ImmutablePair<String, String>> dupBillNos = multimap.get(dimensionValue);
			// A size above one is not enough alone, because the only other entry may be the bill's
			// own stored copy; removeSelf settles that.
			if (dupBillNos.size() > 1) {
				Set<ImmutablePair<String, String>> dupBillSet = removeSelf(dupBillNos, genVal(entry.getKey().getDataEntity()));
				if (!dupBillSet.isEmpty()) {
					boolean isExpenseSync = entry.getKey().getDataEntity().getBoolean("isexpensesync");
					String bills = dupBillSet.stream().map(ImmutablePair::getLeft).collect(Collectors.joining(","));
					// Synchronized expense bills get a message naming the distinct invoice numbers
					// and pointing to import from the pool; others get a suspected-duplicate
					// message listing bill numbers.
					if (isExpenseSync) {
						String invoiceNos = dupBillSet.stream().map(ImmutablePair::getRight).distinct().collect(Collectors.joining(","));
						String tip = ResManager.loadKDString("发票（%1$s）已生成账单（%2$s），请从账单池导入。",
								"BillingPoolSubmitValidator_10", "fi-er-opplugin");
						tip = String.format(tip, invoiceNos, bills);
						this.addErrorMessage(entry.getKey(), tip + "\r\n");
					} else {
						String tip = ResManager.loadKDString("发票或消费账单疑似已生成账单（%s）。",
								"BillingPoolBaseValidator_checkDup", "fi-er-opplugin");
						this.addErrorMessage(entry.getKey(), String.format(tip, bills) + "\r\n");
					}
				}
			}
		}
	}


	private ImmutablePair<String, String> genVal(DynamicObject bill) {
		String billno = bill.getString("billno");
		String invoiceno = bill.getString("invoiceno");
		return ImmutablePair.of(billno, invoiceno);
	}

	/**
	 * Every dimension must match for a stored record to count; the first mismatch returns false.
	 */
	private boolean matchingDimension(String[] uniqueDimension, DynamicObject matchEntityFromDB, ExtendedDataEntity srcEntity) {
		DynamicObject srcDataEntity = srcEntity.getDataEntity();
		for (String dimension : uniqueDimension) {
			if (!equals(dimension, srcDataEntity, matchEntityFromDB)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * A dimension absent from either entity type is a mismatch, while a null or blank value on the
	 * submitted bill matches any stored value, so empty dimensions do not narrow the match;
	 * references compare by primary key, other values with equals.
	 */
	private boolean equals(String dimension, DynamicObject srcDataEntity, DynamicObject matchEntityFromDB) {
		DynamicProperty srcProp = srcDataEntity.getDynamicObjectType().getProperty(dimension);
		DynamicProperty matchProp = matchEntityFromDB.getDynamicObjectType().getProperty(dimension);
		if (srcProp != null && matchProp != null) {
			Object srcValue = srcProp.getValueFast(srcDataEntity);
			Object matchValue = matchProp.getValueFast(matchEntityFromDB);
			if (srcValue == null || StringUtils.isBlank(srcValue.toString())) {
				return true;
			}
			if (srcValue instanceof DynamicObject && matchValue instanceof DynamicObject) {
				return ((DynamicObject) srcValue).getPkValue().equals(((DynamicObject) matchValue).getPkValue());
			}
			return srcValue.equals(matchValue);
		}
		return false;
	}

	/**
	 * Pairs are dropped by bill number only, so a stored copy of the same bill is removed even if
	 * its invoice number differs; the set also collapses identical pairs.
	 */
	private Set<ImmutablePair<String, String>> removeSelf(List<ImmutablePair<String, String>> dupBillNos, ImmutablePair<String, String> billNo) {
		Set<ImmutablePair<String, String>> dupBills = Sets.newHashSetWithExpectedSize(8);
		for (ImmutablePair<String, String> dupBillNo : dupBillNos) {
			if (!dupBillNo.left.equals(billNo.left)) {
				dupBills.add(dupBillNo);
			}
		}
		return dupBills;
	}

	/**
	 * Each filter array runs its own primary-key query on er_billingpool, and all collected keys
	 * are loaded in one call using the entity type of the first submitted record.
	 */
	private Object[] getExistBillingFromDB(List<QFilter[]> qFilters) {
		List<Object> pks = Lists.newArrayListWithExpectedSize(qFilters.size());
		for (QFilter[] qfilter : qFilters) {
			pks.addAll(getPkByFilter(qfilter));
		}
		if (!pks.isEmpty()) {
			return BusinessDataServiceHelper.load(pks.toArray(), getDataEntities()[0].getDataEntity().getDataEntityType());
		}
		return new Object[0];
	}

	private List<Object> getPkByFilter(QFilter[] qfilter) {
		// A null filter comes from a helper whose constructor set nothing; it contributes no keys.
		if (qfilter == null) {
			return Collections.EMPTY_LIST;
		}
		return QueryServiceHelper.queryPrimaryKeys("getBillingPkByFilter", "er_billingpool", qfilter, "id", 100);
	}


	/**
	 * Holds one record's dimension field names, the string key built from their values and the
	 * database filter; all three stay null unless the constructor finds a pool type and, for
	 * invoice types, an invoice type with a non-blank unique condition.
	 */
	private static class UniQueDimensionMonster {
		private String[] uniqueDimension;
		private String dimensionValue;
		private QFilter[] DBFilter;

		private static final String FIXED_QUECONDITION = "costcompany,sellerorg,invoiceno";

		private UniQueDimensionMonster(DynamicObject billingPool) {
			DynamicObject billpooltype = billingPool.getDynamicObject("billpooltype");
			if (billpooltype != null) {
				// Invoice pool types take dimensions from the invoice type's comma-separated
				// unique condition and filter on invoice type; other pool types use the fixed cost
				// company, seller and invoice number dimensions and filter on pool type.
				if (billpooltype.getBoolean("isinvoice")) {
					DynamicObject invoicetype = billingPool.getDynamicObject("invoicetype");
					if (invoicetype != null) {
						String uniquecondition = invoicetype.getString("uniquecondition");
						if (StringUtils.isNotBlank(uniquecondition)) {
							this.uniqueDimension = uniquecondition.split(",");
							this.dimensionValue = getDimensionValue(billingPool, invoicetype, this.uniqueDimension);
							this.DBFilter = getDBFilter(billingPool, invoicetype, this.uniqueDimension, true);
						}
					}
				} else {
					this.uniqueDimension = FIXED_QUECONDITION.split(",");
					this.dimensionValue = getDimensionValue(billingPool, billpooltype, this.uniqueDimension);
					this.DBFilter = getDBFilter(billingPool, billpooltype, this.uniqueDimension, false);
				}
			}
		}

		private QFilter[] getDBFilter(DynamicObject dataEntity, DynamicObject type, String[] uniqueDimension, boolean isInvoice) {
			//增加固定条件：一年内创建，可提高性能
			QFilter[] qfilter = new QFilter[uniqueDimension.length + 3];
			int rowIndex = 0;
			if (isInvoice) {
				qfilter[rowIndex++] = new QFilter("invoicetype", "=", type.getPkValue());
			} else {
				qfilter[rowIndex++] = new QFilter("billpooltype", "=", type.getPkValue());
			}


			qfilter[rowIndex++] = new QFilter("billcreatetime", "<=", LocalDateTime.now());
			// Limits the search to records created from the same date one year ago up to now.
			qfilter[rowIndex++] = new QFilter("billcreatetime", ">=", LocalDate.now().minusYears(1));

			DynamicObjectType dynamicObjectType = dataEntity.getDynamicObjectType();
			for (String dimension : uniqueDimension) {
				DynamicProperty property = dynamicObjectType.getProperty(dimension);
				if (property != null) {
					Object valueFast = property.getValueFast(dataEntity);
					if (valueFast != null) {
						// toObj reduces reference values to their primary key so the filter
						// compares stored ids.
						qfilter[rowIndex++] = new QFilter(dimension, "=", toObj(valueFast));
					}
				}
			}
			return qfilter;
		}

		private Object toObj(Object obj) {
			if (obj instanceof DynamicObject) {
				return ((DynamicObject) obj).getPkValue();
			}
			return obj;
		}

		private String getDimensionValue(DynamicObject dataEntity, DynamicObject type, String[] uniqueDimension) {
			DynamicObjectType dynamicObjectType = dataEntity.getDynamicObjectType();
			// Values are packed from the front, skipping dimensions the entity lacks, so unused
			// trailing slots stay null.
			Object[] values = new Object[uniqueDimension.length];
			int index = 0;
			for (String dimension : uniqueDimension) {
				DynamicProperty property = dynamicObjectType.getProperty(dimension);
				if (property != null) {
					Object valueFast = property.getValueFast(dataEntity);
					values[index++] = valueFast;
				}
			}
			return toString(type, values);
		}

		/**
		 * The key starts with the type's primary key and ends each value with a comma; type pk 3,
		 * cost company pk 7, seller pk 9 and invoice number "N1" give "3,7,9,N1,", and null values
		 * append as the text "null".
		 */
		private String toString(DynamicObject invoicetype, Object[] values) {
			StringBuilder sb = new StringBuilder(invoicetype.getPkValue().toString());
			sb.append(",");
			for (Object obj : values) {
				sb.append(toString(obj)).append(",");
			}
			return sb.toString();
		}

		private Object toString(Object obj) {
			if (obj instanceof DynamicObject) {
				return ((DynamicObject) obj).getPkValue();
			}
			if (obj == null) {
				return null;
			}
			return obj.toString();
		}


		public String getDimensionValue() {
			return dimensionValue;
		}


		public QFilter[] getDBFilter() {
			return DBFilter;
		}

		public String[] getUniqueDimension() {
			return uniqueDimension;
		}
	}

}
