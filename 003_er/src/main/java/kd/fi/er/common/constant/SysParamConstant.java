/*
 * Names system parameters as string constants for application, trip, loan, invoice and sharing
 * settings, many with a short note on the setting. A nested class holds the two trip reimbursement
 * mode values. Three string codes, 0, 1 and 2, list the choices for invoice currency checking;
 * they are text and must be compared with equals, so an int 2 will never match. Nothing here reads
 * or stores a parameter value.
 */
package kd.fi.er.common.constant;

public class SysParamConstant {
	/**
	 * The private constructor stops any code from creating instances, so the constants are reached
	 * only through the class name.
	 */
	private SysParamConstant() {

	}

	/**
	 * Values are lowercase and mostly repeat the constant name with the underscores dropped, as
	 * isreimburselimitcontrol does here.
	 */
	public static final String ISREIMBURSELIMITCONTROL = "isreimburselimitcontrol";
	public static final String ISSHOWBALANCEAMTINEXPDETA = "isshowbalanceamtinexpdeta";
	public static final String IS_TO_PURCHASEBILL = "istopurchasebill";
	// 费用申请单 > 发票分摊时允许合并录入
	public static final String ALLOWMULTINVOICEMERGE = "allowmultinvoicemerge";
	// 出差申请单 > 录入方式
	public static final String TRIPENTRYWAYTO = "tripentrywayto";
	public static final String ISMULTRAVELERS = "ismultravelers";
	public static final String MULTRAVELERSRANGE = "multravelersrange";
	public static final String TRAVELERSRELATIONTRIPREQ = "travelersrelationtripreq";
	// 费用申请单 > 启用月度发票录入
	public static final String ISUSEDMONTHLYINVOICEENTRY = "isusedmonthlyinvoiceentry";
	// 费用申请单 > 调差单是否显示父单据费用项目
	public static final String ISSHOW_PARENTBILL_EXPITEM = "isshowparentbillexpitem";
	public static final String TRIPREQBILLSYNCYZJ = "tripreqbillsyncyzj";
	// 出差申请单 > 是否支持出差行程显示多币别
	public static final String ISCURRENCYSHOWINTRIPENTRY = "iscurrencyshowintripentry";
	// 出差申请单 > 是否启用出差差旅标准
	public static final String IS_ENABLE_TRIPSTANDARD = "tripstandard";
	// 出差申请单 > 是否启用淡旺季差旅标准
	public static final String IS_ENABLE_HIGHSEASONTRIPSTANDARD = "highseasontripstd";
	// 出差申请单 > 是否启用同行人住宿费标准匹配
	public static final String TRIPPARTNERACCSTD = "trippartneraccstd";
	public static final String TRIPSTANDCONTYPE = "tripstandcontype";

	public static final String VEHICLECONTYPE = "vehiclecontype";
	// 出差申请单 > 交通、住宿、补贴费用是否开启实时检查
	public static final String TRIPSTDSUMMARYCHECK = "tripstdsummarycheck";
	// 出差申请单 > 补贴天数计算方式
	public static final String SUBSIDIESDAYS_CACULATETYPE = "subsidiesdays";
	// 出差申请单 > 变更承担方如何取值
	public static final String ALTERCOSTBEAR = "altercostbear";
	// 出差申请单 > 开放方式如何取值
	public static final String OPENTYPEHOWGETVALUE = "opentypehowgetvalue";
	// 费用申请单 > 审批通过后，申请人是否可以重新提交撤销单
	public static final String ISAUDIT_REVOCATION_BILL = "isauditrevocationbill";
	// 费用申请单 > 是否启用零星报销
	public static final String ISUSE_LITTLEKAP = "isuselittlekap";
	// 费用申请单 > 对公报销是否生成应付单
	public static final String ISPUBLICREIM_TO_PAYABLE = "ispublicreim_to_payable";
	// 启用按人员关联关系过滤项目
	public static final String ISQFILTERPROJECTBYUSER = "isqfilterprojectbyuser";
	public static final String MANUALLYADDEXPENSEOFFSET = "manuallyaddexpenseoffset";
	// 对公还款预计归还日期
	public static final String EXPECTEDREPAYMENTDATE = "expectedrepaymentdate";
	// 还款日期默认值
	public static final String REPAYMENTDATEBASE = "repaymentdatebase";
	// 是否自动冲核销款
	public static final String ISISCXK = "isiscxk";
	/**
	 * The name speaks of a reimburse amount larger than zero, but the value is the shorter
	 * isamountlarger.
	 */
	public static final String IS_REIMBURSE_AMOUNT_LARGER_ZERO = "isamountlarger";
	public static final String ISAMOUNTTODEDUCTIBLETAX = "isamounttodeductibletax";
	public static final String EXPENSESASSUMESHOWTYPES = "expensesassumeshowtypes";
	public static final String REIMBURSELIMITCONTROLTYPE = "reimburselimitcontroltype";
	public static final String EXCHANGERATEFROM = "exchangeratefrom";
	// 是否启用单据影像
	public static final String ISMAPINVOICECLOUDIMAGE = "ismapinvoicecloudimage";
	public static final String ITEMFILTERBYINVOICE = "itemfilterbyinvoice";
	// 是否启用费用单据无纸化
	public static final String ISPAPERLESSREPORT = "ispaperlessreport";
	// 申请单是受单据成像控制
	public static final String ISAPPLYBILLNEEDIMAGE = "isapplybillneedimage";
	// 关闭延期天数
	public static final String CLOSEDELAYDAY = "closedelayday";
	// 借款控制冲预控制
	public static final String CONTROLLOAN = "controlloan";
	// 费用申请单 > 选择申请人范围
	public static final String APPLIERSELECTRANGE = "applierselectrange";
	// 借款时，选择其他人帐户是否需要授权
	public static final String SELECTOTHERACCT_BYAUTH = "selectotheracctbyauth";
	public static final String ISAMOUNTOVERINVOICE = "isamountoverinvoice";
	// 是否启用全员分摊
	public static final String ISALLSHARE = "isallshare";
	public static final String DEDUCTIBLEOFTAXPAYER = "deductibleoftaxpayer";
	public static final String INVOICEENTRYCURRENCY = "invoiceentrycurrency";
	// 费用申请单是否可以编辑费用项目金额
	public static final String ITEM_AMOUNT_EDIT = "Itemamountedit";
	// 个人信用额度适用单据类型
	public static final String EMPQUOTAAPPLICABLEBILL = "empquotaapplicablebill";
	// 部门信用额度适用单据类型
	public static final String DEPTQUOTAAPPLICABLEBILL = "deptquotaapplicablebill";
	public static final String PERSONCTLCURRENCY = "personctlcurrency";
	public static final String DEPTCTLCURRENCY = "deptctlcurrency";
	public static final String ISGETACCOUNTCURRENCY = "isgetaccountcurrency";
	public static final String ENABLECOSTCOMPANYEDIT = "enablecostcompanyedit";
	// 启用公共支出默认接单范围
	public static final String PUBLIC_UPBILLRANGE = "publicupbillrange";
	// 启用多人报销且按报销人分摊范围
	public static final String SCOPEOFMULTIREIMBURSER = "scopeofmultireimburser";

	/**
	 * A static nested holder, referenced as SysParamConstant.TripReimburseType.CARD or GRID. It
	 * declares no constructor, so the compiler's default public one applies.
	 */
	public static class TripReimburseType {
		// 出差报销模式
		public static final String CARD = "card";// 卡片

		public static final String GRID = "grid";// 单据

	}

	public static final String TRIP_RIMBURSE_TYPE = "tripreimbursetype";

	// 出差申请单 > 出差时间校验
	public static final String TRIPDATECONTROL = "tripdatecontrol";

	public static final String SHOWBUDGETPOSITION = "showbudgetposition";

	public static final String TRIPBUDGETDISPLAY = "tripbudgetdisplay";

	// 通过协同接单过滤供应商范围
	public static final String PUBLICUPFILTERBYSUPPLIER = "publicupfilterbysupplier";
	// 启用源单时借款可选归还条件
	public static final String LOANDRAWRANGE = "loandrawrange";
	public static final String UNITSHOWTYPES = "unitshowtypes";
	// 对公申请单-关联合同 是否在转协同或已提交状态下显示关联合同
	public static final String RELATIONCONTRACT = "relationcontract";

	public static final String PUBLICCURRENTUNIT = "publiccurrentunit";

	// 是否启用冲对公还款关联收款单
	public static final String REPAYRELATERECEIVE = "repayrelatereceive";

	// 是否非工作天不计算补贴天数
	public final static String CALDAYCOUNTCHANGE = "caldaycountchange";

	// 费用申请单 > 费用标准类型
	public static final String FEESTANDARDCONTROL = "feestandardcontrol";

	// 费用申请单 > 费用标准控制方式
	public static final String FEESTANDARDCONTROLTYPE = "feestandardcontroltype";

	// 是否启用会务申请转出差
	public static final String MEETTINGTOTRIP = "meettingtotrip";

	// 费用申请单 > 费用申请单是否可以编辑费用类型金额
	public static final String EXPENSEAMOUNTEDIT = "expenseamountedit";
	/**
	 * SysParamConstant and TripStandardConstant both define the string tripexpenseitem, under
	 * different names, so either constant yields an equal value.
	 */
	public static final String TRIPEXPENSEITEM = "tripexpenseitem";
	// 是否启用出差时受源单借款可选归还条件
	public static final String TRIPLOANDRAWRANGE = "triploandrawrange";
	// 是否启用出差时协同接单过滤供应商范围
	public static final String TRIPUPFILTERBYSUPPLIER = "tripupfilterbysupplier";

	// 发票币别校验方式
	public static final String CHECKINVOICECURRENCYTYPE = "checkinvoicecurrencytype";

	// 不检验币别
	public static final String CHECKINVOICECURRENCYTYPE_NORMAL = "0";
	// 预警
	public static final String CHECKINVOICECURRENCYTYPE_WARNING = "1";
	// 管控
	public static final String CHECKINVOICECURRENCYTYPE_ERROR = "2";

	// 是否启用关闭申请单自动生成借款单
	public static final String AUTODRAWLOANBILL = "autodrawloanbill";

	public static final String ISEXCESSREIM = "isexcessreim";

	public static final String TRIPREQBILLINTERMODE = "tripreqbillintermode";

	public static final String ISPERSONALACCOUNT = "ispersonalaccount";

	// 是否启用多人报销分摊成本部门/地点
	public static final String MULTIREIMANDCOSTDEPT = "multireimandcostdept";
}
