/*
 * Decides whether pushing expense bills to payment-type targets must be filtered because a receipt
 * account change bill that is still in progress (status A, B, C or D) sits downstream, and groups
 * push rows by their downstream bill type. pushValidator gathers the selected keys and checks the
 * source and target entities against fixed lists. It then queries ids and bill numbers and follows
 * direct upstream or downstream links; when it blocks, it writes a description and filters onto
 * the event and returns true. The nested handler must get its rows through setBFRow and then build
 * before its getters are read, because build fills the maps they return.
 */
package kd.fi.er.business.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.common.BotpPO.downNodeBill;

/**
 * @描述: 变更银行信息单下推相关工具类
 **/
public class ErChangeAccountConvertUtils {
	/**
	 * 判断业务单据是否可以下推付款
	 * 1.源单或目标单不在适用范围内，不过滤
	 * 2.网上申请单：判断其上游对公报销单的下游是否存在状态为“A/B/C/D” 的收款信息变更单，存在则过滤全部
	 * 3.其他单据：判断选中单据的下游是否存在状态为“A/B/C/D” 的收款信息变更单，存在则过滤这些单据
	 */
	public static boolean pushValidator(AbstractConvertPlugIn convertPlugIn, BeforeBuildRowConditionEventArgs e) {
		String srcEntityId = convertPlugIn.getSrcMainType().getName();
		String tgtEntityId = convertPlugIn.getTgtMainType().getName();
		List<ListSelectedRow> selectedRows = e.getSelectedRows();
		// A null or empty selection returns false and leaves the event untouched.
		if (selectedRows != null && !selectedRows.isEmpty()) {
			// 已经选中的行的主键
			List<Object> selectPks = selectedRows.stream()
					.filter(row -> row.getPrimaryKeyValue() != null)
					.map(ListSelectedRow::getPrimaryKeyValue)
					.collect(Collectors.toList());
			// 应用范围的合法源单
			List<String> srcRangBills = Arrays.asList("er_dailyreimbursebill",
					"er_publicreimbursebill",
					"er_tripreimbursebill",
					"er_dailyloanbill",
					"er_prepaybill",
					"er_tripreqbill",
					"er_applypaybill",
					"er_tripreimburse_cardgrid");
			// An out-of-scope source returns false, so the push goes ahead unfiltered.
			if (!srcRangBills.contains(srcEntityId)) {
				return false;
			}
			// 行程申请单判断 非 借款申请不处理
			if (ErEntityTypeUtils.isTripReqBill(srcEntityId)) {
				// exists is true if any selected bill has isloan false, so a selection that mixes
				// loan and non-loan trip requests skips the whole check.
				boolean isNotLoan = QueryServiceHelper.exists(srcEntityId, new QFilter[]{
						new QFilter("id", "in", selectPks),
						new QFilter("isloan", "=", Boolean.FALSE)
						});
				if (isNotLoan) {
					return false;
				}
			}
			// 目标单据限制
			List<String> tgtRangBills = Arrays.asList("cas_paybill", "cas_agentpaybill", "er_applypaybill", "ap_finapbill");
			// Target scope is checked only after the source checks, so both must pass before any
			// link lookup runs.
			if (!tgtRangBills.contains(tgtEntityId)) {
				return false;
			}

			// 选中的行id 和单据编号
			DynamicObjectCollection colls = QueryServiceHelper.query(srcEntityId,
					"id,billno",
					new QFilter[]{new QFilter("id", "in", selectPks)});
			// On a duplicate id the merge keeps the first bill number; the key set becomes the
			// primary-key array for the link lookups.
			Map<Long, String> pksAndBillnos = colls.stream().collect(Collectors.toMap(col -> col.getLong("id"), col -> col.getString("billno"), (a, b) -> a));

			// 网上申请单下推付款单
			if (ErEntityTypeUtils.isApplyPayBill(srcEntityId)) {
				// 查找网上申请单的直接上游对公报销单
				Set<Long> publicreimburseBill_Pks = BotpDrawServiceUtil.getDirectTrackUpBills(srcEntityId, pksAndBillnos.keySet().toArray(new Long[0])).values()
						.stream()
						.flatMap(downNodeBills -> downNodeBills.stream().filter(downNodeBill -> ErEntityTypeUtils.isPublicReimburseBill(downNodeBill.getTableDefine().getEntityKey()))
								.map(downNodeBill::getPk))
						.collect(Collectors.toSet());
				// 查找对公报销单直接下游的收款信息变更单
				Set<Long> accountChangBill_Pks = BotpDrawServiceUtil.getDirectTrackDownBills("er_publicreimbursebill", publicreimburseBill_Pks.toArray(new Long[0])).values()
						.stream()
						.flatMap(downNodeBills -> downNodeBills.stream().filter(downNodeBill -> ErEntityTypeUtils.isAccountChangeBill(downNodeBill.getTableDefine().getEntityKey()))
								.map(downNodeBill::getPk))
						.collect(Collectors.toSet());
				// 判断是否存在在途状态的收款信息变更单
				if (existAccountChangeOnWayBill(accountChangBill_Pks)) {
					// For apply-pay sources the block covers every selected bill at once, not each
					// bill separately, and no per-bill check follows.
					e.setCustFilterDesc(ResManager.loadKDString("“上游对公报销单”存在下游“在途收款信息变更单”，不能下推付款。", "ErChangeAccountConvertUtils_1", "fi-er-formplugin", new Object[0]));
					// The same billstatus condition is set both as a string expression and as a
					// QFilter.
					e.setCustFilterExpression(" billstatus = '-1' ");
					e.getCustQFilters().add(new QFilter("billstatus", "=", "-1"));
					return true;
				}
				return false;
			}

			// 所有选中单据的直接下游单据 Map<srcPk, 下游单据>
			Map<Long, List<downNodeBill>> directTrackDownBills = BotpDrawServiceUtil.getDirectTrackDownBills(srcEntityId, pksAndBillnos.keySet().toArray(new Long[0]));

			// Holds the id and bill number only for source bills that are blocked.
			Map<Long, String> errorMsMap = new HashMap<>(pksAndBillnos.size());

			Set<Map.Entry<Long, List<downNodeBill>>> entries = directTrackDownBills.entrySet();
			for (Map.Entry<Long, List<downNodeBill>> entry : entries) {
				Long selectPk = entry.getKey();
				List<downNodeBill> downNodeBills = entry.getValue();
				Set<Long> downNodeChangeAccountBillPks = downNodeBills.stream()
						.filter(downBill -> ErEntityTypeUtils.isAccountChangeBill(downBill.getTableDefine().getEntityKey()))
						.map(downNodeBill::getPk)
						.collect(Collectors.toSet());
				// 判断是否存在在途状态的收款信息变更单
				if (existAccountChangeOnWayBill(downNodeChangeAccountBillPks)) {
					errorMsMap.put(selectPk, pksAndBillnos.get(selectPk));
				}
			}
			if (!errorMsMap.isEmpty()) {
				Set<Long> errPks = errorMsMap.keySet();
				Collection<String> errBillno = errorMsMap.values();
				// %1$s takes the whole collection, so the bill numbers appear in its bracketed
				// list form, for example "[B1, B2]".
				e.setCustFilterDesc(String.format(ResManager.loadKDString("选中的%1$s单据存在下游在途收款信息变更单，不能下推付款。", "ErChangeAccountConvertUtils_0", "fi-er-formplugin", new Object[0]), errBillno));
				// For blocked ids 11 and 12 this builds " id not in (11,12) "; the QFilter below
				// carries the same exclusion.
				e.setCustFilterExpression(" id not in (" + errPks.stream().map(String::valueOf).collect(Collectors.joining(",")) + ") ");
				e.getCustQFilters().add(new QFilter("id", "not in", errPks));
				return true;
			}
		}
		return false;
	}


	/**
	* @描述: 判断收款信息变更单是否存在状态为“A/B/C/D”的在途单据
	**/
	public static boolean existAccountChangeOnWayBill(Set<Long> AccountChangeBillPks) {
		List<String> onWayBillStatus = Arrays.asList("A", "B" ,"C","D");
		// True as soon as any listed id has one of the four in-progress statuses.
		return QueryServiceHelper.exists("er_accountchangebill", new QFilter[]{
				new QFilter("billstatus", "in", onWayBillStatus),
				new QFilter("id", "in", AccountChangeBillPks)
		});
	}

	/**
	 * The handler's constructor is private, so this factory is the way to create one.
	 */
	public static PublicReimBurseBFRowDataHandler PublicReimBurseBFRowDataHandlerBuilder(){
		return new PublicReimBurseBFRowDataHandler();
	}


	/**
	* @描述： 按下游应付单和网上申请单对下推行数据进行分组
	**/

	public static class PublicReimBurseBFRowDataHandler{
		private static final String FINAPBILL_ENTITYID = "ap_finapbill";
		private static final String APPLYPAY_ENTITYID = "er_applypaybill";
		private List<BFRow> bfRows;
		/**
		 * Maps each source bill id to the target bill ids of rows whose target main table is the
		 * payable bill.
		 */
		private Map<Long, List<Long>> finApbill;
		/**
		 * Same mapping as finApbill, for rows whose target is the apply-pay bill.
		 */
		private Map<Long, List<Long>> applyPaybill;
		private PublicReimBurseBFRowDataHandler(){

		}
		public PublicReimBurseBFRowDataHandler setBFRow(List<BFRow> bfRows){
			this.bfRows = bfRows;
			return this;
		}

		/**
		 * Gets or creates the list for the source bill and appends the target bill id; rows S1→T1
		 * and S1→T2 give S1→[T1, T2].
		 */
		private void fillSrcIdAndTgtEntryIdMap(Map<Long, List<Long>> SrcIdAndTgtEntryIdMap, BFRow bfRow) {
			Long sBillId = bfRow.getSId().getBillId();
			List<Long> tgtIdList = SrcIdAndTgtEntryIdMap.get(sBillId);
			if (tgtIdList == null) {
				tgtIdList = new ArrayList<>(12);
			}
			tgtIdList.add(bfRow.getId().getBillId());
			SrcIdAndTgtEntryIdMap.put(sBillId, tgtIdList);
		}

		/**
		 * Must follow setBFRow; each call replaces both maps, so earlier grouping is discarded.
		 */
		public PublicReimBurseBFRowDataHandler build(){
			finApbill = new HashMap<>(bfRows.size());
			applyPaybill = new HashMap<>(bfRows.size());
			Long finApBillTableId = EntityMetadataCache.loadMainTableDefine(FINAPBILL_ENTITYID).getTableId();
			Long applyPayBillTableId = EntityMetadataCache.loadMainTableDefine(APPLYPAY_ENTITYID).getTableId();
			for (BFRow bfRow : bfRows) {
				BFRowId bfRowId = bfRow.getId();
				// 下游为应付单
				Long mainTableId = bfRowId.getMainTableId();
				// A zero table id from metadata turns off matching for that type; a row matching
				// neither table is ignored.
				if (finApBillTableId != 0 && mainTableId.compareTo(finApBillTableId) == 0) {
					fillSrcIdAndTgtEntryIdMap(finApbill, bfRow);
				}
				// 下游为网上申请单
				if (applyPayBillTableId != 0 && mainTableId.compareTo(applyPayBillTableId) == 0){
					fillSrcIdAndTgtEntryIdMap(applyPaybill, bfRow);
				}
			}
			return this;
		}

		/**
		 * Returns null until build has run.
		 */
		public Map<Long, List<Long>> getFinApbill() {
			return finApbill;
		}

		/**
		 * Flattens all grouped apply-pay bill ids, then collects the source entry ids of their
		 * receipt entries whose built amount is zero.
		 */
		public Set<Long> getAccountEntryAssociateWithApplyPayBill(){
			List<Long> downNodeApplyPaybillPks = applyPaybill.values().stream().flatMap(Collection::stream).collect(Collectors.toList());
			// 下游网上申请单中已生成金额为0的收款分录所对应的源分录id
			return QueryServiceHelper.query(APPLYPAY_ENTITYID,
					"accountentry.id,accountentry.recsrcentryid",
					new QFilter[]{
							new QFilter("id", "in", downNodeApplyPaybillPks),
							new QFilter("accountentry.buildedamount", "=", BigDecimal.ZERO)
					}).stream().map(appbill -> appbill.getLong("accountentry.recsrcentryid"))
					.collect(Collectors.toSet());
		}

	}
}
