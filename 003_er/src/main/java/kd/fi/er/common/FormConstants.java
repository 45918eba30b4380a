/*
 * Gathers the string codes the application uses to name its forms, bills, reports, lists and base
 * data, each as a public static final String that callers read by constant name. Most codes start
 * with er_, while some carry other prefixes such as bos_, bd_, pay_, cas_, pmct_, pmbs_ and pur_.
 * Near the end sit values that are not form codes: a message key, an operation key, button keys, a
 * line break and a space. Several constants share one value, and the private constructor keeps the
 * class from being instantiated, so it serves only as a holder of static values.
 */
package kd.fi.er.common;

import kd.sdk.annotation.SdkDeprecated;

/**
 * 应用中所有的表单编码静态配置
 *
 */
@SdkDeprecated
public class FormConstants {

  /**
   * Each value is a compile-time constant copied into the code that reads it, so editing a value
   * here needs those callers rebuilt, while renaming a constant leaves the code string unchanged.
   */
  public static final String TRIP_REIMBURSE = "er_tripreimbursebill"; // 差旅报销单
  public static final String TRIP_REIMBURSE_SSC = "er_tripreimbursebill_ssc"; // 财务共享PC差旅报销单
  public static final String CHOOSE_EXPENSEITEM = "er_chooseexpenseitem"; // 选择差旅报销
  public static final String LOAN = "er_loanbill"; // 差旅借款单
  /**
   * REQ and TRIP_REQ below hold different codes, er_reqbill and er_tripreqbill, though both
   * comments speak of trip applications.
   */
  public static final String REQ = "er_reqbill";// 差旅申请

  public static final String REIMBURSE = "er_reimbursebill"; // 报销单
  public static final String TRIP_REQ = "er_tripreqbill"; // 差旅申请单
  public static final String DAILY_LOAN = "er_dailyloanbill"; // 日常费用借款单
  /**
   * Same code as ER_DAILYREIMBURSEBILL further down, so either name reaches the same form, and
   * changing only one value would split them.
   */
  public static final String DAILY_REIMBURSE = "er_dailyreimbursebill"; // 日常费用报销（报销）
  public static final String DAILY_REIMBURSE_SSC = "er_dailyreimbursebil_ssc"; // PC移动日常报销
  /**
   * Same code as ER_PUBLICREIMBURSEBILL, and the SSC line after it matches ER_PUBLICREIMBURSE_SSC,
   * so each pair names one form twice.
   */
  public static final String PUBLIC_REIMBURSE = "er_publicreimbursebill"; // 日常费用报销（对公）
  public static final String PUBLIC_REIMBURSE_SSC = "er_publicreimburse_ssc"; // PC移动日常对公报销

  public static final String TRIP_REIMBURSE_GRID_MOB_EDIT = "er_tripitem_edit_mb"; // 差旅报销列表编辑界面
  public static final String TRIP_REQ_ADD = "er_tripreqadd"; // 行程信息编辑

  public static final String REPAYMENT = "er_repaymentbill"; // 还款单

  public static final String CHANGE_APPLIER = "er_changeapplier"; // 申请人改签

  public static final String TRIP_ENTRY_EDIT = "er_tripentryedit"; // 差旅申请单行信息

  /**
   * Differs from TRIPEXPENSEITEM and EXPENSEITEM_BILL_EDIT below; the three are separate expense
   * detail forms.
   */
  public static final String EXPENSEITEM = "er_expenseitemedit"; // 费用明细界面

  /**
   * 差旅费用明细表单
   */
  public static final String TRIPEXPENSEITEM = "er_tripexpenseitem";

  /**
   * 员工费用明细表单
   */
  public static final String EXPENSEITEM_BILL_EDIT = "er_expenseitembill_edit";
  /**
   * Paired with EXPENSEITEM_BILL_EDIT; its code has dept where that one has bill.
   */
  public static final String EXPENSEITEM_DEPT_EDIT = "er_expenseitemdept_edit";

  public static final String PAYEE = "er_payeer"; // 员工收款方基础资料
  public static final String TRIP_TYPE = "er_triptype"; // 差旅类型
  public static final String TRIP_AREA = "er_triparea"; // 差旅区域
  public static final String REIBURSE_STANDARD = "er_reimbursestdedit"; // 报销标准
  public static final String MAKINGOUT_INVOICE = "er_makingoutinvoice"; // 开票
  public static final String CITY_PICTURE = "er_citypicture"; // 城市图片

  public static final String TRIPREIMBURSE_SUCCESS = "er_tripreimsuccess_mb"; // 差旅提报成功界面

  public static final String TRIP_STANDARD_SCHEME = "er_tripstandardscheme"; // 差旅标准方案

  public static final String TRIP_STANDARD = "er_tripstandard"; // 差旅标准

  public static final String ER_SEATGRADESTD = "er_seatgradestd";// 坐席等级标准表（机票/火车复用）

  public static final String TRIPREQ_SECTION_MOB = "er_tripreqsection_mb"; // 差旅行程编辑界面(手机单据)
  public static final String TRIPREQ_SUCC_MOB = "er_triprequestsucc_mob"; // 差旅申请成功界面
  public static final String TRIPREIM_APPLIER_MOB = "er_tripreimappilerinfo"; // 差旅报销主界面抬头
  public static final String LOAN_REPAYMENT_RPT = "er_loanrepaymentrpt"; // 差旅借款还款情况表
  public static final String REIMBURSE_REPAYMENT_RPT = "er_reimpaymentrpt"; // 员工报销还款情况表
  public static final String ER_VIEW = "er_view"; // 费控一级菜单

  public static final String WEATHER_TYPE = "er_weathertype"; // 天气情况
  public static final String EXTERNAL_SYSTEM = "er_externalsystem"; // 外部系统
  public static final String ER_BUSINESSTRIP = "er_businesstrip"; // 携程行程
  @Deprecated
  public static final String CURRENCY_SETTING = "er_currencysetting"; // 境外币种配置
  public static final String CHECKINGPAYBILL = "er_checkingpaybill"; // 企业手工录入差旅支付
  @Deprecated
  public static final String CURRENCY_INFO = "er_currencyinfo"; // 境外币种配置

  /**
   * From here the block holds codes outside the er_ prefix: bos_ for user, org view and org, bd_
   * for admin division, currency and settlement type, and pay_ for payment.
   */
  public static final String USER = "bos_user"; // 用户
  public static final String ORG_VIEW = "bos_orgviewdata"; // 视图
  public static final String ADMIN_DIVISION = "bd_admindivision"; // 行政区划
  public static final String CURRENCY = "bd_currency"; // 币别
  public static final String ORG = "bos_org"; // 组织
  public static final String SETTLEMENT_TYPE = "bd_settlementtype";
  public static final String PAYMENT = "pay_payment"; // 报销支付

  public static final String ER_TRIPREIMEXPENSEITEM_M = "er_tripreimexpenseitem_m"; // 差旅费用填写
  public static final String ER_TRIPREIMCONSUMER_MB = "er_tripreimconsumer_mb"; // 手机差旅报销单
  public static final String ER_MYVIEWPAGE_M = "er_myviewpage_m"; // "我的"页面
  public static final String ER_INTEGRALBOARD_MOB = "er_integralboard_m"; // 翼积分看板
  public static final String ER_INTEGRALRECORD = "er_integralrecord"; // 积分记录表
  public static final String ER_PRAISERECORD = "er_praiserecord"; // 点赞记录表

  /**
   * ER_BIZ_INFO and ER_BIZ_PLUGIN_INFO share a description but not a code; the plugin one adds a
   * _plugin suffix.
   */
  public static final String ER_BIZ_INFO = "er_biz_info"; // 配置信息
  public static final String ER_BIZ_PLUGIN_INFO = "er_biz_info_plugin"; // 配置信息

  /**
   * The codes from here to the weather entries cover trip orders and bookings, where plane, hotel,
   * rental car, meal and train each have both an order bill and a booking bill.
   */
  public static final String ER_TRIPSYNC_DATAMAPPING = "er_tripsync_datamapping";// 字段映射表
  public static final String ER_ALLORDERBILL = "er_allorderbill";// 全部订单
  public static final String ER_ALLCHECKINGBILL = "er_allcheckingbill";// 全部预订
  public static final String ER_PLANEBILL = "er_planebill";// 飞机行程订单
  public static final String ER_HOTELBILL = "er_hotelbill";// 酒店订单
  public static final String ER_VEHICLEBILL = "er_vehiclebill";// 租车订单
  public static final String ER_MEALBILL = "er_mealbill";// 订餐订单
  public static final String ER_MEALCHECKINGBILL = "er_mealcheckingbill";// 订餐预订
  public static final String ER_TRAINBILL = "er_trainbill";// 火车票行程订单
  public static final String ER_UNCHECKINGRECORD = "er_uncheckingrecord";// 不同意预订原因
  public static final String ER_HOTELCHECKINGBILL = "er_hotelcheckingbill";// 酒店预订
  public static final String ER_PLANECHECKINGBILL = "er_planecheckingbill";// 机票预订
  public static final String ER_VEHICLECHECKINGBILL = "er_vehiclecheckingbill";// 租车预订
  public static final String ER_TRAINCHECKINGBILL = "er_traincheckingbill";// 火车票预订
  public static final String ER_CHECKINGBILL = "er_checkingbill";// 预订申请
  public static final String ER_GETCHECKINGBILL = "er_getcheckingbill";//领用单
  public static final String ER_INVOICEORDERBILL = "er_invoiceorderbill";//开票申请
  /**
   * Its description matches ER_CONFIG further down, but the codes differ: er_checkingsetting here,
   * er_stdconfig there.
   */
  public static final String ER_CHECKINGSETTING = "er_checkingsetting";// "我的"页面-预订设置
  public static final String ER_TRIPTIPLIST = "er_triptiplist";// 差旅预算控制
  public static final String ER_TRIPTIPSPAGE = "er_triptipspage";// 更新提示列表
  public static final String ER_VIEWORDER = "er_vieworder";// 查看订单页面
  public static final String ER_UNCONFIRMBILLINFO = "er_unconfirmbillinfo";// 预订申请待确认
  public static final String ER_TRIPSETTINGDATA = "er_tripsettingdata";//开关参数
  public static final String ER_ENTRUSTREIMBURSE = "er_entrustreimburse";//委托预订单
  public static final String ER_TRIPWEATHERCITY = "er_tripweathercity";//天气可查询城市列表
  public static final String ER_TRIPWEATHER = "er_tripweather";//天气
  public static final String ER_PERSONALYEARENDREPORT = "er_personalyearendreport";

  /**
   * Look this one up by its constant name; its code er_trip_approve_pc does not follow the name.
   */
  public static final String ER_BILLAPPROVEINFO = "er_trip_approve_pc";//预订信息界面
  public static final String ER_TIMELINE = "er_timeline";//历史轨迹

  public static final String ER_TRIP = "er_trip";//行程
  public static final String ER_TRIP_REPORT = "er_trip_report";//行程填报
  public static final String ER_BOOKWHITELIST = "er_bookwhitelist";//自助预订业务员名单
  public static final String ER_BUSINESSWHITELIST = "er_businesswhitelist";//飞票改签人要求
  
  public static final String ER_EMPLOYEE_LOAN_REPAY_FI = "er_employee_loan_repay_fi";//个人借款明细表
  
  public static final String ER_REIMBURSEDETAIL_MOB = "er_reimbursedetail_mb";//报销单查看
  /**
   * Holds er_stdconfig, the same code as ER_STDCONFIG further down, so both names reach one form.
   */
  public static final String ER_CONFIG = "er_stdconfig";//"我的"页面-预订设置
  public static final String ER_EXCEPTIONINFO = "er_exceptioninfo";//我的"页面-异常订单
  public static final String ER_BOOKCHOOSE = "er_bookchoose";//主订单-预订类型选择页面
  public static final String ER_TRIPSECTION = "er_tripsection";//基础-移动端行程编辑界面

  /**
   * Same value as DAILY_REIMBURSE near the top.
   */
  public static final String ER_DAILYREIMBURSEBILL = "er_dailyreimbursebill";//日常费用报销单
  public static final String ER_REIMBURSEAMOUNT = "er_reimburseamount";//发放金额查询

  /**
   * Mobile and PC personal query forms are separate codes, so a caller has to pick the one for its
   * client.
   */
  public static final String ER_EMPLOYEE_AMT_QUERY_MOB = "er_employee_amt_query_mb";//个人费用单据查询(移动)
  public static final String ER_EMPLOYEE_AMOUNT_QUERY = "er_employee_amount_query";//个人费用单据查询(PC)
  public static final String ER_EMPLOYEE_DEPT_QUERY = "er_employee_dept_query";//部门费用单据查询
  public static final String ER_DEPT_REIMCTL = "er_dept_reimctl";//部门费用控制
  public static final String ER_REIMBURSE_EXPENSE_MOB = "er_reimburse_expense_mb";//报销费用明细填写（移动）
  /**
   * This and the next line repeat the codes of PUBLIC_REIMBURSE and PUBLIC_REIMBURSE_SSC.
   */
  public static final String ER_PUBLICREIMBURSEBILL = "er_publicreimbursebill";//对公费用报销单
  public static final String ER_PUBLICREIMBURSE_SSC = "er_publicreimburse_ssc";//PC移动对公费用报销单
  public static final String ER_PUBLIC_ACCTSELECT_MOB = "er_public_acctselect_mb";//对公报销选择员工账户（移动）
  public static final String ER_PUBLIC_PAYERSELECT_MOB = "er_public_payerselect_mb";//对公报销选择员工收款方（移动）
  public static final String ER_PUB_REIM_EXPENSE_MOB = "er_pub_reim_expense_mb";//对公费用明细填写（移动）
  
  /**
   * Unlike its neighbours, this code has no er_ prefix, though the constant name does.
   */
  public static final String ER_HELLO_DB = "hello_db";//Hello db
  
  public static final String ER_KSQL_NAVICAT = "er_private_ksql_navicat";//KSQL查询界面私有化定制版本<br>
  
  public static final String ER_INVOICEINFO_QUERY = "er_invoiceinfo_query";//已获取发票查询

  /**
   * 企业账户
   */
  public static final String ER_CORP_ACCOUNTSETTING = "er_corpaccountsetting";
  /**
   * 企业子账户
   */
  public static final String ER_CORP_USERSUBACCOUNT = "er_corpusersubaccount";

  public static final String ER_CITY = "er_city"; // 城市表

  public static final String ER_TRIP_CARREGULATION = "er_trip_carregulation"; // 用车规则


  /**
   * Payment bill codes with the cas_ prefix, kept here beside the er_ codes.
   */
  public static final String CAS_PAYBILL = "cas_paybill";//付款单
  public static final String CAS_AGENTPAYBILL = "cas_agentpaybill";//付款处理单

  public static final String ER_APPLIER_SELECT_MB = "er_applier_select_mb";//差旅申请单申请人选择界面（手机版）

  /**
   * Equal to ER_CONFIG above.
   */
  public static final String ER_STDCONFIG = "er_stdconfig";
  public static final String ER_TRIPSYNC_PUSHSEL = "er_tripsync_pushsel";//同步至翼信选择界面
  /**
   * 差旅行程汇总与付款沟通交互GRID：拉取选择入口
   */
  public static final String ER_TRIPSYNC_PULLSEL = "er_tripsync_pullsel";

  /**
   * 项目工作台--立项申请单
   */
  public static final String ER_APPLYPROJECTBILL = "er_applyprojectbill";
  /**
   * 项目工作台--外部合同单
   */
  public static final String PMCT_OUTCONTRACT = "pmct_outcontract";
  /**
   * 项目变更申请单
   */
  public static final String ER_CHANGEPROJECTBILL = "er_changeprojectbill";
  /**
   * 暂付款申请单
   */
  public static final String ER_PREPAYBILL = "er_prepaybill";
  /**
   * 保留金申请单
   */
  public static final String ER_WITHHOLDINGBILL = "er_withholdingbill";
  /**
   * 借支申请单
   */
  public static final String ER_TRIP_RECORDBILL = "er_trip_recordbill";
  /**
   * 垫支申请单
   */
  public static final String ER_EXPENSE_RECORDBILL = "er_expense_recordbill";
  /**
   * 合同付款申请单
   */
  public static final String ER_APPLYPAYBILL = "er_applypaybill";
  /**
   * 报销管控申请单
   */
  public static final String ER_REIMCTLAPPLYBILL = "er_reimctlapplybill";
  /**
   * 费用分摊单
   */
  public static final String ER_EXPENSESHAREBILL = "er_expensesharebill";
  /**
   * 日常车费报销单
   */
  public static final String ER_DAILYVEHICLEBILL = "er_dailyvehiclebill";
  /**
   * 车费申请单
   */
  public static final String ER_DAILYAPPLYBILL = "er_dailyapplybill";

  /**
   * 费用预算单
   */
  public static final String ER_COSTESTIMATEBILL = "er_costestimatebill";
  /**
   * 费用预算变更单
   */
  public static final String ER_COSTESTIMATECHGBILL = "er_costestimatechgbill";

  //含金额场景
  /**
   * 合同付款立项
   */
  public static final String PMBS_CONTRACTPAYITEM = "pmbs_contractpayitem";
  /**
   * 固定资产报销单
   */
  public static final String ER_PUBLICREIMASSETBILL = "er_publicreimassetbill";
  /**
   * 合同归档
   */
  public static final String ER_CONTRACTBILL = "er_contractbill";
  /**
   * 预算类型固定资产报销管控
   */
  public static final String ER_COSTESTIMATEASSETBILL = "er_costestimateassetbill";
  /**
   * ER_QUICKREIMMOB and ER_QUICKREIMBURSECONFIG carry no description; only their codes identify
   * them.
   */
  public static final String ER_QUICKREIMMOB = "er_quickreimmob";
  public static final String ER_QUICKREIMBURSECONFIG = "er_quickreimburseconfig";
  public static final String ER_INVOICEPGINFO = "er_invoicepginfo"; // 发票报销查询

  /**
   * 未审核单据提醒
   */
  public static final String ER_UNAUDITMSG = "er_unauditmsg";
  /**
   * From here the constants are not form codes: UNAUDIT_MSG drops the er_ prefix of ER_UNAUDITMSG
   * above, and OP_KEY, MSG and the two button keys are short keys kept beside it.
   */
  public static final String UNAUDIT_MSG = "unauditmsg";
  public static final String OP_KEY = "OP";
  public static final String MSG = "msg";
  public static final String BTN_OK = "btnok";
  public static final String BTN_CANCEL = "btncancel";
  /**
   * A carriage return plus line feed, two characters, for joining message lines; SPACE below is a
   * single blank.
   */
  public static final String ENTER = "\r\n";
  public static final String SPACE = " ";

  /**
   * 拉取核对报销单
   */
  public static final String ER_CHECKING_EXP_LIST = "er_checking_exp_list";
  public static final String ER_TRIP_VEHICLE_SETTING = "er_trip_vehicle_setting";//接送机配置参数

  //承担相关
  public static final String ER_STAKEHOLDERSRELATEBILL="er_stakeholdersrelatebill";
  /**
   * With ER_STAKEHOLDERSRELATEBILL above, these make three stakeholder codes;
   * ER_STAKEHOLDERSRELATED holds er_stakeholderbillrelated, not er_stakeholdersrelatebill.
   */
  public static final String ER_STAKEHOLDERCHANGE_BILL="er_stakeholderchangebill";
  public static final String ER_STAKEHOLDERSRELATED="er_stakeholderbillrelated";

  public static final String ER_TRIPSYNC_LOG_SIGN = "er_tripsync_log";// 同步日志列表

  /**
   * 就餐申请单
   */
  public static final String ER_MEAL_APPLICATION_BILL = "er_mealapplication_bill";

  /**
   * 账户变更单
   */
  public static final String ER_ACCOUNTCHANGEBILL = "er_accountchangebill";
  /**
   * 供应链采购发票
   */
  public static final String SCM_PUR_INVOICE_BILL = "pur_invoice";

  public static final String ER_TRIP_FIELDMAPPING = "er_trip_fieldmapping";//对接方字段映射

  public static final String ER_TRIP_USER_GRANT = "er_trip_usergrant"; // 飞驴相关用户授权

  public static final String ER_BILL_SETTING = "er_bill_setting"; //工作台招待预设

  public static final String ER_CONFIRMCHECKINGPAY = "er_confirmcheckingpay";//对私还款确认单

  public static final String TRIP_REIMBURSE_CARDGRID = "er_tripreimburse_cardgrid"; // 差旅报销列表--卡片

  /**
   * Differs from TRIP_REQ by its _inter suffix, so it names a separate form.
   */
  public static final String TRIP_REQ_INTER = "er_tripreqbill_inter"; // 差旅申请单(对接)

  public static final String TRIP_REIMBURSE_AUTO_CREATE = "er_tripreim_autocreate"; // 自动创建参数

  public static final String ER_AUTOCREATE_REIM_LOG = "er_autocreate_reim_log"; // 自动创建报销日志

  public static final String ER_INVOICE_CONFIRM = "er_invoiceconfirm"; // 勾选确认
  public static final String ER_TRIP_ENUM = "er_trip_enum";
  /**
   * These five are named in lower case, each exactly as its own code, one per login form for
   * hotel, plane, train, vehicle and order.
   */
  public static final String er_trip_hotellogin = "er_trip_hotellogin";
  public static final String er_trip_planelogin = "er_trip_planelogin";
  public static final String er_trip_trainlogin = "er_trip_trainlogin";
  public static final String er_trip_vehiclelogin = "er_trip_vehiclelogin";
  public static final String er_trip_orderlogin = "er_trip_orderlogin";
  public static final String ER_AUTOOPENED = "er_autoopened";//字段自动打开编辑单据

  public static final String ER_TRIPBALANCE = "er_tripbalance";
  public static final String ER_TRIPEXCELIMPORT = "er_tripexcelimport";//差旅数据EXCEL导入

  /**
   * 差旅信息看板（财务）
   */
  public static final String ER_TRIP_BOARDS_FINANCE = "er_trip_boards_finance";


  /**
   * Private and empty, so no instance can be made outside this class; every member is static.
   */
  private FormConstants() {
  }
}
