/*
 * Undoes the latest trip change on trip request bills. It restores the trip rows from the history
 * rows that share the newest changetime, drops those history rows, resets the status, and
 * recomputes the header amounts. It then saves the bills and runs the "audit" operation on
 * er_tripreqbill for the same ids. A failed audit is raised as a KDException carrying the joined
 * result messages. History rows are those written by TripEntryInfoChangeOP, and both sides use the
 * TripReqChangeUtil mapping, whose keys are history fields and whose values are trip fields.
 */
package kd.fi.er.opplugin.trip.change;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.trip.util.TripReqChangeUtil;
import kd.fi.er.business.utils.ErCommonUtils;

public class TripEntryInfoRevokeOP extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("isloan");
		fieldKeys.add("reimbursetime");
		fieldKeys.add("billstatus");
		fieldKeys.add("ischange");
		fieldKeys.add("srcentryid");
		fieldKeys.add("srcentrydata");
		fieldKeys.add("srcentrydata_tag");
		fieldKeys.add("changetime");
		fieldKeys.add("changer");
		// These header and route fields, including the amounts that revokeHeadAmount writes, are
		// loaded alongside the change flags.
		fieldKeys.add("rstartdate");
		fieldKeys.add("rfirstenddate");
		fieldKeys.add("renddate");
		fieldKeys.add("rvehicle");
		fieldKeys.add("rfrom");
		fieldKeys.add("rto");
		fieldKeys.add("rfirstto");
		fieldKeys.add("amount");
		fieldKeys.add("approveamount");
		fieldKeys.add("notpayamount");
		fieldKeys.add("encashamount");
		fieldKeys.add("loanamount");
		fieldKeys.add("accountentry");
		for (Map.Entry<String, String> entry : TripReqChangeUtil.getTriphistoryMappingresult().entrySet()) {
			fieldKeys.add(entry.getKey());
			fieldKeys.add(entry.getValue());
		}
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new TripEntryInfoRevokeValidator());

	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		DynamicObject[] bills = e.getDataEntities();
		if (bills.length > 0) {
			// 撤销行程
			for (DynamicObject bill : bills) {
				// Each bill is wrapped alone because doRevoke reads only the first element of its
				// array.
				doRevoke(new DynamicObject[]{bill});
			}
			// 保存
			SaveServiceHelper.save(bills);

			// The ids are gathered after the save, so the audit runs against the restored data.
			Object[] ids = new Object[bills.length];
			for (int index = 0; index < bills.length; index++) {
				ids[index] = bills[index].getPkValue();
			}
			OperateOption op = OperateOption.create();
			op.setVariableValue("WF", String.valueOf(true));
			OperationResult res = OperationServiceHelper.executeOperate("audit", "er_tripreqbill",
					ids, op);
			if (!res.isSuccess()) {
				// The exception text joins the result message with every error message.
				StringBuilder tips = buildErrorInfoBuilder(res);
				throw new KDException(String.format(
						ResManager.loadKDString("行程撤销失败：%1$s", "TripEntryInfoRevokeOP_0", "fi-er-opplugin", new Object[0]),
						tips.toString()));
			}

		}
	}

	private StringBuilder buildErrorInfoBuilder(OperationResult res) {
		// The builder holds the result message, then each error message appended with no
		// separator. It stays empty if neither exists.
		StringBuilder tips = new StringBuilder();
		if (null != res.getMessage()) {
			tips.append(res.getMessage());
		}
		if (null != res.getAllErrorInfo() && res.getAllErrorInfo().size() > 0) {
			List<OperateErrorInfo> list = res.getAllErrorInfo();
			list.stream().forEach(p -> tips.append(p.getMessage()));
		}
		return tips;
	}

	/**
	 * 撤销最近一次行程变更，按变更历史还原行程分录
	 * 
	 * @param bills
	 */
	private void doRevoke(DynamicObject[] bills) {

		DynamicObject bill = bills[0];
		DynamicObjectCollection historyEntities = bill.getDynamicObjectCollection("tripchangehistoryentry");
		// A bill with no history is left unchanged: its status, amounts and flag are not touched,
		// though it is still saved and audited.
		if (historyEntities.size() == 0)// 没有变更历史则直接返回
			return;

		// 比较时间,取得最新的变更
		Optional<DynamicObject> optional = historyEntities.stream().max(Comparator.comparing(e -> e.getDate("changetime")));
		Date maxDate;
		if (optional.isPresent()) {
            maxDate = new Date(optional.get().getDate("changetime").getTime());
        } else {
            maxDate = new Date(historyEntities.get(0).getDate("changetime").getTime());
        }

		// 根据changetime 还原数据
		List<DynamicObject> upToDate = historyEntities.stream().filter(v -> v.getDate("changetime").compareTo(maxDate) == 0).collect(Collectors.toList());
		DynamicObjectCollection currentEntities = bill.getDynamicObjectCollection("tripentry");
		compareAndSwapEntities(currentEntities, upToDate);// 比较现存的行程，看是否需要去除，随后再看如果还有未找到的history，则直接装入
		// Removing the restored rows lets the next revoke step one change further back.
		historyEntities.removeAll(upToDate);

		// 是否还有未恢复的行程变更
		if (historyEntities.size() == 0) {
			// The changed flag is cleared only once no history remains.
			bill.set("ischange", false);
		}

		// The status is set to "B" here, before the save and the audit that follows.
		bill.set("billstatus", "B");

		// 计算费用
		revokeHeadAmount(bill);

		// 更新冗余字段
		CommonServiceHelper.executeRedundancyField(bill);
	}

	/**
	 * 表头费用总和计算
	 * 
	 * @param bill
	 */
	private void revokeHeadAmount(DynamicObject bill) {

		BigDecimal totalAmount = BigDecimal.ZERO;
		BigDecimal totalAccAppAmount = BigDecimal.ZERO;
		DynamicObjectCollection entries = bill.getDynamicObjectCollection("tripentry");
		for (int i = 0; i < entries.size(); i++) {
			// Each tripamount is added directly, while a null tripaccappamount is skipped. The
			// approved sum is written to both approveamount and encashamount.
			BigDecimal tripAmount = entries.get(i).getBigDecimal("tripamount");
			totalAmount = totalAmount.add(tripAmount);
			BigDecimal tripAccAppAmount = entries.get(i).getBigDecimal("tripaccappamount");
			if (tripAccAppAmount != null) {
				totalAccAppAmount = totalAccAppAmount.add(tripAccAppAmount);
			}
		}
		bill.set("amount", totalAmount);
		bill.set("approveamount", totalAccAppAmount);
		bill.set("encashamount", totalAccAppAmount);

	}

	/**
	 * 比较是否，装入数据
	 * 
	 * @param currentEntities
	 * @param historyEntities
	 */
	private void compareAndSwapEntities(DynamicObjectCollection currentEntities, List<DynamicObject> historyEntities) {
		// 以本次需要装入的数据为主，先历史数据变为 map
		// 如果没取到，则认为是被删除了。
		Map<Long, DynamicObject> historyEntitiesMap = historyEntities.stream().collect(Collectors.toMap(v -> v.getLong("srcentryid"), v -> v));

		List<DynamicObject> removeList = new ArrayList<>(currentEntities.size());
		// Rows are renumbered from 1. For example, with current rows A, B, C and a batch holding
		// A, C, D: A gets seq 1, C gets seq 2, B is removed, and D is appended with seq 3.
		int seq = 1;
		for (DynamicObject entry : currentEntities) {
			// The cast assumes trip-row primary keys are Long, matching the Long keys read from
			// srcentryid.
			Long entryId = (Long) entry.getPkValue();
			if (historyEntitiesMap.containsKey(entryId)) {
				swap(entry, historyEntitiesMap.remove(entryId), seq++);
			} else {
				removeList.add(entry);
			}
		}

		// 剔除多余的
		currentEntities.removeAll(removeList);

		// 如果还有未定的history，直接装入
		for (Map.Entry<Long, DynamicObject> entry : historyEntitiesMap.entrySet()) {
			DynamicObject newRow = currentEntities.addNew();
			swap(newRow, entry.getValue(), seq++);
		}
	}

	/**
	 * 数据装入
	 * 
	 * @param targetEntry
	 * @param item
	 * @param seq
	 */
	private void swap(DynamicObject targetEntry, DynamicObject item, int seq) {
		// This is the reverse of the copy in TripEntryInfoChangeOP: it reads history field propKey
		// and writes trip field value.
		Map<String, String> propMap = TripReqChangeUtil.getTriphistoryMappingresult();
		for (Map.Entry<String, String> entry : propMap.entrySet()) {
			String propKey = entry.getKey();
			String value = entry.getValue();
			if ("tripchangehistoryentry.seq".equals(propKey)) {
				propKey = "seq";
				value = "seq";
			}

			// The type check is made on the history side. The trip collection is emptied from the
			// end and then refilled with the historical basedata ids.
			if (item.get(propKey) instanceof DynamicObjectCollection) {// 多选基础资料集合
				DynamicObjectCollection curr = targetEntry.getDynamicObjectCollection(value);
				for (int index = curr.size() - 1; index >= 0; index--) {
					curr.remove(index);
				}

				// 把历史装入进去
				for (DynamicObject d : item.getDynamicObjectCollection(propKey)) {
					Long hisBaseDataId = ErCommonUtils.getPk(d.getDynamicObject("fbasedataid"));
					DynamicObject n = curr.addNew();
					n.set("fbasedataid_id", hisBaseDataId);
				}
			} else {
				// The seq mapping takes the renumbered seq passed in rather than the seq stored in
				// history.
				targetEntry.set(value, "seq".equals(value) ? seq : item.get(propKey));
			}
		}
	}

}
