/*
 * Validates or resets the "share before" (pre-allocation) data on an expense bill, then builds the
 * share entries. When isbeforeshare is off, the validator clears the share dates, the isshared
 * flag, each expense entry's rule rows and the share detail rows. When it is on, the validator
 * requires a share rule and checks each expense entry's rule rows through validateEntryRule and
 * shareAmountValidate. It also caps how many detail rows would be generated.
 * beforeExecuteOperationTransaction passes each bill to
 * ERHandleBeforeShareService.buildAndGetDoneEntrys.
 */
package kd.fi.er.opplugin.share;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.er.business.share.ERHandleBeforeShareService;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.OperateUtils;

import org.apache.commons.lang3.StringUtils;

public class EntryBeforeShareOpPlugin extends AbstractOperationServicePlugIn {
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// The validator reads header fields as well as nested expense and rule entries, so these
		// must be loaded for the operation.
		OperateUtils.addAllFields(e, this
				.billEntityType, this.operateMeta);
	}

	@Override
	public void onAddValidators(final AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		AbstractValidator validator = new AbstractValidator() {

			@Override
			public void validate() {
				ExtendedDataEntity[] billEntitys = this.getDataEntities();
				// The label lets a failed rule check in the inner loop abandon the rest of this
				// bill and move to the next one.
				bills: for (ExtendedDataEntity billEntity : billEntitys) {
					DynamicObject bill = billEntity.getDataEntity();
					Boolean isShare= (Boolean) bill.getBoolean("isbeforeshare");
					// 如果不分摊，应该删除规则entry分录 和 明细分摊entry
					if(!isShare){
						// For a bill that is not shared, the validator changes the data itself
						// rather than only checking it.
						bill.set("sharerule_startdate", null);
						bill.set("sharerule_enddate", null);
						bill.set("isshared", false);

						DynamicObjectCollection waitEntrys = bill.getDynamicObjectCollection("expenseentryentity");
						if(waitEntrys!=null && waitEntrys.size()>0){
							for(int i = 0; i <waitEntrys.size();i++){
								DynamicObject expenEntry = waitEntrys.get(i);
								DynamicObjectCollection shareEntrys = expenEntry.getDynamicObjectCollection("expenseentryentity_rule");
								if(shareEntrys!=null && shareEntrys.size()>0){
									shareEntrys.clear();
								}
							}
						}
						DynamicObjectCollection shareDetailEntrys = bill.getDynamicObjectCollection("sharedetailentry");
						if(shareDetailEntrys!=null && shareDetailEntrys.size()>0){
							shareDetailEntrys.clear();
						}

					}else{
						// 分摊规则
						Object shareRule = bill.get("sharerule");
						// A missing rule yields one error, and no further checks run for that
						// bill.
						if(shareRule == null){
							//请填写分摊规则。
							this.addErrorMessage(billEntity, ResManager.loadKDString("请填写分摊规则。","EntryBeforeShareOpPlugin_2", "fi-er-opplugin"));
							continue;
						}
						DynamicObjectCollection waitEntrys = bill.getDynamicObjectCollection("expenseentryentity");
						if(waitEntrys!=null && waitEntrys.size()>0){
							for(int i = 0; i <waitEntrys.size();i++){
								DynamicObject expenEntry = waitEntrys.get(i);
								DynamicObjectCollection ruleEntrys = expenEntry.getDynamicObjectCollection("expenseentryentity_rule");
								// The first error ends validation of this bill.
								if(!validateEntryRule(billEntity,bill,ruleEntrys,i)){
									// validateEntryRule has already added its single error
									// message, so later expense entries of this bill are not
									// checked.
									continue bills;
								}
							}
							if(isShare){
								IDataEntityType entityType = bill.getDataEntityType();
								String entityId = entityType.getName();
								int size = 0;
								// Apply-project and cost-estimate bills add up the rule rows under
								// each expense entry; for example, entries with 3 and 4 rows give
								// 7. Other bills multiply the header-level rule collection by the
								// entry count; for example, 5 rules and 4 entries give 20.
								if(ErEntityTypeUtils.isApplyProjectBill(entityId) || ErEntityTypeUtils.isCostEstimateBill(entityId)){  // 对于立项单、暂估单，需要循环明细相加
									for(int i = 0; i <waitEntrys.size();i++) {
										DynamicObject expenEntry = waitEntrys.get(i);
										DynamicObjectCollection ruleEntrys = expenEntry.getDynamicObjectCollection("expenseentryentity_rule");
										size = ruleEntrys.size() + size;
									}
								}else {
									DynamicObjectCollection ruleEntrys = bill.getDynamicObjectCollection("expenseentryentity_rule");
									size = ruleEntrys.size() * waitEntrys.size();
								}
								// 拿到后台配置的最大限制
								int entryImportMaxValue = ErStdConfig.getShareDetailEntryMaxValue();
								// A count equal to the configured maximum still passes; only a
								// larger count is rejected.
								if(size > entryImportMaxValue){
									this.addErrorMessage(billEntity, String.format(ResManager
											.loadKDString("生成摊销明细行数不允许超过%1$s，请分批处理。", "EM-E-168263", "fi-er-business", new Object[0]), entryImportMaxValue));
									continue;
								}
							}
						}
					}
				}
			}
			/*校验规则明细*/
			private Boolean validateEntryRule(ExtendedDataEntity billEntity, DynamicObject bill, DynamicObjectCollection ruleEntrys, int expenIndex){
				IDataEntityType entityType = bill.getDataEntityType();
				String entityId = entityType.getName();
				String expenEntryTips = "";
				if(ErEntityTypeUtils.isApplyProjectBill(entityId)){
					//在第%s行立项明细中
					expenEntryTips = String.format(
							ResManager.loadKDString("在第%s行立项明细中","EntryBeforeShareOpPlugin_0", "fi-er-opplugin"),
							expenIndex+1
					);
				}
				if(ErEntityTypeUtils.isCostEstimateBill(entityId)){
					//在第%s行暂估明细中
					expenEntryTips = String.format(
							ResManager.loadKDString("在第%s行暂估明细中","EntryBeforeShareOpPlugin_1", "fi-er-opplugin"),
							expenIndex+1
					);
				}
				if(ruleEntrys!=null && !ruleEntrys.isEmpty()){

					Object shareMethod = bill.get("sharemethod");
					Object shareRule = bill.get("sharerule");

					// The rule is compared through its string form, so only the exact text
					// "orgrule" enters this block.
					if(StringUtils.equals("orgrule", String.valueOf(shareRule))){
						BigDecimal sumShareRate= BigDecimal.ZERO;
						int index = 1;
						for(DynamicObject obj:ruleEntrys){
							DynamicObject entryCostCompany = obj.getDynamicObject("entrycostcompany_orgrule");
							DynamicObject entryCostDept = obj.getDynamicObject("entrycostdept_orgrule");
							BigDecimal doing_shareRate = obj.getBigDecimal("sharerate_comrule");
							// Department is checked before company, so a row missing both reports
							// the department.
							if(null==entryCostDept){
								this.addErrorMessage(billEntity,
										String.format(
												ResManager.loadKDString("请填写“分摊明细”第%1$s行“费用承担部门”字段。",
																			   "EntryBeforeShareOpPlugin_15",
																			   "fi-er-opplugin"),
												index
										));
								return false;
							}
							if(null==entryCostCompany){
								this.addErrorMessage(billEntity,
										String.format(
												ResManager.loadKDString("请填写“分摊明细”第%1$s行“费用承担公司”字段。",
																			   "EntryBeforeShareOpPlugin_16",
																			   "fi-er-opplugin"),
												index
										));
								return false;
							}
							// A zero or missing rate is rejected only under the "rate" method. Row
							// numbers in the messages come from index, which starts at 1.
							if("rate".equalsIgnoreCase((String) shareMethod) && (null==doing_shareRate || doing_shareRate.compareTo(BigDecimal.ZERO)==0)){
								this.addErrorMessage(billEntity,
										String.format(
												ResManager.loadKDString("请填写“分摊明细”第%1$s行“分摊比例”字段。",
																			   "EntryBeforeShareOpPlugin_17",
																			   "fi-er-opplugin"),
												index
										));
								return false;
							}
							sumShareRate = sumShareRate.add(doing_shareRate);
							index++;
						}


						BigDecimal shareRate = new BigDecimal(100);
						// 按比例分摊，分摊比例合计需要为100%
						if("rate".equalsIgnoreCase((String) shareMethod)){
							// compareTo ignores scale, so 100.00 matches 100. For example, rates
							// 30, 30 and 40 pass, while 30, 30 and 30 fail.
							if(sumShareRate.compareTo(shareRate)!=0){
								this.addErrorMessage(billEntity,
										String.format(
												ResManager.loadKDString("%s分摊比例合计不等于100%%，请先修改分摊比例。",
																			   "EntryBeforeShareOpPlugin_8",
																			   "fi-er-opplugin"),
												expenEntryTips
										));
								return false;
							}
						}else if("amount".equalsIgnoreCase((String) shareMethod)){
							// shareAmountValidate returns true on error. It checks every expense
							// entry of the bill, not only the one passed in here.
							if(shareAmountValidate(billEntity)){
								return false;
							};
						}
					}
					// Monthly and yearly rules follow the same pattern, but they require the month
					// field in place of company and department.
					if(StringUtils.equals("monthrule", String.valueOf(shareRule)) || StringUtils.equals("yearrule", String.valueOf(shareRule))){
						BigDecimal sumShareRate= BigDecimal.ZERO;
						int index = 1;
						for(DynamicObject obj:ruleEntrys){
							Date entryMonth = obj.getDate("entrymonth_monthrule");
							BigDecimal doing_shareRate = obj.getBigDecimal("sharerate_comrule");
							if(null==entryMonth){
								this.addErrorMessage(billEntity,
										String.format(
												ResManager.loadKDString("请填写“分摊明细”第%1$s行“月份”字段。",
																			   "EntryBeforeShareOpPlugin_18",
																			   "fi-er-opplugin"),
												index
										));
								return false;
							}
							if("rate".equalsIgnoreCase((String) shareMethod) && (null==doing_shareRate || doing_shareRate.compareTo(BigDecimal.ZERO)==0)){
								this.addErrorMessage(billEntity,
										String.format(
												ResManager.loadKDString("请填写“分摊明细”第%1$s行“分摊比例”字段。",
																			   "EntryBeforeShareOpPlugin_19",
																			   "fi-er-opplugin"),
												index
										));
								return false;
							}
							sumShareRate = sumShareRate.add(doing_shareRate);
							index++;
						}
						BigDecimal shareRate = new BigDecimal(100);
						if("rate".equalsIgnoreCase((String) shareMethod)){
							if(sumShareRate.compareTo(shareRate)!=0){
								this.addErrorMessage(billEntity,
															String.format(
																	ResManager.loadKDString("%s分摊比例合计不等于100%%，请先修改分摊比例。",
																							   "EntryBeforeShareOpPlugin_8",
																							   "fi-er-opplugin"),
																	expenEntryTips
															));
								return false;
							}
						}else if("amount".equalsIgnoreCase((String) shareMethod)){
							if(shareAmountValidate(billEntity)){
								return false;
							};
						}

					}
					return true;
				}else{
					// A null or empty rule collection on any expense entry fails the bill.
					this.addErrorMessage(billEntity,
											String.format(
													ResManager.loadKDString("%s分摊明细为空，请填写分摊明细。",
																			   "EntryBeforeShareOpPlugin_3",
																			   "fi-er-opplugin"),
													expenEntryTips)
					);
					return false;
				}
			}

			// For each expense entry, sums shareappamount_comrule over its rule rows and compares
			// the total with expeapproveamount. For example, an approved amount of 100 with shares
			// of 60 and 30 gives 90, so that row number is collected. A zero share amount stops
			// the check at once with its own message. Mismatched rows are reported together in one
			// message formatted from the set, such as "[1, 3]".
			private boolean shareAmountValidate(ExtendedDataEntity billEntity) {
				DynamicObjectCollection expEntrys = billEntity.getDataEntity().getDynamicObjectCollection("expenseentryentity");
				billEntity.getDataEntity().getDynamicObjectType().getProperties().get("expenseentryentity").getDisplayName().getLocaleValue_zh_CN();
				HashSet<Integer> indexs = new HashSet<>();
				for(int i = 0; i< expEntrys.size() ;i++){
					BigDecimal approveamount = expEntrys.get(i).getBigDecimal("expeapproveamount");
					BigDecimal sumShareAmount = BigDecimal.ZERO;
					DynamicObjectCollection ruleEntrys = expEntrys.get(i).getDynamicObjectCollection("expenseentryentity_rule");
					for(int j = 0; j < ruleEntrys.size();j++){
						DynamicObject ruleEntry = ruleEntrys.get(j);
						BigDecimal shareAppAmount = ruleEntry.getBigDecimal("shareappamount_comrule");
						// The message names both the expense row and the rule row, 1-based, and
						// the remaining rows are not checked.
						if(shareAppAmount.compareTo(BigDecimal.ZERO)==0){
							String format = String.format(ResManager
																  .loadKDString("请填写立项明细第%1$s行，第%2$s行分摊金额或核定金额。",
																					  "EntryBeforeShareOpPlugin_11",
																					  "fi-er-opplugin"), i + 1, j + 1);
							this.addErrorMessage(billEntity,
									format
							);
							return true;
						}
						sumShareAmount = sumShareAmount.add(shareAppAmount);
					}
					if(sumShareAmount.compareTo(approveamount)!=0){
						indexs.add(i+1);

					}
				}
				if(indexs.size()!=0){
					this.addErrorMessage(billEntity,
											String.format(
													ResManager.loadKDString("第%s行申请金额不等于分摊金额合计。",
																			   "EntryBeforeShareOpPlugin_12",
																			   "fi-er-opplugin"), indexs)
					);
					return true;
				}
				return false;
			}

		};
		e.addValidator(validator);

	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);

		for(DynamicObject bill:e.getDataEntities()){
			// Every bill in the operation is passed with the flag false.
			ERHandleBeforeShareService.buildAndGetDoneEntrys(bill,false);
		}

	}



}
