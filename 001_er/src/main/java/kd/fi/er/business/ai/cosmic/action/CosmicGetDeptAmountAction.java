/*
 * Reports the current user's available department quota as readable text. It responds only to the
 * action "getDeptAmountAction". It resolves the user's org and that org's company, and returns an
 * error message when no company is found. Otherwise getDeptAmount formats one line per quota entry
 * from AmountQueryUtils. Any exception is caught and its message returned as errorMsg.
 */
package kd.fi.er.business.ai.cosmic.action;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.amount.report.bean.AmountQueryEntity;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.utils.AmountQueryUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 查询当前部门可用额度action
 */
public class CosmicGetDeptAmountAction implements IGPTAction {

	private static final Log logger = LogFactory.getLog(CosmicGetDeptAmountAction.class);

	private static final String GetDeptAmountAction = "getDeptAmountAction";

	@Override
	public Map<String, String> invokeAction(String action, Map<String, String> params) {
		logger.info("getDeptAmountAction action:{}", action);
		Map<String, String> result = new HashMap<>(16);
		// Any other action name gets an empty map.
		if (GetDeptAmountAction.equals(action)) {
			try {
				long userID = RequestContext.get().getCurrUserId();
				Map<String, Object> userMap = CommonServiceHelper.getUserMap(userID, null, true);
				DynamicObject dept = (DynamicObject) userMap.get("org");
				// Starting at 0 sends a user without an org into the missing-company error branch
				// below.
				Long companyId = 0L;
				if (dept != null) {
					Map<String, Object> companyfromOrg = OrgUnitServiceHelper
							.getCompanyfromOrg(dept.getLong("id"));
					companyId = (Long) companyfromOrg.get("id");
				}
				logger.info(String.format("getDeptAmountAction user：%d, company：%d,org:%d", userID, companyId,
						dept != null ? dept.getPkValue() : 0));
				// Both a null id from the org lookup and the 0 default end here, with the org name
				// or an empty name in the message.
				if (companyId == null || companyId == 0) {
					String errorMsg = String.format(ResManager.loadKDString(
							"您所在组织“%s”未查询到其所在的公司，请设置公司。", "ER-P-656725", "fi-er-business"),
							dept != null ? dept.getString("name") : "");
					result.put("errorMsg", errorMsg);
					return result;
				}
				String tripStd = getDeptAmount(userID, companyId, (dept != null ? (Long) dept.getPkValue() : 0));
				result.put("deptAmountStr", tripStd);
				logger.info("getDeptAmountAction deptAmountStr:{}", result);
				return result;
			} catch (Exception e) {
				logger.error("errorMsg", e);
				result.put("errorMsg", e.getMessage());
				return result;
			}
		}
		return result;
	}

	/**
	 * Starts from a "no quota available" message, which is kept when there are no entries.
	 * Otherwise it builds one line per entry in the form "expense：balance label + currency +
	 * amount，control label". Entries controlled by method B or E also get a usable-period list
	 * before the control label. Each line ends with "，dept label：dept name" when the entry has a
	 * department name, and then a newline.
	 */
	private String getDeptAmount(long userID, Long companyId, Long deptId) {
		int currentYear = LocalDate.now().getYear();
		String deptMsg = ResManager.loadKDString("您没有可用的部门额度。如果您所在部门的额度未设置，请联系系统管理员维护设置。", "EM-P-550220",
				"fi-er-business");
		String uselab = ResManager.loadKDString("可报销月份：", "EM-P-577837", "fi-er-business");
		String usemessage = ResManager.loadKDString("无", "", "fi-er-business");
		Map<String, AmountQueryEntity> deptAmountMap = AmountQueryUtils.buildDeptAmountEntry(userID, companyId,
				deptId);
		if (deptAmountMap != null && deptAmountMap.size() > 0) {
			// The default message is dropped as soon as at least one entry exists.
			deptMsg = "";
			for (AmountQueryEntity amountQueryEntity : deptAmountMap.values()) {
				// Only control methods "B" and "E" list usable periods, converted for the current
				// year and for the previous year.
				if ("B".equals(amountQueryEntity.getControlmethod())
						|| "E".equals(amountQueryEntity.getControlmethod())) {
					List<String> thisyearmonths = AmountQueryUtils
							.convert(amountQueryEntity.getThisyearmonths(), amountQueryEntity.getControlmethod(), currentYear);
					List<String> lastYearmonths = AmountQueryUtils
							.convert(amountQueryEntity.getLastyearmonths(), amountQueryEntity.getControlmethod(), currentYear - 1);
					if (lastYearmonths != null && lastYearmonths.size() > 0) {
						// Last year's periods are added after this year's, so the list reads this
						// year first.
						thisyearmonths.addAll(lastYearmonths);
					}
					// "E" is labelled as quarters and "B" as months; the label is set again for
					// each entry, so one entry's label never carries over to the next.
					if ("E".equals(amountQueryEntity.getControlmethod())) {
						uselab = ResManager.loadKDString("可报销季度：", "EM-P-117853", "fi-er-business");
					} else {
						uselab = ResManager.loadKDString("可报销月份：", "EM-P-577837", "fi-er-business");
					}
					// The periods are joined with a full-width comma, and a blank result is shown
					// as "无".
					String thisyearmonthsMsg = AmountQueryUtils.unionArrays(thisyearmonths, "，");
					deptMsg += amountQueryEntity.getExpensenamelab() + "：" + amountQueryEntity.getBalancelab()
							+ amountQueryEntity.getCurrencyname() + amountQueryEntity.getBalanceamount() + "，" + uselab
							+ (StringUtils.isBlank(thisyearmonthsMsg) ? usemessage
									: thisyearmonthsMsg) + "，" + amountQueryEntity.getControlmethodlab();
				} else {
					deptMsg += amountQueryEntity.getExpensenamelab() + "：" + amountQueryEntity.getBalancelab()
							+ amountQueryEntity.getCurrencyname() + amountQueryEntity.getBalanceamount() + "，"
							+ amountQueryEntity.getControlmethodlab();
				}

				if (!StringUtils.isBlank(amountQueryEntity.getDeptname())) {
					deptMsg += "，" + amountQueryEntity.getDeptlabe() + "："
							+ amountQueryEntity.getDeptname() + "\n";
				} else {
					deptMsg += "\n";
				}
			}
		}
		return deptMsg;
	}
}
