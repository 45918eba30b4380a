/*
 * Checks that trip request bills may be changed, flags each one as changed, and copies every
 * current trip row into the change-history entry before saving. onPreparePropertys loads the flags
 * plus every field named on either side of the TripReqChangeUtil history mapping, and
 * addTripEntryHistory reads and writes those fields. The validator rejects loan bills, bills whose
 * status is not ErBillStatusEnum.E, and bills with a positive reimbursetime. Bills that pass reach
 * endOperationTransaction, where billsEntryChange flags them, appends history rows, and the bills
 * are saved.
 */
package kd.fi.er.opplugin.trip.change;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.trip.util.TripReqChangeUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.ErBillStatusEnum;

public class TripEntryInfoChangeOP extends AbstractOperationServicePlugIn {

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
		// In the mapping, each key is a history-entry field and each value is a trip-entry field,
		// so both names are loaded for addTripEntryHistory to read and write.
		for (Map.Entry<String, String> entry : TripReqChangeUtil.getTriphistoryMappingresult().entrySet()) {
			fieldKeys.add(entry.getKey());
			fieldKeys.add(entry.getValue());
		}
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		addTripEntryChangeValidator(e);
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		DynamicObject[] bills = e.getDataEntities();
		// An empty batch skips both the history step and the save.
		if (bills.length > 0) {
			billsEntryChange(bills);
			// The flag and new history rows exist only in memory until this save.
			SaveServiceHelper.save(bills);
		}
	}

	protected void billsEntryChange(DynamicObject[] bills) {
		// A bill with no trip rows is still flagged as changed but gets no history rows.
		for (DynamicObject bill : bills) {
			bill.set("ischange", Boolean.TRUE);
			addTripEntryHistory(bill);
		}
	}

	/**
	 * 行程信息变更历史插入
	 * 
	 * @param bill
	 */
	protected void addTripEntryHistory(DynamicObject bill) {
		DynamicObjectCollection tripColl = bill.getDynamicObjectCollection("tripentry");
		DynamicObjectCollection historyColl = bill.getDynamicObjectCollection("tripchangehistoryentry");
		// One timestamp is shared by all rows written in this call. TripEntryInfoRevokeOP groups
		// history rows by equal changetime to undo one change as a unit.
		Date changeDate = new Date();
		// When the mapping includes the seq entry, numbering continues after existing history. For
		// example, 3 existing history rows and 2 trip rows give the new rows seq 4 and 5.
		int seq = historyColl.size() + 1;
		for (int i = 0; i < tripColl.size(); i++) {
			DynamicObject oldTripEntry = tripColl.get(i);
			DynamicObject newHistory = historyColl.addNew();
			newHistory.set("srcentryid", oldTripEntry.getPkValue());
			String srcData = SerializationUtils.toJsonString(oldTripEntry);
			// The display field keeps the first 100 characters plus "...", so a 250-character JSON
			// string shows as 103 characters. The full text goes to the _tag field.
			newHistory.set("srcentrydata",
					srcData.length() > 100 ? srcData.substring(0, 100) + "..." : srcData);
			newHistory.set("srcentrydata_tag", srcData);
			newHistory.set("changetime", changeDate);
			newHistory.set("changer_id", CommonServiceHelper.getCurrentUserID());

			for (Map.Entry<String, String> mappingEntry : TripReqChangeUtil.getTriphistoryMappingresult().entrySet()) {
				String mappingKey = mappingEntry.getKey();
				String value = mappingEntry.getValue();
				// The history seq entry is redirected to plain "seq" on both sides so the else
				// branch writes the running counter instead of the trip row's own seq.
				if ("tripchangehistoryentry.seq".equals(mappingKey)) {
					mappingKey = "seq";
					value = "seq";
				}
				// Multi-select basedata collections are rebuilt one row at a time, copying only
				// each referenced id into fbasedataid_id.
				if (oldTripEntry.get(value) instanceof DynamicObjectCollection) {
					DynamicObjectCollection histroryCollection = newHistory.getDynamicObjectCollection(mappingKey);
					for (DynamicObject d : oldTripEntry.getDynamicObjectCollection(value)) {
						DynamicObject n = histroryCollection.addNew();
						n.set("fbasedataid_id", ErCommonUtils.getPk(d.getDynamicObject("fbasedataid")));
					}

				} else {
					// Post-increment: the current seq is stored, then the counter moves on for the
					// next trip row.
					newHistory.set(mappingKey,
							"seq".equals(value) ? seq++ : oldTripEntry.get(value));
				}
			}
		}
	}

	protected void addTripEntryChangeValidator(AddValidatorsEventArgs e) {
		e.addValidator(new TripEntryInfoChangeValiator());
	}

	/**
	 * 行程变更验证器
	 * 
	 * @return
	 */
	public AbstractValidator getTripEntryInfoChangeValiator() {
		return new TripEntryInfoChangeValiator();
	}

	/**
	 * 行程变更验证
	 *
	 */
	private static class TripEntryInfoChangeValiator extends AbstractValidator {

		@Override
		public void validate() {
			ExtendedDataEntity[] dataEntities = this.getDataEntities();
			// The branches are exclusive, so a failing bill gets one message. The status and
			// reimbursement checks run only for non-loan bills.
			for (ExtendedDataEntity dataEntity : dataEntities) {
				DynamicObject billObj = dataEntity.getDataEntity();
				// 是否借款单
				if (billObj.getBoolean("isloan")) {
					addErrorMessage(dataEntity, ResManager.loadKDString("出差借款单不能变更。", "TripEntryInfoChangeOP_0", "fi-er-opplugin", new Object[0]));
				} else {
					String billStatus = billObj.getString("billstatus");
					if (!billStatus.equals(ErBillStatusEnum.E.name())) {
						addErrorMessage(dataEntity, ResManager.loadKDString("只有审核通过的出差申请单才能变更。", "TripEntryInfoChangeOP_1", "fi-er-opplugin", new Object[0]));
					} else if (billObj.getInt("reimbursetime") > 0) {
						addErrorMessage(dataEntity, ResManager.loadKDString("出差申请单已经报销，不能变更。", "TripEntryInfoChangeOP_2", "fi-er-opplugin", new Object[0]));
					}
				}
			}
		}

	}
}
