/*
 * Checks and fills in one imported loan bill row before it is saved. handleHeadData runs first and
 * resolves the applier, department, company, cost department, cost company, base currency and
 * amount precision into the row's shared data map. handleExpenseEntry and handleAccountEntry then
 * read those values back from the map, so they rely on the head having been handled first. Expense
 * entries are converted to base currency and summed into head totals, and the receiving-account
 * entries must add up to that same total. On the first problem, every handler calls fail with a
 * localized message and returns false; bills with status G are filled in as already paid.
 */
package kd.fi.er.opplugin.daily.web.importplugin.importdatahandle.importdatahandleimpl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.daily.reimburse.topublic.PublicReimbursePayerAcctUtils;
import kd.fi.er.business.servicehelper.BaseCurrencyServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.ErBillStatusEnum;
import kd.fi.er.common.PayerTypeEnum;
import kd.fi.er.opplugin.daily.web.importplugin.utils.ImportUtils;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Import handle for loan bills. Each rejection goes through fail, which is inherited rather than
 * defined here and receives the row's start index, the row iterator and the logger.
 */
public class LoanBillImportHandle extends ErBillBaseImportHandle {

	/**
	 * Key under which the head stores the base currency's amount precision; both currency
	 * conversions read it back as an int scale.
	 */
	private static final String AMTPRECISION = "amtprecision";
	private static final String BOSORG = "bos_org";
	private static final String BOSUSER = "bos_user";
	private static final String NUMBER = "number";
	/**
	 * Shared formatter for yyyy-MM-dd strings. SimpleDateFormat is not thread-safe, so every use
	 * of this field in the class is wrapped in a synchronized block on it.
	 */
	private static final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * 单据头的预处理
	 * 
	 * @param billData
	 * @param iterator
	 * @return
	 */
	@Override
	public boolean handleHeadData(ImportBillData billData, Iterator<ImportBillData> iterator, ImportLogger logger) {
		// The row's field map is changed in place; resolved ids, defaults and totals written here
		// are what the later handlers and the save step see.
		Map<String, Object> data = billData.getData();
		data.put("isimport", Boolean.TRUE);
		// 申请日期
		try {
			// The applying date arrives as a string and must be present, must match the digit
			// pattern, and must parse; after this block the map holds a Date under the same key.
			String bizdate = (String) data.get("bizdate");
			if (StringUtils.isEmpty(bizdate)) {
				fail(billData.getStartIndex(), iterator, logger, ResManager.loadKDString("数据行或者分录行存在必录项未录入：申请日期。",
						"LoanBillImportDataOp_46", "fi-er-opplugin", new Object[0]));
				return false;
			}
			// checkBizdate returns true when the format is wrong. For example, a value written
			// with slashes instead of dashes fails the pattern and the row is rejected.
			if (checkBizdate(bizdate)) {
				fail(billData.getStartIndex(), iterator, logger, ResManager.loadKDString("申请日期格式错误。",
						"LoanBillImportDataOp_12", "fi-er-opplugin", new Object[0]));
				return false;
			}
			//如果为空，导入为空，不会取今日日期
			data.put("bizdate",
					StringUtils.isEmpty(bizdate) ? null : DateUtils.parseDate(bizdate, new String[] { "yyyy-MM-dd" }));
		} catch (ParseException e) {
			// A string that passes the digit pattern but still fails DateUtils.parseDate gets the
			// same format message as a pattern mismatch.
			fail(billData.getStartIndex(), iterator, logger,
					ResManager.loadKDString("申请日期格式错误。", "LoanBillImportDataOp_12", "fi-er-opplugin", new Object[0]));
			return false;
		}
		// 单据状态
		Object billstatus = data.get("billstatus");
		// Only statuses E and G are accepted, compared by the enum constants' toString; anything
		// else, null included, rejects the row.
		if (!ErBillStatusEnum.E.toString().equals(billstatus) && !ErBillStatusEnum.G.toString().equals(billstatus)) {
			fail(billData.getStartIndex(), iterator, logger,
					ResManager.loadKDString("单据状态只能为“审核通过”或“已付款”。", "LoanBillImportDataOp_14", "fi-er-opplugin", new Object[0]));
			return false;
		}
		// 审核日期不能为空
		if (data.get("auditdate") == null) {
			// The audit date only has to be present; its format is not checked here.
			fail(billData.getStartIndex(), iterator, logger,
					ResManager.loadKDString("审核日期为空。", "LoanBillImportDataOp_54", "fi-er-opplugin", new Object[0]));
			return false;
		}
		// 已付款状态的单据，付款日期不能为空
		if (ErBillStatusEnum.G.toString().equals(billstatus) && data.get("head_paydate") == null) {
			// A G bill without a pay date is rejected; a non-null but blank pay date passes this
			// check and is filled in later.
			fail(billData.getStartIndex(), iterator, logger,
					ResManager.loadKDString("单据为已付款状态，付款日期不能为空。", "LoanBillImportDataOp_52", "fi-er-opplugin", new Object[0]));
			return false;
		}
		// 申请人
		JSONObject jsonObject = (JSONObject) data.get("applier");
		// The applier value must be a JSONObject carrying an employee number; an absent applier
		// ends the row here.
		if (jsonObject == null) {
			fail(billData.getStartIndex(), iterator, logger, ResManager.loadKDString("数据行或者分录行存在必录项未录入：申请人工号。",
					"LoanBillImportDataOp_48", "fi-er-opplugin", new Object[0]));
			return false;
		}
		// 收款单位类型
		if (data.containsKey("billpayertype") && data.get("billpayertype") == null) {
			fail(billData.getStartIndex(), iterator, logger, String
					.format(ResManager.loadKDString("数据行或者分录行存在必录项未录入（%s）。", "LoanBillImportDataOp_55", "fi-er-opplugin", new Object[0]),
							"billpayertype"));
			return false;
		}
		// 收款对象
		if (data.containsKey("billpayerid") && data.get("billpayerid") == null) {
			fail(billData.getStartIndex(), iterator, logger, String
					.format(ResManager.loadKDString("数据行或者分录行存在必录项未录入（%s）。", "LoanBillImportDataOp_55", "fi-er-opplugin", new Object[0]),
							"billpayerid"));
			return false;
		}
		// 借款类型
		if (data.containsKey("detailtype") && data.get("detailtype") == null) {
			fail(billData.getStartIndex(), iterator, logger, String
					.format(ResManager.loadKDString("数据行或者分录行存在必录项未录入（%s）。", "LoanBillImportDataOp_55", "fi-er-opplugin", new Object[0]),
							"detailtype"));
			return false;
		}
		// The employee number may be a string or a Double, depending on how the spreadsheet cell
		// was read.
		Object number = jsonObject.get("number");
		// 人员工号处理
		if (number instanceof Double) {
			// A numeric cell such as 1001.0 prints as "1001.0"; cutting at the last dot gives
			// "1001". The applier map is then replaced by a new one holding only that number.
			String n = number.toString();
			if (n.contains(".")) {
				n = n.substring(0, n.lastIndexOf('.'));
				JSONObject employeeMap = new JSONObject();
				employeeMap.put("number", n);
				data.put("applier", employeeMap);
			}
			// From here the number is a string, whether or not it had a decimal part.
			number = n;
		}
		// Looks up the user by employee number in the cache; the enable field is loaded for the
		// disabled check below.
		QFilter userFilter = new QFilter(NUMBER, "=", number);
		DynamicObject applier = BusinessDataServiceHelper.loadSingleFromCache(BOSUSER, "id, number, name, enable", new QFilter[] { userFilter });
		// 申请人
		if (applier == null) {
			fail(billData.getStartIndex(), iterator, logger, ResManager.loadKDString("申请人工号不存在。",
					"LoanBillImportDataOp_15", "fi-er-opplugin", new Object[0]));
			return false;
		}

		// 判断是否禁用
		if (checkBaseDataDisenable(applier) == true) {
			fail(billData.getStartIndex(), iterator, logger,
					String.format(ResManager.loadKDString("申请人%s已被禁用。", "LoanBillImportDataOp_16", "fi-er-opplugin", new Object[0]), number));
			return false;
		}

		// 申请人
		((JSONObject) data.get("applier")).put("id", applier.getPkValue());

		// 找出人员的主职部门
		DynamicObject userMap = getUser((Long) applier.getLong("id"));
		// getUser reloads the user by id with phone and job entries; the phone number becomes the
		// bill's telephone.
		data.put("tel", userMap.get("phone"));
		DynamicObjectCollection tas = userMap.getDynamicObjectCollection("entryentity");
		// The first job entry not flagged as part-time is taken as the main job; its department is
		// the default applying department.
		DynamicObject userOrg = tas.stream().filter(e -> !e.getBoolean("ispartjob")).findFirst().orElse(null);
		// 找出人员的主职部门
		if (userOrg == null || userOrg.get("dpt") == null) {
			// A user with no main job, or a main job without a department, cannot get a default
			// department, so the row is rejected.
			fail(billData.getStartIndex(), iterator, logger, ResManager.loadKDString("申请人主部门不能为空。",
					"LoanBillImportDataOp_17", "fi-er-opplugin", new Object[0]));
			return false;
		} else {
			// The main job's position string is copied onto the bill.
			data.put("applierpositionstr", userOrg.getString("position"));
			ImportUtils.setProjectOwer(data);
			// Starts with the main-job department; an imported department number can override it
			// below.
			JSONObject org = new JSONObject();
			org.put("id", userOrg.get("dpt.id"));
			org.put("number", userOrg.get("dpt.number"));

			// An imported department must match, by department number, one of the applier's job
			// entries, part-time ones included, and must not be sealed.
			if (data.get("org") != null
					&& StringUtils.isNotEmpty(((JSONObject) data.get("org")).getString(NUMBER))) {
				DynamicObject chooseOrg = tas.stream().filter(e -> e.getString("dpt.number").equals(((JSONObject)data.get("org")).getString(NUMBER)))
						.findFirst().orElse(null);
				if (chooseOrg == null) {
					fail(billData.getStartIndex(), iterator, logger, ResManager.loadKDString("部门与申请人不匹配。",
							"LoanBillImportDataOp_18", "fi-er-opplugin", new Object[0]));
					return false;
				} else if (orgFreeze((Long) chooseOrg.getLong("dpt.id"))){
					fail(billData.getStartIndex(), iterator, logger, String.format(ResManager.loadKDString("部门%s已封存。",
							"LoanBillImportDataOp_19", "fi-er-opplugin", new Object[0]), chooseOrg.get("dpt.number")));
					return false;
				}else {
					org.put("id",chooseOrg.get("dpt.id"));
					org.put("number", chooseOrg.get("dpt.number"));
				}
			}
			// 申请部门
			data.put("org", org);
			// 申请人部门所属公司
			Map<String, Object> company = OrgUnitServiceHelper.getCompanyfromOrg(org.getLong("id"));
			// 申请人公司不能为空
			if (company.get("id") == null) {
				// The company is derived from the chosen department through OrgUnitServiceHelper;
				// a department with no company id ends the row.
				fail(billData.getStartIndex(), iterator, logger, ResManager.loadKDString("申请人公司不能为空。",
						"LoanBillImportDataOp_20", "fi-er-opplugin", new Object[0]));
				return false;
			}

			// The company object is put into the map before its fields are set; since it is the
			// same instance, the map sees the id and number.
			JSONObject jsonObjectCompany = new JSONObject();
			// 申请人所属公司
			data.put("company", jsonObjectCompany);
			jsonObjectCompany.put("id", company.get("id"));
			jsonObjectCompany.put("number", company.get("number"));

			// 费用承担部门
			if (data.get("costdept") != null
					&& !StringUtils.isEmpty(((JSONObject) data.get("costdept")).getString(NUMBER))) {
				// An imported cost department is looked up by number among admin orgs; its id is
				// written back into the imported object, then it is checked for being sealed.
				DynamicObject costOrg = BusinessDataServiceHelper.loadSingleFromCache("bos_adminorg", "id", new QFilter[] {
						new QFilter(NUMBER, "=", ((JSONObject) data.get("costdept")).getString(NUMBER)) });

				if (costOrg == null) {
					fail(billData.getStartIndex(), iterator, logger, ResManager.loadKDString("费用承担部门不存在或已封存。",
							"LoanBillImportDataOp_44", "fi-er-opplugin", new Object[0]));
					return false;
				}
				((JSONObject) data.get("costdept")).put("id", costOrg.getPkValue());
				//封存的部门不能被选择
				if (orgFreeze((Long) costOrg.getPkValue()) == true) {
					// Both the unknown case and the sealed case produce the same message.
					fail(billData.getStartIndex(), iterator, logger, String
							.format(ResManager.loadKDString("费用承担部门不存在或已封存。", "LoanBillImportDataOp_44", "fi-er-opplugin", new Object[0]),
									((JSONObject) data.get("costdept")).getString(NUMBER)));
					return false;
				}
			}
			// 费用承担部门未填时默认为申请部门
			else {
				// Without an imported cost department, the applying department is used. This
				// stores the same JSONObject instance under both org and costdept.
				data.put("costdept", org);
			}

			// 校验费用承担部门是否在申请人可选范围内
			String msg = ImportUtils.checkCostDeptSelectInRange((Long) applier.getPkValue(), (Long) company.get("id"),
					((JSONObject) data.get("costdept")).getLong("id"));
			// checkCostDeptSelectInRange returns a message when the cost department is outside the
			// applier's allowed range; an empty message means it is allowed.
			if (!StringUtils.isEmpty(msg)) {
				fail(billData.getStartIndex(), iterator, logger, msg);
				return false;
			}

			// 费用承担公司
			JSONObject jsonObjectCostCompany = new JSONObject();
			// 费用承担公司
			if (data.get("costcompany") != null
					&& StringUtils.isNotEmpty(((JSONObject) data.get("costcompany")).getString(NUMBER))) {
				// An imported cost company must exist by number through ImportUtils.getOrgByNumber
				// and must not be frozen according to ImportUtils.orgFreeze.
				String costCompanyNumber = ((JSONObject) data.get("costcompany")).getString(NUMBER);
				DynamicObject costCompany = ImportUtils.getOrgByNumber(costCompanyNumber);
				if(costCompany == null){
					fail(billData.getStartIndex(), iterator, logger, String
							.format(ResManager.loadKDString("费用承担公司不存在或已封存。", "LoanBillImportDataOp_45", "fi-er-opplugin", new Object[0]),
									costCompanyNumber));
					return false;
				}
				boolean freeze = ImportUtils.orgFreeze(ErCommonUtils.getPk(costCompany));
				if (freeze){
					fail(billData.getStartIndex(), iterator, logger, String
							.format(ResManager.loadKDString("费用承担公司不存在或已封存。", "LoanBillImportDataOp_45", "fi-er-opplugin", new Object[0]),
									costCompanyNumber));
					return false;
				}
				// The head keeps only the number and id, in a fresh object.
				jsonObjectCostCompany.put(NUMBER, ((JSONObject) data.get("costcompany")).getString(NUMBER));
				jsonObjectCostCompany.put("id", costCompany.getPkValue());
			} else {
				//应该获取费用部门的核算组织
				Long costCompanyId = CoreBaseBillServiceHelper.getAccountOrgId(false,
						((JSONObject) data.get("costdept")).getLong("id"));
				DynamicObject costCompany = BusinessDataServiceHelper.loadSingleFromCache(BOSORG, NUMBER, new QFilter[] { new QFilter("id", "=", costCompanyId) });
				if (costCompany == null) {
					fail(billData.getStartIndex(), iterator, logger, ResManager.loadKDString("分录的费用承担部门未找到对应的费用承担公司，请重新输入或联系管理员进行设置。",
							"LoanBillImportDataOp_11", "fi-er-opplugin", new Object[0]));
					return false;

				}
				jsonObjectCostCompany.put("id", costCompany.getPkValue());
				jsonObjectCostCompany.put(NUMBER, costCompany.getString(NUMBER));
			}
			// 费用承担公司
			data.put("costcompany", jsonObjectCostCompany);
			// 币种信息取本位币
			DynamicObject currencyDym = BaseCurrencyServiceHelper.getBaseCurrencyObject(Long.valueOf(company.get("id").toString()),
					jsonObjectCostCompany.get("id"));
			// The base currency is looked up from the company id and the cost company id; without
			// one, no amount can be converted, so the row stops.
			if (currencyDym == null) {
				fail(billData.getStartIndex(), iterator, logger,
						ResManager.loadKDString("本位币为空", "LoanBillImportDataOp_24", "fi-er-opplugin", new Object[0]));
				return false;
			}
			JSONObject currency = new JSONObject();
			currency.put("id", currencyDym.getPkValue());
			currency.put(NUMBER, currencyDym.getString(NUMBER));

			data.put("currency", currency);
			// 本位币精度
			data.put(AMTPRECISION, currencyDym.getInt(AMTPRECISION));
			// The description is required and limited to 600 characters.
			String description = (String) data.get("description");
			if (StringUtils.isEmpty(description)) {
				fail(billData.getStartIndex(), iterator, logger,
						ResManager.loadKDString("事由不能为空", "LoanBillImportDataOp_47", "fi-er-opplugin", new Object[0]));
				return false;
			}

			// 借款事由
			if (!StringUtils.isEmpty(description) && description.length() > 600) {
				fail(billData.getStartIndex(), iterator, logger, ResManager.loadKDString("事由字符长度不能超过600个字符。",
						"LoanBillImportDataOp_25", "fi-er-opplugin", new Object[0]));
				return false;
			}

			// For a G bill with a blank pay date, today's date formatted as yyyy-MM-dd is stored.
			// The earlier null check means only a present but blank value gets here.
			String payDateString = (String) data.get("head_paydate");
			if (ErBillStatusEnum.G.toString().equals(billstatus)
					&& StringUtils.isBlank(payDateString)) {
				synchronized (dateFormatter) {
					payDateString = dateFormatter.format(new Date());
				}
				data.put("head_paydate", payDateString);
			}

			// 还款日期必须大于等于申请日期
			Date bizDate = (Date) data.get("bizdate");
			// When a repayment date is imported, it is parsed and must not fall before the
			// applying date; the same day is accepted.
			if (data.get("repaymentdate") != null) {
				String formatType = (String)data.get("repaymentdate");
				Date repaymentdate = new Date();
				try {
					// A malformed repayment date is logged as a row failure.
					repaymentdate = new SimpleDateFormat("yyyy-MM-dd").parse(formatType);
				} catch (ParseException e) {
					fail(billData.getStartIndex(), iterator, logger, e.getMessage());
					return false;
				}
				// bizDate is the Date stored above, so this compares two parsed dates, not
				// strings.
				if (repaymentdate.before(bizDate)) {
					fail(billData.getStartIndex(), iterator, logger,
							ResManager.loadKDString("还款日期/预计冲销日期不得早于申请日期。", "LoanBillImportDataOp_26", "fi-er-opplugin", new Object[0]));
					return false;
				}
			} else {
				// When no repayment date is imported, it is computed from the applying date, the
				// pay date if any, and the company.
				long companyId = ((JSONObject) data.get("company")).getLong("id");
				SystemParamterUtil.getExpectedRepaymentDate(companyId);
				// payDate stays null when the pay date is blank, which happens for an E bill with
				// no pay date.
				Date payDate = null;
				try {
					if (StringUtils.isNotBlank(payDateString)) {
						synchronized (dateFormatter) {
							payDate = dateFormatter.parse(payDateString);
						}
					}
				} catch (ParseException e) {
					fail(billData.getStartIndex(), iterator, logger, e.getMessage());
					return false;
				}
				Date repaymentDate = CoreBaseBillServiceHelper.computeRepaymentDate(bizDate, payDate, companyId);

				synchronized (dateFormatter) {
					// The computed date is stored as a yyyy-MM-dd string, the same form as an
					// imported one.
					data.put("repaymentdate", dateFormatter.format(repaymentDate));
				}
			}

			return true;
		}
	}

	/**
	 * 行项目的预处理
	 * 
	 * @param billData
	 * @param iterator
	 * @return
	 */
	@Override
	public boolean handleExpenseEntry(ImportBillData billData, Iterator<ImportBillData> iterator, ImportLogger logger) {
		// Reads the company and cost department that handleHeadData wrote; they must already be
		// JSONObjects in the map.
		Map<String, Object> data = billData.getData();
		JSONObject company = (JSONObject) data.get("company");
		JSONObject costdept = (JSONObject) data.get("costdept");
		String errStr = "";
		// The expensesassumeshowtypes parameter of the company decides below how far the entries
		// may differ from the head.
		Object costDeptShow = ErCommonUtils.getEMParameter(company.getLongValue("id"), "expensesassumeshowtypes");

		// The distinct, non-null cost department numbers and cost company numbers across all
		// entries are collected into sets; entries that leave these fields out add nothing.
		JSONArray expenseentryentitys = (JSONArray) data.get("expenseentryentity");
		// 费用承担部门
		Set<String> entryCostDepts = expenseentryentitys.stream()
				.map(e -> ((JSONObject) e).get("entrycostdept") == null ? null
						: ((JSONObject) ((JSONObject) e).get("entrycostdept")).getString(NUMBER))
				.filter(m -> m != null).collect(Collectors.toSet());
		// 费用承担公司
		Set<String> entryCostCompanys = expenseentryentitys.stream()
				.map(e -> ((JSONObject) e).get("entrycostcompany") == null ? null
						: ((JSONObject) ((JSONObject) e).get("entrycostcompany")).getString(NUMBER))
				.filter(m -> m != null).collect(Collectors.toSet());

		// 部门在分录显示
		if ("1".equals(costDeptShow)) {
			// With value "1", the entries may name at most one cost department and one cost
			// company, and each must equal the head's. For example, departments {D1, D2} give size
			// 2 and are rejected; {D1} passes only if the head department is D1; empty sets pass.
			if (entryCostDepts.size() > 1
					|| (entryCostDepts.size() == 1 && !entryCostDepts.contains(costdept.getString(NUMBER))) || entryCostCompanys.size() > 1
					|| (entryCostCompanys.size() == 1 && !entryCostCompanys.contains(((JSONObject) data.get("costcompany")).getString(NUMBER)))) {
				fail(billData.getStartIndex(), iterator, logger,
						ResManager.loadKDString("费用承担部门与公司在单头展示，分录承担部门与公司和单头不一致。", "LoanBillImportDataOp_27", "fi-er-opplugin", new Object[0]));
				return false;
			}
		}
		// 公司在单头显示
		else if ("3".equals(costDeptShow)) {
			// With value "3", only the cost company is held to the head's; entry departments may
			// differ.
			if (entryCostCompanys.size() > 1
					|| (entryCostCompanys.size() == 1 && !entryCostCompanys.contains(((JSONObject) data.get("costcompany")).getString(NUMBER)))) {
				fail(billData.getStartIndex(), iterator, logger,
						ResManager.loadKDString("公司在单头展示、部门在分录显示，分录费用承担公司和单头不一致。", "LoanBillImportDataOp_28", "fi-er-opplugin",
								new Object[0]));
				return false;
			}
		}

		// 借款明细金额
		BigDecimal approveamount = BigDecimal.ZERO;

		// 币种集合
		Set<String> currencySet = new HashSet<>();

		// Entries are processed in order; the first failing entry stops the whole row, and totals
		// from earlier entries are discarded.
		Iterator<Object> expenseEntryIterator = expenseentryentitys.iterator();
		while (expenseEntryIterator.hasNext()) {
			// checkCostdept validates any cost department and company on the entry and fills
			// missing ones, so every entry has both before conversion.
			JSONObject expenseentryentity = (JSONObject) expenseEntryIterator.next();
			// 处理费用承担部门和费用承担公司
			boolean checkCostdept = checkCostdept(data, expenseentryentity, billData, iterator, logger);

			if (!checkCostdept) {
				return false;
			}

			// 把费用账户计算出来
			String expenseitemedit = expenseentryentity.get("expenseitem") != null
					? expenseentryentity.getJSONObject("expenseitem").getString(NUMBER)
					: null;

			// The expense item number is required on every entry.
			if (expenseitemedit == null || "".equals(expenseitemedit)) {
				fail(billData.getStartIndex(), iterator, logger,
						String.format(ResManager.loadKDString("数据行或者分录行存在必录项未录入（%s）。", "LoanBillImportDataOp_55",
										"fi-er-opplugin", new Object[0]),
								"expenseitem"));
				return false;
			}

			if (!StringUtils.isEmpty(expenseitemedit)) {
				// An unknown expense item number passes both checks here; only a found item that
				// is disabled or not a leaf is rejected.
				DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("er_expenseitemedit", "enable,isleaf",
						new QFilter[] { new QFilter(NUMBER, "=", expenseitemedit) });
				if (dynamicObject != null && !"1".equals(dynamicObject.getString("enable"))) {
					fail(billData.getStartIndex(), iterator, logger, String
							.format(ResManager.loadKDString("费用项目%s已禁用。", "LoanBillImportDataOp_29", "fi-er-opplugin", new Object[0]),
									expenseitemedit));
					return false;
				}
				if (dynamicObject != null && Boolean.FALSE.equals(dynamicObject.getBoolean("isleaf"))) {
					fail(billData.getStartIndex(), iterator, logger, String
							.format(ResManager.loadKDString("编码为%s的费用项目不是叶子节点。", "LoanBillImportDataOp_51", "fi-er-opplugin", new Object[0]),
									expenseitemedit));
					return false;
				}
			}

			// 项目
			String project = expenseentryentity.get("std_project") != null
					? expenseentryentity.getJSONObject("std_project").getString(NUMBER)
					: null;
			// The project is optional; checkDisenable returns false for an empty or unknown
			// number, so only a found, disabled project is rejected.
			if (checkDisenable("bd_project", project) == true) {
				fail(billData.getStartIndex(), iterator, logger,
						String.format(ResManager.loadKDString("项目%s已禁用。", "LoanBillImportDataOp_31", "fi-er-opplugin", new Object[0]),
								project));
				return false;
			}

			// 借款用途校验
			if (expenseentryentity.get("remark") != null && expenseentryentity.get("remark").toString().length() > 255) {
				// The remark is limited to 255 characters of its string form.
				fail(billData.getStartIndex(), iterator, logger,
						ResManager.loadKDString("借款用途长度超出限制。", "LoanBillImportDataOp_0", "fi-er-opplugin", new Object[0]));
				return false;
			}

			//处理币种和汇率
			boolean setExchangerateAndCurrency = setExchangerateAndCurrency(data, expenseentryentity, "entrycurrency", "exchangerate", "expquotetype",
					billData, iterator, logger);
			// setExchangerateAndCurrency writes the entry's currency, exchangerate and
			// expquotetype, which the conversion below reads.
			if (!setExchangerateAndCurrency) {
				return false;
			}

			if(expenseentryentity.get("entrycurrency") != null || StringUtils.isNotEmpty(((JSONObject) expenseentryentity.get("entrycurrency")).getString(NUMBER))){
				// Collects each entry's currency number; after the loop, the set decides the
				// head's iscurrency flag.
				currencySet.add(((JSONObject) expenseentryentity.get("entrycurrency")).getString(NUMBER));
			}
			//计算费用金额、本位币金额
			BigDecimal expenseamount = null;
			try {
				// A missing amount or one that is not a number lands in the catch and rejects the
				// row.
				expenseamount = new BigDecimal(expenseentryentity.get("expenseamount").toString());
			}catch (Exception e){
				// Whether detailtype is present picks one of two wordings for the message; the
				// same split is used for the other amount messages.
				if(data.get("detailtype") != null) {
					errStr = String.format(ResManager.loadKDString("请检查%s金额输入格式是否正确。", "LoanBillImportDataOp_32", "fi-er-opplugin", new Object[0]),  ResManager.loadKDString("申请", "LoanBillImportDataOp_33", "fi-er-opplugin", new Object[0]));
				}else {
					errStr = String.format(ResManager.loadKDString("请检查%s金额输入格式是否正确。", "LoanBillImportDataOp_32", "fi-er-opplugin", new Object[0]), ResManager.loadKDString("借款", "LoanBillImportDataOp_34", "fi-er-opplugin", new Object[0]));
				}
				fail(billData.getStartIndex(), iterator, logger, errStr);
				return false;
			}
			//借款明细，金额必须大于0
			if(expenseamount.compareTo(BigDecimal.ZERO) <= 0){
				if(data.get("detailtype") != null) {
					fail(billData.getStartIndex(), iterator, logger,
							ResManager.loadKDString("申请金额应大于零。", "LoanBillImportDataOp_35", "fi-er-opplugin", new Object[0]));
				}else {
					fail(billData.getStartIndex(), iterator, logger,
							ResManager.loadKDString("借款金额应大于零。", "LoanBillImportDataOp_36", "fi-er-opplugin", new Object[0]));
				}

				return false;
			}
			// The quote type was stored by setExchangerateAndCurrency; it defaults to "0", which
			// takes the multiply branch.
			String expquotetype = expenseentryentity.getString("expquotetype");
			BigDecimal currexpenseamount = BigDecimal.ZERO;
			if("1".equals(expquotetype)){
				// Quote type "1" divides the entry amount by the rate; any other type multiplies
				// by it. Rounding is HALF_UP at the base-currency precision. Example with
				// precision 2: 100 / 7.1 gives 14.08, while 100 × 7.1 gives 710.00. AMTPRECISION
				// comes from handleHeadData, so the head must be processed first.
				currexpenseamount = expenseamount.divide(expenseentryentity.getBigDecimal("exchangerate"), (int) data.get(AMTPRECISION), BigDecimal.ROUND_HALF_UP);
			}else {
				// The cast relies on setExchangerateAndCurrency having stored a BigDecimal under
				// exchangerate.
				currexpenseamount = expenseamount.multiply((BigDecimal) expenseentryentity.get("exchangerate")).setScale((int) data.get(AMTPRECISION), BigDecimal.ROUND_HALF_UP);
			}

			// At import, the approved amounts equal the entry's own amount and its base-currency
			// amount.
			expenseentryentity.put("currexpenseamount", currexpenseamount);
			expenseentryentity.put("expeapproveamount", expenseamount);
			expenseentryentity.put("expeapprovecurramount", currexpenseamount);
			// Only base-currency amounts are summed, so the head total is in base currency
			// whatever the entry currencies are.
			approveamount = approveamount.add(currexpenseamount);


			// The open balances start equal to the approved amounts.
			expenseentryentity.put("orgiexpebalanceamount",expenseentryentity.get("expeapproveamount"));
			expenseentryentity.put("expebalanceamount",expenseentryentity.get("expeapprovecurramount"));

			// A G bill's entries start with used, repaid and reimbursed amounts all at zero.
			if("G".equals(data.get("billstatus"))){
				expenseentryentity.put("exporiusedamount",0);
				expenseentryentity.put("expusedamount",0);
				expenseentryentity.put("expeorirepayamount",0);
				expenseentryentity.put("experepayamount",0);
				expenseentryentity.put("expeorihasreimamount",0);
				expenseentryentity.put("expehasreimamount",0);
			}
			expenseentryentity.put("billstatusfield", data.get("billstatus"));

		}
		// The flag is true when the entries use more than one currency, or a single one differing
		// from the head currency. For example, {USD} with head CNY gives true; an empty set gives
		// false.
		if(currencySet.size() > 1 || (currencySet.size() == 1 && !currencySet.contains(((JSONObject)data.get("currency")).getString(NUMBER)))){
			data.put("iscurrency",true);
		}else {
			data.put("iscurrency",false);
		}

		// The approved, loan and unpaid totals all start as the summed base amount.
		data.put("approveamount", approveamount);
		data.put("loanamount", approveamount);
		data.put("notpayamount", approveamount);
		// For a G bill, nothing is unpaid, and the whole amount counts as paid and as outstanding
		// balance.
		if ("G".equals(data.get("billstatus"))) {
			data.put("notpayamount", 0);
			data.put("payamount", approveamount);
			data.put("balanceamount", approveamount);
		}

		return true;
	}

	/**
	 *
	 * 收款信息分录页签的预处理
	 * 
	 * @param billData
	 * @param iterator
	 * @return
	 */
	@Override
	public boolean handleAccountEntry(ImportBillData billData, Iterator<ImportBillData> iterator, ImportLogger logger) {
		Map<String, Object> data = billData.getData();
		// An absent or empty account entry list passes with no total check.
		JSONArray account = (JSONArray) data.get("accountentry");
		BigDecimal receiveamount = new BigDecimal(0);
		if (account != null && !account.isEmpty()) {
			JSONObject[] array = account.toArray(new JSONObject[0]);
			for (JSONObject item : array) {
				boolean check = true;
				// The head currency is filled in only when detailtype is present; otherwise
				// setExchangerateAndCurrency may still fall back to it.
				if(item.getString("accountcurrency") == null && data.get("detailtype") != null){
					item.put("accountcurrency", data.get("currency"));
				}
				// setAccountInfoByPayer resolves the payee, computes receiveamount in base
				// currency, and stores it on the item before it is summed.
				check = setAccountInfoByPayer(item, item.getString("payertype"), data, billData, iterator, logger);
				if(!check) {
					return false;
				}
				//累加 收款金额  得到收款信息分录 总金额
				receiveamount = receiveamount.add(item.getBigDecimal("receiveamount"));
			}
			//截取两位小数后对比
			BigDecimal receiveamountDecimal = BigDecimal.valueOf(receiveamount.doubleValue()).setScale(2, BigDecimal.ROUND_DOWN);
			BigDecimal approveamount = new BigDecimal(data.get("approveamount").toString()).setScale(2, BigDecimal.ROUND_DOWN);
			// 得到收款信息分录 总金额 和 借款明细总金额 是否相等
			if (receiveamountDecimal.compareTo(approveamount) != 0) {
				if(data.get("detailtype") != null) {
					fail(billData.getStartIndex(), iterator, logger,
							ResManager.loadKDString("收款信息分录总金额与申请总金额不相等。", "LoanBillImportDataOp_38", "fi-er-opplugin", new Object[0]));
				}else {
					fail(billData.getStartIndex(), iterator, logger,
							ResManager.loadKDString("收款信息分录总金额与借款总金额不相等。", "LoanBillImportDataOp_39", "fi-er-opplugin", new Object[0]));
				}
				return false;
			}

		}
		return true;
	}

	/**
	 * Reads isfreeze from the org structure row for this org under view number "01"; it returns
	 * true only when that row exists and is frozen, so an org with no such row counts as not
	 * frozen.
	 */
	private boolean orgFreeze(Long orgId) {
		String selectFields = "isfreeze";
		QFilter treeTypeFilter = new QFilter("view.number", "=", "01");
		QFilter orgFilter = new QFilter("org", "=", orgId);
		QFilter[] filters = {treeTypeFilter, orgFilter};

		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("bos_org_structure", selectFields, filters);
		if (dynamicObject != null && dynamicObject.getBoolean("isfreeze")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 计算费用承担部门和公司
	 * 
	 * @param data
	 * @param expenseentryentity
	 */
	private boolean checkCostdept(Map<String, Object> data, JSONObject expenseentryentity, ImportBillData billData,
			Iterator<ImportBillData> iterator, ImportLogger logger) {
		// Validates whatever cost department and company the entry names, then fills the missing
		// ones: both come from the head when both are absent, and the company comes from the
		// department's accounting org when only the department is given.
		if (expenseentryentity.get("entrycostdept") != null
				&& StringUtils
						.isNotEmpty(((JSONObject) expenseentryentity.get("entrycostdept")).getString(NUMBER))) {
			// Only the number is selected, but getPkValue still gives the id used for the frozen
			// check.
			DynamicObject entrycostdeptData = BusinessDataServiceHelper.loadSingleFromCache("bos_adminorg", "number",
					new QFilter[] { new QFilter(NUMBER, "=",
							((JSONObject) expenseentryentity.get("entrycostdept")).getString(NUMBER)) });

			if (entrycostdeptData == null) {
				fail(billData.getStartIndex(), iterator, logger, ResManager.loadKDString("费用承担部门不存在或已封存。",
						"LoanBillImportDataOp_44", "fi-er-opplugin", new Object[0]));
				return false;
			}
			if (orgFreeze((Long) entrycostdeptData.getPkValue())) {
				fail(billData.getStartIndex(), iterator, logger, String
						.format(ResManager.loadKDString("费用承担部门不存在或已封存。", "LoanBillImportDataOp_44", "fi-er-opplugin", new Object[0]),
								((JSONObject) expenseentryentity.get("entrycostdept")).getString(NUMBER)));
				return false;
			}
		}

		//费用承担公司
		if (expenseentryentity.get("entrycostcompany") != null
				&& StringUtils.isNotEmpty(((JSONObject) expenseentryentity.get("entrycostcompany")).getString(NUMBER))) {
			// The company is checked the same way as on the head: by number through ImportUtils,
			// then for being frozen.
			String costCompanyNumber = ((JSONObject) expenseentryentity.get("entrycostcompany")).getString(NUMBER);
			DynamicObject costCompany = ImportUtils.getOrgByNumber(costCompanyNumber);
			if (costCompany == null) {
				fail(billData.getStartIndex(), iterator, logger, String
						.format(ResManager.loadKDString("费用承担公司不存在或已封存。", "LoanBillImportDataOp_45", "fi-er-opplugin", new Object[0]),
								costCompanyNumber));
				return false;
			}
			boolean freeze = ImportUtils.orgFreeze(ErCommonUtils.getPk(costCompany));
			if (freeze){
				fail(billData.getStartIndex(), iterator, logger, String
						.format(ResManager.loadKDString("费用承担公司不存在或已封存。", "LoanBillImportDataOp_45", "fi-er-opplugin", new Object[0]),
								costCompanyNumber));
				return false;
			}
		}


		// 费用承担部门和费用承担公司都为空时，取单据头的部门和公司
		if (expenseentryentity.get("entrycostdept") == null && expenseentryentity.get("entrycostcompany") == null) {
			// These defaults test for a null object, not an empty number; an entry object with an
			// empty number is neither validated above nor replaced here.
			expenseentryentity.put("entrycostdept", data.get("costdept"));
			expenseentryentity.put("entrycostcompany", data.get("costcompany"));
		}
		// 当费用承担部门没填值，但是费用承担公司有值时，取单据头承担部门
		else if (expenseentryentity.get("entrycostdept") == null) {
			expenseentryentity.put("entrycostdept", data.get("costdept"));
		}
		// 只有费用承担部门时，根据部门的核算组织计算费用承担公司
		else if (expenseentryentity.get("entrycostcompany") == null) {
			// The accounting org of the entry's department is loaded from bos_org and packed into
			// the entry as its cost company.
			DynamicObject entryCostDept = ImportUtils.getOrgByNumber(((JSONObject)expenseentryentity.get("entrycostdept")).getString(NUMBER));
			Long companyID = CoreBaseBillServiceHelper.getAccountOrgId(false, ErCommonUtils.getPk(entryCostDept));
			DynamicObject costCompany = BusinessDataServiceHelper.loadSingleFromCache(BOSORG, NUMBER, new QFilter[] { new QFilter("id", "=", companyID) });
			expenseentryentity.put("entrycostcompany", ImportUtils.packageJsonObject(costCompany));
		}

		return true;
	}

	/**
	 *
	 * 处理币种和汇率
	 *
	 * @param item 分录行数据
	 * @param currencyField 分录币种字段
	 * @param exchangerateField 分录汇率字段
	 * @return
	 */
	private boolean setExchangerateAndCurrency(Map<String, Object> data, Map<String, Object> item,
			String currencyField, String exchangerateField, String expquotetypeFile, ImportBillData billData, Iterator<ImportBillData> iterator, ImportLogger logger) {
		//当entrycurrencyNumber为空时获取单据头的币种。如果分录币种和单据头币种不符合要求，校验时会出错。
		BigDecimal exchangerate = BigDecimal.ONE;
		// Fills the currency, rate and quote type into item under the given field names. With an
		// imported rate, the currency defaults to the head's, and the imported rate is kept while
		// the quote type comes from the system parameters. Without a rate but with a currency,
		// both come from the system parameters, defaulting to 1 and "0". With neither, the head
		// currency is used with rate 1 and quote type "0".
		String expquotetype = "0";
		// Stays empty when no currency lookup runs, so the defaults apply.
		Map<String,Object> exchangeRateAndQuoteMap = new HashMap<>();
		if (item.get(exchangerateField) != null && !StringUtils.isEmpty(item.get(exchangerateField).toString())) {
			if (item.get(currencyField) == null || StringUtils.isEmpty(((JSONObject) item.get(currencyField)).getString(NUMBER))) {
				item.put(currencyField, data.get("currency"));
			}
			String entrycurrencyNumber = ((JSONObject) item.get(currencyField)).getString(NUMBER);
			// The currency must exist by number and be enabled; otherwise the row is rejected with
			// the currency number in the message.
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("bd_currency",new QFilter[]{
					new QFilter("number", "=", entrycurrencyNumber),
					new QFilter("enable", "=", "1")});
			if(dynamicObject == null){
				String msg = String.format(ResManager.loadKDString("币种%s不存在。","LoanBillImportDataOp_43", "fi-er-opplugin", new Object[0]),entrycurrencyNumber);
				fail(billData.getStartIndex(), iterator, logger,msg);
				return false;
			}
			// The system-parameter lookup still runs when a rate is imported, because the quote
			// type comes from it.
			exchangeRateAndQuoteMap = getExchangerate(data,entrycurrencyNumber,item,currencyField,dynamicObject);
			try {
				// The imported rate is parsed from its string form; a value that is not a number
				// rejects the row.
				exchangerate = new BigDecimal(item.get(exchangerateField).toString());
				expquotetype = ObjectUtils.defaultIfNull((String)exchangeRateAndQuoteMap.get("quoteType"),"0");
			} catch (Exception e) {
				//汇率需要输入正确数字格式
				fail(billData.getStartIndex(), iterator, logger, ResManager.loadKDString("请确认汇率的输入格式是否正确。", "LoanBillImportDataOp_1", "fi-er-opplugin", new Object[0]));
				return false;
			}

		} else {
			if (item.get(currencyField) != null && !StringUtils.isEmpty(((JSONObject) item.get(currencyField)).getString(NUMBER))) {
				String entrycurrencyNumber = ((JSONObject) item.get(currencyField)).getString(NUMBER);
				DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("bd_currency",new QFilter[]{
						new QFilter("number", "=", entrycurrencyNumber),
						new QFilter("enable", "=", "1")
				});
				if(dynamicObject == null){
					String msg = String.format(ResManager.loadKDString("币种%s不存在。","LoanBillImportDataOp_43", "fi-er-opplugin", new Object[0]),entrycurrencyNumber);
					fail(billData.getStartIndex(), iterator, logger,msg);
					return false;
				}
				exchangeRateAndQuoteMap = getExchangerate(data,entrycurrencyNumber,item,currencyField,dynamicObject);
				// 未导入汇率时取系统参数中的汇率，取不到默认为1
				exchangerate = ObjectUtils.defaultIfNull((BigDecimal) exchangeRateAndQuoteMap.get("exchangeRate"), BigDecimal.ONE);
				expquotetype = ObjectUtils.defaultIfNull((String)exchangeRateAndQuoteMap.get("quoteType"),"0");
			} else {
				// Neither rate nor currency was given, so the head currency is used and the
				// defaults of 1 and "0" are written below.
				item.put(currencyField, data.get("currency"));
			}
		}
		// These values are written back as a BigDecimal and a String, which the callers read back
		// through casts and getString.
		item.put(exchangerateField, exchangerate);
		item.put(expquotetypeFile,expquotetype);
		return true;
	}

	/**
	 * 根据收款单位类型设置对应的收款信息
	 */
	private boolean setAccountInfoByPayer(JSONObject entry, String payerType, Map<String, Object> data, ImportBillData billData, Iterator<ImportBillData> iterator, ImportLogger logger) {
		// Resolves the payee by payer type and takes the first match. A disabled payee is
		// rejected. An object holding the payee number is stored under the key for its type, and
		// payername is replaced by the resolved name. Any other payer type skips straight to the
		// amount calculation.
		PayerTypeEnum payerEnum = PayerTypeEnum.getValue(payerType);
		String payername = entry.getString("payername");
		DynamicObject[] accountBanks = null;
		DynamicObject accountInfo = null;
		//付款组织
		if(PayerTypeEnum.CASORG == payerEnum){
			// A payment org is looked up by number in bos_org; a null map leaves accountBanks
			// null, which is rejected below.
			Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache(BOSORG, "id,number, name, enable", new QFilter[]{new QFilter(NUMBER, "=", payername)});
			if(map != null){
				accountBanks = map.values().toArray(new DynamicObject[0]);
			}
		}
		// 员工
		else if (PayerTypeEnum.PAYER == payerEnum) {
			// An employee payee is looked up by number among users; an unknown number has its own
			// message.
			QFilter userFilter = new QFilter(NUMBER, "=", payername);
			DynamicObject applier = BusinessDataServiceHelper.loadSingleFromCache(BOSUSER, "id, number, name, enable",
					new QFilter[] { userFilter });
			if (applier == null) {
				fail(billData.getStartIndex(), iterator, logger,
						ResManager.loadKDString("收款人不存在", "LoanBillImportDataOp_40", "fi-er-opplugin", new Object[0]));
				return false;
			}
			accountBanks = new DynamicObject[] { applier };
		}
		// 客户 和 供应商
		else if (PayerTypeEnum.CUSTOMER == payerEnum || PayerTypeEnum.SUPPLIER == payerEnum) {
			// The payer type string is also the entity name here. When the cost company has an id,
			// the lookup is narrowed to records that company may use.
			QFilter orgfilter = null;
			JSONObject costcompany = (JSONObject) data.get("costcompany");
			if (costcompany.getLong("id") != null) {
				orgfilter = BaseDataServiceHelper.getBaseDataFilter(payerType, costcompany.getLong("id"));
			}
			Map<Object, DynamicObject> map;
			if (orgfilter == null) {
				map = BusinessDataServiceHelper.loadFromCache(payerType,
						"id, name, enable",
						new QFilter[] { new QFilter(NUMBER, "=", payername)});
			} else {
				map = BusinessDataServiceHelper.loadFromCache(payerType, "id, name, enable",
						new QFilter[] { new QFilter(NUMBER, "=", payername).and(orgfilter) });
			}

			if (map != null) {
				accountBanks = map.values().toArray(new DynamicObject[0]);
				// No match at all gives the message naming the payee number.
				if(accountBanks==null || accountBanks.length==0){
					fail(billData.getStartIndex(), iterator, logger, String.format(
							ResManager.loadKDString("编码为%s的收款人查找不到或该组织无使用权限，请检查或联系管理员进行设置。", "LoanBillImportDataOp_50", "fi-er-opplugin", new Object[0]), payername));
					return false;
				}
				// Only enabled records are kept, so a payee whose records are all disabled ends up
				// empty and gets the generic missing-information message, not the disabled one.
				accountBanks = Arrays.stream(accountBanks).filter(it -> it.getBoolean("enable")).collect(Collectors.toList()).toArray(new DynamicObject[0]);
			}
		}

		if (PayerTypeEnum.CASORG == payerEnum || PayerTypeEnum.PAYER == payerEnum
				|| PayerTypeEnum.SUPPLIER == payerEnum || PayerTypeEnum.CUSTOMER == payerEnum) {
			if (accountBanks == null || accountBanks.length == 0) {
				fail(billData.getStartIndex(), iterator, logger,
						ResManager.loadKDString("收款信息不存在。", "LoanBillImportDataOp_41", "fi-er-opplugin", new Object[0]));
				return false;
			}
			// Only the first remaining record is used; this code gives the map's values no defined
			// order.
			accountInfo = accountBanks[0];
			if (checkBaseDataDisenable(accountInfo) == true) {
				fail(billData.getStartIndex(), iterator, logger,
						String.format(ResManager.loadKDString("收款人%s已禁用。", "LoanBillImportDataOp_42", "fi-er-opplugin", new Object[0]),
								payername));
				return false;
			}
			if(PayerTypeEnum.CASORG == payerEnum){
				JSONObject casorg = new JSONObject();
				casorg.put(NUMBER,accountInfo.getString(NUMBER));
				entry.put("casorg",casorg);
			}else if (PayerTypeEnum.SUPPLIER == payerEnum) {
				JSONObject supplier = new JSONObject();
				supplier.put(NUMBER,accountInfo.getString(NUMBER));
				entry.put("supplier",supplier);
			} else if (PayerTypeEnum.CUSTOMER == payerEnum) {
				JSONObject customer = new JSONObject();
				customer.put(NUMBER,accountInfo.getString(NUMBER));
				entry.put("customer",customer);
			}else if (PayerTypeEnum.PAYER == payerEnum) {
				JSONObject payer = new JSONObject();
				// The payer object holds the imported payeraccount value, not the resolved user's
				// number.
				payer.put(NUMBER,entry.get("payeraccount"));
				entry.put("payer",payer);
			}
			entry.put("payername", accountInfo.getString("name"));

		}

		boolean calcuReceiveamount = calcuReceiveamount(entry,data,billData, iterator, logger);
		if(!calcuReceiveamount){
			return false;
		}
		// Two display forms of payeraccount are derived with PublicReimbursePayerAcctUtils and
		// stored alongside it.
		entry.put("payeraccount02", PublicReimbursePayerAcctUtils.getHideMidPayerAccount(entry.getString("payeraccount")));
		entry.put("payeraccount01", PublicReimbursePayerAcctUtils.getHideTailPayerAccount(entry.getString("payeraccount")));
		return true;
	}

	/**
	 * 计算本位币收款金额
	 * @param entry 收款信息
	 * @param data 头信息
	 * @return
	 */
	private boolean calcuReceiveamount(JSONObject entry,Map<String, Object> data, ImportBillData billData, Iterator<ImportBillData> iterator, ImportLogger logger){

		// Runs the same currency and rate logic as the expense entries, but on the account fields.
		boolean setExchangerateAndCurrency = setExchangerateAndCurrency(data,entry, "accountcurrency", "accexchangerate", "accquotetype",billData, iterator, logger);
		if(!setExchangerateAndCurrency){
			return false;
		}

		// orireceiveamount must be present; it is parsed from its string form.
		BigDecimal orireceiveamount =new BigDecimal(entry.get("orireceiveamount").toString());
		String accquotetype = entry.getString("accquotetype");
		BigDecimal receiveamount = BigDecimal.ZERO;
		// Uses the same rule as the expense entries, with the account rate. For example, 200 × 0.5
		// at precision 2 gives 100.00.
		if("1".equals(accquotetype)){
			receiveamount = orireceiveamount.divide(entry.getBigDecimal("accexchangerate"), (int) data.get(AMTPRECISION), BigDecimal.ROUND_HALF_UP);
		}else {
			receiveamount = orireceiveamount.multiply(entry.getBigDecimal("accexchangerate")).setScale((int) data.get(AMTPRECISION), BigDecimal.ROUND_HALF_UP);
		}

		// The entry starts fully unpaid, with nothing paid, balanced or built.
		entry.put("receiveamount",receiveamount);
		entry.put("oriaccnotpayamount",orireceiveamount);
		entry.put("accnotpayamount",receiveamount);
		entry.put("oriaccbalamount",BigDecimal.ZERO);
		entry.put("accbalamount",BigDecimal.ZERO);
		entry.put("oriaccpayedamount",BigDecimal.ZERO);
		entry.put("accpayedamount",BigDecimal.ZERO);
		entry.put("buildedamount",BigDecimal.ZERO);

		// For a G bill, the amounts move to paid and balance; the built amount takes the
		// original-currency value.
		if("G".equals(data.get("billstatus"))){
			entry.put("oriaccnotpayamount",BigDecimal.ZERO);
			entry.put("accnotpayamount",BigDecimal.ZERO);
			entry.put("oriaccbalamount",orireceiveamount);
			entry.put("accbalamount",receiveamount);
			entry.put("oriaccpayedamount",orireceiveamount);
			entry.put("accpayedamount",receiveamount);
			entry.put("buildedamount",orireceiveamount);
		}

		return true;
	}

	/**
	 * Chooses the system-parameter rate lookup by field name. Entry currency passes the item with
	 * 0, account currency passes the whole head map with 3, and any other field uses the current
	 * date. All three use the head company, cost company and currency ids.
	 */
	private Map<String,Object> getExchangerate(Map<String, Object> data, String entrycurrencyNumber, Map<String, Object> item, String currencyField,
											   DynamicObject dynamicObject) {
		Map<String,Object> exchangeRateAndQuoteMap;
		Object bizdate = data.get("bizdate");

		if (currencyField.equals("entrycurrency")) {
			exchangeRateAndQuoteMap = CommonServiceHelper.getExchangeRateFromSysParams(((JSONObject) data.get("company")).getLong("id"),
					((JSONObject) data.get("costcompany")).getLong("id"), (Long) dynamicObject.getPkValue(),
					((JSONObject) data.get("currency")).getLong("id"), item, bizdate, 0);
		} else if(currencyField.equals("accountcurrency")){

			exchangeRateAndQuoteMap = CommonServiceHelper.getExchangeRateFromSysParams(((JSONObject) data.get("company")).getLong("id"),
					((JSONObject) data.get("costcompany")).getLong("id"), (Long) dynamicObject.getPkValue(),
					((JSONObject) data.get("currency")).getLong("id"), data, bizdate, 3);
		}else {
			exchangeRateAndQuoteMap =  CommonServiceHelper.getExchangeRateFromSysParams(((JSONObject) data.get("company")).getLong("id"),
					((JSONObject) data.get("costcompany")).getLong("id"), (Long) dynamicObject.getPkValue(),
					((JSONObject) data.get("currency")).getLong("id"), new Date());

		}
		return exchangeRateAndQuoteMap;
	}


	/**
	 * 方法描述：判断项目和 费用项目是否禁用
	 * 
	 * @param entity 实体
	 * @param number 编号
	 * @return
	 */
	private boolean checkDisenable(String entity, String number) {
		// Returns true only when a record with this number is found and its enable value is not
		// "1"; an empty or unknown number returns false.
		if (StringUtils.isEmpty(number)) {
			return false;
		} else {
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(entity, "enable",
					new QFilter[] { new QFilter(NUMBER, "=", number) });

			if (dynamicObject != null && !"1".equals(dynamicObject.getString("enable"))) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * 判断基础资料是否被禁用
	 * 
	 * @param dynamicObject
	 * @return
	 */
	private boolean checkBaseDataDisenable(DynamicObject dynamicObject) {
		// A null record counts as enabled; for the applier, null was already rejected before this
		// is called.
		if (dynamicObject == null) {
			return false;
		}
		if (!"1".equals(dynamicObject.getString("enable"))) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 获取用户信息
	 *
	 * @return
	 */
	private static DynamicObject getUser(Long userId) {
		// Selects the phone and the job entries with their department id, department number,
		// position and part-time flag, which handleHeadData reads to pick the department.
		QFilter qFilter = new QFilter("id", "=", userId);
		QFilter[] qFilters = new QFilter[] { qFilter };
		String selectFields = "id,name,number,phone,entryentity.id,entryentity.position,entryentity.dpt,entryentity.dpt.id,entryentity.dpt.number,entryentity.ispartjob";

		return BusinessDataServiceHelper.loadSingleFromCache("bos_user", selectFields, qFilters);
	}



	/**
	 * 方法描述：校验日期格式
	 *
	 * @param dateStr 日期字符串
	 * @return 布尔值
	 */
	private boolean checkBizdate(String dateStr) {
		// Returns true when the string does NOT have the four-two-two digit shape; null returns
		// false. Only the shape is checked, so 9999-99-99 passes here and is left to parsing.
		if (dateStr != null) {
			Pattern pattern = Pattern.compile("\\d{4}-\\d{2}-\\d{2}");
			Matcher matcher = pattern.matcher(dateStr);
			return !matcher.matches();
		}
		return false;
	}
}
