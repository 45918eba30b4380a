/*
 * Reads expense-management parameters for a control company and turns them into booleans, months
 * and counts, using fixed defaults when a parameter is blank. It also builds QFilters that scope
 * personal reimbursement accounts and expense rows, and works out which organization or department
 * controls a bill or an expense row. Every method is a stateless static helper. Most of them call
 * ErCommonUtils.getEMParameter with a company ID, so the caller must pass the company whose
 * parameters should apply. The name of the personal-account company field comes from ErStdConfig
 * and defaults to "company", and both personal filter builders reuse it.
 */
package kd.fi.er.business.utils;

import com.alibaba.fastjson.JSON;

import java.time.LocalDate;
import java.time.Month;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.servicehelper.ErPermissionServiceHelper;
import kd.fi.er.common.reimctl.ReimburseControlCurrency;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

public class ReimburseControlUtils {
	private static final Log log = LogFactory.getLog(ReimburseControlUtils.class);
	/**
	 * This is the value of the reimcontrolorgname parameter that selects the expense row's cost
	 * department instead of the bill-header org.
	 */
	private static final String COST_DEPT = "2";

	/**
	 * 根据个人账户所属控制公司字段 获取 额度控制所属控制公司
	 * @param dataEntity
	 * @return
	 */
	@SdkDeprecated
	public static DynamicObject getReimburseControlCompany(DynamicObject dataEntity){
		// The field name is configurable, so the company is read from whichever property
		// getPersonReimCtlCompanyField names.
		String controlOrgName = getPersonReimCtlCompanyField();
		return dataEntity.getDynamicObject(controlOrgName);
	}

	@SdkDeprecated
	public static DynamicObject getParameterSettingCompany(DynamicObject dataEntity ){
		return dataEntity.getDynamicObject("company");
	}


	/**
	 *  判断当前公司下是否校验人员能否归属于公司下组织,默认为是
	 * @param companyId
	 */
	public static boolean isUserRelateWithCompany(Long companyId) {
		// A blank parameter counts as true. Only "0" disables the check, so "1" and any unexpected
		// text such as "x" both return true.
		String result = (String) ErCommonUtils.getEMParameter(companyId, "isuserrelatecompany");
		if (StringUtils.isBlank(result)) {
			return true;
		}
		switch(result) {
		case  "1":
			return true;
		case  "0":
			return false;
		default:
			return true;
		}
	}




	/**
	 * 是否允许跨年度计算可报销金额
	 * @param companyId 控制公司ID
	 * @return 允许跨年度计算可报销金额为true，不允许为false
	 */
	@SdkDeprecated
	public static boolean isAllowPreviousYear(Long companyId) {
	    // Uses the same convention as isUserRelateWithCompany: blank or any value other than "0"
	    // allows a previous year.
	    String result = (String) ErCommonUtils.getEMParameter(companyId, "isallowpreviousyear");
	    if (StringUtils.isBlank(result)) {
            return true;
        }
	    switch (result) {
            case "1":
                return true;
            case "0":
                return false;
            default:
                return true;
        }
	}


	/**
	 * 是否允许跨年度计算最后截止月
	 * @param companyId 控制公司ID
	 * @return 跨年度计算可报销金额最后月份
	 */
	@SdkDeprecated
	public static Month deadlineMonthOfAllowPreviousYes(Long companyId){

		// A blank value means December. Otherwise the text is parsed as a month number from 1 to
		// 12, so "3" gives MARCH. Non-numeric text makes parseInt throw NumberFormatException, and
		// a number outside 1..12 makes Month.of throw DateTimeException.
		String result = (String) ErCommonUtils.getEMParameter(companyId, "deadlinemonth");
		if (StringUtils.isBlank(result)) {
			return Month.DECEMBER;
		}else {
			return Month.of(Integer.parseInt(result));
		}
	}



	/**
	 * 报销可用额度使用期限(月)
	 * @param companyId 控制公司ID
	 * @return 报销可用额度使用期限(月)
	 */
	public static Integer reimUsefulLife(Long companyId){
		// Defaults to 12 months when blank. Otherwise Integer.valueOf parses the text, so "6"
		// gives 6 and non-numeric text throws NumberFormatException.
		String result = (String) ErCommonUtils.getEMParameter(companyId, "reimusefullife");
		if (StringUtils.isBlank(result)) {
			return 12;
		}else {
			return Integer.valueOf(result);
		}
	}

	/**
	 * @Description : 是否允许录入调整差旅标准费用
	 */
	public static Boolean manuallyaddexpenseoffset(Long companyId){
		String result = (String) ErCommonUtils.getEMParameter(companyId, "manuallyaddexpenseoffset");
		// Blank counts as allowed; otherwise only "1" allows, so "0" returns false.
		return StringUtils.isBlank(result)  || StringUtils.equals(result, "1");
	}


	/**
	 * @Description : 电子发票是否必须带入
	 */
	public static Boolean invoiceIsMust(Long companyId){
		// The default is the opposite here: blank means not required, and only "1" makes an
		// electronic invoice required.
		String result = (String) ErCommonUtils.getEMParameter(companyId, "invoceismust");
		if(StringUtils.isBlank(result))
			return false;
		if (StringUtils.isNotBlank(result) && StringUtils.equals(result, "1"))
			return true;
		else
			return false;
	}


	/**
	 * 返回当前时间
	 * @return
	 */
	@SdkDeprecated
	public static LocalDate currentLocalDate(){
		return LocalDate.now();
	}

	/**
	 * 判断用户是否允许在本公司下填写报销金额
	 * @Param [companyId, userId]
	 * @Return boolean
	 */
	public static boolean isAllowAddReimburseAmountInCompany(Long companyId, Long userId) {
	    // When the company does not check user membership, any user may enter amounts, and the org
	    // lookup is skipped.
	    boolean isUserRelateWithCompany = isUserRelateWithCompany(companyId);
	    if (!isUserRelateWithCompany) {
	        return true;
        }
	    boolean isContainSelf = true;
        // View type 1 with isContainSelf=true puts the company itself into the org list, so a user
        // whose department is the company also matches.
        Long viewType = 1L;
        List<Long> companyList  = Collections.singletonList(companyId);
        List<Long> allOrgList = OrgUnitServiceHelper.getAllSubordinateOrgs(viewType, companyList, isContainSelf);
		// Only the user's department entries are loaded. The user is allowed if any entry's
		// department ID is in the org list; for example, departments {11, 12} checked against orgs
		// {10, 11} match on 11. A user with no entries gets false.
		DynamicObject userDO = BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user", "id,entryentity.id,entryentity.dpt");
		boolean isAllowAddReimburseAmount = userDO.getDynamicObjectCollection("entryentity")
                .stream()
                .anyMatch(entry -> {
                    return allOrgList.contains(entry.getDynamicObject("dpt").getPkValue());
                });

        // Logs the company's org list and the serialized user, which lets a denial be traced back
        // to the department data.
        log.info(String.format("公司:%d, 所有子公司为: %s", companyId, JSON.toJSONString(allOrgList)));
        log.info(String.format("当前用户:%s", SerializationUtils.toJsonString(userDO)));
		return isAllowAddReimburseAmount;
	}

	/**
	 * 获取用户有可报销额度申请单管理应用下申请单查看权限的组织
	 * @param appNum
	 * @param entityId
	 * @return
	 */
	@SdkDeprecated
	public static List<Long> getCompanysWithQueryPerm(String appNum, String entityId){
		return ErPermissionServiceHelper.getOrgListWithQueryPerm(appNum, entityId);
	}

	/**
	 * 是否报销超申请校验 1:是 0:否
	 * @param companyId
	 * @return
	 */
	public static boolean isOverApplyControl(Long companyId){
		// Only "0" turns off the over-application check; blank and any other value keep it on.
		String result = (String) ErCommonUtils.getEMParameter(companyId, "isoverapplycontrol");
		if (StringUtils.isBlank(result)) {
			return true;
		}

		switch (result) {
			case "1":
				return true;
			case "0":
				return false;
			default:
				return true;
		}
	}

	/**
	 * 获取费用明细或费用明细所参照的部门预算控制组织：
	 * 		根据系统参数reimcontrolorgname 判断是取费用明细所参照的成本部门所属的预算控制组织
	 * 		 还是直接取单据头上的预算控制组织。
	 * @param companyId
	 * @param dataEntity
	 * @param rowIndex
	 * @return
	 */
	@Deprecated
	@SdkDeprecated
	public static DynamicObject getDeptReimbureControlOrg(Long companyId, DynamicObject dataEntity, int rowIndex) {
		// Finds the expense row by its index in expenseentryentity and passes it on. An index
		// outside the collection throws before any parameter is read.
		return getDeptReimbureControlOrg(companyId,  dataEntity ,dataEntity.getDynamicObjectCollection("expenseentryentity").get(rowIndex));
	}

	/**
	 * 按单据参数设置公司的系统参数获取部门预算控制组织
	 * @param companyId 不使用，以单据上的公司为准
	 * @param dataEntity
	 * @param expenseEntryDO
	 * @return
	 */
	@Deprecated
	@SdkDeprecated
	public static DynamicObject getDeptReimbureControlOrg(Long companyId, DynamicObject dataEntity , DynamicObject expenseEntryDO) {
		// The companyId argument is overwritten with the bill's own company, so the parameter is
		// always read for the company on the bill.
		DynamicObject parameterSettingCompany = getParameterSettingCompany(dataEntity);
		companyId = ErCommonUtils.getPk(parameterSettingCompany);


		String controlOrgName = (String) ErCommonUtils.getEMParameter(companyId, "reimcontrolorgname");
		DynamicObject controlOrg = null;
		// The parameter value "2" picks the row's entrycostdept. Any other value, including blank,
		// falls back to the header org field.
		if (StringUtils.equals(controlOrgName, ReimburseControlUtils.COST_DEPT)) {
			controlOrg = expenseEntryDO.getDynamicObject("entrycostdept");
		}else {
			//单据头 人员所属部门
			controlOrg = dataEntity.getDynamicObject("org");
		}
		return controlOrg;
	}

	/**
	 * 获取 费用明细表根据成本部门过滤的过滤条件
	 * @param companyId
	 * @param deptId
	 * @return
	 */
	@SdkDeprecated
	public static QFilter getReimCtlDeptQFilter(Long companyId, Long deptId) {
		// companyId is only logged; the filter matches expense rows on reimctldept alone.
		log.info("companyid = " +companyId +",  deptId = " + deptId);
		return QFilter.of("expenseentryentity.reimctldept=?", deptId);
	}


	/**
	 * 获取个人账户所属控制公司标识字段
	 * @return
	 */
	@SdkDeprecated
	public static String getPersonReimCtlCompanyField() {
		// Blank configuration falls back to "company". The result is trimmed so that stray spaces
		// in the configuration do not end up in field lookups or filter field names.
		String ctlCompanyField = ErStdConfig.get("reimctl.person.ctlCompanyField");
		if(StringUtils.isBlank(ctlCompanyField)) {
			ctlCompanyField = "company";
		}
		return ctlCompanyField.trim();
	}

	/**
	 * 根据个人账户所属控制公司字段 获取 对应个人账户过滤的条件。
	 * @param ctlCompanyId 控制公司
	 * @return
	 */
	public static QFilter getPersonReimCtlCompanyQFilter(Long ctlCompanyId) {
		// Builds an equality filter on the configured company field for one control company.
		return new QFilter(getPersonReimCtlCompanyField(), "=", ctlCompanyId);
	}

	public static QFilter getPersonReimCtlCompanyQFilter(Set<Long> companyIds) {
		// Uses "in" so that several control companies can be matched in one query.
		return new QFilter(getPersonReimCtlCompanyField(), "in", companyIds);
	}

	/**
	 * 获取用户信息
	 * @param userId
	 * @return
	 */
	public static String getUserName(Long userId) {
		// Loads the user from the cache and returns the localized value of its name field.
		// getOrgName below does the same for bos_org.
		return BusinessDataServiceHelper.loadSingleFromCache(
				userId,
				"bos_user")
				.getLocaleString("name").getLocaleValue();
	}

	/**
	 * 获取组织信息
	 * @param orgId
	 * @return
	 */
	public static String getOrgName(Long orgId) {
		return BusinessDataServiceHelper.loadSingleFromCache(
				orgId,
				"bos_org")
				.getLocaleString("name").getLocaleValue();
	}

	/**
	 * 个人控制额度使用币别，系统参数
	 * @param companyId
	 * @return
	 */
	@SdkDeprecated
	public static ReimburseControlCurrency getPersonCtlCurrency(Long companyId) {
		// Personal control and department control (getDeptCtlCurrency) read separate parameters.
		// Both map the text through ReimburseControlCurrency.of.
		String personCltCurrency = SystemParamterUtil.getPersonCtlCurrency(companyId);
		return ReimburseControlCurrency.of(personCltCurrency);
	}

	/**
	 * 报销部门控制额度使用币别，系统参数
	 * @param companyId
	 * @return
	 */
	@SdkDeprecated
	public static ReimburseControlCurrency getDeptCtlCurrency(Long companyId) {
		String personCltCurrency = SystemParamterUtil.getDeptCtlCurrency(companyId);
		return ReimburseControlCurrency.of(personCltCurrency);
	}


	/**
	 * 是否个人额度控制
	 * @param expenseItemDO
	 * @return
	 */
	@SdkDeprecated
	public static boolean isPersonReimCtl(DynamicObject expenseItemDO) {
		// In isreimburseamountctl, "1" marks personal control and "2" marks department control
		// (see isDeptReimCtl). Any other value means neither.
		String reimType = expenseItemDO.getString("isreimburseamountctl");
		return StringUtils.equals(reimType, "1");
	}


	/**
	 * 是否部门额度控制
	 * @param expenseItemDO
	 * @return
	 */
	@SdkDeprecated
	public static boolean isDeptReimCtl(DynamicObject expenseItemDO) {
		String reimType = expenseItemDO.getString("isreimburseamountctl");
		return StringUtils.equals(reimType, "2");
	}



	/**
	 * 根据费用项目获取报销额度控制部门
	 * @param expenseItemId
	 * @param deptId
	 * @return
	 */
	@Deprecated
	@SdkDeprecated
	public static Long getRelativeReimCtlDept(Long expenseItemId,Long deptId){
		// A null expense item or department returns null without querying.
		if (expenseItemId==null||deptId==null) {
			return null;
		}
		// Only relations with enable='1' and status 'C' that include this expense item and map
		// this department are considered.
		QFilter qFilter =  QFilter.of("enable='1' and status= 'C' and expenseitems.fbasedataId=? and deptrelation.dept.id=?", expenseItemId,deptId);
		log.info(String.format("getRelativeReimCtlDept(expenseItemId:%d, expenseItemId:%d)",expenseItemId,deptId));
		try (DataSet deptRelationDataSet = QueryServiceHelper.queryDataSet("kd.fi.er.business.utils.ReimburseControlUtils.getRelativeReimCtlDept",
				"er_reimctldept_relation",
				"deptrelation.dept.id as deptId, deptrelation.reimdept.id as reimdeptId",
				new QFilter[] { qFilter }, null)) {
			// An empty result returns null. When several relations match, only the first row the
			// query returns is used.
			if (deptRelationDataSet.isEmpty()) {
				return null;
			}
			Long resultId = deptRelationDataSet.iterator().next().getLong("reimdeptId");
			log.info(String.format("getRelativeReimCtlDept(expenseItemId:%d, expenseItemId:%d) return %d",
					expenseItemId,deptId,resultId));
			return resultId;
		}
	}


	/**
	 * 根据 行记录获取预算控制部门
	 * @param dataEntity
	 * @param expenseEntryRowIndex
	 * @return
	 */
	@SdkDeprecated
	public static DynamicObject getReimCtlDeptInExpenseEntry(DynamicObject dataEntity ,int expenseEntryRowIndex) {
		// Reads the row's reimctldept directly. The index must be valid for expenseentryentity.
		return dataEntity.getDynamicObjectCollection("expenseentryentity").get(expenseEntryRowIndex).getDynamicObject("reimctldept");
	}

	/**
	 * 判断是否需要进行配额控制
	 *
	 * @param entityId
	 * @param includeBills
	 * @return
	 */
	public static boolean enableQuota(String entityId, List includeBills) {
		// Quota control applies to trip reimbursement bills when includeBills contains "2", and to
		// card-grid trip reimbursement bills when it contains "4". Any other entity returns false.
		return (ErEntityTypeUtils.isTripReimburseBill(entityId) && includeBills.contains("2"))
				|| (ErEntityTypeUtils.isCardGridTripReimburseBill(entityId) && includeBills.contains("4"));
	}
	
}
