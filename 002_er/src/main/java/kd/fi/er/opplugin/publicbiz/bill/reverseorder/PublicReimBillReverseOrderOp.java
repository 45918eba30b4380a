/*
 * Writes a status back to the vehicle and meal checking bills that feed a reimbursement bill.
 * beginOperationTransaction maps the audit, invalid/delete and close operations to a set of flag
 * and status values. endOperationTransaction does the same for save and submit once the
 * transaction has ended. Both then call reverseOrderStatus, which finds each bill's upstream rows
 * in the two checking-bill tables and hands their bill ids to ReverseBillServiceHelper.
 */
package kd.fi.er.opplugin.publicbiz.bill.reverseorder;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.er.business.servicehelper.ReverseBillServiceHelper;

/**
 * 回写源单（用车、用餐对账单）的报账状态
 *
 */
public class PublicReimBillReverseOrderOp extends AbstractOperationServicePlugIn {

	private static final Log logger = LogFactory.getLog(PublicReimBillReverseOrderOp.class);

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);

		DynamicObject[] dataEntities = e.getDataEntities();
		// 默认值, 表示单据的下游存在报销单
		Integer isreimburse = 1;
		// 是否已审批
		Integer isapprove = 1;
		//单据状态
		String billstatus = "A";
		//报账状态
		String reimburseStatus = "B";
		// Any other operation key falls to the empty default, so nothing is written back.
		switch (e.getOperationKey()) {
			case "audit":
				billstatus = "C";
				// Audit keeps both flags at 1 and the reimburse status "B"; only the bill status
				// changes, from "A" to "C".
				reverseOrderStatus(dataEntities, isreimburse, isapprove, billstatus, reimburseStatus);
				break;
			case "invalid":
			case "delete":
				// 表示单据的下游不存在报销单
				isreimburse = 0;
				isapprove = 0;
				reimburseStatus = "A";
				// Invalid and delete clear both flags and leave the bill status at "A". Because
				// isreimburse becomes 0, reverseOrderStatus also blanks billno and formId.
				reverseOrderStatus(dataEntities, isreimburse, isapprove, billstatus, reimburseStatus);
				break;
			case "closebill" :// 单据整单关闭
			case "converttoi" :// 流程领域关闭
				//报账状态
				reimburseStatus = "C";
				//单据状态
				billstatus = "C";
				// Close keeps both flags at 1 and sets both statuses to "C".
				reverseOrderStatus(dataEntities, isreimburse, isapprove, billstatus, reimburseStatus);
				break;
			default:
		}
	}

	/**
	 * Calls the helper once for each bill that has an upstream link node, even when neither
	 * checking table is among its sources; the helper then gets an empty map.
	 */
	private void reverseOrderStatus(DynamicObject[] dataEntities, Integer isreimburse, Integer isapprove, String billstatus, String reimburseStatus) {
		if (dataEntities == null) {
			return;
		}
		// 单据标识
		String entityNum = billEntityType.getName();
		// 单据ID
		Long[] billIds = Arrays.stream(dataEntities).map(d -> (Long) d.getPkValue()).toArray(Long[]::new);
		// 当前单据上游单据
		Map<Long, BFRowLinkUpNode> srcMap = BFTrackerServiceHelper.loadBillLinkUpNodes(entityNum, billIds, false);
		logger.info("反写商旅订单总表逻辑 ：" + Arrays.stream(dataEntities).map(d -> d.getString("billno")).collect(Collectors.toSet()));
		TableDefine vehicleTableDefine = EntityMetadataCache.loadMainTableDefine("er_vehiclecheckingbill");
		TableDefine mealTableDefine = EntityMetadataCache.loadMainTableDefine("er_mealcheckingbill");
		for (DynamicObject dataEntity : dataEntities) {
			// The map is keyed by the primary keys gathered above but is read through the "id"
			// field. Bills with no upstream node are skipped.
			BFRowLinkUpNode upNode = srcMap.get(dataEntity.getLong("id"));
			if (upNode == null) {
				continue;
			}
			String billno = dataEntity.getString("billno");
			String formId = dataEntity.getDataEntityType().getName();
			// With isreimburse 0, the helper gets empty strings instead of this bill's number and
			// entity name.
			if (isreimburse == 0) {
				billno = "";
				formId = "";
			}
			// 1. 获取源单ID
			Map<String, HashSet<Long>> sourceBillIds = new HashMap<>();
			// The HashSet removes duplicates when several linked rows come from the same source
			// bill. For example, three vehicle rows drawn from two vehicle bills give a set of two
			// ids.
			HashSet<Long> vehicleBills = upNode.findSourceNodes(vehicleTableDefine.getTableId()).stream().map(n -> n.getRowId().getBillId())
				.collect(Collectors.toCollection(HashSet::new));
			HashSet<Long> mealBills = upNode.findSourceNodes(mealTableDefine.getTableId()).stream().map(n -> n.getRowId().getBillId())
				.collect(Collectors.toCollection(HashSet::new));
			// A key is added only for a table that actually supplied rows, and it is keyed by the
			// table's entity number.
			if (vehicleBills.size() > 0) {
				sourceBillIds.put(vehicleTableDefine.getEntityNumber(), vehicleBills);
			}
			if (mealBills.size() > 0) {
				sourceBillIds.put(mealTableDefine.getEntityNumber(), mealBills);
			}
			// 2. 调用接口回写状态
			ReverseBillServiceHelper.reverseOrderStatus(sourceBillIds, isreimburse, isapprove, billstatus, reimburseStatus, billno, formId);
		}

	}

	/**
	 * 保存、提交时在事务结束后回写：下游存在报销单、未审批
	 */
	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);

		DynamicObject[] dataEntities = e.getDataEntities();
		// 默认值, 表示单据的下游存在报销单
		Integer isreimburse = 1;
		// Unlike audit, save and submit pass isapprove as 0.
		Integer isapprove = 0;
		//单据状态
		String billstatus = "A";

		List<String> list = Arrays.asList("save", "submit");
		// Only save and submit write back here, always with reimburse status "B".
		if (list.contains(e.getOperationKey())) {
			reverseOrderStatus(dataEntities, isreimburse, isapprove, billstatus, "B");
		}
	}
}
