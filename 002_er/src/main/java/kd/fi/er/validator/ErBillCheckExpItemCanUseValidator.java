/*
 * Blocks bills whose expense rows use an expense item that is not among the enabled items for that
 * row. validate skips bills without a company or for which isNeedToCheck says no. For each expense
 * row it then loads, or reuses, the enabled item list keyed by the row's cost department and
 * reports any row whose item id is absent. isNeedToCheck first excludes apply-pay bills and then
 * lets a configuration value decide. Without that value, it checks only daily loan, daily apply,
 * daily reimburse and public reimburse bills.
 */
package kd.fi.er.validator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.er.business.servicehelper.ExpenseItemServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;

import org.apache.commons.lang.StringUtils;

/**
 * 校验费用单据的费用项目是否可用
 */
public class ErBillCheckExpItemCanUseValidator extends AbstractValidator {

	@Override
	public Set<String> preparePropertys() {
		Set<String> preparePropertys = super.preparePropertys();
		// The link, detail type, special bill and related fields are added so they are present on
		// the bills passed to validate.
		preparePropertys.add("billhead_lk");
		preparePropertys.add("billhead_lk_stableid");
		preparePropertys.add("billhead_lk_sbillid");
		preparePropertys.add("expenseentryentity_lk");
		preparePropertys.add("expenseentryentity_lk_stableid");
		preparePropertys.add("expenseentryentity_lk_sbillid");
		preparePropertys.add("specialbill");
		preparePropertys.add("detailtype");
		preparePropertys.add("reimbursetype");
		preparePropertys.add("bizitem");
		return preparePropertys;
	}

	/**
	 * Cache of enabled expense item ids keyed by cost department id; it lives as long as this
	 * validator instance, so all bills in one run share lookups.
	 */
	private final Map<Long, List<Long>> enableExpItemMap = new HashMap<Long, List<Long>>();

	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = getDataEntities();
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject bill = dataEntity.getDataEntity();
			DynamicObject company = bill.getDynamicObject("company");
			if (company == null) {
				continue;// 公司为空时跳过
			}
			if (!isNeedToCheck(bill)) {
				continue;
			}
			DynamicObjectCollection expColl = bill.getDynamicObjectCollection("expenseentryentity");
			for (int ii = 0; ii < expColl.size(); ++ii) {
				DynamicObject row = expColl.get(ii);
				Long costDept = ErCommonUtils.getPk(row.getDynamicObject("entrycostdept"));
				List<Long> relExpenseItems = null;
				if ((relExpenseItems = enableExpItemMap.get(costDept)) == null) {
					// The list is loaded from the first row seen for a department and reused for
					// later rows and bills with the same department id, including a null id.
					enableExpItemMap.put(costDept, relExpenseItems = ExpenseItemServiceHelper.getAllEnableExpItemNoLeaf(row));
				}
				DynamicObject expenseItem = row.getDynamicObject("expenseitem");
				Long expenseItemId = ErCommonUtils.getPk(expenseItem);
				// Rows without an expense item are not reported.
				if (null != expenseItemId) {
					if (!relExpenseItems.contains(expenseItemId)) {
						// The row number is one-based, so the third row (ii = 2) is reported as
						// row 3.
						addErrorMessage(dataEntity,
								String.format(ResManager.loadKDString("第%1$s行的费用项目没有关联此单，不允许提交。", "ErBillCheckExpItemCanUseValidator_1",
										"fi-er-opplugin"), ii + 1));
					}
				}
			}
		}

	}

	protected boolean isNeedToCheck(DynamicObject bill) {
		String formId = bill.getDynamicObjectType().getName();
		if (ErEntityTypeUtils.isApplyPayBill(formId)) {
			return false;// 请款单不校验
		}
		// A non-blank setting overrides the type rules: only a value equal to true, ignoring case,
		// enables the check, and any other text disables it.
		String needCheck = ErStdConfig.get("datacheck.expitem_can_use");
		if (StringUtils.isNotBlank(needCheck)) {
			return Boolean.parseBoolean(needCheck);
		}
		if (ErEntityTypeUtils.isDailyLoanBill(formId) || ErEntityTypeUtils.isDailyApplyBill(formId)
				|| ErEntityTypeUtils.isDailyReimburseBill(formId) || ErEntityTypeUtils.isPublicReimburseBill(formId)) {
			// This exception applies only to public reimburse bills that have a detailtype field
			// set to anything other than biztype_other, compared without case.
			if (bill.getDataEntityType().getProperties().containsKey("detailtype")
					&& !StringUtils.equalsIgnoreCase(bill.getString("detailtype"), "biztype_other")
					&& ErEntityTypeUtils.isPublicReimburseBill(formId)) {
				return false;// 对公报销单明细类型非其它时不检查
			}

			if (bill.getDataEntityType().getProperties().containsKey("specialbill")
					&& StringUtils.isNotBlank(bill.getString("specialbill"))) {
				return false;// 特殊单据不检查
			}

			return true;
		}
		return false;
	}
}
