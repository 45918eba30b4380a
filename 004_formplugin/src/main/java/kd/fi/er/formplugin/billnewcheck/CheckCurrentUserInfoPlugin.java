/*
 * Before a desktop form opens as a new record, this builds the default new-bill data for the
 * current user with CoreBaseBillServiceHelper.createNewData and checks the returned values,
 * cancelling the open with the first failing message. Company, main position and department are
 * always checked. The form id decides the rest. Apart from three excluded bill types, it checks
 * the cost-bearing company according to the org use mode and the base currency. When a company
 * parameter is "1", it also requires a currency on the applicant's default payee account for loan
 * and reimbursement bills. A trip request opened with an isloan flag is checked as a daily loan
 * bill.
 */
package kd.fi.er.formplugin.billnewcheck;

import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.PayeeServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErCostCenterUtil;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

public class CheckCurrentUserInfoPlugin extends AbstractFormPlugin{
	
	private static final Log logger = LogFactory.getLog(CheckCurrentUserInfoPlugin.class);

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
			
		if(e.getSource() instanceof FormShowParameter){
			if(((FormShowParameter) e.getSource()).getStatus().equals(OperationStatus.ADDNEW)){
				tips(Long.valueOf(RequestContext.get().getUserId()),e);
			}
		}
	}

	private void tips(Long userId,PreOpenFormEventArgs e) {
		// The form id lets check choose the bill-specific rules.
		String entityId = ((FormShowParameter) e.getSource()).getFormId();
		String msg = check(userId,entityId,e);
		if(msg!=null){
			e.setCancelMessage(msg);
			e.setCancel(true);
		}
	}

	/**
	 * Treats an empty String, a Long equal to 0, or null as empty, and any other object as
	 * present. For example, 0L gives true, "" gives true, and a loaded DynamicObject gives false.
	 */
	private static boolean nullJudgement(Object obj){
    	if(obj instanceof  String)
    		return ((String) obj).isEmpty();
    	else if(obj instanceof  Long)
    		return ((Long) obj).compareTo(0l) == 0;
    	else
    		return obj == null;
	}

	/**
	 * Returns the first failing localized message, or null. preopenform is read for its show
	 * parameter, which gives the mobile bill status and the isloan custom parameter.
	 */
	public static String check(Long userId, String entityId, PreOpenFormEventArgs preopenform) {
		// 获取登录人信息
		Map<String, Object> userInfo = CoreBaseBillServiceHelper.createNewData(userId);
		logger.warn("登录人: {}", RequestContext.get().getUserId());
		// 参数非空校验
		Object companypk = userInfo.get("company");
		// The basic checks run in this order: company, main position, department.
		if(nullJudgement(companypk)) {
			return ResManager.loadKDString("申请人公司为空，请联系管理员设置。", "CheckCurrentUserInfoPlugin_3", "fi-er-formplugin");
		}
		else if(nullJudgement(userInfo.get("applierpositionstr"))) {
			return ResManager.loadKDString("主职位为空，请联系管理员设置。", "CheckCurrentUserInfoPlugin_0", "fi-er-formplugin");
		}else if(nullJudgement(userInfo.get("org"))) {
			return ResManager.loadKDString("申请人部门为空，请联系管理员设置。", "CheckCurrentUserInfoPlugin_2", "fi-er-formplugin");
		}
		// 申请人公司
		Long company = (Long)companypk;
		// Reimbursement-control applications, account change bills and stakeholder change bills
		// skip everything after the basic checks.
		if(!ErEntityTypeUtils.isReimCtlApplyBill(entityId) && !ErEntityTypeUtils.isAccountChangeBill(entityId) &&
				!ErEntityTypeUtils.isStakeholderChangeBill(entityId)) {// 校验费用承担公司/(成本中心/成本公司)
			String orgUseMode = ErCommonUtils.getCostOrgUseMode(company);
			// Mode "0" reads costcompany directly from the new-bill data. Modes "1" and "2" derive
			// it through the cost center of costdept. Any other mode skips the cost company check.
			if(orgUseMode.equals("0")){
				if (nullJudgement(userInfo.get("costcompany"))) {
					return ResManager.loadKDString("费用承担公司为空，请联系管理员设置。", "CheckCurrentUserInfoPlugin_4", "fi-er-formplugin");
				}
			} else if(orgUseMode.equals("1") ||
					orgUseMode.equals("2")) {
				DynamicObject costCenter = ErCostCenterUtil.getCostCenterByCostDept(ErCommonUtils.getPk(userInfo.get("costdept")));
				if(nullJudgement(costCenter)){
					return ResManager.loadKDString("成本中心为空，请联系管理员设置。", "CheckCurrentUserInfoPlugin_9", "fi-er-formplugin");
				}
				DynamicObject costCompany = ErCostCenterUtil.getCostCompanyByCostCenter(costCenter);
				if(nullJudgement(costCompany)) {
					return ResManager.loadKDString("费用承担公司为空，请联系管理员设置。", "CheckCurrentUserInfoPlugin_4", "fi-er-formplugin");
				}
			}
			// 本位币
			if (nullJudgement(userInfo.get("currency"))) {
				return ResManager.loadKDString("本位币为空，请联系管理员设置。", "CheckCurrentUserInfoPlugin_5", "fi-er-formplugin");
			}else {
				// needCheck stays true unless the source is a MobileBillShowParameter whose bill
				// status is not ADDNEW.
				Boolean needCheck = Boolean.TRUE;
				if (preopenform.getSource() instanceof BillShowParameter) {
					needCheck = Boolean.TRUE;
					if (preopenform.getSource() instanceof MobileBillShowParameter && !BillOperationStatus.ADDNEW.equals(((MobileBillShowParameter) preopenform.getSource()).getBillStatus())) {
						needCheck = Boolean.FALSE;
					}
				}
				// Only the value "1" turns on the payee-currency check below.
				String isgetaccountcurrency = SystemParamterUtil.isgetaccountcurrency(company);

				if ("1".equals(isgetaccountcurrency) && needCheck) {
					// A trip request carrying isloan is treated as a daily loan bill. isloan may
					// be a String or a Boolean; for example, the String "true" becomes true and
					// entityId becomes er_dailyloanbill. Any other type leaves it false.
					if ("er_tripreqbill".equals(entityId) && ((BillShowParameter) preopenform.getSource()).getCustomParams().get("isloan") != null) {
						Boolean isloan = false;
						if (((BillShowParameter) preopenform.getSource()).getCustomParams().get("isloan") instanceof String) {
							String strisloan = (String) ((BillShowParameter) preopenform.getSource()).getCustomParams().get("isloan");
							isloan = Boolean.valueOf(strisloan);
						} else if (((BillShowParameter) preopenform.getSource()).getCustomParams().get("isloan") instanceof Boolean) {
							isloan = (Boolean) ((BillShowParameter) preopenform.getSource()).getCustomParams().get("isloan");
						}
						if (isloan) {
							entityId = "er_dailyloanbill";
						}
					} else if ("er_tripreqbill_mob".equals(entityId)) {
						// On the mobile trip request, isloan must be a Boolean when present; null
						// leaves the id unchanged.
						Boolean isloan = (Boolean) ((BillShowParameter) preopenform.getSource()).getCustomParams().get("isloan");
						if (isloan != null && isloan) {
							entityId = "er_dailyloanbill";
						}
					}

					// These bill types need a currency on the applicant's default payee account.
					if (ErEntityTypeUtils.isDailyLoanBill(entityId) ||
							ErEntityTypeUtils.isDailyReimburseBill(entityId) ||
							ErEntityTypeUtils.isTripReimburseBill(entityId) ||
							ErEntityTypeUtils.isCardGridTripReimburseBill(entityId) ||
							"er_tripreimbill_grid".equals(entityId) ||
							"er_tripreim_grid_mb".equals(entityId)
					) {

						DynamicObject payer = PayeeServiceHelper.getDefaultAccount(userId);

						// Having no default account passes; only an account with no currency
						// fails.
						if (payer != null && payer.get("currency") == null) {
							return ResManager.loadKDString("请先维护申请人默认收款信息的币种。", "CheckCurrentUserInfoPlugin_6", "fi-er-formplugin");
						}
					}

				}
			}

		}

		return null;

	}
}
