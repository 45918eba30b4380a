/*
 * String keys for page controls and bill fields in the expense module, grouped by the section
 * comments into common fields, shared bill fields, application and loan headers, trip entries,
 * receiving and payer accounts, loan write-off, invoices and cost centers. The class has no
 * methods or state. Each public static final String set from a literal is a compile-time constant,
 * so Java copies its value into every caller's class file, and a changed value only reaches
 * callers once they are recompiled. Several constants share one key value and a few keys are camel
 * case, so the string, not the constant name, decides which control or field is addressed.
 */
package kd.fi.er.common;

import kd.sdk.annotation.SdkDeprecated;

/**
 * 控件ID常量
 *
 */
@SdkDeprecated
public class PageControlConstant {

	// 公共字段
	public final static String ID = "id";

	public final static String NUMBER = "number";

	public final static String SEQ = "seq";

	/**
	 * A separate key from NUMBER ("number"); the two strings name different fields and are not
	 * interchangeable.
	 */
	public final static String LONGNUMBER = "longnumber";

	public final static String NAME = "name";

	// 单据共有字段
	public final static String BILL_NO = "billno";

	/**
	 * Same "triptype" value as TRIP_TYPE below, so either constant reaches the same field.
	 */
	public final static String TRIPTYPE = "triptype";

	public final static String APPLIER = "applier";

	public final static String TEL = "tel";

	/**
	 * Duplicates TRIPTYPE's value; if one of the two values is changed and the other is not, they
	 * will point at different fields.
	 */
	public final static String TRIP_TYPE = "triptype";

	public final static String DESCRIPTION = "description";

	public final static String OVER_DESC = "overdesc";

	/**
	 * The value carries a "str" suffix that the constant name drops, so a search for
	 * "applierposition" finds it but a search for the exact constant spelling in strings does not.
	 */
	public final static String APPLIER_POSITION = "applierpositionstr";

	/**
	 * The value "imageap_photo" shares no wording with the constant name, so look this key up by
	 * its value.
	 */
	public final static String APPLIER_PIC = "imageap_photo";

	/**
	 * DEPT resolves to the "org" key, not a "dept" key, so anything read or written through DEPT
	 * uses the org field.
	 */
	public final static String DEPT = "org";

	public final static String BILL_STATUS = "billstatus";

	public final static String NOINVOICE = "noinvoice";

	// 申请主表和借款主表字段
	public final static String COMPANY = "company";

	/**
	 * A separate key from DEPT ("org") even though both constants are named after a department.
	 */
	public final static String COST_DEPT = "costdept";

	/**
	 * Kept apart from COMPANY ("company"); the two keys name different header fields.
	 */
	public final static String COST_COMPANY = "costcompany";

	public final static String IS_LOAN = "isloan";
	
	public final static String CHECKLOANAMOUNT="checkloanamount";

	// 申请单——借款明细子单据体
	public final static String REPAYMENT_DATE = "repaymentdate";

	/**
	 * A separate key from REPAYMENT_DATE ("repaymentdate") above; the two dates are stored under
	 * different fields.
	 */
	public final static String ENTRY_REPAY_DATE = "entryrepaydate";

	public final static String LOAN_AMOUNT = "loanamount";

	/**
	 * Declared static final rather than final static like its neighbours; Java treats both
	 * modifier orders the same.
	 */
	public static final String FORM_ID = "formid";
	// 业务日期
	public final static String BIZ_DATE = "bizdate";
	// 公司本位币
	public final static String CURRENCY = "currency";

	public final static String CURRENCY_SETTING = "currencysetting";

	/**
	 * Unlike the ORI_ amount keys, this value ends in "id" rather than starting with "ori".
	 */
	public final static String ORICURRENCY = "oricurrencyid";

	public final static String EXRATE_TABLE = "exratetable";
	// 冲账金额
	public final static String NOTPAYAMOUNT = "notpayamount";

	// 付款金额
	public final static String PAYAMOUNT = "payamount";

	// 申请单据ID
	public final static String SOURCEBILLID = "sourcebillid";

	// 报销期间
	public final static String REIMBURSETIME = "reimbursetime";

	// 月度结算金额
	public final static String MONTH_SETTLEAMOUNT = "monthsettleamount";

	// 是否改签
	public final static String ISCHANGE = "ischange";

	// 是否报销时上传发票
	public final static String NEED_UPLOAD_INVOICE = "needuploadinvoice";

	// 出差申请单子单据体--出行人信息分录
	public final static String TRIP_ENTRY = "tripentry";

	// 行程子单据体
	public final static String ENTRY = "entryentity";

	// 出差天数
	public final static String DAYCOUNT = "daycount";

	// 平均金额
	public final static String AVERAGE_AMOUNT = "averageamount";

	// 税率
	public final static String TAXRATE = "taxrate";

	// 税额
	public final static String TAXAMOUNT = "taxamount";

	// 参考金额（出差标准金额）
	public final static String TRIPSTANDARDAMOUNT = "tripstandardamount";

	/**
	 * A separate key from TRIPSTANDARDAMOUNT; the two values differ only by the leading "high".
	 */
	public final static String HIGHTRIPSTANDARDAMOUNT = "hightripstandardamount";

	public final static String ISPASSENTRY = "ispassentry";

	// 计算天数
	public final static String CALDAYCOUNT = "caldaycount";

	// 无税金额
	public final static String NO_TAX_AMOUNT = "notaxamount";

	// 申请单关联的行程--原币无税金额
	public static final String ORI_APPROVE_NO_TAX_AMOUNT = "price";

	// 申请单关联的行程--税额
	public static final String APPROVE_TAX = "approvetax";

	// 申请单关联的行程--计税金额
	public final static String APPROVE_NO_TAX_AMOUNT = "curprice";

	// 出行工具
	public final static String VEHICLE = "vehicle";

	/**
	 * Plural of VEHICLE; "vehicle" and "vehicles" are two separate keys.
	 */
	public final static String VEHICLES = "vehicles";

	// 出发地
	public final static String ORIGIN = "origin";

	// 是否外币
	public final static String ISCURRENCY = "iscurrency";

	// 汇率
	public final static String EXCHANGERATE = "exchangerate";

	// 金额
	public final static String ORI_AMOUNT = "oriamount";
	/**
	 * Paired with ORI_AMOUNT. In pairs elsewhere in this class, the section comments mark the ORI_
	 * key as the original-currency amount and the unprefixed key as the company base-currency
	 * amount.
	 */
	public final static String AMOUNT = "amount";

	// 余额
	public final static String BALANCEAMOUNT = "balanceamount";

	// 占用金额
	public final static String USEDAMOUNT = "usedamount";

	// 修改人
	public final static String MODIFIER = "modifier";

	// 修改时间
	public final static String MODIFYTIME = "modifytime";

	// 计划天数
	public final static String PLANDAYS = "plandays";

	// 差旅费用
	public final static String APPROVE_AMOUNT = "approveamount";

	// 兑付备用金额
	public final static String ENCASH_AMOUNT = "encashamount";

	// 分摊币别
	public final static String ENTRYCURRENCY = "entrycurrency";

	// 已分摊金额
	public final static String ORI_ENTRYAMOUNT = "orientryamount";
	/**
	 * Base-currency counterpart of ORI_ENTRYAMOUNT under the same ORI_ pairing used throughout
	 * this class.
	 */
	public final static String ENTRYAMOUNT = "entryamount";

	// 出差时间
	public final static String STARTDATE = "startdate";

	public final static String ENDDATE = "enddate";

	// 目的地
	public final static String TRIPTOPLACE = "triptoplace";

	// 是否抵扣增值税
	public final static String ISVACTAX="isvactax";

	/**
	 * Camel case unlike most keys here; String.equals is case-sensitive, so "ismulticurrency"
	 * would not match this value.
	 */
	public final static String ISMULTICURRENCY = "isMulticurrency";

	// 出差人
	public final static String TRAVELERS = "travelers";

	// 出差人--人员
	public final static String TRAVELER = "traveler";

	public final static String TRIPENTRYSTATUS = "tripentrystatus";

	// 定额差旅费的分摊金额：申请分录
	public final static String ORI_ENTRY_APPAMOUNT = "orientryappamount";

	/**
	 * Counterpart of ORI_ENTRY_APPAMOUNT, which the comment above it places on the application
	 * entry.
	 */
	public final static String ENTRY_APPAMOUNT = "entryappamount";

	// 事由/备注
	public final static String COMMENT = "comment";
	// 结算方式
	public final static String SETTLEMENT_TYPE = "settlementtype";
	// 是否默认
	public final static String ISDEFAULT = "isdefault";

	public final static String ORDER_FORMID = "orderformid";

	// 订单量
	public final static String ORDERNUM = "ordernum";

	// 从/起点
	public final static String FROM = "from";

	public final static String TO = "to";

	// 申请单关联的行程--申请金额
	public static final String TRIP_APPAMOUNT = "tripappamount";

	// 申请单关联的行程--原币申请金额
	public static final String TRIP_ORIAPPAMOUNT = "tripapporiamount";

	// 行程天数
	public static final String TRIPDAY = "tripday";

	// 差旅行程页面明细的来回控件,下单类型
	public final static String R_STARTDATE = "rstartdate";

	/**
	 * One of the round-trip keys, which reuse one-way names such as "startdate" and "enddate" with
	 * an added "r" prefix.
	 */
	public final static String R_ENDDATE = "renddate";

	// 来回行程的列信息
	public final static String R_VEHICLE = "rvehicle";

	public final static String R_FROM = "rfrom";

	public final static String R_TO = "rto";

	/**
	 * Like R_FIRSTENDDATE, this value adds "first" after the round-trip "r" prefix, so it is a
	 * separate key from R_TO.
	 */
	public final static String R_FIRSTTO = "rfirstto";

	public final static String R_FIRSTENDDATE = "rfirstenddate";

	// 来回行程标记
	public final static String ROUNDTRIP = "roundtrip";

	// 申请单关联的行程--反写填单人金额
	public static final String TRIP_AMOUNT = "tripamount";

	// 汇率
	public static final String TRIP_EXCHANGERATE = "tripexchangerate";

	// 汇率方式
	public final static String TRIP_CONVERTMODE = "tripconvertmode";

	// 汇率精度
	public static final String TRIP_EXCHANGERATEPREC = "tripexchangerateprec";

	// 关联行程行---原币金额
	public static final String TRIP_ORIAMOUNT = "triporiamount";

	// 行程地域
	public final static String TRIP_ENTRYAREA = "tripentryarea";

	// 行程币别
	public final static String TRIP_CURRENCY = "tripcurrency";

	// 发生日期
	public final static String HAPPEN_DATE = "happendate";

	// 收款分录
	public static final String ACCOUNT_ENTRY = "accountentry";

	// 付款方式
	public final static String PAY_MODE = "paymode";

	// 付款人类型
	public final static String PAYER = "payer";

	// 付款人--as字段
	public final static String PAYERNAME = "payername";

	// 对方付款人
	public final static String OUT_PAYER = "outpayer";

	// 付款人对方户名
	public final static String PAYER_ACCOUNT_NAME = "payeraccountname";

	//是否内部员工
	public final static String IS_EMPLOYEE = "isemployee";

	// 付款人账号
	public final static String PAYER_ACCOUNT = "payeraccount";

	// 对方付款人--费用承担部门
	public final static String PAYER_ACCOUNT01 = "payeraccount01";

	// 对方付款人--费用承担公司
	public final static String PAYER_ACCOUNT02 = "payeraccount02";

	// 收款币别
	public static final String ACCOUNT_CURRENCY = "accountcurrency";

	// 公司本位币
	public static final String ORI_RECEIVE_AMOUNT = "orireceiveamount";
	/**
	 * Pairs with ORI_RECEIVE_AMOUNT; the comment above that line sits between the two constants of
	 * this pair.
	 */
	public static final String RECEIVE_AMOUNT = "receiveamount";

	// 汇率
	public static final String ACC_EXCHANGERATE = "accexchangerate";

	// 是否默认
	public final static String ACC_ISDEFAULT = "isdefault";

	// 付款银行
	public final static String ACC_PAYERBANK = "payerbank";

	// 银行卡LOGO
	public final static String ACC_PAYERBANKLOGO = "banklogo";

	// 银行卡背景图片
	public final static String ACC_PAYERBANKBACKGROUND = "backgroundimg";

	// 核销分录ID
	public final static String ACC_SOURCEENTRYID = "accsourceentryid";

	// 原币核销余额
	public final static String ORI_ACC_BALANCEAMOUNT = "oriaccbalamount";

	// 公司本位币
	public final static String ACC_BALANCEAMOUNT = "accbalamount";

	// 原币借款金额
	public final static String ORI_ACC_LOANAMOUNT = "oriaccloanamount";

	// 公司本位币
	public final static String ACC_LOANAMOUNT = "accloanamount";

	// 冲销后借款金额(借款核销表)
	public final static String LAST_ACC_LOANAMOUNT = "lastaccloanamount";

	// 报账金额
	public static final String ACC_REIMAMOUNT = "accreimamount";

	// 借款可核销金额
	public final static String ACC_SRC_LOANBALAMOUNT = "srcloanbalamount";

	// 原币费用申请金额
	public final static String ORI_ACCAPPAMOUNT = "oriaccappamount";

	// 公司本位币
	public final static String ACCAPPAMOUNT = "accappamount";

	// 账号类型
	public final static String ACCOUNTTYPE = "accounttype";

	// 状态
	public final static String STATUS = "status";

	// 制单人
	public final static String CREATOR = "creator";

	// 审批人
	public final static String AUDITOR = "auditor";

	// 申请单位
	public final static String CREATE_ORG = "createorg";

	// 申请人部门
	public final static String PAYER_DEPT_ID = "payerdeptid";

	// 申请人公司
	public final static String PAYER_COMP_ID = "payercompid";

	// 提交日期
	public final static String CREATE_TIME = "createtime";

	// 控制依据
	public final static String CONTROL_METHOD = "controlmethod";

	// 控制方式
	public final static String ISCONTROL = "iscontrol";

	// 控制维度
	public final static String NORMALSORT = "normalsort";

	// 单据类型
	public final static String BILLTYPE_ENTRY = "billtypeentry";
	/**
	 * Header bill type key, distinct from BILLTYPE_ENTRY ("billtypeentry") on the line above.
	 */
	public final static String BILLTYPE = "billtype";

	// 费用类型
	public final static String EXPENSEITEM = "expenseitem";

	// 差旅费用类型
	public final static String TRIPEXPENSEITEM = "tripexpenseitem";

	// 确定按钮
	public final static String OK_BTN = "okbtn";

	// 操作栏-保存按钮
	public final static String BAR_SAVE = "bar_save";

	// ------单据类型字段-------

	// 注册地址
	public final static String ADDRESS = "address";

	// 开户行账号
	public final static String ACCOUNT = "account";

	// 纳税号
	public final static String TAXPAYERID = "taxpayerid";

	// 开户行
	public final static String OPENBANK = "openbank";

	// 人员
	public final static String STAFF = "staff";

	// 所属公司
	public final static String COMPANYNAME = "companyname";

	// -------单据类型字段-end-------

	// 附件字段
	public final static String PIC = "pic";

	public final static String EXPENSEITEMICON = "expenseitemicon";

	// 是否关联出差车辆
	public final static String ISRELATEDVEHICLE = "isrelatedvehicle";

	public final static String ATTRIBUTE = "attribute";

	public final static String PRIORITY = "priority";

	// 业务申请
	public final static String BASEENTRY = "baseentry";
	// 申请部门
	public final static String APPLY_ORG = "applyorg";

	// 差旅申请
	// 明细列表控件，详情界面使用
	public final static String BILL_LIST = "billlistap";
	// 借款管理
	// 我的借款
	public final static String ENTRYENTITY_MY = "entryentity_my";

	// 申请单表单--费用承担信息
	public final static String ENTRYENTITY1 = "entryentity1";

	public final static String ENABLE = "enable";

	public final static String YEARSCORE = "yearscore";

	public final static String RANK = "rank";

	// 点赞数
	public final static String PRAISECOUNT = "praisecount";

	// 关联的消费控股下单分录
	public final static String ORDERENTRY = "orderentry";

	// 是不是对账凭证字段--机票
	public final static String IS_RECONCILIATION = "isreconciliation";

	// 记录是否存在对应月结单的标志--机票
	public final static String IS_EXISTMONTHLY = "isexistmonthly";

	// 供应商
	public final static String PROVIDER = "provider";

	// 清还明细
	// 核销分录（借款单表单）
	public final static String LOAN_CLEARENTRY = "clearloanentry";

	// 源单日期
	public final static String LOAN_BIZDATE = "loanbizdate";

	// 源单编号
	public final static String LOAN_BILLNO = "loanbillno";

	// 事由
	public final static String LOAN_DESCRIPTION = "loandescription";

	// 币别
	public final static String LOAN_CURRENCY = "loancurrency";

	// 汇率
	public final static String LOAN_EXCHANGERATE = "loanexchangerate";

	// 借款余额【原币】
	public final static String LOAN_ORI_BALANCE_AMOUNT = "loanoribalanceamount";

	// 借款余额【本位币】
	public final static String LOAN_ACC_BALANCE_AMOUNT = "loanaccbalanceamount";

	// 清还金额【原币】
	public final static String LOAN_CLEARORIAMOUNT = "loanclearoriamount";

	// 清还金额【本位币】
	public final static String LOAN_CLEARAMOUNT = "loanclearamount";

	// 列表点核销快照界面清还金额
	public final static String SNAP_LOAN_CLEARORIAMOUNT = "snaploanclearoriamount";
	/**
	 * Base-currency twin of SNAP_LOAN_CLEARORIAMOUNT; both are separate from the non-snapshot
	 * LOAN_CLEARAMOUNT keys.
	 */
	public final static String SNAP_LOAN_CLEARAMOUNT = "snaploanclearamount";

	// 报账分录id--作为分录字段借款单表单用于和原单单关联
	public final static String LOAN_ENTRYID = "reqaccountentryid";

	// 借款单类型
	public final static String LOAN_CHECKTYPE = "loanchecktype";

	/**
	 * A separate key from LOAN_CURRENCY ("loancurrency") in the write-off section; the two values
	 * differ by the "head" prefix.
	 */
	public final static String HEADLOANCURRENCY = "headloancurrency";

	public final static String FROMCITY = "fromcity";

	public final static String TOCITY = "tocity";

	public final static String CHECKINDATE = "checkindate";

	public final static String CHECKOUTDATE = "checkoutdate";

	// 影像编号
	public final static String IMAGE_NO = "imageno";

	// 现行集团差旅依从率统计字段
	public final static String EXPCOMMITCOMNUM = "expcommitcomnum";
	// 现行部门差旅依从率统计字段
	public final static String EXPCOMMITDEPNUM = "expcommitdepnum";

	// 是否按照审批单报销
	public static final String ISAPPROVE = "isapprove";

	// 是否需要报销字段
	public static final String ISREIMBURSE = "isreimburse";

	// 费用相关分录
	public static final String expenseentry = "expenseentryentity";

	/**
	 * Uses the same "is" prefix pattern as the other boolean-looking keys; the value equals the
	 * lower-cased constant name.
	 */
	public static final String ISBALANCE = "isbalance";

	// 发票状态
	public static final String INVOICESTATUS = "invoicestatus";

	public static final String ORDERISAPPROVE = "orderisapprove";

	// 机票返程偏移量
	public static final String OFFSET = "offset";

	// 税分类编码
	public static final String TAX_CLASSCODE = "taxclasscode";

	// ------------------INVOICE------------------------
	// 发票代码字段
	public static final String INVOICE_CODE_ENTRY = "invoicelink";

	// 发票号码字段
	public static final String INVOICE_NO_ENTRY = "invoiceno_entry";

	// 发票号码字段
	public static final String INVOICE_NO = "invoiceno";

	// 关联发票
	public static final String INVOICE_LINK = "invoicelink";

	// 税分类编码--简称name
	public static final String TAX_CLASSCODE_SIMPLENAME = "taxclasscodesimplename";

	public static final String ISTOPUBLIC = "istopublic";

	// 是否个人支付
	public static final String ISPERSONPAY = "ispersonpay";

	// 信用额度类型
	public static final String CREDITLEVEL = "creditlevel";

	/**
	 * Camel case like ISMULTICURRENCY; "basecurrencyid" in lower case is a different string under
	 * String.equals.
	 */
	public static final String BASECURRENCYID = "baseCurrencyID";

	/**
	 * Also camel case; the exact value "exchangeRateTableID" must be used in case-sensitive
	 * comparisons, and it differs from EXRATE_TABLE ("exratetable").
	 */
	public static final String EXCHANGERATETABLEID = "exchangeRateTableID";

	// 是否新旧规则切换单据类型
	public final static String ISNEWRULE = "isnewrule";

	// 座位等级
	public final static String EXPENSESEATGRADE = "expenseseatgrade";

	public final static String TRIPPARTNERACCSTDTYPE = "trippartneraccstdtype";

	// 成本中心
	public final static String COST_CENTER = "std_costcenter";

	/**
	 * One of three cost-center keys, "std_costcenter", "std_entrycostcenter" and
	 * "sdstd_entrycostcenter", each naming its own field.
	 */
	public final static String ENTRY_COST_CENTER = "std_entrycostcenter";

	/**
	 * The value begins with "sdstd_", so startsWith("std_") returns false for it even though it
	 * contains "std_".
	 */
	public final static String SUBENTRY_COST_CENTER = "sdstd_entrycostcenter";

	public static final String AVAILABLE_WITHHOLDING = "availablewithholding";

	/**
	 * The value "isovercheck" carries an "is" prefix that the constant name omits.
	 */
	public static final String OVER_CHECK = "isovercheck";
}
