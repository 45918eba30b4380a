/*
 * Stops a mobile form from opening as a new record when the logged-in user's setup is incomplete.
 * preOpenForm runs before the form opens. For a new-record open it passes the current user id to
 * tips, which runs check and cancels the open with the returned text. check reads the user's
 * position rows and requires exactly one main position that has a department. From that department
 * it derives the company, the cost-bearing company and the base currency, and returns the first
 * failing localized message, or null when every step passes.
 */
package kd.fi.er.formplugin.billnewcheck;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.StringUtils;
import kd.fi.er.business.servicehelper.BaseCurrencyServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 移动端事件
 * @see kd.fi.er.formplugin.billnewcheck.CheckCurrentUserInfoPlugin
 */
public class CheckCurrentUserInfoMobPlugin extends AbstractMobFormPlugin {

	/**
	 * Used by check to log the current user id at warning level before validating.
	 */
	private static final Log logger = LogFactory.getLog(CheckCurrentUserInfoMobPlugin.class);

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {

		if(e.getSource() instanceof FormShowParameter){
			// Only new-record opens are checked; viewing or editing an existing record passes
			// straight through.
			if(((FormShowParameter) e.getSource()).getStatus().equals(OperationStatus.ADDNEW)){
				tips(Long.valueOf(RequestContext.get().getUserId()),e);
			}
		}
	}

	private void tips(Long userId,PreOpenFormEventArgs e) {
		String msg = check(userId);
		// A null result means every check passed, so the form opens normally.
		if(msg!=null){
			// The message is set before cancelling so the client can show why the form did not
			// open.
			e.setCancelMessage(msg);
			e.setCancel(true);
		}
	}

	/**
	 * Static, so it can be called without a plugin instance. The checks run in a fixed order: main
	 * position, department, company, cost-bearing company (only when the org use mode is "0"),
	 * then base currency. The first failure returns its message.
	 */
	public static String check(Long userId) {
		// 获取登录人信息
		DynamicObject user = CommonServiceHelper.getUser(userId);
		// Each entryentity row carries an ispartjob flag and a dpt department; a row with
		// ispartjob false is a main position.
		DynamicObjectCollection userEntrys = user.getDynamicObjectCollection("entryentity");
		logger.warn("登录人: {}", RequestContext.get().getUserId());
		// 参数非空校验
		if (userEntrys.size() == 0 || userEntrys.stream().filter(e -> !(Boolean)e.get("ispartjob")).count() == 0l) {
			return ResManager.loadKDString("主职位为空，请联系管理员设置。", "CheckCurrentUserInfoMobPlugin_0", "fi-er-formplugin");
		}
		List<DynamicObject> masterJobs =
			userEntrys.stream().filter(e -> !(Boolean)e.get("ispartjob")).collect(Collectors.toList());
		// More than one main position fails. For example, two rows with ispartjob false give size
		// 2 and return this message.
		if(masterJobs.size() > 1){
			return ResManager.loadKDString("存在多个主职位，请联系管理员设置。", "CheckCurrentUserInfoMobPlugin_1", "fi-er-formplugin");
		} else {
			// Here masterJobs holds exactly one row, so the loop runs once and only checks that
			// row's department.
			for(DynamicObject userEntry : masterJobs){
				DynamicObject dept = userEntry.getDynamicObject("dpt");
				if(dept == null || StringUtils.isEmpty(dept.getPkValue())){
					return ResManager.loadKDString("申请人部门为空，请联系管理员设置。", "CheckCurrentUserInfoMobPlugin_2", "fi-er-formplugin");
				}
			}
		}

		// 申请人公司
		Long company = CoreBaseBillServiceHelper.initCompanyByDept((Long) ((DynamicObject) masterJobs.get(0).get("dpt")).getPkValue());

		// The company is derived from the department of the single main position.
		if (StringUtils.isEmpty(company)) {
			return ResManager.loadKDString("申请人公司为空，请联系管理员设置。", "CheckCurrentUserInfoMobPlugin_3", "fi-er-formplugin");
		}
		// 费用承担公司
		String orgUseMode = ErCommonUtils.getCostOrgUseMode(company);
		// An id of null or 0 means no cost-bearing company was found; -1 means the system default
		// is not an accounting organization.
		Long costCompany = CoreBaseBillServiceHelper.getAccountOrgId(false, (Long) ((DynamicObject) masterJobs.get(0).get("dpt")).getPkValue());
		// In other org use modes the cost company is not validated, but it is still passed to the
		// currency lookup below.
		if(orgUseMode.equals("0")) {
			if (costCompany == null || costCompany == 0l) {
				return ResManager.loadKDString("费用承担公司为空，请联系管理员设置。", "CheckCurrentUserInfoMobPlugin_4", "fi-er-formplugin");
			} else if (costCompany == -1l) {
				return ResManager.loadKDString("系统设置的默认费用承担公司不是核算组织，请联系管理员设置。", "CheckCurrentUserInfoPlugin_7", "fi-er-formplugin");
			}
		}

		// 本位币
		Long currencyId = BaseCurrencyServiceHelper.getBaseCurrencyId(company, costCompany);
		// Zero is treated the same as null.
		if (currencyId == null || currencyId == 0l) {
			return ResManager.loadKDString("本位币为空，请联系管理员设置。", "CheckCurrentUserInfoMobPlugin_5", "fi-er-formplugin");
		}
		return null;

	}

}
