/*
 * Publishes the primary keys of the operated travel reimbursement bills to a message queue, tagged
 * with the operation key. initialize reads the key from the operation metadata. Delete publishes
 * in beforeExecuteOperationTransaction; every other key publishes in
 * afterExecuteOperationTransaction. publishMsgToMq splits the ids into batches of at most 1000 and
 * sends one message per batch. Each message carries the isReimburse and isAudit flags looked up
 * from two static maps, plus the entity name.
 */
package kd.fi.er.opplugin.trip.dailybiz;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.InitOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.messagepublish.ErMessagePublisher;

/**
 * @Description: 差旅报销单反写苍穹系统关联的订单
 */
public class ReverseOrderBillOp extends AbstractOperationServicePlugIn {

	
	private static final Log logger = LogFactory.getLog(ReverseOrderBillOp.class);
	/**
	 * Set in initialize from operateMeta's "key"; it stays null when that entry is missing, and
	 * the later lookups use it as is.
	 */
	private String operateKey;
	private static final String SUBMIT_OPERATE = "submit";
	private static final String UNSUBMIT_OPERATE = "unsubmit";
	private static final String INVALIDBTN_OPERATE = "invalidbtn";
	private static final String AUDIT_OPERATE = "audit";
	private static final String NOAPPROVAL_OPERATE = "noapproval";
	private static final String UNAUDIT_OPERATE ="unaudit";
	private static final String RE_OPERATE = "cashierrepulse";
	private static final String SAVE_OPERATE = "save";
	private static final String CONVERTTOH_OPERATE = "converttoh";
	private static final String CLOSEBILL_OPERATE = "closebill";
	private static final String CONVERTTOI_OPERATE = "converttoi";
	private static final String DELETE_OPERATE = "delete";
	/**
	 * Fixed flags per operation key, sent as isReimburse; a key with no entry sends null.
	 */
	private static final Map<String, Boolean> isReimburseMap = new HashMap<>();
	/**
	 * Audit flag per operation key, sent as isAudit. It matches isReimburseMap except for submit
	 * and cashierrepulse, which are reimburse-only.
	 */
	private static final Map<String, Boolean> isAuditMap = new HashMap<>();
	/**
	 * Batch size for publishing: 2500 ids go out as three messages of 1000, 1000 and 500.
	 */
	private static final int MAX_BATCH = 1000;

	static {
		isReimburseMap.put(SUBMIT_OPERATE, Boolean.TRUE);
		isReimburseMap.put(UNSUBMIT_OPERATE, Boolean.FALSE);
		isReimburseMap.put(INVALIDBTN_OPERATE, Boolean.FALSE);
		isReimburseMap.put(AUDIT_OPERATE, Boolean.TRUE);
		isReimburseMap.put(NOAPPROVAL_OPERATE, Boolean.FALSE);
		isReimburseMap.put(UNAUDIT_OPERATE, Boolean.FALSE);
		isReimburseMap.put(SAVE_OPERATE, Boolean.FALSE);
		isReimburseMap.put(CONVERTTOH_OPERATE, Boolean.FALSE);
		isReimburseMap.put(DELETE_OPERATE, Boolean.FALSE);
		isReimburseMap.put(CLOSEBILL_OPERATE, Boolean.TRUE);
		isReimburseMap.put(CONVERTTOI_OPERATE, Boolean.TRUE);
		isReimburseMap.put(RE_OPERATE, Boolean.TRUE);

		isAuditMap.put(SUBMIT_OPERATE, Boolean.FALSE);
		isAuditMap.put(UNSUBMIT_OPERATE, Boolean.FALSE);
		isAuditMap.put(INVALIDBTN_OPERATE, Boolean.FALSE);
		isAuditMap.put(AUDIT_OPERATE, Boolean.TRUE);
		isAuditMap.put(NOAPPROVAL_OPERATE, Boolean.FALSE);
		isAuditMap.put(UNAUDIT_OPERATE, Boolean.FALSE);
		isAuditMap.put(SAVE_OPERATE, Boolean.FALSE);
		isAuditMap.put(CONVERTTOH_OPERATE, Boolean.FALSE);
		isAuditMap.put(DELETE_OPERATE, Boolean.FALSE);
		isAuditMap.put(CLOSEBILL_OPERATE, Boolean.TRUE);
		isAuditMap.put(CONVERTTOI_OPERATE, Boolean.TRUE);
		isAuditMap.put(RE_OPERATE, Boolean.FALSE);
	}

	@Override
	public void initialize(InitOperationArgs e) {
		super.initialize(e);
		// operateMeta comes from the base plugin and holds the operation's metadata, including
		// "key".
		Map<String, Object> opParameter = this.operateMeta;
		if (opParameter != null && opParameter.get("key") != null) {
			this.operateKey = (String) opParameter.get("key");
		}
		logger.info("差旅报销单反写苍穹系统关联的订单,业务操作是:" + operateKey);
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		//删除操作在事务执行前发送消息，其余操作在事务执行后发送
		if (!DELETE_OPERATE.equals(operateKey)) {
			// Non-delete operations publish after the transaction.
			List<Object> billIds = Arrays.stream(e.getDataEntities()).map(DataEntityBase::getPkValue).collect(Collectors.toList());
			publishMsgToMq(billIds);
		}
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		// Delete publishes before the transaction runs.
		if (DELETE_OPERATE.equals(operateKey)) {
			List<Object> billIds = Arrays.stream(e.getDataEntities()).map(DataEntityBase::getPkValue).collect(Collectors.toList());
			publishMsgToMq(billIds);
		}
	}

	private void publishMsgToMq(List<Object> billIds) {
		// Lists.partition yields consecutive sublists of at most MAX_BATCH ids, the last one
		// possibly shorter; an empty id list gives no batches, so nothing is sent.
		List<List<Object>> partition = Lists.partition(billIds, MAX_BATCH);
		for (List<Object> list : partition) {
			Map<String, Object> sendMsg = new HashMap<>();
			sendMsg.put("isReimburse", isReimburseMap.get(operateKey));
			sendMsg.put("isAudit", isAuditMap.get(operateKey));
			sendMsg.put("operateKey", operateKey);
			sendMsg.put("entityName", billEntityType.getName());
			sendMsg.put("billIds", list);
			// Each batch becomes one message on the "fi" queue under this fixed topic.
			ErMessagePublisher.publishMessageToMq("fi", "fi.er.tripsync.tripReimburseBill.reverse.orderbill", sendMsg);
		}
	}
}
