/*
 * Routes pool write-back arguments by the bill id (tid) they carry. Arguments are grouped by tid,
 * and the first element of each group decides the path. Save or delete rebuilds the relation
 * between the bill and the group's billing ids. Any other operation runs write-off services, one
 * per argument or as one batch. A separate method only validates.
 */
package kd.fi.er.business.billingpool.api;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.fi.er.business.billingpool.model.BillingSaveRelationArgs;
import kd.fi.er.business.billingpool.model.BillingWrtieBackArgs;
import kd.fi.er.business.billingpool.service.BatchWriteOffBillingService;
import kd.fi.er.business.billingpool.service.BillingSaveRelationService;
import kd.fi.er.business.billingpool.service.WriteOffBillingService;
import kd.fi.er.business.utils.ErStdConfig;

/**
 * 业务入口
 */
public class BillingPoolAPI {
	/**
	 * 费用池数据进行回写
	 */
	public static void execWriteOff(List<BillingWrtieBackArgs> args) {
		// Five arguments for two bills, for example, become two groups, one per tid.
		Map<Long, List<BillingWrtieBackArgs>> argsByTid = args.stream().collect(Collectors.groupingBy(BillingWrtieBackArgs::getTid));
		Set<Map.Entry<Long, List<BillingWrtieBackArgs>>> entries = argsByTid.entrySet();
		for (Map.Entry<Long, List<BillingWrtieBackArgs>> entry : entries) {

			Long tId = entry.getKey();
			List<BillingWrtieBackArgs> billArgs = entry.getValue();
			// A group keyed 0 or holding no arguments is skipped rather than failing.
			if (tId == null || tId == 0 || billArgs == null || billArgs.isEmpty()) {
				continue;
			}

			BillingWrtieBackArgs backArgs = billArgs.get(0);
			//保存和删除操作为新增关联关系
			String operateType = backArgs.getOperateType();
			// Only the first argument's operation type is read, so a group that mixes save with
			// other operations follows the first one.
			if ("save".equals(operateType) || "delete".equals(operateType)) {
				List<Long> billingIds = billArgs.stream().map(BillingWrtieBackArgs::getBillingid).collect(Collectors.toList());
				BillingSaveRelationArgs saveArgs = new BillingSaveRelationArgs();
				saveArgs.settId(backArgs.getTid())
						.setBillNo(backArgs.getBillno())
						.setEntityType(backArgs.getEntityType())
						.setOperateType(backArgs.getOperateType())
						.settEntryId(backArgs.gettEntryid())
						.setSeq(backArgs.getSeq())
						.setBillingIds(billingIds);


				BillingSaveRelationService saveRelationService = new BillingSaveRelationService(saveArgs);
				saveRelationService.doWriteBack();
			} else {
				// 正常的回写核销动作;
				if (ErStdConfig.getBoolean("billingpool.batch")) {
					// In batch mode the whole input list, not just this group, goes to the batch
					// service and the method returns, so later groups are not visited here.
					BatchWriteOffBillingService batchWriteOffBillingService = new BatchWriteOffBillingService(args);
					batchWriteOffBillingService.doWriteBack();
					return;
				}

				for (BillingWrtieBackArgs writeOffArg : billArgs) {
					// 校验必要字段
					writeOffArg.checkValid();
					WriteOffBillingService billingService = new WriteOffBillingService(writeOffArg);
					billingService.doWriteBack();
				}
			}
		}
	}

	/**
	 * Runs the same required-field check as the per-argument write-off path, then only validation;
	 * the first invalid argument throws and stops the loop.
	 */
	public static void execWriteOffValidate(List<BillingWrtieBackArgs> args) {
		for (BillingWrtieBackArgs writeOffArg : args) {
			// 校验必要字段
			writeOffArg.checkValid();
			WriteOffBillingService billingService = new WriteOffBillingService(writeOffArg);
			billingService.validate();
		}
	}
}
