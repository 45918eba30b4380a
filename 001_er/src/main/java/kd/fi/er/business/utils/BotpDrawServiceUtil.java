/*
 * Static helpers around BOTP link tracking and draw conversion. Some methods load downstream or
 * upstream link nodes through BFTrackerServiceHelper, gather the linked bill ids and query the
 * target bills by status to prune a caller's map of source bills. Others turn link nodes into
 * downNodeBill records, open the link-lookup form, or find which source bill type contains a given
 * bill. The draw path runs buildDrawArgs first, which resolves a rule id through getRuleId, an
 * extension plugin or a botp_crlist lookup. After the caller runs the conversion, dealResult loads
 * the target objects with reference data and then releases the result. The only shared state is
 * the static logger.
 */
package kd.fi.er.business.utils;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.IBillView;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.ConvertRuleCache;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.DrawArgs;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.er.business.ext.enums.ErExtcaseEnum;
import kd.fi.er.business.ext.helper.ErExtHelper;
import kd.fi.er.common.BotpPO.downNodeBill;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.collections.CollectionUtils;

/**
 * 查找下游单据util
 * 
 */
public class BotpDrawServiceUtil {

	/**
	 * 移除已经生成借款单的日常申请单
	 * 
	 * @param showDataMap
	 *            查找到的日常申请单
	 * @param checkPaidBill
	 *            为true时同时校验状态G的借款单，并返回被移除申请单的单号
	 * @return 被移除申请单的单号
	 */
	@SdkDeprecated
	public static <T> Set removeExistDownLoanBill(Map<Long, List<T>> showDataMap, boolean checkPaidBill) {
		// Collects the bill numbers of removed applications. It stays empty unless checkPaidBill
		// is set, and it is returned empty at once for a null or empty map.
		Set set = new HashSet();
		if (showDataMap == null || showDataMap.isEmpty()) {
			return set;
		}
		// The keys of showDataMap are used as er_dailyapplybill ids. Each returned node is one
		// source row together with its target nodes.
		List<BFRowLinkDownNode> lowerReachesList = BFTrackerServiceHelper.loadLinkDownNodes("er_dailyapplybill", null,
				showDataMap.keySet().toArray(new Long[0]));
		if (lowerReachesList != null) {
			// 用于控制下游单据显示
			Map<BFRowId, List<Long>> lowerReachesMap = Maps.newHashMapWithExpectedSize(2);
			List<Long> allTargetBillList = Lists.newArrayList();
			// Builds two views of the links: the target bill ids for each source row, and one flat
			// list of all target ids so a single query is enough. Example: rows R1 -> [L1, L2] and
			// R2 -> [L3] give allTargetBillList [L1, L2, L3].
			lowerReachesList.forEach(e -> {
				List<Long> targetBillList = Lists.newArrayListWithExpectedSize(2);
				Iterator<BFRowLinkDownNode> downNodeIt = e.getTNodes().values().iterator();
				while (downNodeIt.hasNext()) {
					// 生成的借款单
					targetBillList.add(downNodeIt.next().getRowId().getBillId());
				}
				lowerReachesMap.put(e.getRowId(), targetBillList);
				allTargetBillList.addAll(targetBillList);
			});
			QFilter qf = new QFilter("id", "in", allTargetBillList);
			// With checkPaidBill the status set also includes G, so loans in that status also
			// cause the application to be removed.
			if (checkPaidBill) {
				qf.and(new QFilter("billstatus", "in", new String[] { "A", "B", "C", "D", "E", "F", "G" }));
			} else {
				qf.and(new QFilter("billstatus", "in", new String[] { "A", "B", "C", "D", "E", "F" }));
			}
			// 数据库查询
			DynamicObjectCollection loanBills = QueryServiceHelper.query("er_dailyloanbill", "id",
					new QFilter[] { qf });
			// Holds the ids of er_dailyloanbill records that exist in the listed statuses. Any
			// source row linked to one of them is dropped.
			List<Long> noShowlist = loanBills.stream().map(dyObj -> dyObj.getLong("id")).collect(Collectors.toList());

			// 取交集
			for (Entry<BFRowId, List<Long>> entrySet : lowerReachesMap.entrySet()) {
				boolean contain = false;
				for (Long noshowBill : noShowlist) {
					if (entrySet.getValue().contains(noshowBill)) {
						contain = true;
						break;
					}
				}
				// Removal is by bill id, so one matching row removes the whole application. The
				// bill number comes from the first element of its list: the bill number of a
				// ListSelectedRow, or the applybillno field of a DynamicObject.
				if (contain) {
					List list = showDataMap.get(entrySet.getKey().getBillId());
					showDataMap.remove(entrySet.getKey().getBillId());
					if (checkPaidBill && list != null && list.size() > 0) {
						Object obj = list.get(0);
						if (obj instanceof ListSelectedRow) {
							set.add(((ListSelectedRow) obj).getBillNo());
						} else if (obj instanceof DynamicObject) {
							set.add(((DynamicObject) obj).getString("applybillno"));
						}
					}
				}
			}
		}
		return set;
	}

	/**
	 * 判定是否存在下游单据
	 * 
	 * @param map
	 *            查找到的源单
	 * @param sourceBillType
	 *            源单类型 如 ： er_dailyloanbill
	 * @param targetBillType
	 *            目标单据类型 借款单 -> 对公付款单：cas_paybill
	 * @return 是否存在下游单据
	 */
	public static boolean existDownBill(Map<Long, String> map, String sourceBillType, String targetBillType) {
		// The map is changed in place: bill ids whose rows have no linked target in the listed
		// statuses are removed. The return value tells whether any row matched.
		boolean hasDownBill = false;
		List<BFRowLinkDownNode> lowerReachesList = BFTrackerServiceHelper.loadLinkDownNodes(sourceBillType, null,
				map.keySet().toArray(new Long[0]));
		if (lowerReachesList != null) {
			// 用于控制下游单据显示
			Map<BFRowId, List<Long>> lowerReachesMap = Maps.newHashMapWithExpectedSize(2);
			List<Long> allTargetBillList = Lists.newArrayList();
			lowerReachesList.forEach(e -> {
				List<Long> targetBillList = Lists.newArrayListWithExpectedSize(2);
				Iterator<BFRowLinkDownNode> downNodeIt = e.getTNodes().values().iterator();
				while (downNodeIt.hasNext()) {
					// 生成的下游单据
					targetBillList.add(downNodeIt.next().getRowId().getBillId());
				}
				lowerReachesMap.put(e.getRowId(), targetBillList);
				allTargetBillList.addAll(targetBillList);
			});
			QFilter qf = new QFilter("id", "in", allTargetBillList);
			qf.and(new QFilter("billstatus", "in", new String[] { "A", "B", "C", "D", "E", "F", "G" }));

			// 数据库查询
			DynamicObjectCollection bills = QueryServiceHelper.query(targetBillType, "id", new QFilter[] { qf });
			List<Long> noShowlist = bills.stream().map(dyObj -> dyObj.getLong("id")).collect(Collectors.toList());

			// 取交集，源单没有对应的下游单据时从结果中去除
			noShowlist.retainAll(allTargetBillList);

			// The check is per row. A bill with one unmatched row is removed from map even if
			// another of its rows matched and set hasDownBill.
			for (Entry<BFRowId, List<Long>> entrySet : lowerReachesMap.entrySet()) {
				// A fresh copy is made for each row so noShowlist stays intact across iterations.
				// retainAll then keeps only this row's targets that passed the status query.
				// Example: noShowlist [P1] and row targets [P1, P2] give [P1], which sets
				// hasDownBill.
				List<Long> matchedList = new ArrayList<>(noShowlist);
				matchedList.retainAll(entrySet.getValue());
				if (matchedList.size() == 0) {
					map.remove(entrySet.getKey().getBillId());
				} else {
					hasDownBill = true;
				}
			}

		}
		return hasDownBill;
	}

	/**
	 * 获取打开 bill 的源单类型
	 * 
	 * @param openBillId
	 * @param view
	 */
	@SdkDeprecated
	public static String getOpenBillType(Long openBillId, IFormView view) {
		// The source lookup uses the current bill's own primary key, not openBillId. openBillId is
		// only searched for among the returned sets.
		Long pkValue = (Long) view.getModel().getDataEntity().getPkValue();
		String billtype = null;
		Map<String, HashSet<Long>> sourceBills = BFTrackerServiceHelper.findSourceBills(view.getEntityId(),
				new Long[] { pkValue });
		Iterator<Entry<String, HashSet<Long>>> iterator = sourceBills.entrySet().iterator();
		while (iterator.hasNext()) {
			Entry<String, HashSet<Long>> next = iterator.next();
			// Returns the entity key of the first set that contains openBillId, in map iteration
			// order, or null when no set contains it.
			if (next.getValue().contains(openBillId)) {
				billtype = next.getKey();
				break;
			}
		}
		return billtype;
	}

	/**
	 * 查询单据的上游单据
	 * 
	 * @param entityType
	 * @param pk
	 */
	public static Map<Long, List<downNodeBill>> getDirectTrackUpBills(String entityType, Long[] pk) {
		// The result's keys are the bill ids returned by the link lookup. Each value has one entry
		// per upstream row id, holding its bill id, its entry id and the entity number resolved
		// from the main table id.
		Map<Long, BFRowLinkUpNode> downNodeMap = BFTrackerServiceHelper.loadBillLinkUpNodes(entityType, pk, true);
		return downNodeMap.entrySet().stream()
				.collect(Collectors.toMap(e -> e.getKey(), entrySet -> {
					BFRowLinkUpNode tNodes = entrySet.getValue();
					return tNodes.getSNodes().keySet().stream().map(e -> {
						downNodeBill downNodeBill = new downNodeBill();
						downNodeBill.setPk(e.getBillId());
						downNodeBill.setEntryPk(e.getEntryId());
						downNodeBill.setEntityType(EntityMetadataCache.loadTableDefine(e.getMainTableId()));
						return downNodeBill;
					}).collect(Collectors.toList());
				}));
	}

	/**
	 * 查询单据的下游单据
	 * 
	 * @param entityType
	 * @param pk
	 */
	@SdkDeprecated
	public static Map<Long, List<downNodeBill>> getDirectTrackDownBills(String entityType, Long[] pk) {
		// Has the same shape as getDirectTrackUpBills but reads the target nodes of downstream
		// links.
		Map<Long, BFRowLinkDownNode> downNodeMap = BFTrackerServiceHelper.loadBillLinkDownNodes(entityType, pk, true);
		return downNodeMap.entrySet().stream()
				.collect(Collectors.toMap(e -> e.getKey(), entrySet -> {
					BFRowLinkDownNode tNodes = entrySet.getValue();
					return tNodes.getTNodes().keySet().stream().map(e -> {
						downNodeBill downNodeBill = new downNodeBill();
						downNodeBill.setPk(e.getBillId());
						downNodeBill.setEntryPk(e.getEntryId());
						downNodeBill.setEntityType(EntityMetadataCache.loadTableDefine(e.getMainTableId()));
						return downNodeBill;
					}).collect(Collectors.toList());
				}));
	}

	/**
	 * 打开关联单据查看页面
	 * 
	 * @param entityID
	 * @param billNo
	 * @param jsonNodes
	 * @param type
	 * @param view
	 */
	public static void showRelateBills(String entityID, String billNo, String jsonNodes, String type, IFormView view) {
		MainEntityType maintype = EntityMetadataCache.getDataEntityType(entityID);
		// The caption is the entity display name followed by the bill number in parentheses, e.g.
		// Name(BILL-01).
		String caption = (String.format(maintype.getDisplayName().toString() + "(%1$s)", billNo));
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("botp_lookuptracker");
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		showParameter.setCaption(caption);
		// linknodes and lookuptype are passed on unchanged as custom parameters of the
		// botp_lookuptracker form, which opens in a new main tab.
		showParameter.getCustomParams().put("linknodes", jsonNodes);
		showParameter.getCustomParams().put("lookuptype", type);

		view.showForm(showParameter);
	}

	/**
	 * 创建转换规则参数
	 * 
	 * @param srcEntity
	 *            源单标识
	 * @param tarEntity
	 *            目标单标识
	 * @param tarView
	 *            目标单视图
	 * @param rows
	 *            选择行集合
	 */
	public static DrawArgs buildDrawArgs(String srcEntity, String tarEntity, IFormView tarView,
			ListSelectedRowCollection rows) {
		// Can be null when no enabled rule's Chinese name contains 上拉. The overload below then
		// throws.
		String ruleId = getRuleId(srcEntity, tarEntity);
		return buildDrawArgs(srcEntity, tarEntity, tarView, rows, ruleId);
	}

	public static DrawArgs buildDrawArgs(String srcEntity, String tarEntity, IFormView tarView,
			ListSelectedRowCollection rows, String ruleId) {
		// 行为扩展
		List<Object> result = ErExtHelper.invokeMutiParamsExpandPlugin(ErExtcaseEnum.ER_EXTCASE_DRAWRULE, srcEntity,
				tarEntity, tarView, rows, ruleId);
		// A non-null first result from the extension plugin replaces the rule id and skips the
		// existence check. Otherwise ruleId must match the number of an enabled botp_crlist
		// record, or it is set to null.
		if (!result.isEmpty() && result.get(0) != null) {
			ruleId = (String) result.get(0);
		} else {
			QFilter qf = new QFilter("number", "=", ruleId);
			qf.and(new QFilter("enabled", "=", true));
			boolean exists = QueryServiceHelper.exists("botp_crlist", qf.toArray());
			if (!exists) {
				ruleId = null;
			}
		}
		// Throws a business exception instead of building args with no rule.
		if (ruleId == null) {
			throw new KDBizException(ResManager.loadKDString("选择的单据没有启用对应的上拉规则，请启用或者重新设置规则。",
					"BotpDrawServiceStdImpl_0", "fi-er-formplugin"));
		}
		DrawArgs args = new DrawArgs();
		args.setSourceEntityNumber(srcEntity);
		args.setTargetEntityNumber(tarEntity);
		// The selected rows are copied into the args' own list. The target page id ties the draw
		// to the open target view, and a conversion report is requested.
		args.getSelectedRows().addAll(rows);
		args.setTargetPageId(tarView.getPageId());
		args.setRuleId(ruleId);
		args.setBuildConvReport(true);
		return args;
	}

	/**
	 * 转换后的处理
	 * 
	 * @param result
	 *            转换结果
	 * @param resultList
	 *            存放目标单集合
	 * @param entityType
	 *            目标实体
	 */
	public static void dealResult(ConvertOperationResult result, List<DynamicObject> resultList,
			BillEntityType entityType) {
		// Reference fields of the converted objects are filled through
		// BusinessDataReader.loadRefence.
		IRefrencedataProvider refProvider = new IRefrencedataProvider() {
			@Override
			public void fillReferenceData(Object[] dataEntitys, IDataEntityType type) {
				BusinessDataReader.loadRefence(dataEntitys, type);
			}
		};
		List<DynamicObject> dataEntitys = result.loadTargetDataObjects(refProvider, entityType);
		// The objects are loaded and appended to the caller's list before release is called with
		// the same provider and entity type.
		resultList.addAll(dataEntitys);

		result.release(refProvider, entityType);
	}

	/**
	 * 转换后的处理
	 * 
	 * @param result
	 * @param tarView
	 * @param args
	 */
	public static void dealResult(ConvertOperationResult result, IFormView tarView, DrawArgs args) {
		// Looks up the target bill view under tarView by the page id stored in args. buildDrawArgs
		// sets that id from tarView.getPageId().
		IBillView billView = (IBillView) tarView.getView(args.getTargetPageId());

		IRefrencedataProvider refProvider = new IRefrencedataProvider() {
			@Override
			public void fillReferenceData(Object[] dataEntitys, IDataEntityType type) {
				BusinessDataReader.loadRefence(dataEntitys, type);
			}
		};
		List<DynamicObject> dataEntitys = result.loadTargetDataObjects(refProvider,
				billView.getModel().getDataEntityType());
		((IBillModel) billView.getModel()).push(dataEntitys.get(0));
		tarView.sendFormAction(billView);

		result.release(refProvider, billView.getModel().getDataEntityType());
	}

	private static Log logger = LogFactory.getLog(BotpDrawServiceUtil.class);

	/**
	 * Picks the first rule, in loaded order, that is enabled and whose Chinese name contains 上拉.
	 * Returns null if none qualifies.
	 */
	private static String getRuleId(String sourceEntityName, String targetEntityName) {
		List<ConvertRuleElement> loadRules = ConvertRuleCache.loadRules(sourceEntityName, targetEntityName);
		if (CollectionUtils.isNotEmpty(loadRules)) {
			logger.info("loadRuleslxc : {}", SerializationUtils.toJsonString(loadRules));
		} else {
			logger.info("查询botp规则返回空 {} : {}", sourceEntityName, targetEntityName);
		}
		if (!loadRules.isEmpty()) {
			for (ConvertRuleElement rule : loadRules) {
				logger.info("上拉规则： name: {}, zh: {}, en: {}, tw: {}",
						SerializationUtils.toJsonString(rule.getName()), rule.getName().getLocaleValue_zh_CN(),
						rule.getName().getLocaleValue_en(), rule.getName().getLocaleValue_zh_TW());
				if (rule.isEnabled() && rule.getName().getLocaleValue_zh_CN().contains("上拉")) {
					return rule.getId();
				}
			}
		}
		return null;
	}

	/**
	 * Unlike getRuleId, returns the first loaded rule's id without checking its enabled state or
	 * name. Returns null when the list is empty.
	 */
	public static String getRuleIdPush(String sourceEntityName, String targetEntityName) {
		List<ConvertRuleElement> loadRules = ConvertRuleCache.loadRules(sourceEntityName, targetEntityName);
		if (CollectionUtils.isNotEmpty(loadRules)) {
			logger.info("loadRules : {}", SerializationUtils.toJsonString(loadRules));
		} else {
			logger.info("查询botp规则返回空 {} : {}", sourceEntityName, targetEntityName);
		}
		if (!loadRules.isEmpty()) {
			return loadRules.get(0).getId();
		}
		return null;
	}

}
