/*
 * Assigns an expense item or trip item to each invoice line in the invoice context by scoring
 * configured mapping rows against fields of the bill and of the invoice. process loads the mapping
 * rows available to the bill's organization and narrows their item ids by masterid to those the
 * bill type or organization may use. It turns each surviving row into a RelationBO, and
 * factorMapItem then scores every RelationBO against each invoice line, with mapping choosing one
 * winner. The constructor must run first, because initFactor fills the extended factor lists that
 * getFactorAndPriority and getSelectFields read. The id maps filled by the two filters are read by
 * rowExchangeBO, and mapItemCache lets invoice lines with repeated factor values reuse one result.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.er.business.amount.control.feestandard.FeeStandardHelper;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.expenserange.MappingItemUtils;
import kd.fi.er.business.pool.reim.util.ReimBotpUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;
import kd.fi.er.common.model.invoice.bo.RelationBO;
import kd.fi.er.common.model.invoice.merge.ItemEnum;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

/**
 * 生成报销单、差旅申请单 费用项目、差旅行程 映射
 */
public class MappingItemWithOrgInvoiceServiceImp extends MappingItemServiceI {

	private static final Log log = LogFactory.getLog(MappingItemWithOrgInvoiceServiceImp.class);

	/**
	 * billType decides which item field, organization field, item enum and relation entity are
	 * used. dataEntity is the bill whose fields supply the bill factors.
	 */
	private BillType billType;
	private DynamicObject dataEntity;

	/**
	 * Filled by filterOrgUse: each key is an expense item id from a mapping row, and each value is
	 * an allowed item id with the same masterid. tripItemIdMap plays the same role for trip items
	 * and is filled by tripFilter.
	 */
	private Map<Object, Object> expIdMap = new HashMap<>();
	private HashMap<Object, Object> tripItemIdMap = new HashMap<>();

	/**
	 * Each standard bill factor name is "bill_" plus a field of the bill. billFactors strips that
	 * prefix to read the field, so "bill_applier" reads "applier".
	 */
	private List<String> standardBillFactors = Lists.newArrayList("bill_org", "bill_applier", "bill_description",
			"bill_bizitem", "bill_projecttype", "bill_reimbursetype");

	/** 固定的发票映射因素 */
	private List<String> standardInvoiceFactors = Lists.newArrayList("inv_invoicetypef7", "inv_ratetype");

	/** 固定的发票明细映射因素 */
	private List<String> standardOtherInvoiceFactors = Lists.newArrayList("inv_ext_goodnames", "inv_ext_buyerorgname",
			"inv_ext_startcity", "inv_ext_destcity");

	/** 单据因素 */
	private List<String> billFactors;
	/** 发票因素 */
	private List<String> invoiceFactors;
	/** 发票明细因素 */
	private List<String> otherInvoiceFactors;

	// 控制台的时候，节约资源。可以先获取到map.key---bo类的方法名称. value----bo类的方法对象.
	// 在通过method.invoke,反射调用方法.避免多次循环InvoiceEntryBO拼接对应的方法名称.
	private Map<String, Method> getHeadMethodMap = Arrays.stream(InvoiceEntryBO.class.getDeclaredMethods()).filter(m -> {
		// Keys are lower-cased names of declared methods containing "get", so
		// getInvoiceFactorValue can look up "get" plus a lower-cased field name. Collectors.toMap
		// throws if two such methods lower-case to the same name.
		return m.getName().contains("get");
	}).collect(Collectors.toMap(m -> {
		return m.getName().toLowerCase();
	}, m -> m));

	/**
	 * This map is consulted before getHeadMethodMap, so an invoice-line getter wins over an
	 * invoice-header getter with the same lower-cased name.
	 */
	private Map<String, Method> getItemMethodMap = Arrays.stream(InvoiceItemEntryBO.class.getDeclaredMethods())
			.filter(m -> {
				return m.getName().contains("get");
			}).collect(Collectors.toMap(m -> {
				return m.getName().toLowerCase();
			}, m -> m));

	// 映射配置由于发票明细会有大量重复的数据；不使用发票id，
	// 以发票因素和发票明细因素的值作为缓存key.
	private Map<String, Long> mapItemCache = Maps.newHashMapWithExpectedSize(1);

	/**
	 * Passed as the algo key to every queryDataSet call made here.
	 */
	private static final String ALGO_KEY = MappingItemWithOrgInvoiceServiceImp.class.getName();

	/**
	 * Each constant carries a type code, the item field on the mapping row, the ItemEnum stamped
	 * on mapped invoice lines, the organization field read from the bill, and the relation entity
	 * whose metadata supplies the extended factors.
	 */
	public enum BillType {
		/**
		 * 费用项目
		 */
		ExpenseItem("1", "expenseitem", ItemEnum.EXPENSE_ITEM, "costcompany", "er_rel_expense_ratetype"),
		TripItem("2", "tripitem", ItemEnum.TRIP_ITEM, "company", "er_rel_tripitem_ratetype");

		private String type;
		private String item;
		private ItemEnum itemEnum;
		private String orgClumn;
		private String entityId;

		BillType(String type, String item, ItemEnum itemEnum, String orgClumn, String entityId) {
			this.type = type;
			this.item = item;
			this.itemEnum = itemEnum;
			this.orgClumn = orgClumn;
			this.entityId = entityId;
		}

		public String getType() {
			return type;
		}

		public String getItem() {
			return item;
		}

		public ItemEnum getItemEnum() {
			return itemEnum;
		}

		public String getOrgClumn() {
			return orgClumn;
		}

		public String getEntityId() {
			return this.entityId;
		}

		/**
		 * Enum constants are shared singletons, so this changes the entity id seen by every later
		 * use of the constant, including initFactor in later instances.
		 */
		public void setEntityId(String entityId) {
			this.entityId = entityId;
		}

	}

	@SdkDeprecated
	public MappingItemWithOrgInvoiceServiceImp (InvoiceContext invoiceContext, BillType billType, DynamicObject dataEntity) {
		super(invoiceContext);
		this.billType = billType;
		this.dataEntity = dataEntity;
		// initFactor reads billType, so it must run after the fields are assigned. It must also
		// finish before process, which needs the factor lists it fills.
		initFactor();
	}

	@Override
	@SdkDeprecated
	public void process() {
		long startTime = System.currentTimeMillis();

		// Without an organization on the bill, the method returns at once and leaves every invoice
		// line's item id as it was.
		DynamicObject org = dataEntity.getDynamicObject(billType.getOrgClumn());

		if (org == null) {
			return;
		}
		// 配置了因素，直接使用因素作为优先级.
		List<String> priorityList = getFactorAndPriority();

		// 一.加载映射配置
		List<DynamicObject> mappingConfigs = loadMappingItemConfig(org);
		// A row whose item is missing adds null to the set. filterOrgUse and tripFilter then
		// remove ids from this same set in place, and the loop below keeps only the rows whose
		// item id survived.
		Set<Object> itemIds = mappingConfigs.stream().map(v -> {
			DynamicObject item = v.getDynamicObject(billType.getItem());
			return (item == null) ? null : item.getPkValue();
		}).collect(Collectors.toSet());
		// 按单据允许使用的费用项目过滤
		filterOrgUse(itemIds);
		// 差旅费用项目按照组织过滤
		tripFilter(itemIds);

		StringBuilder logSb = new StringBuilder(2048);
		// 二.数据行--->BO。转换后得到的就是进行映射时多维度匹配的依据。
		List<RelationBO> mappingItemBo = Lists.newArrayListWithExpectedSize(mappingConfigs.size());
		for (DynamicObject mappingItem : mappingConfigs) {
			DynamicObject item = mappingItem.getDynamicObject(billType.getItem());
			if (item != null && itemIds.contains(item.getPkValue())) {
				mappingItemBo.add(rowExchangeBO(mappingItem, priorityList));
			}
		}
		// 三.映射。
		try {
			// Any failure in scoring, including reflection errors from getInvoiceFactorValue, is
			// rethrown as a KDBizException with error code "0" and the original message.
			factorMapItem(mappingItemBo, priorityList, logSb);
		} catch (Exception e) {
			log.error(e);
			// 异常捕获，记录到日志的具体异常信息。
			throw new KDBizException(e.getCause(), new ErrorCode("0", e.getMessage()), e);
		}
		// When outLog is off, the log built for all invoice lines is written once here. When it is
		// on, factorMapItem writes and clears it after each line instead.
		if (logSb.length() >= 0 && !invoiceContext.getInvoiceConfig().isOutLog()) {
			log.info(logSb.toString());
		}

		log.info("映射发票信息>>>>>> 关联" + invoiceContext.getInvoiceItemEntryBOs().size() + "张发票需要"
				+ (System.currentTimeMillis() - startTime) + "ms");

	}

	/**
	 * 根据业务场景获取对应的费用项目/行程类型范围集合
	 *
	 * @return 费用项目/行程类型id集合，未限制时为空集合
	 */
	private Set inBizItemRange() {
		// Checks that the bill entity has a bizitem property before reading it, since not every
		// bill entity has one. relType "4" reads the trip expense item range and every other bill
		// reads the expense item range. An empty result means no restriction, and factorMapItem
		// applies the range only when it holds ids.
		boolean hasProperty = dataEntity.getDynamicObjectType().getProperty("bizitem") != null;
		if (hasProperty && dataEntity.getDynamicObject("bizitem") != null) {
			DynamicObject bizItem = dataEntity.getDynamicObject("bizitem");
			DynamicObject setting = FeeStandardHelper.queryBizItem(bizItem.getString("number"));
			if (setting != null) {
				String relType = getRelType();
				if ("4".equals(relType)) {
					// 是平台申请单
					DynamicObjectCollection tripExpenseItemRange = setting
							.getDynamicObjectCollection("tripexpenseitementity");
					if (!tripExpenseItemRange.isEmpty()) {
						return tripExpenseItemRange.stream().map(e -> e.get("tripexpenseitem.id"))
								.collect(Collectors.toSet());
					}
				} else {
					DynamicObjectCollection expenseItemRange = setting.getDynamicObjectCollection("entryentity");
					if (!expenseItemRange.isEmpty()) {
						return expenseItemRange.stream().map(e -> e.get("expenseitem.id")).collect(Collectors.toSet());
					}
				}
			}
		}
		return new HashSet(0);
	}

	/**
	 * 获取兜底的行程的默认值
	 *
	 * @param orgId
	 * @return 默认行程id，没有时为0
	 */
	private Long getTripDefaultItem(Long orgId) {
		// Returns the configured fallback trip item only when that id passes the organization's
		// base data filter. Expense bills, a missing configured id, or an id outside the
		// organization all give 0.
		Long defaultItem = 0L;
		if (BillType.TripItem == billType) {
			QFilter qf = BaseDataServiceHelper.getBaseDataFilter("er_tripexpenseitem", orgId);
			Long defaultId = ErStdConfig.getInvoiceCloudOtherCharges(billType.getItemEnum());
			if (defaultId != null) {
				qf.and(new QFilter("id", "=", defaultId));
				DynamicObject defaultItemObj = BusinessDataServiceHelper
						.loadSingleFromCache("er_tripexpenseitem", new QFilter[] { qf });
				if (defaultItemObj != null) {
					defaultItem = defaultId;
				}
			}
		}
		return defaultItem;
	}

	/**
	 * 对两个对象值进行比较,如果无法比较,默认返回false.
	 *
	 * @param invoiceInfo    作为比较的对象一.
	 * @param relationFactor 作为比较的对象二.
	 * @param key            因素名称
	 * @return 比较的结果.true表示相同.false表示不相同
	 */
	private boolean mapFactors(Object invoiceInfo, Object relationFactor, String key) {

		// The type of the mapping-side value chooses the rule. A blank string never matches, even
		// against a blank invoice value. "bill_description" matches by containment, so the setting
		// "taxi" hits the bill description "taxi to airport". Other strings must be equal.
		// BigDecimals compare by value, so 1.0 matches 1.00, and a null setting of any other type
		// never matches.
		if (relationFactor instanceof String) {
			// 是否为空的处理
			if (StringUtils.isBlank((String) relationFactor)) {
				return false;
			}
			// 描述，包含匹配
			if (StringUtils.equals("bill_description", key)) {
				return StringUtils.contains((String) invoiceInfo, (String) relationFactor);
			} else {
				return Objects.equals(invoiceInfo, relationFactor);
			}
		} else if (relationFactor instanceof DynamicObject) {
			// 税率类型存的是业务字段的值 发票取值同样为业务字段的值
			if (StringUtils.equals("inv_ratetype", key)) {
				// For rate type, the invoice side holds the goods code (see buildInvoiceFactorBo),
				// which is compared with the setting's mergecode rather than its primary key.
				String mergeCode = ((DynamicObject) relationFactor).getString("mergecode");
				return Objects.equals(invoiceInfo, mergeCode);
			} else if (invoiceInfo == null || relationFactor == null) {
				// 映射表是空，视为作为依据的映射因素不存在,避免映射表没有拿到因素，但是发票拿到这些因素，从而污染发票的映射.
				// 空不等于空
				return false;
			}
			// ID的取值处理
			Object invoiceItemPk = ErCommonUtils.getPk(invoiceInfo);
			Object relationPk = ErCommonUtils.getPk(relationFactor);
			return Objects.equals(invoiceItemPk, relationPk);

		} else if (relationFactor instanceof BigDecimal && invoiceInfo instanceof BigDecimal) {
			return ((BigDecimal) relationFactor).compareTo((BigDecimal) invoiceInfo) == 0;
		} else {
			if (relationFactor == null) {
				return false;
			}
			return Objects.equals(invoiceInfo, relationFactor);
		}
	}

	/**
	 * 专门的发票明细因素处理
	 *
	 * @param factorKey    因素名称
	 * @param factorValue  单据字段--》发票字段的值
	 * @param relationBO   映射配置的BO
	 * @param logBuilder   日志
	 */
	private void mapInvoiceFactor(String factorKey, String factorValue, RelationBO relationBO, StringBuilder logBuilder) {
		// Settings for this invoice field come from the entry rows grouped in rowExchangeBO, one
		// entry per mapping type. When none exist, the log records null and the row's match result
		// and count stay unchanged.
		String partMatchStr = ResManager.loadKDString("映射命中_模糊匹配：%s, ", "MappingItemWithOrgInvoiceServiceImp_3",
				"fi-er-business", new Object[0]);
		String allMatchStr = ResManager.loadKDString("映射命中_完全匹配：%s; ", "MappingItemWithOrgInvoiceServiceImp_4",
				"fi-er-business", new Object[0]);
		//首先获取到同一个发票字段下的配置.
		List<RelationBO.InvoiceOtherMapFactor> factors = relationBO.getInvoiceOtherMapFactorList();
		List<RelationBO.InvoiceOtherMapFactor> factorsOfKey = factors.stream().filter(v -> StringUtils.equals(v.getInvoiceFactor(), factorKey)).collect(Collectors.toList());
		if(factorsOfKey.size() <=0 ){
			String partMatchLogStr = String.format(partMatchStr, "null");
			String allMatchLogStr = String.format(allMatchStr, "null");
			logBuilder.append(partMatchLogStr);
			logBuilder.append(allMatchLogStr).append("\r\n");
			return;
		}

		/**
		 * 如果一个发票字段,对应着多个映射因素,在筛选的时候,只要命中了其中的一个, 则认为这个字段命中了映射.
		 */
		boolean allMatch = false;
		boolean partMatch = false;
		for ( RelationBO.InvoiceOtherMapFactor factor : factorsOfKey) {
			// Mapping type "0" needs equality and "1" needs containment, both after
			// InvoiceUtils.repeatSign is applied to each side. Goods name "Train ticket" against
			// fuzzy setting "Train" sets partMatch. Against exact setting "Train" it sets nothing.
			if(StringUtils.equals(factor.getMappingType(),"0")) {
				//完全匹配处理逻辑
				if(factor.getMapFactor().stream().anyMatch(v -> StringUtils.equals(InvoiceUtils.repeatSign(factorValue), InvoiceUtils.repeatSign(v)))){
					allMatch =true;
				}
			}else if (StringUtils.equals(factor.getMappingType(),"1")) {
				//模糊匹配处理逻辑
				if(factor.getMapFactor().stream().anyMatch(v -> StringUtils.contains(InvoiceUtils.repeatSign(factorValue), InvoiceUtils.repeatSign(v)))){
					partMatch =true;
				}
			}
		}
		// The count is captured before the two setMapResult calls, so the check below measures
		// only what this invoice field added.
		int rightCount = relationBO.getRightCount();
		//这里如下先设置0, 再设置1.
		relationBO.setMapResult(allMatch, factorKey, "0");
		relationBO.setMapResult(partMatch, factorKey, "1");
		String partMatchLogStr = String.format(partMatchStr, partMatch);
		String allMatchLogStr =  String.format(allMatchStr, allMatch);
		logBuilder.append(partMatchLogStr);
		logBuilder.append(allMatchLogStr).append("\r\n");

		// Under formula "2" (precise), the row is marked -1 if this field added less to the count
		// than it has settings. factorMapItem stops scoring a row once its count is below zero.
		if("2".equalsIgnoreCase(relationBO.getAutoMapFormula()) && (relationBO.getRightCount()-rightCount) < factorsOfKey.size()){
			//精准匹配,如果其中有一个匹配不上,就标记这个映射行为失败
			relationBO.setRightCount(-1);
		}
	}

	/**
	 * 获取到因素和优先级.在系统参数，设置了关联的维度和优先级，就使用设置的东西作为优先级.
	 *
	 * @return 映射因素集合，优先级顺序
	 */
	protected List<String> getFactorAndPriority() {
		// A configured factor list overrides the default order. The value "bill_org, inv_ratetype"
		// becomes ["bill_org", "inv_ratetype"] after splitting on commas and trimming.
		String factors = ErStdConfig.getInvoiceRelationItemFactor();
		List<String> priorityList;
		if (StringUtils.isBlank(factors)) {
			/**
			 * 默认顺序：标准发票明细因素--扩展发票明细因素--标准发票因素--扩展发票因素--标准单据因素--扩展单据因素.
			 */
			List<String> factor = new ArrayList<>(16);
			factor.addAll(standardOtherInvoiceFactors);
			factor.addAll(otherInvoiceFactors);
			factor.addAll(standardInvoiceFactors);
			factor.addAll(invoiceFactors);
			factor.addAll(standardBillFactors);
			factor.addAll(billFactors);
			priorityList = factor;
		} else {
			priorityList = Arrays.asList(factors.split(",")).stream().filter(column -> column != null)
					.map(String::trim).collect(Collectors.toList());
		}
		log.info("映射发票信息，优先级顺序：" + priorityList);
		return priorityList;
	}

	/**
	 * @Description 获取查询映射配置的查询字段
	 * @return 查询的字段
	 */
	protected String getSelectFields() {
		// Builds the comma-separated select list for the mapping query. For ExpenseItem it starts
		// with "expenseitem.id, ctrlstrategy, id, ...". The extended invoice-line factors are not
		// header columns; their values come from the entry fields, which are selected with the
		// "entryentity." prefix.
		String itemStr = billType.getItem();

		String mustSelectFields = (itemStr + ".id" + ", ctrlstrategy, id, number, modifytime, createorg, relbilltype");
		StringBuilder sb = new StringBuilder();
		sb.append(mustSelectFields);

		if (standardBillFactors != null && !standardBillFactors.isEmpty()) {
			String billFactorSqlStr = standardBillFactors.stream().collect(Collectors.joining(","));
			sb.append(",");
			sb.append(billFactorSqlStr);
		}
		if (standardInvoiceFactors != null && !standardInvoiceFactors.isEmpty()) {
			String billFactorSqlStr = standardInvoiceFactors.stream().collect(Collectors.joining(","));
			sb.append(",");
			sb.append(billFactorSqlStr);
		}
		if (billFactors != null && !billFactors.isEmpty()) {
			String invoiceFactorSqlStr = billFactors.stream().collect(Collectors.joining(","));
			sb.append(",");
			sb.append(invoiceFactorSqlStr);
		}

		if (invoiceFactors != null && !invoiceFactors.isEmpty()) {
			// 发票因素
			String invoiceFactorSqlStr = invoiceFactors.stream().collect(Collectors.joining(","));
			sb.append(",");
			sb.append(invoiceFactorSqlStr);
		}

		//发票明细因素
		Set<String> invoiceFactorEntry = loadOtherInvoiceFactorEntry();
		if (invoiceFactorEntry != null && !invoiceFactorEntry.isEmpty()) {
			String otherFactorSqlStr = invoiceFactorEntry.stream().map(factor -> "entryentity." + factor).collect(Collectors.joining(","));
			sb.append(",");
			sb.append(otherFactorSqlStr);
		}
		return sb.toString();
	}

	/**
	 * 查询到的映射对象，转换成BO,然后返回id和因素的BO.返回的BO因素，是基于动态对象的属性进行的转换。
	 *
	 * @param mappingConfigDynObj
	 *            映射配置
	 * @param priorityList
	 *            因素的优先级顺序
	 * @return 单据行的因素和id信息
	 */
	protected RelationBO rowExchangeBO(DynamicObject mappingConfigDynObj, List<String> priorityList) {
		// The configured item id is swapped for the organization's own item with the same masterid
		// when a filter recorded one. Expense bills use expIdMap and other bills use
		// tripItemIdMap, and the id is then cast to Long.
		Object itemId = mappingConfigDynObj.get(billType.getItem() + ".id");
		if(BillType.ExpenseItem == billType && expIdMap != null){
			Object id = expIdMap.get(itemId);
			if(id != null){
				itemId = id;
			}
		}else if(tripItemIdMap != null){
			Object id = tripItemIdMap.get(itemId);
			if(id != null){
				itemId = id;
			}
		}
		RelationBO relationBO = new RelationBO((Long) itemId, priorityList);
		relationBO.setNumber(mappingConfigDynObj.getString("number"));
		//获取到应用的设置的公式
		relationBO.setAutoMapFormula(invoiceContext.getInvoiceConfig().isPreciseMatch() ? "2":"1");
		// 用于一样的匹配因素优先级下，筛选最新的匹配信息.
		relationBO.setModifyTime(mappingConfigDynObj.getDate("modifytime"));
		// 匹配时过滤是否是使用等同组织
		relationBO.setCreateOrgId((Long) mappingConfigDynObj.getDynamicObject("createorg").getPkValue());
		// 映射关系的生效单据类型，考虑生单的单据类型，过滤生效的映射关系
		relationBO.setRelbilltype(mappingConfigDynObj.getString("relbilltype"));
		DataEntityPropertyCollection typColl = mappingConfigDynObj.getDynamicObjectType().getProperties();
		// 加载映射因素数据
		for (String column : priorityList) {
			// A factor is stored only when the mapping entity has that property and its value is a
			// non-blank string, a DynamicObject, a Boolean or a multi-basedata collection. Values
			// of other types are not stored.
			Object property = typColl.get(column);
			if (property == null) {
				continue;
			}
			Object value = mappingConfigDynObj.get(column);
			if ((value instanceof String && StringUtils.isNotBlank((String) value))
					|| ((value instanceof DynamicObject) && value != null) || value instanceof Boolean
					|| value instanceof MulBasedataDynamicObjectCollection) {
				relationBO.putFactorInfo(column, value);
			}
		}
		//加载发票明细映射因素.
		DynamicObjectCollection otherInvoiceFactorsEntry = mappingConfigDynObj.getDynamicObjectCollection("entryentity");
		if(!otherInvoiceFactorsEntry.isEmpty()) {
			// Groups entry rows by invoice factor and then by mapping type. The rows
			// (goodnames,"1","Train"), (goodnames,"1","Rail") and (goodnames,"0","Ticket") become
			// two settings: goodnames/"1"/{Train, Rail} and goodnames/"0"/{Ticket}.
			Map<String, Map<String, Set<String>>> groupByFactorAndMappingType = otherInvoiceFactorsEntry.stream().collect(
				Collectors.groupingBy(factor ->
						factor.getString("invoicefactor"), Collectors.groupingBy(factor -> factor.getString("inv_mappingtype"),
						Collectors.mapping(factor -> factor.getString("mapfactor"), Collectors.toSet()))
					)
			);
			Iterator<Map.Entry<String, Map<String, Set<String>>>> iterator = groupByFactorAndMappingType.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, Map<String, Set<String>>> next = iterator.next();
				String invoiceFactor = next.getKey();
				Map<String, Set<String>> mappingTypeMap = next.getValue();
				Iterator<Map.Entry<String, Set<String>>> mappingTypeIterator = mappingTypeMap.entrySet().iterator();
				while (mappingTypeIterator.hasNext()) {
					Map.Entry<String, Set<String>> mappingTypeNext = mappingTypeIterator.next();
					String mappingType = mappingTypeNext.getKey();
					Set<String> mapFactorSet = mappingTypeNext.getValue();

					RelationBO.InvoiceOtherMapFactor invoiceOtherMapFactor = new RelationBO.InvoiceOtherMapFactor();
					invoiceOtherMapFactor.setInvoiceFactor(invoiceFactor);
					invoiceOtherMapFactor.setMappingType(mappingType);
					invoiceOtherMapFactor.setMapFactor(mapFactorSet);
					relationBO.getInvoiceOtherMapFactorList().add(invoiceOtherMapFactor);
				}
			}
		}
		return relationBO;
	}

	/**
	 * 获取出单据的维度因素和值.然后封装到map.
	 * 
	 * @param priorityList
	 *            映射因素集合.
	 * @return 单据的维度因素和值的集合.
	 */
	@SuppressWarnings("unchecked")
	protected Map<String, Object> billFactors(List<String> priorityList) {
		// Any key containing "bill_" is cut after its first "bill_" to get the bill field, so
		// "bill_pro_project" reads "pro_project". Keys whose field is not on the bill are left
		// out, so their lookup later yields null and mapFactors does not count a hit.
		Map<String, Object> billFactor = Maps.newHashMap();
		DynamicObjectType dynamicObjectType = dataEntity.getDynamicObjectType();
		DataEntityPropertyCollection properties = dynamicObjectType.getProperties();
		for (String billKey : priorityList) {
			if (billKey.contains("bill_")) {
				// 取bill_后的单据字段名
				String key = billKey.substring(billKey.indexOf("bill_") + "bill_".length());
				boolean hasProperty = properties.get(key) != null;
				if (!hasProperty) {
					continue;
				}
				billFactor.put(billKey, dataEntity.get(key));
			}
		}
		return billFactor;
	}

	/**
	 * 差旅项目按当前组织可用的行程类型过滤，并按masterid对应到组织内的行程类型
	 */
	private void tripFilter(Set<Object> itemIds) {
		// Keeps a configured trip item only when an enabled trip item of the organization shares
		// its masterid, and records which organization item to use. For example, row item A with
		// master M, outside the organization, is kept and mapped to B when B is enabled in the
		// organization with master M.
		if (BillType.TripItem != billType) {
			return;

		}
		// 先取出当前组织可用的行程类型列表
		DynamicObject org = dataEntity.getDynamicObject(billType.getOrgClumn());
		Long orgId = (Long) org.getPkValue();
		QFilter baseDataIdInFilter = BaseDataServiceHelper.getBaseDataIdInFilter("er_tripexpenseitem", orgId);
		// The id-in filter's value is the collection of trip item ids the organization may use,
		// copied here into a set for contains checks.
		Set<Object> tripItemIds_inOrg = new HashSet<>((Collection) baseDataIdInFilter.getValue());

		//1.org中拉取的id 开始和itemIds中取交集,  2: itemIds中可能拉取的id不存在于org中, 但是想找到和itemIds中相同的master属性
		Set<Object> allItemIds = new HashSet<>(tripItemIds_inOrg.size());
		allItemIds.addAll(itemIds);
		allItemIds.addAll(tripItemIds_inOrg);

		Map<Object, Object> id_masterid = Maps.newHashMapWithExpectedSize(allItemIds.size());
		try (DataSet ds = QueryServiceHelper.queryDataSet(
				ALGO_KEY,
				"er_tripexpenseitem"
				, "id,masterid,enable"
				, new QFilter("id", "in", allItemIds).toArray(), null)) {
				for (Row row : ds) {
					Object id = row.get("id");
					Object masterid = row.get("masterid");
					Object enable = row.get("enable");
					// Disabled items of the organization get no masterid entry, so they can
					// neither keep a configured item alive nor be chosen as its replacement.
					if(tripItemIds_inOrg.contains(id) && !"1".equals(enable)){
						// 组织内停用的行跳过不处理
						continue;
					}
					id_masterid.put(id, masterid);
				}
		}

		//tripItemIds_inOrg -- master
		Set<Object> tripItemIds_inOrg_mid = tripItemIds_inOrg.stream().map(v -> id_masterid.get(v)).filter(Objects::nonNull).collect(Collectors.toSet());
		itemIds.removeIf(v -> !tripItemIds_inOrg_mid.contains(id_masterid.get(v)));

		//itemIds id --- tripItemIds_inOrg master_id
		Map<Object, Set<Object>> tripItemMasterid_ids = Maps.newHashMapWithExpectedSize(tripItemIds_inOrg.size());
		for (Object id : tripItemIds_inOrg) {
			Object mid = id_masterid.get(id);
			if(mid==null){
				continue;
			}
			Set<Object> ids = tripItemMasterid_ids.get(mid);
			if(ids == null ){
				ids = new HashSet<>(1);
				tripItemMasterid_ids.put(mid,ids);
			}
			ids.add(id);
		}

		tripItemIdMap = new HashMap<>(itemIds.size());
		for (Object id : itemIds) {
			Object mid = id_masterid.get(id);
			//同一个master id下可能会有多个关联的id, 随便取第一个
			Set<Object> set = tripItemMasterid_ids.get(mid);
			if(set != null && !set.isEmpty()) {
				tripItemIdMap.put(id,set.iterator().next());
			}
		}
	}

	/**
	 * 按单据类型允许使用的费用项目过滤映射配置的费用项目（按masterid比对），
	 * 并记录映射配置费用项目到允许使用费用项目的对应关系。记账单不过滤。
	 * 
	 * @param itemIds
	 */
	private void filterOrgUse(Set<Object> itemIds) {
		// Trip bills are handled by tripFilter instead. Expense and trip record bills keep every
		// configured item.
		if (BillType.TripItem == billType) {
			return;
		}
		// 记账单不进行过滤
		String entryName = dataEntity.getDataEntityType().getName();
		if(StringUtils.equals(entryName,"er_expense_recordbill") || StringUtils.equals(entryName, "er_trip_recordbill")){
			return;
		}
		DynamicObject billtype = BusinessDataServiceHelper.loadSingle("er_billtype", "id",
				new QFilter[] { QFilter.of("number = ?", entryName) });
		// With no bill type record named after the entity, every item id is removed, so no mapping
		// row survives and each line later gets 0.
		if (billtype == null) {
			itemIds.clear();
			return;
		}
		DynamicObject org = dataEntity.getDynamicObject(billType.getOrgClumn());
		Long orgId = (Long) org.getPkValue();
		DynamicObject costDept = dataEntity.getDynamicObject("costdept");
		// A bill without a cost department passes 0 as the department id when asking which items
		// the bill type allows.
		Long costDeptId = 0l;
		if (costDept != null) {
			costDeptId = (Long) costDept.getPkValue();
		}
		Set<Object> itemIdOfbillType = ReimBotpUtils.getAllowUseItemsId(entryName, costDeptId, orgId);

		//1.允许使用的id 开始和itemIds中取交集,  2: itemIds中可能拉取的id不在允许使用的id中, 但是想找到和itemIds中相同的master属性
		Set<Object> allItemIds = new HashSet<>(itemIdOfbillType.size());
		allItemIds.addAll(itemIds);
		allItemIds.addAll(itemIdOfbillType);
		Map<Object, Object> id_masterid = new HashMap<>(allItemIds.size());
		try (DataSet ds = QueryServiceHelper.queryDataSet(
				ALGO_KEY
				, "er_expenseitemedit"
				, "id,masterid"
				, new QFilter("id", "in", allItemIds).toArray(), null)) {
			for (Row row : ds) {
				Object id = row.get("id");
				Object masterid = row.get("masterid");
				id_masterid.put(id,masterid);
			}
		}

		//itemIdOfbillType -- master
		Set<Object> itemIdOfbillType_mid = itemIdOfbillType.stream().map(v -> id_masterid.get(v)).collect(Collectors.toSet());
		itemIds.removeIf(v -> !itemIdOfbillType_mid.contains(id_masterid.get(v)));
		log.info("映射发票信息，过滤后得到的费用项目：" + itemIds);	

		//itemIds id --- itemIdOfbillType_mid master_id
		Map<Object, Set<Object>> expMasterid_ids = Maps.newHashMapWithExpectedSize(itemIdOfbillType.size());
		for (Object id : itemIdOfbillType) {
			Object mid = id_masterid.get(id);
			Set<Object> ids = expMasterid_ids.get(mid);
			if(ids == null ){
				ids = new HashSet<>(1);
				expMasterid_ids.put(mid,ids);
			}
			ids.add(id);
		}
		expIdMap = Maps.newHashMapWithExpectedSize(itemIds.size());
		for (Object id : itemIds) {
			Object mid = id_masterid.get(id);
			//同一个master id下可能会有多个关联的id, 随便取第一个
			Set<Object> set = expMasterid_ids.get(mid);
			if(set != null && !set.isEmpty()) {
				expIdMap.put(id,set.iterator().next());
			}
		}
	}

	/**
	 * Daily, public, trip and card-grid trip reimbursements map to "1", "3", "2" and "4". Any
	 * other bill uses its entity name. The result is matched against each mapping row's
	 * relbilltype.
	 */
	private String getRelType() {
		String entityName = dataEntity.getDataEntityType().getName();
		String relBillType;
		if (ErEntityTypeUtils.isDailyReimburseBill(entityName)) {
			relBillType = "1";
		} else if (ErEntityTypeUtils.isPublicReimburseBill(entityName)) {
			relBillType = "3";// 公共费用映射因素
		} else if (ErEntityTypeUtils.isTripReimburseBill(entityName)) {
			relBillType = "2";
		} else if (ErEntityTypeUtils.isCardGridTripReimburseBill(entityName)) {
			relBillType = "4";//取的是平台申请(机票酒店)映射因素
		} else {
			relBillType = entityName;
		}
		return relBillType;
	}

	/**
	 * 
	 * @param maxList
	 *            匹配到的最大优先级的因素信息.
	 * @param priorityList
	 *            因素的优先级.
	 * @param orgId
	 *            当前组织
	 * @return 映射到的费用/差旅项目id，没有时为0
	 */
	protected Long mapping(List<RelationBO> maxList, List<String> priorityList, Long orgId) {
		/**
		 * ***映射规则****************************** 
		 * 1、 若没有匹配到映射信息，返回 0；
		 * 2、 若只有一个，返回该项目；
		 * 3、 若有多个：
		 * （1） 非精准匹配时，先过滤掉维度未匹配的映射信息；
		 * （2） 取命中次数最多的映射信息；
		 * （3） 仍有多个时，依次按创建组织等于当前组织、生效单据类型等于当前单据类型筛选唯一的一条；
		 * （4） 仍无法区分时，选择修改时间最新的。
		 */
		if (maxList.isEmpty()) {
			log.info("映射发票信息，未匹配到费用/差旅项目！");
			return 0l;
		} else if(maxList.size() == 1){
			log.info("映射发票信息，单项匹配匹配成功的映射信息：" + maxList);
			return maxList.get(0).getItemId();
		} 
		
		// Worked case: three candidates with counts 3, 3 and 2 leave two with count 3. If exactly
		// one was created by the current organization it wins. Otherwise, if exactly one has the
		// current relbilltype it wins. Otherwise the list is sorted by modify time, newest first,
		// and the newest wins. In lenient mode, candidates failing realMapResult are dropped
		// first.
		List<RelationBO> allList = maxList;
		if (!invoiceContext.getInvoiceConfig().isPreciseMatch()) {
			allList = maxList.stream().filter(bo -> bo.realMapResult()).collect(Collectors.toList());
			if (allList.isEmpty()) {
				log.info("映射发票信息，精准匹配未匹配到费用/差旅项目！");
				return 0l;
			}
		}
		log.info("映射发票信息，精准匹配匹配到的映射信息："+allList);
		int accordWith = allList.stream().max(Comparator.comparingInt(RelationBO::getRightCount)).get().getRightCount();
		List<RelationBO> finalList = allList.stream().filter(bo -> bo.getRightCount() == accordWith).collect(Collectors.toList());
		if (finalList.isEmpty()) {
			log.info("映射发票信息，多维匹配未匹配到费用/差旅项目！");
			return 0l;
		}
		log.info("映射发票信息，最终得到的映射信息："+finalList);
		if (finalList.size() == 1) {
			return finalList.get(0).getItemId();
		}

		// 过滤当前组织创建的映射信息，如果唯一，直接匹配；否则继续过滤.
		List<RelationBO> createOrgList = finalList.stream().filter(bo -> bo.getCreateOrgId() == orgId.longValue()).collect(Collectors.toList());
		if (!createOrgList.isEmpty() && createOrgList.size() == 1) {
			log.info("映射发票信息，过滤创建组织得到的映射信息："+createOrgList);	
			return createOrgList.get(0).getItemId();
		}

		// 按生效单据类型过滤
		String reBillType = getRelType();
		List<RelationBO> reBillTypeList = finalList.stream().filter(bo -> StringUtils.equals(reBillType, bo.getRelbilltype()))
				.collect(Collectors.toList());
		if (!reBillTypeList.isEmpty() && reBillTypeList.size() == 1) {
			log.info("映射发票信息，过滤单据类型得到的映射信息："+reBillTypeList);
			return reBillTypeList.get(0).getItemId();
		}

		// 过滤修改时间
		List<RelationBO> modifyTimeList = finalList.stream()
				.sorted((thisbo, otherbo) -> otherbo.getModifyTime().compareTo(thisbo.getModifyTime()))
				.collect(Collectors.toList());
		log.info("映射发票信息，过滤修改时间得到的映射信息："+modifyTimeList);
		return modifyTimeList.get(0).getItemId();
	}

	/**
	 * 加载单据映射因素 过滤掉 标准单据映射因素 例如： bill_org、bill_applier 后剩余的因素 例如：
	 * bill_pro_customer、bill_pro_dpt、bill_pro_project等等
	 */
	private List<String> loadBillFactor(DynamicObjectType type) {
		// Keeps the mapping entity's "bill_" properties that are neither standard nor end in
		// "_id". "bill_pro_project" is kept and "bill_pro_project_id" is dropped.
		DataEntityPropertyCollection properties = type.getProperties();
		return properties.stream().filter(
				prop -> prop.getName().startsWith("bill_") && !prop.getName().endsWith("_id") && !standardBillFactors.contains(prop.getName()))
				.map(prop -> prop.getName()).collect(Collectors.toList());
	}

	/**
	 * 加载发票映射因素因素 过滤掉 标准发票因素 剩下的因素
	 */
	private List<String> loadInvoiceFactor(DynamicObjectType type) {
		DataEntityPropertyCollection properties = type.getProperties();
		List<String> invoiceFactors = properties.stream()
				.filter(prop -> prop.getName().startsWith("inv_") && !prop.getName().endsWith("_id")
						&& !standardInvoiceFactors.contains(prop.getName()))
				.map(prop -> prop.getName()).collect(Collectors.toList());
		// "inv_invoicetype" is removed separately because the standard list holds
		// "inv_invoicetypef7" instead.
		invoiceFactors.remove("inv_invoicetype");
		return invoiceFactors;
	}

	/**
	 * 设置需要查询的字段
	 * invoicefactor=发票明细因素 mapfactor=映射因素 inv_mappingtype=映射方式
	 * @return 分录查询字段
	 */
	private Set<String> loadOtherInvoiceFactorEntry(){
		return Sets.newHashSet("invoicefactor", "mapfactor", "inv_mappingtype");
	}


	/**
	 * 发票明细因素名称 invoicefactor
	 * 标准因素: inv_ext_goodnames            --品名
	 * 		   inv_ext_buyerorgname        		--购方组织名称
	 * 		   inv_ext_startcity        		--出发地
	 * 		   inv_ext_destcity        			--目的地
	 * 拉取属性, 下拉项, 把下拉项的值给拿出来放到list中.过滤掉标准因素
	 * @param type
	 * @return 扩展的发票明细因素
	 */
	private List<String> loadOtherInvoiceFactor(DynamicObjectType type) {
		// The extended invoice-line factors are the combo item values of the entry's invoicefactor
		// field, minus the four standard ones. The casts require entryentity to be an entry
		// property and invoicefactor a combo.
		List<String> entityColumn = new ArrayList<>(16);
		EntryProp entryentity = (EntryProp) type.getProperty("entryentity");
		DynamicObjectType entryProp = entryentity.getDynamicCollectionItemPropertyType();
		if (entryProp == null) {
			return entityColumn;
		}
		DynamicProperty invoiceFactor = entryProp.getProperty("invoicefactor");
		List<ValueMapItem> comboItems = ((ComboProp) invoiceFactor).getComboItems();
		if (comboItems != null && !comboItems.isEmpty()) {
			entityColumn = comboItems.stream().map(combo -> combo.getValue()).filter(propName -> !standardOtherInvoiceFactors.contains(propName)).collect(Collectors.toList());
		}
		return entityColumn;
	}


	/*
	 * 加载单据维度因素、单据发票因素，一些动态实体，某些属性，不一定是实际存在的
	 */
	private final void initFactor() {
		// If the relation entity has no metadata, all three extended lists are empty and only the
		// standard factors are used.
		String entityId = billType.getEntityId();
		DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityId);
		if (type == null) {
			billFactors = new ArrayList<>(16);
			invoiceFactors = new ArrayList<>(16);
			otherInvoiceFactors = new ArrayList<>(16);
			return;
		}
		billFactors = loadBillFactor(type);
		invoiceFactors = loadInvoiceFactor(type);
		otherInvoiceFactors = loadOtherInvoiceFactor(type);
	}

	/**
	 * 组装发票的标准因素和扩展因素的值
	 */
	private Map<String, Object> buildInvoiceFactorBo(Set<String> invoiceFactors, InvoiceItemEntryBO invoiceItemEntryBO) throws Exception {
		// The six standard factors are filled directly: invoice type by its id, and rate type by
		// the goods code that mapFactors compares with mergecode. Extended factors are read
		// through getInvoiceFactorValue. Null values are logged and left out, so a later get for
		// them returns null.
		Map<String, Object> invoiceFactorMap = new HashMap(invoiceFactors.size());
		invoiceFactorMap.put("inv_ext_goodnames", invoiceItemEntryBO.getGoodsName());
		invoiceFactorMap.put("inv_ext_buyerorgname", invoiceItemEntryBO.getInvoiceEntryBO().getBuyerOrgName());
		invoiceFactorMap.put("inv_ext_startcity", invoiceItemEntryBO.getInvoiceEntryBO().getStartCity());
		invoiceFactorMap.put("inv_ext_destcity", invoiceItemEntryBO.getInvoiceEntryBO().getDestCity());
		invoiceFactorMap.put("inv_invoicetypef7", invoiceItemEntryBO.getInvoiceEntryBO().getInvoiceTypeId());
		invoiceFactorMap.put("inv_ratetype", invoiceItemEntryBO.getGoodsCode());
		for (String invoiceFactor : invoiceFactors) {
			Object value = getInvoiceFactorValue(invoiceItemEntryBO, invoiceFactor);
			if(value != null) {
				invoiceFactorMap.put(invoiceFactor, value);
			} else {
				log.error("not find this field " + invoiceFactor + ", please check model.");
			}
		}
		return invoiceFactorMap;
	}

	/**
	 * 	三:明细映射，将注入信息设置到InvoiceItemBO。从InvoiceItem--》MappingItemBo--》InvoiceItemBO
	 * @param mappingItemBo
	 * @param priorityList
	 * @param logBuilder
	 */
	private void factorMapItem(List<RelationBO> mappingItemBo,
			List<String> priorityList, StringBuilder logBuilder) throws Exception {
		// These values are computed once per call and shared by every invoice line: the
		// organization id, the business item range, the trip fallback item and the bill's factor
		// values.
		Long orgId = ErCommonUtils.getPk(dataEntity.getDynamicObject(billType.getOrgClumn()));
		Set itemIdsByBizItem = inBizItemRange();
		Long defaultItem = getTripDefaultItem(orgId);

		Map<String, Object> billFactor = billFactors(priorityList);

		// 因素全集（合并发票因素与发票明细因素）
		Set<String> allInvoiceFactors = new HashSet<>(invoiceFactors.size() + otherInvoiceFactors.size());
		allInvoiceFactors.addAll(invoiceFactors);
		allInvoiceFactors.addAll(otherInvoiceFactors);

		// 将标准因素和自定义因素加入到缓存因素集合中
		Set<String> cacheInvoiceFactors = new HashSet<>(invoiceFactors.size() + otherInvoiceFactors.size()
			+ standardInvoiceFactors.size() + standardOtherInvoiceFactors.size());
		cacheInvoiceFactors.addAll(invoiceFactors);
		cacheInvoiceFactors.addAll(otherInvoiceFactors);
		cacheInvoiceFactors.addAll(standardInvoiceFactors);
		cacheInvoiceFactors.addAll(standardOtherInvoiceFactors);

		List<InvoiceItemEntryBO> invoiceItemEntryBOs = invoiceContext.getInvoiceItemEntryBOs();
		for (InvoiceItemEntryBO invoiceItemEntryBO : invoiceItemEntryBOs) {
			// 因素值相同的发票明细直接取缓存的映射结果
			String cacheKey = generateInvoiceCache(cacheInvoiceFactors, invoiceItemEntryBO);
			Long cacheItemId = mapItemCache.get(cacheKey);
			if(cacheItemId != null) {
				log.info("cache item cacheKey: " + cacheKey + ", cacheItemId: " + cacheItemId);
				invoiceItemEntryBO.setExpenseItemId(cacheItemId);
				invoiceItemEntryBO.setItemEnum(billType.getItemEnum());
				continue;
			}
			List<RelationBO> maxList = Lists.newArrayList();

			Map<String, Object> invoiceFactor = buildInvoiceFactorBo(allInvoiceFactors,invoiceItemEntryBO);

			String invoiceItemFactors = String.format(ResManager.loadKDString("发票明细因素map：%s", "MappingItemWithOrgInvoiceServiceImp_0", "fi-er-business"),
					SerializationUtils.toJsonString(invoiceFactor));
			logBuilder.append(invoiceItemFactors).append("\r\n");
			/**
			 * 维度因素类型
			 */
			String mappingModelStr = ResManager.loadKDString("映射配置模型：%s; ", "MappingItemWithOrgInvoiceServiceImp_5",
					"fi-er-business", new Object[0]);
			String mappingPriority = ResManager.loadKDString("映射因素：%s, ", "MappingItemWithOrgInvoiceServiceImp_1",
					"fi-er-business", new Object[0]);
			String mappingResultStr = ResManager.loadKDString("映射命中：%s; ", "MappingItemWithOrgInvoiceServiceImp_2",
					"fi-er-business", new Object[0]);
			String mappingConfigResultStr = ResManager.loadKDString("最终映射配置结果：%s; ", "MappingItemWithOrgInvoiceServiceImp_6",
					"fi-er-business", new Object[0]);
			String mappingAccordStr = ResManager.loadKDString("映射匹配命中次数：%s; ",
					"MappingItemWithOrgInvoiceServiceImp_7", "fi-er-business", new Object[0]);

			for (RelationBO relationBO : mappingItemBo) {

				// The same RelationBO objects are scored again for every invoice line, and their
				// count and match results change during scoring, so init is called on each row
				// before its factors are checked.
				relationBO.init();
				//记录应用的哪一个映射模型配置业务
				String mappingModelLogStr = String.format(mappingModelStr, SerializationUtils.toJsonString(relationBO.getNumber()));
				logBuilder.append(mappingModelLogStr).append("\r\n");

				String autoMapFormula = relationBO.getAutoMapFormula();
				// In precise mode, a row whose relbilltype equals the current bill's type starts
				// with a count of 1. Other rows keep whatever count init left.
				if("2".equals(autoMapFormula)){
					//如果是 精准匹配, 映射的生效单据类型和当前单据类型一样,则命中次数置为1.
					//当前仅对精准匹配做特殊处理.
					String reBillType = getRelType();
					if(StringUtils.equals(reBillType,relationBO.getRelbilltype())) {
						relationBO.setRightCount(1);
					}
				}

				// 遍历根据优先级，遍历加载映射因素。
				for (String key : priorityList) {
					String priorityKey = String.format(mappingPriority, key);
					logBuilder.append(priorityKey);
					// "inv_ext_" is tested before "inv_" because every inv_ext_ key also contains
					// "inv_". A missing value reaches mapInvoiceFactor as the text "null" through
					// String.valueOf.
					if (StringUtils.contains(key, "inv_ext_")) {
						// 发票拓展因素属性的匹配
						mapInvoiceFactor(key, String.valueOf(invoiceFactor.get(key)), relationBO, logBuilder);
					} else if (StringUtils.contains(key, "inv_")) {
						// 发票标准因素属性的匹配
						Object relationFactor = relationBO.getFactorInfo(key);
						// 精准匹配时忽略为空的映射因素
						if (invoiceContext.getInvoiceConfig().isPreciseMatch() && relationFactor == null) {
							continue;
						}
						boolean isHit = mapFactors(invoiceFactor.get(key), relationFactor, key);
						String mappingResult = String.format(mappingResultStr, isHit);
						logBuilder.append(mappingResult).append("\r\n");
						relationBO.setMapResult(isHit, key);
					} else {
						// 单据标准因素属性的匹配
						Object relationFactor = relationBO.getFactorInfo(key);
						// 精准匹配时忽略为空的映射因素
						if (invoiceContext.getInvoiceConfig().isPreciseMatch() && relationFactor == null) {
							continue;
						}
						boolean isHit = mapFactors(billFactor.get(key), relationFactor, key);
						String mappingResult = String.format(mappingResultStr, isHit);
						logBuilder.append(mappingResult).append("\r\n");
						relationBO.setMapResult(isHit, key);
					}
					//如果是精准匹配方式,有一个不符合,就停止匹配该映射
					if (invoiceContext.getInvoiceConfig().isPreciseMatch() && relationBO.getRightCount() < 0) {
						break;
					}
				}

				logBuilder.append(String.format(mappingAccordStr, relationBO.getRightCount())).append("\r\n");
				logBuilder.append("\r\n");
				// Only rows with a positive count are candidates. A compareTo result of -1 means
				// the new row ranks higher and replaces the list, 0 adds it as a tie, and any
				// other result leaves the list unchanged.
				if (relationBO.getRightCount() > 0) {
					// 筛选的最后结果存在多个,就收集,后续统一处理.
					if (maxList.isEmpty()) {
						maxList.add(relationBO);
					} else {
						RelationBO oldRelationBo = maxList.get(0);
						int result = oldRelationBo.compareTo(relationBO);
						switch (result) {
						case -1:
							// 清空原有数据存放本次筛选出来的最优匹配
							maxList.clear();
							maxList.add(relationBO);
							break;
						case 0:
							// 如果相同存入本次maxList集合.
							maxList.add(relationBO);
							break;
						}
					}

				}

			}
			if (invoiceContext.getInvoiceConfig().isOutLog()) {
				log.info(logBuilder.toString());
				logBuilder.setLength(0);
				String mappingConfigResult = String.format(mappingConfigResultStr, SerializationUtils.toJsonString(maxList));
				log.info(mappingConfigResult);
			}

			Long itemId = mapping(maxList, priorityList, orgId);
			// Trip bills fall back to the default trip item when nothing matched. A non-empty
			// business item range then overrides the result: with range {10, 11} a mapped 12
			// becomes 0, and so does a fallback outside the range.
			if(Objects.equals(itemId, 0l) && (BillType.TripItem == billType)){
				// 如果没有找到映射，差旅 进行默认值兜底
				itemId = defaultItem;
			}
			if(itemIdsByBizItem.size() > 0 && !itemIdsByBizItem.contains(itemId)) {
				itemId = 0L;
			}
			// Results of 0 are cached too, so later lines with the same factor values skip scoring
			// entirely.
			mapItemCache.put(cacheKey, itemId);

			invoiceItemEntryBO.setExpenseItemId(itemId);
			invoiceItemEntryBO.setItemEnum(billType.getItemEnum());
		}

	}

	/**
	 *  加载映射配置
	 * @param org         用于：费用承担公司、公司，具体看单据类型。
	 * @return            映射配置
	 */
	private List<DynamicObject> loadMappingItemConfig(DynamicObject org) {

		Long orgId = (Long) org.getPkValue();
		QFilter filter = null;
		// 判断当前业务的类型
		String relBillType = getRelType();
		if (StringUtils.isNotEmpty(relBillType)) {
			// Mapping rows tagged with the current relbilltype match, and so do untagged ones,
			// whose relbilltype is null or blank.
			filter = new QFilter("relbilltype", "=", relBillType).or(new QFilter("relbilltype", "is null", null))
					.or(QFilter.of("relbilltype = ?", ""));
		}
		String selectFields = getSelectFields();
		return MappingItemUtils.getAvailableMapping(billType, orgId, selectFields, filter);
	}

	/**
	 * 根据因素生成缓存，因素值作为字符串
	 * @param allInvoiceFactors
	 * @param invoiceItemEntryBO
	 * @return 缓存key
	 * @throws Exception
	 */
	private String generateInvoiceCache(Set<String> allInvoiceFactors, InvoiceItemEntryBO invoiceItemEntryBO) throws Exception {
		// Appends one JSON object per non-empty factor value. goodsname "Paper" and startcity "X"
		// give {"inv_ext_goodnames":"Paper"}{"inv_ext_startcity":"X"}. Lines whose factor values
		// are all null or empty share one key.
		StringBuilder factorCacheSb = new StringBuilder();
		for (String invoiceFactor : allInvoiceFactors) {
			Object factorValue = getInvoiceFactorValue(invoiceItemEntryBO, invoiceFactor);
			if(factorValue == null || StringUtils.isEmpty(factorValue.toString())) {
				continue;
			}

			Map factorValueMap = new HashMap();
			factorValueMap.put(invoiceFactor, factorValue);
			factorCacheSb.append(JSON.toJSONString(factorValueMap));

		}
		return factorCacheSb.toString();
	}

	/**
	 * 获取发票因素对应的值
	 * @param invoiceItemEntryBO
	 * @param invoiceFactorKey
	 * @return 因素的值，找不到时为null
	 * @throws InvocationTargetException
	 * @throws IllegalAccessException
	 */
	private Object getInvoiceFactorValue(InvoiceItemEntryBO invoiceItemEntryBO, String invoiceFactorKey) throws InvocationTargetException, IllegalAccessException {

		InvoiceEntryBO invoiceEntryBO = invoiceItemEntryBO.getInvoiceEntryBO();
		Map<String, Object> headCustomFields = invoiceEntryBO.getCustomFields();//自定义的发票因素对应的value
		Map<String, Object> itemCustomFields = invoiceItemEntryBO.getCustomFields();//自定义的发票明细因素对应的value
		// The factor name loses its first "inv_" and first "ext_", then is lower-cased:
		// "inv_ext_startcity" becomes "startcity", looked up as "getstartcity". The lookup order
		// is invoice-line getter, invoice getter, line custom fields, then invoice custom fields.
		// A name found in none of these returns null.
		String field = invoiceFactorKey.replaceFirst("inv_", "").replaceFirst("ext_", "").toLowerCase();
		String getMethodName = "get" + field;
		Object value = null;
		if (getItemMethodMap.containsKey(getMethodName)) {//发票明细的值
			Method method = this.getItemMethodMap.get(getMethodName);
			value = method.invoke(invoiceItemEntryBO);
		} else if (getHeadMethodMap.containsKey(getMethodName)) {//发票的值
			Method method = this.getHeadMethodMap.get(getMethodName);
			value = method.invoke(invoiceEntryBO);
		} else if (itemCustomFields != null && itemCustomFields.containsKey(field)) {//自定义明细映射因素
			value = itemCustomFields.get(field);
		} else if (headCustomFields != null && headCustomFields.containsKey(field)) {//自定义发票映射因素
			value = headCustomFields.get(field);
		}

		return value;
	}
}
