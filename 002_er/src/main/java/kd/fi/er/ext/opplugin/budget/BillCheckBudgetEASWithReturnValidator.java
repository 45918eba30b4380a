/*
 * Checks each bill against the EAS expense budget and stores the returned over-budget flag on the
 * bill, reporting failures as per-bill errors. For each bill it reads the flow number setting and
 * the EAS budget number, and skips bills under shared budget. It then sends the target JSON
 * through the flow (execBudgetService) or the facade (doEASFacade), both with
 * checkEASBillBudgetReturn. A non-null reply is parsed as JSON, and its isOverBudget value is
 * written to isoverbudget. Business exceptions and other exceptions turn into different error
 * messages, as in the other validators here.
 */
package kd.fi.er.ext.opplugin.budget;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.isc.IscHelper;
import kd.fi.er.business.servicehelper.ErExceptionServiceHelper;

/**
 * 单据触发EAS费用预算检查
 * 
 */
public class BillCheckBudgetEASWithReturnValidator extends AbstractValidator {

	private static final Log logger = LogFactory.getLog(BillCheckBudgetEASWithReturnValidator.class);

	@Override
	public void validate() {
		try {
			ExtendedDataEntity[] billEntitys = this.getDataEntities();
			for (ExtendedDataEntity billEntity : billEntitys) {
				DynamicObject srcBill = billEntity.getDataEntity();
				try {
					// Stays null if the chosen route returns nothing, in which case isoverbudget
					// is not changed.
					Object response = null;
					String flowNumber =IscHelper.getISCSettingValue("eas_check_bg_flownum"); // eas_check_bg_flownum
					String easBgIscNumber =IscHelper.getEasBgIscNumber(srcBill);
					
					// 1.预算共享判断
					if(IscHelper.isEasShareBudget(easBgIscNumber)) {// 预算共享则不需要再校验预算
						// Shared-budget bills are skipped before any JSON is built, so their
						// isoverbudget is also left untouched.
						continue;
					}
					// 2.选择架构
					if (StringUtils.isNotBlank(flowNumber)) { // 流程架构
						String targetJson = IscHelper.buildTargetBillJson(srcBill, easBgIscNumber); // 构建目标单对象
						response = IscHelper.execBudgetService(flowNumber, "checkEASBillBudgetReturn", targetJson);
					} else {
						String targetJson = IscHelper.buildTargetBillJson(srcBill, easBgIscNumber); // 构建目标单对象
						response = IscHelper.doEASFacade("checkEASBillBudgetReturn", targetJson);
					}
					// 3.解析返回结果
					if (response != null) {
						// A reply that is not a JSON object throws here, and the generic catch
						// reports it as a budget error.
						JSONObject responseJson = SerializationUtils.fromJsonString(response.toString(), JSONObject.class);
						srcBill.set("isoverbudget",responseJson.getBoolean("isOverBudget"));
					}
				} catch (KDBizException kdBizExcepetion) {
					logger.info("EAS集成,苍穹单据进行EAS费用预算检查失败1:"+kdBizExcepetion.getMessage());
					boolean isShowIscAllExcepetion = IscHelper.isShowIscAllExcepetion();
					if (!isShowIscAllExcepetion) {
						this.addErrorMessage(billEntity,
								String.format(ResManager.loadKDString("星瀚费用单据进行EAS费用预算检查失败，请联系管理员。",
										"EM-W-831271", "fi-er-opplugin", new Object[0])));
					} else {
						this.addErrorMessage(billEntity, kdBizExcepetion.getMessage());
					}
					continue;
				} catch (Exception exception) {
					logger.info("EAS集成,苍穹单据进行EAS费用预算检查失败2:"+exception.getMessage());
					String detail = ErExceptionServiceHelper.getStackTrace(exception);
					// lastIndexOf only tests whether the marker is present. For example, a trace
					// that contains BgControlException: gives start >= 0, and so the detailed
					// message even with the switch off.
					int start = detail.lastIndexOf("BgControlException:");
					boolean isShowIscAllExcepetion = IscHelper.isShowIscAllExcepetion();
					if (start == -1 && !isShowIscAllExcepetion) {
						this.addErrorMessage(billEntity, String
								.format(ResManager.loadKDString("预算不足，请联系管理员。", "EM-W-051134", "fi-er-opplugin")));
					} else {
						this.addErrorMessage(billEntity, String.format(
								ResManager.loadKDString("预算不足，请联系管理员。详细信息为：%s", "BillCheckBudgetEASValidator_0",
										"fi-er-opplugin"),
								IscHelper.getExceptionDescription(detail)));
					}
					continue;
				}
			}
		} catch (Exception e) {
			logger.error("EAS集成,苍穹单据进行EAS费用预算检查失败3:",e);
			// Reached only by exceptions thrown outside the per-bill try or from inside its catch
			// blocks; rethrowing stops validation of the remaining bills.
			throw e;
		}
	}

}
