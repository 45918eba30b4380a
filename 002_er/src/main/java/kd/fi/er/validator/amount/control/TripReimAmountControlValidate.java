/*
 * Enforces reimbursement quota rules on travel expense bills whose accounting company has quota
 * control switched on. For each bill it first requires the control-company field when the bill
 * type defines one. It then walks every expense line under each trip entry and checks the per-line
 * preconditions: a single traveller for personal quota, a control department for department quota,
 * and the expense-month rules for cross-year claims. A failed precondition, a line without an
 * expense item, or a Boolean false from the configured extension service clears a flag that skips
 * the final check. Only when that flag survives does TripReimQuotaValidate run, and its messages
 * are reported at a level set by the company's limit-control type and the client kind.
 */
package kd.fi.er.validator.amount.control;

import java.time.LocalDate;
import java.time.Month;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.daily.service.ReimburseAmountControlService;
import kd.fi.er.business.daily.service.model.ReimburseAmountControlResultBO;
import kd.fi.er.business.expand.ErExpandServiceFacade;
import kd.fi.er.business.reimamountctl.utils.TripReimQuotaValidate;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.ReimburseControlUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

import org.apache.commons.lang3.StringUtils;

public class TripReimAmountControlValidate extends AbstractValidator {

	private static final Log log = LogFactory.getLog(TripReimAmountControlValidate.class);

	@Override
	public void validate() {
		// Each bill is handled on its own; nothing found for one bill affects the next.
		for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
			DynamicObject dataEntity = extendedDataEntity.getDataEntity();
			// 费用的控制核算主体
			DynamicObject parameterSettingCompanyDO = ReimburseControlUtils.getParameterSettingCompany(dataEntity);
			// A bill with no parameter-setting company, or whose company has quota control off,
			// passes this validator without any message.
			if (parameterSettingCompanyDO != null) {
				Long parameterSettingCompanyId = ErCommonUtils.getPk(parameterSettingCompanyDO);
				// 获取该费用核算主体是否启用了额度控制
				boolean isControl = SystemParamterUtil.isEnableReimburseControlByCompany(parameterSettingCompanyId);
				if (isControl) {

					// 控制核算主体
					String ctrlCompanyName = ReimburseControlUtils.getPersonReimCtlCompanyField();
					// isNull is true when the bill type has no property under the configured
					// control-company name; such bills skip the required-field check and go
					// straight to the line checks.
					boolean isNull = !(dataEntity.getDynamicObjectType().getProperties().get(ctrlCompanyName) != null);
					if (!isNull && dataEntity.get(ctrlCompanyName) == null) {
						String reimCompanyAlias = dataEntity.getDataEntityType().getProperties().get(ctrlCompanyName)
								.getDisplayName().getLocaleValue();
						addFatalErrorMessage(extendedDataEntity, String
								.format(ResManager.loadKDString("%s不能为空", "TripReimAmountControlValidate_0",
										"fi-er-opplugin", new Object[0]), reimCompanyAlias));
					} else {
						// These company settings are read once per bill and reused for every line
						// below.
						List<String> empCltList = SystemParamterUtil.getEmpCltBillList(parameterSettingCompanyId);
						List<String> deptCltList = SystemParamterUtil.getDeptCltBillList(parameterSettingCompanyId);
						boolean allowOverYear= ReimburseControlUtils.isAllowPreviousYear(parameterSettingCompanyId);
						Month maxMonth = ReimburseControlUtils.deadlineMonthOfAllowPreviousYes(parameterSettingCompanyId);
						DynamicObjectCollection tripEntrys = dataEntity.getDynamicObjectCollection("tripentry");
						if (tripEntrys != null && tripEntrys.size() > 0) {
							// This flag is shared by all trip entries of the bill. Once any line
							// clears it, the quota check at the end is skipped for the whole bill,
							// though the remaining lines are still checked.
							boolean iscontinueValidate = true;
							for (int i = 0; i < tripEntrys.size(); i++) {
								DynamicObject tripEntry = tripEntrys.get(i);
								DynamicObjectCollection entryEntrys = tripEntry.getDynamicObjectCollection("entryentity");
								if (entryEntrys != null && entryEntrys.size() > 0) {
									for (int j = 0; j < entryEntrys.size(); j++) {
										DynamicObject entry = entryEntrys.get(j);
										DynamicObject entryExpenseitem = entry.getDynamicObject("travelexpenseitem");
										if (entryExpenseitem == null) {
											// A line without an expense item gets no message of
											// its own, yet it still blocks the quota check.
											iscontinueValidate = false;
										}
										else {
											String isreimburseamountctl = entryExpenseitem.getString("isreimburseamountctl");
											// Codes 0 and 3 exempt the line from every check
											// below, including the date checks.
											if ("0".equals(isreimburseamountctl) || "3".equals(isreimburseamountctl)) {
												continue;
											}
											// 个人级校验
											DynamicObjectCollection travelers = entry.getDynamicObjectCollection("trip2travelers");
											// This fires only for code 1 when the traveller
											// collection is missing or holds zero or several
											// people, and only if the bill type is enabled in the
											// personal-control list.
											if ("1".equals(isreimburseamountctl)
													&& ((travelers == null || travelers.size() != 1)
														&& ReimburseControlUtils.enableQuota(dataEntity.getDynamicObjectType().getName(), empCltList))) {
												iscontinueValidate = false;
												this.addErrorMessage(extendedDataEntity,
														ResManager.loadKDString("不支持多出差人的个人额度控制，请重新选择单个出差人。",
																"TripReimAmountControlValidate_2", "fi-er-opplugin",
																new Object[0]));
												// The break leaves only the current trip entry's
												// lines; later trip entries are still checked and
												// may add further errors.
												break;
											}
											// 部门控制额度的，数据校验
											DynamicObject ctrlDept = entry.getDynamicObject("travelquotactldept");
											// 额度管控部门为空
											if ("2".equals(isreimburseamountctl) &&  ctrlDept == null
											    && ReimburseControlUtils.enableQuota(dataEntity.getDynamicObjectType().getName(), deptCltList)) {
												iscontinueValidate = false;
												this.addErrorMessage(extendedDataEntity,
														ResManager.loadKDString("部门额度控制的费用项目，额度控制部门不允许为空。",
																"TripReimAmountControlValidate_4", "fi-er-opplugin",
																new Object[0]));
												break;
											}
											// The date checks apply to every remaining entry,
											// whatever its code, as soon as either list enables
											// the bill type.
											if (ReimburseControlUtils.enableQuota(dataEntity.getDynamicObjectType().getName(), deptCltList)
												|| ReimburseControlUtils.enableQuota(dataEntity.getDynamicObjectType().getName(), empCltList)) {
												// 跨年问题，部门、个人额度控制，费用归属月份不能为空
												java.time.LocalDate happenDate = ErCommonUtils.getLocalDateFromDate(entry.getDate("travelhappendate"));
												// A line with no expense date fails here, which also
												// keeps the year comparisons below from working on
												// null.
												if (happenDate == null) {
													iscontinueValidate = false;
													this.addErrorMessage(extendedDataEntity,
														ResManager.loadKDString("费用归属月份不允许为空。",
														"TripReimAmountControlValidate_5", "fi-er-opplugin", new Object[0]));
													break;
												}
												java.time.LocalDate currentLocalDate = ReimburseControlUtils.currentLocalDate();
												// 跨年功能: 如果不允许跨年，费用归属月份不能跨年
												if (!allowOverYear && happenDate.getYear() < currentLocalDate.getYear()) {
													iscontinueValidate = false;
													this.addErrorMessage(extendedDataEntity,
														ResManager.loadKDString("额度不允许跨年报销，请修改费用归属月份。",
														"TripReimAmountControlValidate_6", "fi-er-opplugin", new Object[0]));
														break;
												}
												// 跨年功能: 上一年的费用只能在截止月份之前报销
												if (allowOverYear 
													&& happenDate.getYear() == (currentLocalDate.getYear() - 1) 
													&& currentLocalDate.getMonthValue() > maxMonth.getValue()) {
													// This is reached for a previous-year line when the
													// current month is past the deadline month. With a
													// deadline of 3, a claim made in month 4 for last
													// year's expense is rejected, while one made in
													// month 3 passes.
													iscontinueValidate = false;
													this.addErrorMessage(extendedDataEntity,
														String.format(ResManager.loadKDString("不允许在截止月份（%d月）后报销跨年额度，请修改费用归属月份。",
														"TripReimAmountControlValidate_7", "fi-er-opplugin", new Object[0]), maxMonth.getValue()));
														break;
												}
												// 跨年功能: 当前年份的前年不能跨年
												if (happenDate.getYear() <= (currentLocalDate.getYear() - 2)) {
													iscontinueValidate = false;
													this.addErrorMessage(extendedDataEntity,
															ResManager.loadKDString("费用归属月份在两年前，不允许报销，请修改费用归属月份。",
															"TripReimAmountControlValidate_8", "fi-er-opplugin", new Object[0]));
													break;
												}
												
											}
										}
									}
								}
							}
							// 配置的单据类型由扩展服务决定是否继续额度校验
							String tripEntityTypes = ErStdConfig.get("trip.iscontinueValidate.entityType");
							if(tripEntityTypes != null && !"none".equals(tripEntityTypes)) {
								String billEntityType = dataEntity.getDataEntityType().getName();
								if (tripEntityTypes.contains(billEntityType)) {
	                                Object invokeExtService = ErExpandServiceFacade.get().invokeExtService(
	                                        "ext.service.er.amountControl", "amountControl",
	                                        new Object[] { dataEntity }, new Class[] { DynamicObject.class });
									// Only a returned Boolean false stops the quota check; any
									// other result, including null, leaves the flag as it was.
									if (!"-1".equals(invokeExtService) && Boolean.FALSE.equals(invokeExtService)) {
										// 不继续判断额度
										iscontinueValidate = false;
									}
								}
							}

							if (iscontinueValidate) {

								// 额度校验
								List<String> validMsgs = TripReimQuotaValidate.validTripReimQuota(dataEntity, this.getDataEntities());
								if (validMsgs != null && !validMsgs.isEmpty()) {
									ErrorLevel errorLevel = ErrorLevel.Error;
									String reimburseLimitControlType = ReimburseAmountControlService.getReimburseLimitControlType(parameterSettingCompanyId);
									// 提示控制降为警告；开启无额度管控时，无额度仍阻断
									if ("3".equals(reimburseLimitControlType)) {
										errorLevel = ErrorLevel.Warning;
										if (ErStdConfig.quotaZeroIsCtrl() && validMsgs.contains(ReimburseAmountControlResultBO.getNoQuotaMsg())) {
											errorLevel = ErrorLevel.Error;
										}
									}

									// Web clients receive every message at the chosen level; other
									// clients get just one.
									if (StringUtils.equalsIgnoreCase("web", RequestContext.get().getClient())) {
										ErrorLevel finalErrorLevel = errorLevel;
										validMsgs.forEach(e -> {
											addMessage(extendedDataEntity, e, finalErrorLevel);
										});
									} else {

										// Non-web clients show only the first message, and it is
										// replaced by a short generic text when it exceeds 20
										// characters; for example, a 35-character quota message
										// becomes the generic one.
										String msg = validMsgs.get(0);
										if (msg.length() > 20) {
											msg = ResManager.loadKDString("超额度或者超次数报销。", "TripReimAmountControlValidate_9", "fi-er-opplugin", new Object[0]);
										}
										addMessage(extendedDataEntity,msg, errorLevel);
									}
								}
							}
						}
					}
				}
			}
		}
	}
}
