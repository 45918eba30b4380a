/*
 * Shared default behaviour for trip reimbursement forms. Each method works on the form's
 * IDataModel or IFormView, reading or rewriting the trip card collection "tripentry", its nested
 * detail collection "entryentity", and sibling collections such as "writeoffapply" and
 * "invoiceentry". Several methods react to a header change (company, currency, applier) by
 * removing detail rows or resetting dependent fields, checking validity with base data queries
 * filtered by the header company. Nested edits pass a (row, parent row) pair to setValue, and the
 * methods that batch writes inside beginInit/endInit refresh the affected view fields afterwards.
 */
package kd.fi.er.business.bizinterface.common.reimburse;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErCostCenterUtil;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.business.utils.TripBillTravelerUtils;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 差旅报销服务基础接口
 */
public interface ITripReimburseBillService extends IReimburseService

{
	/**
	 * Interface fields are implicitly public static final, so this logger is one instance shared
	 * by every implementing class.
	 */
	Log log = LogFactory.getLog(ITripReimburseBillService.class);

	/**
	 * 复制单据需要清空的分录
	 */
	String[] needDeleteEntry = {"caspayentry", "clearloanentry",
			"invoiceentry", "invoiceitementry",
			"invoiceandexpense", "writeoffapply",
			"writeoffmoney", "withholdingentry",
			"sharedetailentry"};

	/**
	 * 公司改变后，根据费用类型基础资料新的值，在明细中移除不属于新公司的费用项目
	 */
	default boolean delTripItemByExpenseItem(IDataModel model, Object oldVal, DynamicObject newVal)
	{

		// Nothing is pruned when the new company is empty or has the same primary key as the old
		// one, so the base data query is skipped.
		if (ErCommonUtils.getPk(newVal) == null || Objects.equals(ErCommonUtils.getPk(newVal), ErCommonUtils.getPk(oldVal)))
		{
			return false;
		}
		// Only enabled trip expense items that the company's base data filter assigns to the new
		// company count as valid.
		QFilter qC = new QFilter("enable", "=", Boolean.TRUE);
		QFilter bdFilter = null;
		Object companyId = newVal.getPkValue();
		// The company key may arrive as Integer or Long, and getBaseDataFilter is given a long in
		// both cases.
		if (companyId instanceof Integer)
		{
			Integer compId = (Integer)companyId;
			bdFilter = BaseDataServiceHelper.getBaseDataFilter("er_tripexpenseitem", compId.longValue());
		}
		else if (companyId instanceof Long)
		{
			bdFilter = BaseDataServiceHelper.getBaseDataFilter("er_tripexpenseitem", (Long)companyId);
		}
		QFilter[] qFilters = new QFilter[]{qC, bdFilter};
		String selectExpensePros = "id,number,longnumber,expenseitemicon,isdefault,isvactax";
		Map<Object, DynamicObject> tripExpenseitem = BusinessDataServiceHelper.loadFromCache("er_tripexpenseitem", selectExpensePros, qFilters);
		Set<Map.Entry<Object, DynamicObject>> tripExpenseitemEntries = tripExpenseitem.entrySet();
		int length = tripExpenseitemEntries.size();
		// Holds the primary keys of every valid item, so each detail row needs only one set
		// lookup.
		Set<Long> itemIdSet = Sets.newHashSetWithExpectedSize(length);
		for (Map.Entry<Object, DynamicObject> tripExpenseitemEntrie : tripExpenseitemEntries)
		{
			DynamicObject tripExpenseitemObj = tripExpenseitemEntrie.getValue();
			itemIdSet.add((Long)tripExpenseitemObj.getPkValue());
		}
		// Rows of the current trip card must be deleted through the model by index, because
		// deleteEntryRows on "entryentity" acts on the card that is currently selected.
		int tripEntryIndex = model.getEntryCurrentRowIndex("tripentry");
		DynamicObject dataEntity = model.getDataEntity(true);
		int tripEntrySize = dataEntity.getDynamicObjectCollection("tripentry").size();
		boolean isEntryChange = false;
		if (tripEntrySize == 0)
		{
			return false;
		}
		for (int i = 0; i < tripEntrySize; i++)
		{
			DynamicObjectCollection reimburseDetails = dataEntity.getDynamicObjectCollection("tripentry")
					.get(i).getDynamicObjectCollection("entryentity");
			if (reimburseDetails.size() > 0)
			{
				List<Integer> needRemoveRows = Lists.newArrayList();
				DynamicObjectCollection needRemoveObs = new DynamicObjectCollection();
				for (int j = 0; j < reimburseDetails.size(); j++)
				{
					DynamicObject reimburseDetail = reimburseDetails.get(j);
					DynamicObject tripItemDO = reimburseDetail.getDynamicObject("expenseitem");
					// Detail rows without an expense item are kept.
					if (tripItemDO == null)
					{
						continue;
					}
					Long tripItemId = (Long)(tripItemDO.getPkValue());
					if (itemIdSet.contains(tripItemId))
					{
						continue;
					}
					//费用项目不属于新公司，当前行程按行号删除，其他行程直接从集合中移除
					if (tripEntryIndex == i)
					{
						// Indices are collected in ascending order and deleted in one call, so an
						// earlier removal cannot shift the indices still to be deleted.
						needRemoveRows.add(j);
					}
					else
					{
						// Rows of other cards are removed straight from their collections, because
						// deleteEntryRows cannot address a card that is not current.
						needRemoveObs.add(reimburseDetail);
					}
				}
				//同一个分录卡片下的需要一次性删除
				if (!needRemoveRows.isEmpty())
				{
					model.deleteEntryRows("entryentity",
							needRemoveRows.stream().mapToInt(Integer::intValue).toArray());
					isEntryChange = true;
				}
				if (!needRemoveObs.isEmpty())
				{
					reimburseDetails.removeAll(needRemoveObs);
					isEntryChange = true;
				}
			}
		}
		// For example, if rows 1 and 3 of current card 0 and row 0 of card 1 use items outside the
		// new company, card 0 gets deleteEntryRows([1,3]) and card 1 drops its row directly. The
		// result is true.
		return isEntryChange;
	}

	/**
	 * 行程类型不属于当前公司可用范围时清空行程类型
	 */
	default void checkTripType(IFormView view)
	{
		IDataModel model = view.getModel();
		IDataEntityProperty tripTypeProp = model.getProperty("triptype");
		Object company = model.getValue("company");
		// The check is skipped when there is no company, or when this form has no "triptype"
		// field.
		if (company == null || tripTypeProp == null) return;
		Long companyId = ErCommonUtils.getPk(company);
		DynamicObject tripType = (DynamicObject)model.getValue("triptype");
		if (tripType == null)
		{
			return;
		}
		else
		{
			Long tripTypeId = ErCommonUtils.getPk(tripType);
			// The query combines the company's base data filter with the current trip type id. A
			// null result means the type is not available to that company, so the field is
			// cleared.
			QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("er_triptype", companyId);
			QFilter tripyTypeIdFilter = new QFilter("id", "=", tripTypeId);
			DynamicObject tripTypeDym = QueryServiceHelper.queryOne("er_triptype", "id", new QFilter[]{baseDataFilter, tripyTypeIdFilter});
			if (tripTypeDym == null)
			{
				model.setValue("triptype", null);
			}
		}
	}

	/**
	 * 删除非当前申请人核销申请页签
	 *
	 * @param model
	 * @param applierId
	 */
	default void deleteWriteOffApply(IDataModel model, Long applierId)
	{
		DynamicObjectCollection writeOffApply = model.getDataEntity(true).getDynamicObjectCollection("writeoffapply");
		if (writeOffApply != null && !writeOffApply.isEmpty())
		{
			// These are the bill numbers of all linked trip requests, used to limit the query.
			Set<String> applyBillNo = writeOffApply.stream().map(v -> v.getString("applybillno")).collect(Collectors.toSet());
			// A request is kept only when the applier is one of its travelers or its own applier,
			// and its bill number is among the linked ones.
			QFilter qFilter = new QFilter("tripentry.travelers.fbasedataid_id", "=", applierId);
			qFilter.or("applier.id", "=", applierId);
			qFilter.and("billno", "in", applyBillNo);
			DynamicObjectCollection bills = QueryServiceHelper.query("er_tripreqbill", "billno", new QFilter[]{qFilter});
			if (bills != null && bills.size() != 0)
			{
				Set<String> billno = bills.stream().map(v -> v.getString("billno")).collect(Collectors.toSet());
				int index = 0;
				// The array is sized for the worst case, where every row is deleted, and trimmed
				// to the real count by copyOf. For example, with three rows where only row 1's
				// bill is not found, deleteIndex becomes [1,0,0] with index 1, and only [1] is
				// deleted.
				int[] deleteIndex = new int[writeOffApply.size()];
				for (int i = 0; i < writeOffApply.size(); i++)
				{
					DynamicObject row = writeOffApply.get(i);
					if (!billno.contains(row.getString("applybillno")))
					{
						deleteIndex[index++] = i;
					}
				}
				model.deleteEntryRows("writeoffapply", Arrays.copyOf(deleteIndex, index));
			}
			else
			{
				// When no linked request qualifies, every write-off row is cleared in one call.
				model.deleteEntryData("writeoffapply");
			}
		}
	}

	/**
	 * 未启用多币别时，明细币别统一设置为表头币别
	 */
	default void setCurrencyNoCurrency(IFormView view, boolean isCurrency)
	{
		IDataModel model = view.getModel();
		DynamicObject currency = (DynamicObject)model.getValue("currency");
		// This only runs when multi-currency is off and the header has a currency. Otherwise the
		// detail currencies are left untouched.
		if (!isCurrency && currency != null)
		{
			DynamicObjectCollection entryEntity = model.getEntryEntity("tripentry");
			for (int i = 0; i < entryEntity.size(); i++)
			{
				DynamicObjectCollection entry = entryEntity.get(i).getDynamicObjectCollection("entryentity");
				for (int j = 0; j < entry.size(); j++)
				{
					// Arguments are row j within parent card i, so every detail row of every card
					// receives the header currency id.
					model.setValue("entrycurrency", currency.getPkValue(), j, i);
				}
			}
		}
	}

	/**
	 * 根据币别改变明细行币别事件,设置该行的汇率
	 */
	default void setDetailExchangeRateByCurrency(IFormView view, String propertyName, ChangeData changeValue)
	{
		IDataModel model = view.getModel();
		DynamicObject newVal = (DynamicObject)changeValue.getNewValue();
		DynamicObject old = (DynamicObject)changeValue.getOldValue();
		if (StringUtils.equalsIgnoreCase(propertyName, "entrycurrency"))
		{
			// A cleared currency is replaced by the previous value, so the row always keeps a
			// currency and the rate lookup below has a key.
			if (newVal == null)
			{
				newVal = newVal == null ? old : newVal;
				model.setValue("entrycurrency", newVal, changeValue.getRowIndex(), changeValue.getParentRowIndex());
			}
			DynamicObject tripEntry = model.getEntryEntity("tripentry").get(changeValue.getParentRowIndex());
			// The rate is looked up for the row's currency against its own trip card, so different
			// cards can resolve different rates.
			Map<String, Object> exchangeMap = AmountChangeUtil.getCurrentEntryExchangeRate(ErCommonUtils.getPk(newVal).longValue(), model, tripEntry, 5);
			// If the lookup has no entry, the quote type defaults to "0" and the rate to 1.
			String quoteType = ObjectUtils.defaultIfNull((String)exchangeMap.get("quoteType"), "0");
			BigDecimal exchangeRate = ObjectUtils.defaultIfNull((BigDecimal)exchangeMap.get("exchangeRate"), BigDecimal.ONE);
			// Some forms lack the detail quote type field, so it is written only when the property
			// exists.
			if (model.getProperty("detailquotetype") != null)
			{
				model.setValue("detailquotetype", quoteType, changeValue.getRowIndex(), changeValue.getParentRowIndex());
			}
			model.setValue("exchangerate", exchangeRate, changeValue.getRowIndex(), changeValue.getParentRowIndex());
		}
	}

	/**
	 * 改变明细汇率后,修改相同币别行的汇率
	 */
	default void setAllDetailEntryExchangeRate(IFormView view, ChangeData changeValue)
	{
		IDataModel model = view.getModel();
		int rowIndex = changeValue.getRowIndex();
		int parentIndex = changeValue.getParentRowIndex();
		DynamicObjectCollection tripEntrys = model.getDataEntity(true).getDynamicObjectCollection("tripentry");
		if (changeValue == null || tripEntrys == null) return;
		BigDecimal exchangeRate = null;
		String quoteType = "0";
		DynamicObject tripEntry = tripEntrys.get(parentIndex);
		DynamicObjectCollection entrys = tripEntry.getDynamicObjectCollection("entryentity");
		DynamicObject curEntry = entrys.get(rowIndex);
		// With the "tripCurrencyExrate.noControl" setting on, an edited rate stays on its own row
		// and is not propagated.
		if (!ErStdConfig.getBoolean("tripCurrencyExrate.noControl"))
		{
			DynamicObject curCurrency = curEntry.getDynamicObject("entrycurrency");
			exchangeRate = curEntry.getBigDecimal("exchangerate");
			quoteType = ObjectUtils.defaultIfNull(curEntry.getString("detailquotetype"), "0");
			// Propagation stays within the edited row's trip card. For example, if rows 0 and 2
			// hold one currency and row 1 another, editing row 0's rate copies it to row 2 and
			// leaves row 1 unchanged.
			for (int entryIndex = 0; entryIndex < entrys.size(); entryIndex++)
			{
				DynamicObject currency = entrys.get(entryIndex).getDynamicObject("entrycurrency");
				// Rows are matched by comparing currency primary keys, and a row with no currency
				// never matches.
				if (ErCommonUtils.getPk(currency) != null && ErCommonUtils.getPk(curCurrency) != null && ErCommonUtils.getPk(currency).compareTo(ErCommonUtils.getPk(curCurrency)) == 0)
				{
					model.setValue("exchangerate", exchangeRate, entryIndex, parentIndex);
				}
			}
		}
	}

	/**
	 * 将明细行的发票号复制到引入发票号字段
	 */
	default void setInvoicenoExt(IFormView view)
	{
		IDataModel model = view.getModel();
		// The bulk copy runs in init mode, so the detail grid has to be refreshed explicitly after
		// endInit.
		model.beginInit();
		DynamicObjectCollection tripEntry = model.getDataEntity(true).getDynamicObjectCollection("tripentry");
		for (int cardIndex = 0; cardIndex < tripEntry.size(); cardIndex++)
		{
			DynamicObjectCollection entry = tripEntry.get(cardIndex).getDynamicObjectCollection("entryentity");
			for (int rowIndex = 0; rowIndex < entry.size(); rowIndex++)
			{
				// Each detail row's invoice number is copied into the "invoiceno_ext" field of the
				// same row and card.
				model.setValue("invoiceno_ext", model.getValue("invoiceno_entry", rowIndex, cardIndex), rowIndex, cardIndex);
			}
		}
		model.endInit();
		view.updateView("entryentity");
	}

	/**
	 * 判断是否显示修改费用承担部门等信息按钮
	 */
	default void enableAlterCostOrgInfo(IDataModel model)
	{
		// The flag is enabled only when the company parameter "altercostbear" is on and at least
		// one write-off application row exists. Otherwise it is forced to false.
		boolean isEnable = SystemParamterUtil.getBoolParamResult(ErCommonUtils.getPk(model.getValue("company")), "altercostbear");
		if (isEnable)
		{
			boolean exist = model.getEntryEntity("writeoffapply").size() > 0;
			model.setValue("enablealtercostbear", exist);
		}
		else
		{
			model.setValue("enablealtercostbear", false);
		}
	}

	/**
	 * 删除行程或明细时，删除与其机票订单相关联的发票分录
	 *
	 * @param view
	 */
	default void deteleTravelInvoiceByDetail(IFormView view, String entryName, int[] rowIndexs)
	{
		IDataModel model = view.getModel();
		Object company = model.getValue("company");
		boolean allowDelete = false;
		DynamicObjectCollection tripEntry = model.getDataEntity(true)
				.getDynamicObjectCollection("tripentry");
		List<String> planeOrders = Collections.emptyList();
		// Nothing is done when the company's parameters hide the invoice entry.
		if (!SystemParamterUtil.getIsShowInvoiceEntry(ErCommonUtils.getPk(company)))
		{
			return;
		}
		// When whole trip cards are deleted, order numbers are gathered from every detail row of
		// those cards, and allowDelete stays false.
		if (org.apache.commons.lang.StringUtils.equals("tripentry", entryName))
		{
			planeOrders = new ArrayList<>(rowIndexs.length);
			// 当前要删除的是行程定位的最上层
			for (int index : rowIndexs)
			{
				DynamicObjectCollection entry = tripEntry.get(index).getDynamicObjectCollection("entryentity");
				for (DynamicObject entryRow : entry)
				{
					DynamicObject expenseItem = (DynamicObject)entryRow.get("expenseitem");
					// Only detail rows whose expense item has attribute "2" and that carry a
					// non-blank order number contribute orders.
					if (expenseItem != null && org.apache.commons.lang.StringUtils.equals("2", expenseItem.getString("attribute"))
							&& org.apache.commons.lang.StringUtils.isNotBlank(entryRow.getString("ordernum")))
					{
						planeOrders.add(entryRow.getString("ordernum"));
					}
				}
			}
		}
		else if (org.apache.commons.lang.StringUtils.equals("entryentity", entryName))
		{
			List<DynamicObject> deleteEntry = new ArrayList<>(1);
			planeOrders = new LinkedList<>();
			int curentTripRowIndex = model.getEntryCurrentRowIndex("tripentry");
			// For detail deletion, the row indices refer to the currently selected trip card.
			DynamicObjectCollection entry = tripEntry.get(curentTripRowIndex).getDynamicObjectCollection("entryentity");
			for (int index : rowIndexs)
			{
				DynamicObject entryRow = entry.get(index);
				deleteEntry.add(entryRow);
				DynamicObject expenseItem = (DynamicObject)entryRow.get("expenseitem");
				if (expenseItem != null && org.apache.commons.lang.StringUtils.equals("2", expenseItem.getString("attribute"))
						&& org.apache.commons.lang.StringUtils.isNotBlank(entryRow.getString("ordernum")))
				{
					planeOrders.add(entryRow.getString("ordernum"));
				}
			}
			// allowDelete is true only when every deleted row either has a settlement type other
			// than "2" or has "pulltravelorder" set.
			allowDelete = deleteEntry.stream().allMatch(m -> !"2".equalsIgnoreCase(m.getString("settlementtype")) || m.getBoolean("pulltravelorder"));
		}
		if (planeOrders.isEmpty())
		{
			return;
		}
		// Plane bills are looked up by the collected order numbers and grouped by order type.
		// Bills with a blank order type are dropped.
		DynamicObjectCollection delOrders = QueryServiceHelper.query("er_planebill", "ticketnum, ordertype",
				new QFilter[]{new QFilter("ordernum", "in", planeOrders)});
		Map<String, List<DynamicObject>> map = delOrders.stream().filter(m -> org.apache.commons.lang.StringUtils.isNotBlank(m.getString("ordertype")))
				.collect(Collectors.groupingBy(m -> m.getString("ordertype")));
		DynamicObjectCollection invoiceEntry = model.getDataEntity(true).getDynamicObjectCollection("invoiceentry");
		Set<Integer> deleteInvoice = new HashSet<>(12);
		for (Map.Entry<String, List<DynamicObject>> entry : map.entrySet())
		{
			List<String> tickets = entry.getValue().stream().map(n -> n.getString("ticketnum")).collect(Collectors.toList());
			// An invoice row is marked when its order type equals the group key and its invoice
			// number is one of that group's ticket numbers. The Set keeps each index once even if
			// several groups match.
			for (int i = 0; i < invoiceEntry.size(); i++)
			{
				DynamicObject invoice = invoiceEntry.get(i);
				if (entry.getKey().equals(invoice.getString("ordertype")) && tickets.contains(invoice.getString("invoiceno")))
				{
					deleteInvoice.add(i);
				}
			}
		}
		if (deleteInvoice.size() > 0)
		{
			// The flag becomes "true" if allowDelete is true or the cache already held "true", and
			// "false" otherwise. It sits in the page cache only while deleteEntryRows runs.
			view.getPageCache().put("allowdeleteinvoice", !allowDelete && !Boolean.parseBoolean(view.getPageCache().get("allowdeleteinvoice")) ? "false" : "true");
			model.deleteEntryRows("invoiceentry", deleteInvoice.stream().mapToInt(m -> m).toArray());
		}
		// The flag is removed even when no invoice row matched, so it never outlives this call.
		view.getPageCache().remove("allowdeleteinvoice");
	}

	/**
	 * 为参与人F7设置过滤条件
	 */
	default void getF7FilterInfo(IFormView view, String travels)
	{
		BasedataEdit travelerF7 = view.getControl(travels);
		// The listener runs each time the selector opens, so the filters reflect the bill data at
		// that moment.
		travelerF7.addBeforeF7SelectListener(listener ->
		{
			ListShowParameter list = ListShowParameter.class.cast(listener.getFormShowParameter());
			IFormView parentView = view;
			// Outside the card-grid layout, the traveler control lives in a child view, so company
			// and entries are read from the parent view.
			if (!ErEntityTypeUtils.isCardGridTripReimburseBill(view.getEntityId()))
			{
				parentView = view.getParentView();
			}

			if (parentView != null)
			{
				IDataModel parentModel = parentView.getModel();
				DynamicObject org = (DynamicObject)parentModel.getValue("company");
				if (org != null)
				{
					//根据行程申请的参与人查询
					boolean travelersrelationtripreq = SystemParamterUtil.getBoolParamResult(ErCommonUtils.getPk(org), "travelersrelationtripreq");
					QFilter travelerFilter = null;
					// When this company parameter is on, allowed traveler ids are gathered from
					// the write-off application travelers and from the trip requests referenced by
					// clear-loan rows.
					if (travelersrelationtripreq)
					{
						Set<Object> longSet = new HashSet<>();
						// 根据核销申请中的参与人
						if (parentModel.getProperty("writeoffapply") != null && !parentModel.getEntryEntity("writeoffapply").isEmpty())
						{
							DynamicObjectCollection writeoffapply = parentModel.getEntryEntity("writeoffapply");
							for (DynamicObject item : writeoffapply)
							{
								DynamicObjectCollection applytravelers = item.getDynamicObjectCollection("applytravelers");
								if (applytravelers == null)
									continue;
								for (DynamicObject apply : applytravelers)
								{
									longSet.add(ErCommonUtils.getPk(apply.getDynamicObject("fbasedataid")));
								}
							}
						}
						// 根据行程申请的出差行程信息:冲借款
						if (parentModel.getProperty("clearloanentry") != null && !parentModel.getEntryEntity("clearloanentry").isEmpty())
						{
							DynamicObjectCollection clearloanentry = parentModel.getEntryEntity("clearloanentry");
							HashSet<Long> applyIdSet = new HashSet<>();
							for (DynamicObject item : clearloanentry)
							{
								// Only clear-loan rows whose source bill type is a trip request
								// contribute ids for loading.
								if ("er_tripreqbill".equals(item.getString("srcbilltype")))
								{
									//行程申请
									applyIdSet.add(item.getLong("loanbillid"));
								}
							}
							DynamicObject[] reqBills = BusinessDataServiceHelper.load("er_tripreqbill",
									"tripentry.travelers", new QFilter[]{new QFilter("id", "in", applyIdSet)});
							for (DynamicObject reqBill : reqBills)
							{
								DynamicObjectCollection tripentry = reqBill.getDynamicObjectCollection("tripentry");
								if (null != tripentry)
								{
									for (DynamicObject entry : tripentry)
									{
										DynamicObjectCollection travelers = entry.getDynamicObjectCollection("travelers");
										if (null == travelers) continue;
										for (DynamicObject traveler : travelers)
										{
											longSet.add(ErCommonUtils.getPk(traveler.getDynamicObject("fbasedataid")));
										}
									}
								}
							}
						}
						// Traveler entries without base data yield null keys, which are dropped so
						// they do not enter the id filter.
						longSet.remove(null);
						if (!longSet.isEmpty())
						{
							travelerFilter = new QFilter("id", "in", longSet);
						}
					}
					// 使用哪种模式过滤参与人
					int multravelersrange = SystemParamterUtil.getMulTravelersRange(ErCommonUtils.getPk(org));
					// setFilter replaces the list filter, so exactly one range rule applies. The
					// default case restricts the list to the applier department's masterid.
					switch (multravelersrange)
					{
						case 2:
							// 使用人员范围维护控制
							list.getListFilterParameter().setFilter(new QFilter("enable", "=", Boolean.TRUE));
							break;
						case 1:
							// 根据组织关系分配控制
							DynamicObject company = org;
							List<Long> allOrgList = OrgUnitServiceHelper.getAllSubordinateOrgs(Long.valueOf(1L), Collections.singletonList(ErCommonUtils.getPk(company)), true);
							list.getListFilterParameter().setFilter(new QFilter("entryentity.dpt.masterid", "in", allOrgList).and(new QFilter("enable", "=", Boolean.TRUE)));
							break;
						default:
							// 默认只能选择以申请人为准的部门主体下的人员
							DynamicObject dept = (DynamicObject)parentModel.getValue("org");
							list.getListFilterParameter().setFilter(QFilter.of("entryentity.dpt.masterid=?",
									new Object[]{dept.get("masterid")}).and(new QFilter("enable", "=", Boolean.TRUE)));
					}
					// The request travelers' id filter is added after the range filter, which replaces the filters.
					if (travelerFilter != null)
					{
						// The id filter is appended to the filter list after the range filter, so
						// both conditions apply together.
						list.getListFilterParameter().getQFilters().add(travelerFilter);
					}
					// The org tree start is set only for range modes 0 and 1. It uses the
					// applier's org in mode 0 and the company in mode 1, and mode 2 sets none.
					if (multravelersrange == 0 || multravelersrange == 1)
					{
						Long id = ErCommonUtils.getPk(parentModel.getValue("org"));
						if (multravelersrange == 1)
						{
							id = ErCommonUtils.getPk(org);
						}
						listener.getFormShowParameter().setCustomParam("initRootOrgId", id);
						listener.getFormShowParameter().setCustomParam("initOrgId", id);
					}
					list.setCustomParam("isIncludeAllSub", true);
				}
			}
		});
	}

	/**
	 * 行程卡片默认值
	 */
	default void setTripEntryDefaultValue(IFormView view, final int tripIndex)
	{
		IDataModel model = view.getModel();
		model.beginInit();
		// The card inherits the header cost department and cost company. These writes happen in
		// init mode, which is why each field is refreshed with updateView afterwards.
		model.setValue("entrycostdept", ErCommonUtils.getPk(model.getValue("costdept")), tripIndex);
		String centerKey = "std_entrycostcenter";
		DynamicObject company = (DynamicObject)model.getValue("company");
		String costMode = ErCommonUtils.getCostOrgUseMode(company == null ? Long.valueOf(0L) : (Long)company.getPkValue());
		// Cost center defaults apply only when the company's cost mode is not "0". The header
		// "std_costcenter" is then copied onto the card.
		if (!"0".equals(costMode))
		{
			ErCostCenterUtil.initEntryCostCenter(model, "tripentry", tripIndex, -1);
			DynamicObject costCenter = (DynamicObject)model.getValue("std_costcenter");
			if (costCenter != null)
			{
				model.setValue(centerKey, costCenter, tripIndex);
			}
		}
		model.setValue("entrycostcompany", ErCommonUtils.getPk(model.getValue("costcompany")), tripIndex);
		model.endInit();
		view.updateView("entrycostdept", tripIndex);
		view.updateView("entrycostcompany", tripIndex);
		view.updateView(centerKey, tripIndex);
		if (!"0".equals(costMode))
		{
			// Forms without the "std_entrycostcenter" field use "entrycostcenter" instead.
			if (model.getProperty(centerKey) == null)
			{
				centerKey = "entrycostcenter";
			}
			// The center is cleared when costCenterHasCostCompany returns true for it and the
			// header cost company.
			if (ErCostCenterUtil.costCenterHasCostCompany(model.getValue(centerKey), model.getValue("costcompany")))
			{
				model.setValue(centerKey, null);
			}
		}
		DynamicObjectCollection tripEntrys = model.getEntryEntity("tripentry");
		// The card before the last one is treated as the previous trip, which matches tripIndex
		// when the new card was appended. For example, with three cards, card 2 copies card 1's
		// destination as its start place, and card 1's end date as its start and happen dates.
		if (tripEntrys != null && tripEntrys.size() > 1)
		{
			DynamicObject tripEntry = tripEntrys.get(tripEntrys.size() - 2);
			DynamicObject toPlace = tripEntry.getDynamicObject("to");
			model.setValue("from", ErCommonUtils.getPk(toPlace), tripIndex);
			model.setValue("startdate", tripEntry.getDate("enddate"), tripIndex);
			model.setValue("triphappendate", tripEntry.getDate("enddate"), tripIndex);
		}
		//设置申请人
		DynamicObject applier = (DynamicObject)model.getValue("applier");
		DynamicObjectCollection travelers = (DynamicObjectCollection)model.getValue("travelers", tripIndex);
		// The applier becomes the default traveler only when the card's traveler list exists and
		// is empty, so existing travelers are never overwritten.
		if (travelers != null && applier != null && travelers.size() == 0)
		{
			Long pkid = (Long)applier.getPkValue();
			Long[] applierIds = {pkid};
			model.setValue("travelers", applierIds, tripIndex);
		}
	}


	/**
	 * 重置参与人为当前用户
	 *
	 * @param model
	 * @param newCompanyId
	 */
	default void resetTraveler(IDataModel model, Long newCompanyId)
	{
		// TripBillTravelerUtils compares the company still in the model with newCompanyId to
		// decide whether travelers are re-initialised.
		boolean needRecoverTravels = TripBillTravelerUtils.needRecoverTravels((Long)((DynamicObject)model.getValue("company")).getPkValue(), newCompanyId);
		if (needRecoverTravels)
		{
			TripBillTravelerUtils.initGetTravelerDefaultValue(model);
		}
	}

    /**
     * 复制单据后清空相关分录的处理
     *
     * @param model 数据模型
     */
    default void clearEntryAfterCopyData(IDataModel model) {
        // Only entries that this form actually defines are cleared, since not every bill layout
        // has all listed collections.
        for (String entry : needDeleteEntry) {
            if (model.getProperty(entry) != null) {
                model.deleteEntryData(entry);
            }
        }
    }
}
