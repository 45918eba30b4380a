/*
 * Checks each bill of the operation against the EAS expense budget after a budget return, and
 * records failures as errors on that bill instead of stopping the batch. For each data entity, the
 * bill is built into target JSON under the number that IscHelper.getEasBgIscNumber picks for it,
 * then sent to the checkEASBillBudgetAfterBgReturn facade method. A non-null reply is parsed to
 * set the bill's isoverbudget field. Business exceptions and all other exceptions each become a
 * different error message on that bill.
 */
package kd.fi.er.ext.opplugin.budget;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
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
public class BillCheckBudgetEASAfterBgReturnValidator extends AbstractValidator {

	private static final Log logger = LogFactory.getLog(BillCheckBudgetEASAfterBgReturnValidator.class);

	@Override
	public void validate() {
		try {
			ExtendedDataEntity[] billEntitys = this.getDataEntities();
			for (ExtendedDataEntity billEntity : billEntitys) {
				DynamicObject srcBill = billEntity.getDataEntity();
				try {
					Object response = null;
					// 根据单据获取映射编码
					
					String targetJson = IscHelper.buildTargetBillJson(srcBill, IscHelper.getEasBgIscNumber(srcBill)); // 构建目标单对象
					// Only a thrown exception fails the bill; a null reply leaves isoverbudget as
					// it was.
					response = IscHelper.doEASFacade("checkEASBillBudgetAfterBgReturn", targetJson);
					// 解析返回结果
					if (response != null) {
						// The reply's toString must be a JSON object; if parsing fails, the
						// generic catch below reports it as a budget error.
						JSONObject responseJson =  SerializationUtils.fromJsonString(response.toString(), JSONObject.class);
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
					// Any trace that contains BgControlException: gets the detailed message, and
					// so does any exception when the show-all switch is on. For example, start =
					// -1 with the switch off gives only the short message.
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
			// Only exceptions that escape the per-bill handlers reach here, such as one thrown
			// while building an error message; they are logged and rethrown, which ends
			// validation.
			throw e;
		}
	}

}
